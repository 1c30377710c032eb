// Stand-in for AnyMaps' map (not on Maven Central), over an osmdroid MapView.
package com.car2go.maps;

import com.car2go.maps.model.CameraPosition;
import com.car2go.maps.model.LatLng;
import com.car2go.maps.model.LatLngBounds;
import com.car2go.maps.model.Marker;
import com.car2go.maps.model.MarkerOptions;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;

public class AnyMap implements MapListener, MapEventsReceiver, org.osmdroid.views.overlay.Marker.OnMarkerClickListener {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    // The visible area when asked; also stands for the visible region
    public class Projection {
        public final LatLngBounds latLngBounds;

        Projection() {
            BoundingBox b = view.getBoundingBox();
            latLngBounds = new LatLngBounds(new LatLng(b.getLatSouth(), b.getLonWest()),
                    new LatLng(b.getLatNorth(), b.getLonEast()));
        }

        public Projection getVisibleRegion() {
            return this;
        }
    }

    private final MapView view;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;
    private OnMapClickListener mapListener;
    private boolean moving;

    public AnyMap(MapView view) {
        this.view = view;
        view.addMapListener(this);
        // Below the markers, so it only gets the taps they leave
        view.getOverlays().add(0, new MapEventsOverlay(this));
    }

    // One camera change is reported, even when the camera was already there
    public void moveCamera(CameraUpdate update) {
        moving = true;
        view.setZoomLevel(update.zoom);
        view.setExpectedCenter(new GeoPoint(update.target.latitude, update.target.longitude));
        moving = false;
        cameraChanged();
    }

    // At once, without animation
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(view, options);
        marker.setOnMarkerClickListener(this);
        view.getOverlays().add(marker);
        view.invalidate();
        return marker;
    }

    public Projection getProjection() {
        return new Projection();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapListener = listener;
    }

    private void cameraChanged() {
        if (moving || cameraListener == null)
            return;
        GeoPoint c = (GeoPoint) view.getMapCenter();
        cameraListener.onCameraChange(new CameraPosition(new LatLng(c.getLatitude(), c.getLongitude()),
                (float) view.getZoomLevelDouble()));
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        cameraChanged();
        return false;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        cameraChanged();
        return false;
    }

    // Like the default behaviour when the listener returns false: centring on the marker
    @Override
    public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, MapView mapView) {
        if (markerListener == null || !markerListener.onMarkerClick((Marker) marker))
            view.setExpectedCenter(marker.getPosition());
        return true;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        if (mapListener != null)
            mapListener.onMapClick(new LatLng(p.getLatitude(), p.getLongitude()));
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }
}
