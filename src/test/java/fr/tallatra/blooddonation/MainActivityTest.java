/*
 * Checks what MainActivity shows at start and during navigation: the first-run form against the
 * map, when SupportDialog appears, the icons of the legend dialog, and how the drawer, the back
 * key, the title and the toolbar actions follow the current screen. Each launch reuses the
 * database of the same test, so state saved by one launch is seen by the next.
 */
package fr.tallatra.blooddonation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import fr.tallatra.blooddonation.dialog.SupportDialog;
import fr.tallatra.blooddonation.fragment.AboutFragment;
import fr.tallatra.blooddonation.fragment.InformationFragment;
import fr.tallatra.blooddonation.fragment.MapsFragment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, legend and navigation. */
public class MainActivityTest extends AppTest {
    /**
     * Visibility of an action of the history toolbar, which changes with the screen shown.
     */
    private boolean visible(int actionId) {
        return toolbarItem(actionId).isVisible();
    }

    /**
     * True while a SupportDialog fragment is attached.
     */
    private boolean supportAsked() {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SupportDialog);
    }

    @Test
    public void firstRunShowsTheFormThenTheMapAndTheSupportDialogOnce() {
        // Without saved user information the app opens on InformationFragment with its help
        // action.
        launch(true);
        assertTrue(shown() instanceof InformationFragment);
        assertEquals(activity.getString(R.string.info_title), title());
        assertTrue(visible(R.id.action_help));

        launch(false);
        assertTrue(shown() instanceof MapsFragment);
        assertEquals(activity.getString(R.string.app_name), title());
        assertTrue(visible(R.id.action_notif));
        // The map launch also asks for support, since nothing has answered it yet.
        assertTrue(supportAsked());

        // An empty answer is enough to stop the question on the next launch.
        Database.getInstance(context).setSupport(new ArrayList<>());
        launch(false);
        assertFalse(supportAsked());
    }

    /**
     * Counts ImageViews in the tree depth first, the view itself included; any other view counts
     * 0.
     */
    private static int icons(View v) {
        int count = v instanceof ImageView ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                count += icons(((ViewGroup) v).getChildAt(i));
        return count;
    }

    @Test
    public void legendShowsTheFourSiteIcons() {
        launch(false);
        drawer(R.id.nav_legend);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.legend), shadowOf(dialog).getTitle());
        // One icon per SiteType, four in all.
        assertEquals(4, icons(dialog.findViewById(android.R.id.custom)));
    }

    @Test
    public void drawerBackAndToolbarFollowTheScreen() {
        launch(false);
        drawer(R.id.nav_about);
        assertTrue(shown() instanceof AboutFragment);
        assertEquals(activity.getString(R.string.about), title());
        // The notifications action is hidden away from the map.
        assertFalse(visible(R.id.action_notif));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens it without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Twenty 50 ms steps give the closing animation one second, and drawing the parent at each
        // step lets the drawer move on with its slide.
        for (int i = 0; i < 20; i++) {
            // the drawer slides as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ((View) drawer.getParent()).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        // Back first closes the open drawer and leaves the screen as it was.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof AboutFragment);

        // Home brings back the map with its title and notifications action.
        drawer(R.id.nav_home);
        assertTrue(shown() instanceof MapsFragment);
        assertEquals(activity.getString(R.string.app_name), title());
        assertTrue(visible(R.id.action_notif));
    }
}
