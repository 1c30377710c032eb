// Stand-in for AnyMaps' marker: an osmdroid marker, so a tap hands back this object.
package com.car2go.maps.model;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Marker extends org.osmdroid.views.overlay.Marker {
    private final MapView view;

    /**
     * Without an icon in the options the marker keeps osmdroid's default one.
     */
    public Marker(MapView view, MarkerOptions options) {
        super(view);
        this.view = view;
        setPosition(new GeoPoint(options.position.latitude, options.position.longitude));
        if (options.icon != null)
            setIcon(ContextCompat.getDrawable(view.getContext(), options.icon.resId));
        setAnchor(options.anchorU, options.anchorV);
    }

    public void remove() {
        remove(view);
        view.invalidate();
    }
}
