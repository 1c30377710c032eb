/*
 * Base of the Robolectric tests. A local SitesServer is started once per class and made the JVM's
 * HTTP and HTTPS proxy, so requests made by the app go to it. Before each test the Database and
 * NetworkManager singletons are cleared so that they are rebuilt for the fresh application. launch
 * then opens MainActivity, and the helpers drive the main looper, the drawer and the toolbar;
 * waitFor is for results that arrive from another thread and need several looper passes.
 */
package fr.tallatra.blooddonation;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import fr.tallatra.blooddonation.activity.MainActivity;
import fr.tallatra.blooddonation.stub.SitesServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as its users do: MainActivity from the launcher intent, the sites server stand-in
 * behind the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every test of a class and stopped in stopServer.
     */
    private static SitesServer server;
    protected Context context;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SitesServer.start();
        // https too, so that osmdroid's tile requests stay on this machine
        for (String scheme : new String[]{"http", "https"}) {
            // Proxy settings are JVM-wide system properties, so clients that use the default proxy
            // selection connect to the server's port whatever host they name.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetSingletons() throws Exception {
        // each test has a new application and database
        for (Class<?> c : new Class<?>[]{Database.class, NetworkManager.class}) {
            // Both singletons keep their instance in a private static field named instance;
            // clearing it by reflection makes the next getInstance build a new one against the new
            // context.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Robolectric gives each test its own application, so the context is read again here.
        context = RuntimeEnvironment.getApplication();
    }

    /** Opens the app from its launcher intent, after a first run has saved the form unless firstRun. */
    protected MainActivity launch(boolean firstRun) {
        if (!firstRun)
            Database.getInstance(context).setUserInformation("F", "O+");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives create, start, post-create, resume and visible, as a start from the
        // launcher would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work that the start posted to the main looper before the test looks at the
        // screen.
        idle();
        return activity;
    }

    protected static void idle() {
        // Robolectric's paused looper runs posted tasks only when asked; idle runs every task that
        // is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while NetworkManager's thread works. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries with 25 ms pauses, about 5 seconds, before the test fails. The
        // condition is checked after each idle, so results posted back by the worker thread are
        // seen.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    protected Fragment shown() {
        // The fragment now in the container that MainActivity swaps its screens into.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    protected MenuItem toolbarItem(int id) {
        // The menu of history_toolbar, where the activity's action items live.
        return ((Toolbar) activity.findViewById(R.id.history_toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of the drawer menu. */
    protected void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Acts as a tap on the item, then lets the resulting fragment change run.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }
}
