/*
 * Drives MainActivity's dialogs through their buttons: the support choice, the question about each
 * past notified site, the details of a notified site and the post-donation call. Sites are written
 * straight into the Database as notified, with support already answered so that SupportDialog does
 * not open over the dialog under test. Dialogs are found through the fragment manager and read
 * with Robolectric shadows.
 */
package fr.tallatra.blooddonation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.dialog.ConfirmDialog;
import fr.tallatra.blooddonation.dialog.InformationDialog;
import fr.tallatra.blooddonation.dialog.PostDonationDialog;
import fr.tallatra.blooddonation.dialog.SupportDialog;
import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;
import fr.tallatra.blooddonation.objects.Donation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** Support choice, site details dialog, past donation and post-donation. */
public class DialogsTest extends AppTest {
    /** The shown dialog of the last fragment of that class, or null. */
    private AlertDialog dialog(Class<?> c) {
        // Scans all fragments and keeps the last match, so when several of the class are attached
        // the newest one wins.
        AlertDialog d = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (c.isInstance(f))
                d = (AlertDialog) ((DialogFragment) f).getDialog();
        return d;
    }

    private void click(AlertDialog d, int which) {
        // The click runs the dialog's listener, and idle then runs what it posts, such as the next
        // dialog.
        d.getButton(which).performClick();
        idle();
    }

    /** A site in Paris at that date. */
    private BloodSite site(String city, Calendar date, SiteType type) {
        BloodSite s = new BloodSite(Country.FRANCE);
        // 48.85, 2.35 puts every site in Paris.
        s.setLoc(new LatLng(48.85, 2.35));
        s.setCityName(city);
        s.setDate(date);
        s.setType(type);
        return s;
    }

    /** Stores the sites as notified; support answered so that its dialog stays away. */
    private Database store(BloodSite... sites) {
        Database db = Database.getInstance(context);
        // An empty list still counts as the support question answered.
        db.setSupport(new ArrayList<>());
        db.addSitesToDb(Arrays.asList(sites));
        List<Long> ids = new ArrayList<>();
        for (BloodSite s : sites)
            ids.add(s.getDbId());
        // Notified sites are the ones later offered as past donations or in the notifications
        // menu.
        db.setNotified(ids);
        return db;
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Days are subtracted from now, and the time of day is kept.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    @Test
    public void supportChoiceIsSavedAndNotAskedAgain() {
        launch(false);
        AlertDialog d = dialog(SupportDialog.class);
        // Checks items 0 and 1, which the assertion below expects as TOTAL_BLOOD and PLASMA, in
        // that order.
        d.getListView().performItemClick(null, 0, 0);
        d.getListView().performItemClick(null, 1, 1);
        click(d, DialogInterface.BUTTON_POSITIVE);
        Database db = Database.getInstance(context);
        assertEquals(Arrays.asList(DonationType.TOTAL_BLOOD, DonationType.PLASMA), db.getSupport());
        assertTrue(db.hasShownSupport());
        // A second launch on the same database must not show SupportDialog again.
        launch(false);
        assertNull(dialog(SupportDialog.class));
    }

    @Test
    public void pastSitesAreAskedOneAfterAnother() throws Exception {
        Calendar first = daysAgo(5);
        Database db = store(site("Lyon", first, SiteType.mobile_blood), site("Nantes", daysAgo(3), SiteType.mobile_plasma));
        launch(false);
        // The question is not there right after launch, so the test polls until it shows.
        waitFor(() -> dialog(ConfirmDialog.class) != null);
        AlertDialog d = dialog(ConfirmDialog.class);
        // The older site, Lyon five days ago, is asked about first.
        assertTrue(shadowOf(d).getMessage().toString().contains("Lyon"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        List<Donation> donations = db.getDonations();
        assertEquals(1, donations.size());
        // Confirming a mobile_blood site records a TOTAL_BLOOD donation dated at the site's date,
        // to the millisecond.
        assertEquals(DonationType.TOTAL_BLOOD, donations.get(0).getType());
        assertEquals(first.getTimeInMillis(), donations.get(0).getDate().getTimeInMillis());

        // The next past site, Nantes, is asked about right after the first answer.
        d = dialog(ConfirmDialog.class);
        assertTrue(shadowOf(d).getMessage().toString().contains("Nantes"));
        // Declining records nothing but still answers the site, so no past donation is left to ask
        // about.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(ConfirmDialog.class));
        assertEquals(1, db.getDonations().size());
        assertNull(db.getPastUnregisteredDonation());
    }

    @Test
    public void notifiedSiteOpensItsDetailsInParisTime() {
        // 23:30 UTC is the next day in Paris
        Calendar date = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Calendar.set keeps the current seconds and milliseconds; only the displayed day matters.
        // 23:30 UTC on June 1 is 01:30 on June 2 in Paris, which is two hours ahead in summer.
        date.set(2030, Calendar.JUNE, 1, 23, 30);
        BloodSite s = site("Paris", date, SiteType.mobile_blood);
        s.setSiteName("Mairie du 4e");
        s.setDetails("de 08h30 à 12h30");
        s.setAddress("2 place Baudoyer");
        s.setPhone("0140000000");
        s.setMail("paris@example.org");
        store(s);
        launch(false);
        // The notifications action is clicked through its action view, which opens a popup menu.
        toolbarItem(R.id.action_notif).getActionView().performClick();
        // Picks the popup item with id 1, for the one stored site.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        idle();
        AlertDialog d = dialog(InformationDialog.class);
        assertEquals("Mairie du 4e", shadowOf(d).getTitle());
        // The message joins city, date, details, address, phone and mail, one per line, with the
        // date shown as the Paris day in the test locale's long format.
        assertEquals("Paris\nJune 2, 2030\nde 08h30 à 12h30\n2 place Baudoyer\n0140000000\nparis@example.org",
            shadowOf(d).getMessage().toString());
    }

    @Test
    public void postDonationCallsTheNationalNumber() {
        launch(false);
        // Opened from the drawer.
        drawer(R.id.nav_post_don);
        AlertDialog d = dialog(PostDonationDialog.class);
        // The message shows the number with spaces, while the dial intent carries it without them.
        assertTrue(shadowOf(d).getMessage().toString().contains("0 800 109 900"));
        click(d, DialogInterface.BUTTON_POSITIVE);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        assertEquals("tel:0800109900", i.getDataString());
    }
}
