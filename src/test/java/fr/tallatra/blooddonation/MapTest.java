/*
 * Tests the map screen against the data served by SitesServer. The markers must match exactly the
 * database sites inside the visible box, each with its type's icon, as the camera moves and as the
 * activity goes to the background and back. It also taps markers to open the info window and
 * details, and simulates location fixes with a shadowed Geocoder to check the user marker and the
 * department shown in the post-donation dialog. Finally it answers permission requests with
 * refusals. Private fields of the map fragment are read by reflection to reach its listener and
 * its geocoder.
 */
package fr.tallatra.blooddonation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.car2go.maps.model.LatLng;
import com.car2go.maps.model.Marker;
import com.car2go.maps.osm.MapView;

import fr.tallatra.blooddonation.objects.BloodSite;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sites on the map, site details and user location. */
public class MapTest extends AppTest {
    // by SiteType
    private static final int[] ICONS = {R.drawable.blood, R.drawable.plasma, R.drawable.mixed, R.drawable.efs};
    /**
     * Both location permissions, the set that is granted or refused below.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private MapView map() {
        return activity.findViewById(R.id.maps_mv_map);
    }

    /**
     * Only the Marker overlays, which include the user location marker when one is drawn.
     */
    private List<Marker> markers() {
        return map().getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o)
                .collect(Collectors.toList());
    }

    /**
     * The drawable resource the marker's icon was created from, which tells site types and the
     * user apart.
     */
    private static int icon(Marker m) {
        return shadowOf(m.getIcon()).getCreatedFromResId();
    }

    /** Number of markers when they are the visible sites with their type's icon, else -1. */
    private int sitesShown() {
        // getBloodSites takes the north east corner first, then the south west one.
        BoundingBox b = map().getBoundingBox();
        List<BloodSite> sites = Database.getInstance(context).getBloodSites(
                new LatLng(b.getLatNorth(), b.getLonEast()), new LatLng(b.getLatSouth(), b.getLonWest()));
        List<Marker> markers = markers();
        // Each site removes one matching marker, at its position and with the icon at ICONS[type
        // ordinal]; a missing marker or a wrong icon gives -1.
        for (BloodSite s : sites) {
            GeoPoint p = new GeoPoint(s.getLoc().latitude, s.getLoc().longitude);
            // one marker each
            if (!markers.remove(markers.stream().filter(m -> m.getPosition().equals(p)
                    && icon(m) == ICONS[s.getType().ordinal()]).findFirst().orElse(null)))
                return -1;
        }
        // Markers left over are extra or doubled ones, so the count is returned only when sites
        // and markers pair up one to one.
        return markers.isEmpty() ? sites.size() : -1;
    }

    private void tap(GeoPoint p) {
        MapView v = map();
        // Drawing once gives the map its current projection, so toPixels matches what a tap at
        // that point would hit.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        Point px = v.getProjection().toPixels(p, null);
        // Sends the tap straight to the overlays, as the map does after confirming a single tap.
        v.getOverlayManager().onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x, px.y, 0), v);
        idle();
    }

    @Test
    public void sitesOfTheVisibleAreaFollowTheCamera() throws Exception {
        // Stores a user location in central Paris, where the camera starts.
        Database.getInstance(context).updateUserLoc(48.857, 2.355);
        launch(false);
        // The zoom sets the visible box and so which sites are loaded and expected; the markers
        // appear only once the network thread has answered.
        map().getController().setZoom(13.0);
        // Paris: 101 to 104 (the two entries of 102 are one site; 105 is past)
        waitFor(() -> sitesShown() == 4);

        GeoPoint p102 = new GeoPoint(48.8566, 2.3522);
        View info = activity.findViewById(R.id.info_window);
        // A tap on a marker opens the info window with the site's city.
        tap(p102);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("Paris", ((TextView) info.findViewById(R.id.info_title)).getText().toString());
        // A tap away from any marker closes it.
        tap(new GeoPoint(48.86, 2.345));
        assertEquals(View.GONE, info.getVisibility());
        tap(p102);
        // Clicking the info window opens the details dialog, which for this site holds the time
        // slots of both its entries.
        info.performClick();
        idle();
        assertTrue(message(), message().contains("de 08h30 à 12h30") && message().contains("de 14h00 à 18h00"));

        // a pan to Lyon: 201 to 204 (205 is past)
        Point to = map().getProjection().toPixels(new GeoPoint(45.76, 4.838), null);
        // Scrolling by Lyon's offset from the view center moves the camera there, checked to a
        // thousandth of a degree.
        map().scrollBy(to.x - map().getWidth() / 2, to.y - map().getHeight() / 2);
        assertEquals(45.76, map().getMapCenter().getLatitude(), 1e-3);
        waitFor(() -> sitesShown() == 4);

        // back from the background: the camera on the user again, Lyon's markers gone, none twice
        controller.pause().stop().start().resume();
        // Polls until markers are back; sitesShown returns -1 while any marker is missing or
        // doubled.
        waitFor(() -> sitesShown() > 0);

        // a result that comes once the app is closed is dropped
        NetworkListener late = (NetworkListener) field(shown(), "listener");
        // The listener is taken from the fragment before destroy, then called afterwards with an
        // empty list, which must not throw.
        controller.pause().stop().destroy();
        late.bloodSiteListChanged(new ArrayList<>());
    }

    /**
     * Reads a private field declared by the object's own class; fields of superclasses are not
     * found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Feeds one network fix through the shadowed LocationManager, with the geocoder answering the
     * given postal code, then checks the stored location and that exactly one user marker sits at
     * the fix.
     */
    private void fix(double lat, double lon, long time, String postCode) throws Exception {
        Address a = new Address(Locale.FRANCE);
        a.setPostalCode(postCode);
        // The geocoder is the fragment's own, read from its coder field, so the postal code
        // reaches the code under test.
        shadowOf((Geocoder) field(shown(), "coder")).setFromLocation(Arrays.asList(a));
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix time is in elapsed-realtime nanoseconds.
        l.setElapsedRealtimeNanos(time);
        shadowOf((LocationManager) context.getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
        assertEquals(new LatLng(lat, lon), Database.getInstance(context).getUserLastLocation());
        assertEquals(Arrays.asList(new GeoPoint(lat, lon)), markers().stream()
                .filter(m -> icon(m) == R.drawable.userlocation).map(Marker::getPosition).collect(Collectors.toList()));
    }

    /**
     * Message of the newest AlertDialog, as a string even when it is null.
     */
    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void assertDepartment(int dep) {
        drawer(R.id.nav_post_don);
        // Formats dlg_post_dep with the department and an empty second argument, then keeps the
        // text before its first colon, so only the part that holds the number is compared.
        assertTrue(message(), message().startsWith(activity.getString(R.string.dlg_post_dep, dep, "").split(":")[0]));
    }

    @Test
    public void locationFixesDrawTheUserAndGiveTheDepartment() throws Exception {
        // Granting both permissions lets the map fragment ask for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        launch(false);
        // The fix at time 0 comes first, and postal code 75008 gives department 75.
        fix(48.8717, 2.3079, 0, "75008");
        // the camera goes to the first fix only
        assertEquals(48.8717, map().getMapCenter().getLatitude(), 1e-3);
        assertDepartment(75);
        // back from the background: still one user marker
        controller.pause().stop().start().resume();
        idle();
        // 601000000000 ns is 601 s after the first fix; the camera must stay on Paris while the
        // marker and the department, 974 from 97411, follow the fix.
        fix(-21.01, 55.27, 601000000000L, "97411");
        assertEquals(48.8717, map().getMapCenter().getLatitude(), 1e-3);
        assertDepartment(974);

        // recreated by the system, then back to the map restored from the back stack
        drawer(R.id.nav_about);
        // recreate rebuilds the activity, so activity is read again from the controller.
        controller.recreate();
        activity = controller.get();
        // Back returns from About to the map fragment restored from the back stack; the last fix
        // checks that its location updates and markers still work.
        activity.onBackPressed();
        idle();
        // 1202000000000 ns is 1202 s after the first fix.
        fix(48.9, 2.3, 1202000000000L, "92100");
    }

    private View find(int text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text is that string; it fails with an index error when none is
        // found.
        return views.get(0);
    }

    @Test
    public void refusedPermissions() {
        launch(false);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Request code 1 is answered as a refusal of both location permissions, which turns the
        // deactivate_localisation preference on.
        activity.onRequestPermissionsResult(1, LOCATION, denied);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("deactivate_localisation", false));

        // Request code 2 refuses storage writing, which shows the need_write message with a retry
        // action.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{denied[0]});
        idle();
        assertTrue(find(R.string.need_write).isShown());
        find(R.string.retry).performClick();
        // Retry opens the app's page in the system settings, where the permission can be granted.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
