/*
 * Shows blood donation sites on a map and tracks the user's position to derive a short postal code
 * for a listener. Location fixes flow through one listener that replaces a user marker, stores the
 * position in the database, geocodes a postal code and recentres the camera on the first fix. Each
 * camera move records the view for saved state, asks NetworkManager for sites in the visible
 * bounds and redraws markers from the database; the network result is saved and redrawn through
 * the same path. onMapReady sets map and markerList, which location updates and marker drawing
 * rely on, and it can run again on every onStart.
 */
package fr.tallatra.blooddonation.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.car2go.maps.AnyMap;
import com.car2go.maps.OnMapReadyCallback;
import com.car2go.maps.model.CameraPosition;
import com.car2go.maps.model.LatLng;
import com.car2go.maps.model.LatLngBounds;
import com.car2go.maps.model.Marker;
import com.car2go.maps.model.MarkerOptions;
import com.car2go.maps.osm.BitmapDescriptorFactory;
import com.car2go.maps.osm.CameraUpdateFactory;
import com.car2go.maps.osm.MapView;
import com.car2go.maps.osm.MapsConfiguration;

import fr.tallatra.blooddonation.Database;
import fr.tallatra.blooddonation.NetworkListener;
import fr.tallatra.blooddonation.NetworkManager;
import fr.tallatra.blooddonation.R;
import fr.tallatra.blooddonation.RegisterListener;
import fr.tallatra.blooddonation.dialog.ConfirmDialog;
import fr.tallatra.blooddonation.dialog.InformationDialog;
import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;
import fr.tallatra.blooddonation.service.AlarmReceiver;
import fr.tallatra.blooddonation.service.BootReceiver;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MapsFragment extends Fragment implements OnMapReadyCallback {
    private AnyMap map;

    /**
     * Corners of the visible region; getCorner maps any other value, including null, to the
     * north-west corner.
     */
    private enum CORNER {TOP_RIGHT, BOT_LEFT, BOT_RIGHT}

    /**
     * Receives the short postal code each time the location listener derives one from a geocoded
     * address.
     */
    public interface PostCodeUpdateListener {
        public void onPostCodeChange(int postCode);
    }

    /**
     * May stay null; every notify site checks it first.
     */
    private PostCodeUpdateListener postCodeUpdateListener;

    /**
     * Marker for the latest fix; replaced, not moved, on each fix, and removed when onMapReady
     * runs again.
     */
    private Marker userCenter;
    /**
     * Sites inside the visible bounds as of the last addSitesOnMap call; the marker click handler
     * searches it by database id.
     */
    private List<BloodSite> siteList;
    private Country country;
    private Map<Country, LatLng> countryMap;
    private Geocoder coder;
    /**
     * Short postal code, -1 until one is derived; kept across saved state.
     */
    private Integer postCode;
    /**
     * Drawn markers keyed by site database id, so addSitesOnMap can tell which sites already have
     * one; created in onMapReady.
     */
    private LongSparseArray<Marker> markerList;
    /**
     * Database id of the site shown in the info window, or -1 when none is selected.
     */
    private long selectedSite;
    private LocationListener locationListener;
    private Location myLocation;
    private ImageButton myLocationBt;
    private MapView mapView;

    /**
     * Last camera target and zoom, updated on every camera change and written to the saved state.
     */
    private LatLng previousLocation;
    private float previousZoom;
    /**
     * True until a fix has recentred the camera once.
     */
    private boolean isFirstLocation;

    public void setPostCodeUpdateListener(PostCodeUpdateListener postCodeUpdateListener) {
        this.postCodeUpdateListener = postCodeUpdateListener;
    }

    public MapsFragment() {
        super();
    }

    /**
     * The listener is not part of the saved state, so a fragment the system recreates through the
     * no-argument constructor has none until setPostCodeUpdateListener is called again.
     */
    public static MapsFragment newInstance(PostCodeUpdateListener postCodeUpdateListener) {
        MapsFragment f = new MapsFragment();
        f.setPostCodeUpdateListener(postCodeUpdateListener);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        this.countryMap = new HashMap<>();
        this.buildCountryMap();

        this.country = Country.FRANCE;
        selectedSite = -1;
        userCenter = null;
        // Restores view and postal code; keys that were never written come back as Bundle defaults
        // (false, 0.0, 0f, 0, null).
        if (savedInstance != null) {
            isFirstLocation = savedInstance.getBoolean("isFirstLocation");
            double previousLocLat = savedInstance.getDouble("locationLatitude");
            double previousLocLng = savedInstance.getDouble("locationLongitude");
            postCode = savedInstance.getInt("posteCode");
            this.previousLocation = new LatLng(previousLocLat, previousLocLng);
            this.previousZoom = savedInstance.getFloat("locationZoom");
            myLocation = savedInstance.getParcelable("myLocation");
        } else {
            // First start: the country's centre from countryMap at zoom 14, no postal code, and
            // the first fix will recentre.
            isFirstLocation = true;
            postCode = -1;
            previousZoom = 14f;
            this.previousLocation = this.countryMap.get(this.country);
        }

        // The geocoder the location listener uses for postal codes is created before a location,
        // even one replayed from the saved state, can reach it.
        this.coder = new Geocoder(getActivity());

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // startUpdateLocations replays myLocation through here, and it is null before any
                // fix.
                if (location == null) return;

                MapsFragment.this.myLocation = location;
                // The jump-to-location button appears only once a fix exists.
                myLocationBt.setVisibility(View.VISIBLE);

                if (map != null) {
                    // Skipped while the map is not ready; the marker then appears on the next fix
                    // or replay.
                    if (userCenter != null)
                        userCenter.remove();
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .icon(BitmapDescriptorFactory.getInstance().fromResource(R.drawable.userlocation))
                            .anchor(0.5f, 0.5f);
                    userCenter = map.addMarker(markerOptions);
                }

                Database.getInstance(getActivity()).updateUserLoc(location.getLatitude(), location.getLongitude());

                try {
                    // Asks for up to five candidate addresses; this geocoder call is synchronous
                    // and can block.
                    List<Address> addr = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
                    // The geocoder gives null when it has no match or no backend.
                    if (addr == null)
                        addr = new ArrayList<>();
                    for (Address a : addr) {
                        // Addresses without a postal code, or with a non-numeric one, are passed
                        // over.
                        if (a == null || a.getPostalCode() == null)
                            continue;
                        Integer integerPosteCode;
                        try {
                            integerPosteCode = Integer.valueOf(a.getPostalCode());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Drops the last three digits: 75011 leaves 11, and (75011 - 11) / 1000 =
                        // 75.
                        Integer code = (integerPosteCode - (integerPosteCode % 1000)) / 1000;
                        // Codes starting with 97 keep their first three digits
                        if (code == 97) {
                            // Here only the last two digits go: 97411 leaves 11, and (97411 - 11)
                            // / 100 = 974.
                            postCode = (integerPosteCode - (integerPosteCode % 100)) / 100;
                            if (postCodeUpdateListener != null)
                                postCodeUpdateListener.onPostCodeChange(postCode);
                            break;
                        } else if (code > 0 && code < 96) {
                            postCode = code;
                            if (postCodeUpdateListener != null)
                                postCodeUpdateListener.onPostCodeChange(postCode);
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A geocoder failure leaves postCode unchanged, and the rest of the fix is
                    // still handled.
                    e.printStackTrace();
                }

                // Only the first fix, a flag kept across saved state, moves the camera; later
                // fixes leave the user's view alone.
                if (isFirstLocation) {
                    map.moveCamera(CameraUpdateFactory.getInstance().newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), 14f));
                    isFirstLocation = false;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstance)
    {
        // Hidden at first; the marker click handler shows it.
        View v = inflater.inflate(R.layout.map, container, false);
        LinearLayout info = v.findViewById(R.id.info_window);
        info.setVisibility(View.GONE);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a map tap has cleared the selection, a tap on the window opens nothing.
                if (selectedSite == -1)
                    return;
                InformationDialog informationDialog = new InformationDialog();
                Bundle args = new Bundle();
                args.putLong("siteId", selectedSite);
                informationDialog.setArguments(args);
                informationDialog.show(getFragmentManager(), "information dialog");
                info.setVisibility(View.GONE);
            }
        });
        // Recentres on myLocation at zoom 14; kept hidden until a fix arrives and hidden again on
        // pause.
        myLocationBt = v.findViewById(R.id.move_to_user_location);
        myLocationBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null)
                    map.animateCamera(CameraUpdateFactory.getInstance().newLatLngZoom(
                            new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 14f));
            }
        });
        myLocationBt.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MapsConfiguration.getInstance().initialize(getActivity());
        this.mapView = view.findViewById(R.id.maps_mv_map);
        mapView.setUserAgent("fr.tallatra.blooddonation");
        // The map view gets back the state it wrote in onSaveInstanceState.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requested on every start, so onMapReady can run several times for the same view.
        mapView.getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both makes the null checks in onPause, onResume and onSaveInstanceState skip
        // map work until a new view exists.
        mapView.onDestroy();
        mapView = null;
        map = null;
    }

    /**
     * Starts location updates unless the deactivate_localisation preference is set, in which case
     * running updates are stopped instead.
     */
    public void startUpdateLocations() {
        if (getActivity() == null)
            return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean useItPref = sharedPref.getBoolean("deactivate_localisation", false);
        if (useItPref) {
            stopUpdateLocations();
            return;
        }

        // Replays the last known fix first, so marker, postal code and button return at once; the
        // listener ignores a null location.
        locationListener.onLocationChanged(myLocation);

        LocationManager locationManager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Both permissions must be granted; otherwise they are requested with request code 1 and
        // no updates start here.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Updates come at most every 600000 ms (10 minutes) and after 50 m of movement; with
            // wifi_only set, only the network provider is used.
            if (!sharedPref.getBoolean("wifi_only", false))
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 600000, 50, locationListener);

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 600000, 50, locationListener);
        } else {
            String[] perm = {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(getActivity(), perm, 1);
        }
    }

    private void stopUpdateLocations() {
        LocationManager locationManager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // removeUpdates detaches the listener from every provider it was registered with.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
        // Location updates run only while a map is attached, matching onResume.
        if (map != null)
            stopUpdateLocations();
        myLocationBt.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
        if (map != null)
            startUpdateLocations();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Without a map view none of the fragment's own keys are written.
        if (mapView != null) {
            mapView.onSaveInstanceState(savedInstanceState);
            savedInstanceState.putBoolean("isFirstLocation", isFirstLocation);
            savedInstanceState.putDouble("locationLatitude", previousLocation.latitude);
            savedInstanceState.putDouble("locationLongitude", previousLocation.longitude);
            savedInstanceState.putFloat("locationZoom", previousZoom);
            savedInstanceState.putInt("posteCode", postCode);
            savedInstanceState.putParcelable("myLocation", myLocation);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Asks for storage write permission with request code 2 when either checked permission is
     * missing.
     */
    public void askWritePermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(getActivity(), perm, 2);
        }
    }

    @Override
    public void onMapReady(final AnyMap map) {
        this.map = map;
        // An earlier user marker, from a previous call on the same view, is removed, not only
        // forgotten.
        if (userCenter != null)
            userCenter.remove();
        userCenter = null;

        // Order matters: the user marker is cleared before startUpdateLocations replays a fix that
        // adds a new one, and markerList is rebuilt before initPosition calls loadData, which
        // draws into it.
        askWritePermission();
        // Animates to the remembered view; initPosition moves the camera again afterwards without
        // animation.
        this.map.animateCamera(CameraUpdateFactory.getInstance().newLatLngZoom(previousLocation, previousZoom));
        startUpdateLocations();

        this.country = Country.FRANCE;
        this.countryMap = new HashMap<>();
        // Earlier site markers are removed and the cache emptied, so addSitesOnMap draws every site
        // again, once.
        for (int i = 0; markerList != null && i < markerList.size(); i++)
            markerList.valueAt(i).remove();
        this.markerList = new LongSparseArray<>();
        this.buildCountryMap();

        this.map.setOnCameraChangeListener(new AnyMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Each camera change stores the view for saved state and reloads sites for the new
                // bounds.
                previousZoom = cameraPosition.zoom;
                previousLocation = cameraPosition.target;
                loadData();
            }
        });

        this.map.setOnMarkerClickListener(new AnyMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // The user's own marker opens no info window.
                if (marker == userCenter)
                    return false;
                View v = getView();
                LinearLayout linearLayout = v.findViewById(R.id.info_window);
                linearLayout.setVisibility(View.VISIBLE);
                // Reverse lookup of the marker in markerList gives the site id; a marker that is
                // not in it yields no selection.
                int index = markerList.indexOfValue(marker);
                if (index < 0 || index >= markerList.size())
                    return false;

                long selectedSiteId = markerList.keyAt(index);
                selectedSite = selectedSiteId;
                BloodSite siteToDisplay = null;
                // Linear search of the drawn sites by database id; no match returns false.
                for (BloodSite site : siteList) {
                    if (site.getDbId() == selectedSiteId) {
                        siteToDisplay = site;
                        break;
                    }
                }

                if (siteToDisplay == null) {
                    return false;
                }

                TextView siteTitle = v.findViewById(R.id.info_title);
                siteTitle.setText(siteToDisplay.getCityName());
                TextView siteSnippet = v.findViewById(R.id.info_snippet);
                if (siteToDisplay.getDate() != null) {
                    // Full date in the device locale, always computed in the Europe/Paris time
                    // zone.
                    DateFormat format = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
                    format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                    siteSnippet.setText(format.format(siteToDisplay.getDate().getTime()));
                    siteSnippet.setVisibility(View.VISIBLE);
                } else
                    siteSnippet.setVisibility(View.GONE);
                return true;
            }
        });

        this.map.setOnMapClickListener(new AnyMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Hides the info window and clears the selection.
                LinearLayout info = getView().findViewById(R.id.info_window);
                info.setVisibility(View.GONE);
                selectedSite = -1;
            }
        });
        initPosition();
        BootReceiver.startNextChecking(getActivity(), false);
    }

    /**
     * Returns (0, 0) with no map. BOT_RIGHT pairs the south latitude with the east longitude.
     */
    private LatLng getCorner(CORNER corner) {
        if (this.map == null)
            return new LatLng(0, 0);

        LatLngBounds latLngBounds = this.map.getProjection().getVisibleRegion().latLngBounds;
        if (corner == CORNER.TOP_RIGHT)
            return latLngBounds.northeast;
        else if (corner == CORNER.BOT_LEFT)
            return latLngBounds.southwest;
        else if (corner == CORNER.BOT_RIGHT)
            return new LatLng(latLngBounds.southwest.latitude, latLngBounds.northeast.longitude);
        return new LatLng(latLngBounds.northeast.latitude, latLngBounds.southwest.longitude);
    }

    /**
     * Shows a confirmation dialog for a past donation not yet registered; each registration
     * triggers another check, so dialogs follow one another until the database returns none.
     */
    private void checkPastDonation() {
        BloodSite site = Database.getInstance(getActivity()).getPastUnregisteredDonation();
        if (site != null) {
            ConfirmDialog infoDialog = new ConfirmDialog();
            Bundle args = new Bundle();
            args.putLong("siteId", site.getDbId());
            infoDialog.setArguments(args);

            infoDialog.setRegisterListener(new RegisterListener() {
                @Override
                public void processNewRegistration() {
                    checkPastDonation();
                }
            });

            infoDialog.show(getFragmentManager(), "ConfirmationDialogInformation");
        }
    }

    /**
     * The network callback may arrive off the main thread. Saving to the database and redrawing
     * markers are posted to the UI thread. A result that arrives once the fragment has left its
     * activity is dropped.
     */
    NetworkListener listener = new NetworkListener() {
        @Override
        public void bloodSiteListChanged(final List<BloodSite> list) {
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment can leave its activity between posting
                    // and running.
                    if (getActivity() == null)
                        return;
                    Database db = Database.getInstance(getActivity());
                    db.addSitesToDb(list);
                    AlarmReceiver.prepareNotifications(getActivity());

                    // Redraws from the database, now holding the new list, for the bounds visible
                    // at this moment.
                    addSitesOnMap();
                }
            });
        }
    };

    /**
     * Starts a network load for the visible bounds and draws what the database already holds at
     * once; the network result redraws again through listener.
     */
    private void loadData() {
        LatLng topRightLatLng = this.getCorner(CORNER.TOP_RIGHT);
        LatLng botLeftLatLng = this.getCorner(CORNER.BOT_LEFT);
        NetworkManager m = NetworkManager.getInstance(listener, getActivity());

        m.loadFromNet(country, topRightLatLng, botLeftLatLng);
        this.addSitesOnMap();
    }

    /**
     * Aligns markers with the database sites inside the visible bounds: markers whose site left
     * are removed, new sites get one, existing ones stay. Needs map and markerList from
     * onMapReady.
     */
    private void addSitesOnMap() {
        LatLng topRightLatLng = this.getCorner(CORNER.TOP_RIGHT);
        LatLng botLeftLatLng = this.getCorner(CORNER.BOT_LEFT);
        siteList = Database.getInstance(getActivity()).getBloodSites(topRightLatLng, botLeftLatLng);

        List<Long> list = new ArrayList<>();
        for (BloodSite site : siteList)
            list.add(site.getDbId());

        List<Long> removeIdList = new ArrayList<>();
        // Example: markers for ids 1, 2, 3 and sites 2, 3, 4 in view remove marker 1, keep 2 and
        // 3, and add 4.
        for (int j = 0; j < markerList.size(); j++) {
            if (!list.contains(markerList.keyAt(j)))
                removeIdList.add(markerList.keyAt(j));
        }
        for (Long id : removeIdList) {
            markerList.get(id).remove();
            markerList.delete(id);
        }

        for (BloodSite b : this.siteList) {
            if (markerList.indexOfKey(b.getDbId()) >= 0)
                continue;

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(b.getLoc().latitude, b.getLoc().longitude));
            // Only French sites get a centred icon by site type; other sites get no icon set here.
            if (b.getCountry() == Country.FRANCE) {
                int drawable;
                if (b.getType().equals(SiteType.efs))
                    drawable = R.drawable.efs;
                else if (b.getType().equals(SiteType.mobile_blood))
                    drawable = R.drawable.blood;
                else if (b.getType().equals(SiteType.mobile_plasma))
                    drawable = R.drawable.plasma;
                else
                    drawable = R.drawable.mixed;
                markerOptions.icon(BitmapDescriptorFactory.getInstance().fromResource(drawable));
                markerOptions.anchor(0.5f, 0.5f);
            }
            markerList.put(b.getDbId(), this.map.addMarker(markerOptions));
        }
    }

    private void buildCountryMap() {
        //La France

        this.countryMap.put(Country.FRANCE, new LatLng(47.084444, 2.396389));
    }

    /**
     * Centres at zoom 14 on the user's location stored in the database, where (0, 0) counts as
     * none stored and the remembered view is used; then loads sites and checks for past donations.
     */
    private void initPosition() {
        Database d = Database.getInstance(getActivity());
        LatLng myLastLoc = d.getUserLastLocation();
        if (!myLastLoc.equals(new LatLng(0, 0))) {
            this.map.moveCamera(CameraUpdateFactory.getInstance().newLatLngZoom(
                    new LatLng(myLastLoc.latitude, myLastLoc.longitude), 14f));
        } else
            this.map.moveCamera(CameraUpdateFactory.getInstance().newLatLngZoom(
                    this.previousLocation,
                    this.previousZoom));

        this.loadData();
        checkPastDonation();
    }
}
