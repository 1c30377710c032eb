/*
 * Drives the drawer screens of MainActivity in Robolectric and checks what they store in the
 * Database singleton and the default shared preferences. Toolbar items go to
 * onOptionsItemSelected, views are clicked, and dialogs are answered through the latest
 * ShadowAlertDialog. Every helper idles afterwards, so posted work is done before the assertions
 * run. Dates are built at midnight Paris time, so a day never shifts with the host's zone.
 */
package fr.tallatra.blooddonation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.fragment.LicencesFragment;
import fr.tallatra.blooddonation.fragment.MapsFragment;
import fr.tallatra.blooddonation.fragment.PrefFragment;
import fr.tallatra.blooddonation.objects.Donation;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens opened from the drawer: personal information, my donations, preferences, about and
 * licences, donation information.
 */
public class ScreensTest extends AppTest {
    private static final TimeZone PARIS = TimeZone.getTimeZone("Europe/Paris");

    private void action(int id) {
        activity.onOptionsItemSelected(toolbarItem(id));
        idle();
    }

    /**
     * Exactly one of delete and add shows at a time; true means a donation is selected for
     * deletion.
     */
    private boolean trash() {
        assertTrue(toolbarItem(R.id.action_del).isVisible() != toolbarItem(R.id.action_add).isVisible());
        return toolbarItem(R.id.action_del).isVisible();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Months count from 0, as in Calendar, so m 0 is January. clear() zeroes the time fields,
     * which set() alone would leave at the current hour.
     */
    private static Calendar day(int y, int m, int d) {
        Calendar c = Calendar.getInstance(PARIS);
        c.clear();
        c.set(y, m, d);
        return c;
    }

    @Test
    public void firstRunFormRefusesMissingFieldsThenShowsTheMap() {
        launch(true);
        action(R.id.action_help);
        TextView help = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(activity.getString(R.string.help_text), help.getText().toString());

        Spinner group = activity.findViewById(R.id.info_group);
        // The group is set but no sex is chosen, so the form is refused. Then the sex is set but
        // the group goes back to index 0, which also counts as missing.
        group.setSelection(1);
        click(R.id.info_validate);
        click(R.id.info_male);
        group.setSelection(0);
        click(R.id.info_validate);
        // The toast read here comes from the second refusal; isFirstTime shows that neither
        // attempt was saved.
        assertEquals(activity.getString(R.string.scr_fill_all), ShadowToast.getTextOfLatestToast());
        Database db = Database.getInstance(context);
        assertTrue(db.isFirstTime());

        // Index 6 gives AB-, just as index 2 gives A- in the next test.
        group.setSelection(6);
        click(R.id.info_validate);
        assertTrue(shown() instanceof MapsFragment);
        assertEquals("M", db.getSex());
        assertEquals("AB-", db.getBloodGroup());
    }

    @Test
    public void preferencesStoreTheBoxesAndEditTheForm() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored before launch, so the box must show the saved value rather than its default.
        pref.edit().putBoolean("wifi_only", true).apply();
        launch(false);
        drawer(R.id.nav_preferences);
        PrefFragment prefs = (PrefFragment) shown();
        assertTrue(((CheckBoxPreference) prefs.findPreference("wifi_only")).isChecked());
        prefs.findPreference("deactivate_localisation").performClick();
        prefs.findPreference("wifi_only").performClick();
        // Each click toggles its box and writes the new value straight to the preferences.
        assertTrue(pref.getBoolean("deactivate_localisation", false) && !pref.getBoolean("wifi_only", true));

        prefs.findPreference("edit_info").performClick();
        idle();
        // The form opens filled with the stored profile, female and O+, the same profile
        // donationInfoCountsEachType displays.
        assertTrue(((CompoundButton) activity.findViewById(R.id.info_female)).isChecked());
        Spinner group = activity.findViewById(R.id.info_group);
        assertEquals("O+", group.getSelectedItem());
        click(R.id.info_male);
        group.setSelection(2);
        click(R.id.info_validate);
        Database db = Database.getInstance(context);
        assertEquals("M", db.getSex());
        assertEquals("A-", db.getBloodGroup());
        // MainActivity pops the whole back stack
        assertTrue(shown() instanceof MapsFragment);
    }

    /**
     * Adds through the toolbar dialog. The DatePicker takes the same zero-based month as Calendar,
     * and type index 1 is plasma, as the delete below shows.
     */
    private void add(Calendar date) {
        action(R.id.action_add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) d.findViewById(R.id.add_date)).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        ((Spinner) d.findViewById(R.id.add_type)).setSelection(1);
        yes();
    }

    @Test
    public void donationsAddRefuseFutureDatesAndDelete() {
        launch(false);
        Database db = Database.getInstance(context);
        db.addDonation(day(2019, 0, 10), DonationType.TOTAL_BLOOD);
        drawer(R.id.nav_my_donation);
        ListView lv = activity.findViewById(R.id.donation_list);

        // today is added, then moved one day ahead and added again; only the second one is refused
        // as a future date.
        Calendar today = Calendar.getInstance(PARIS);
        add(today);
        today.add(Calendar.DATE, 1);
        add(today);
        assertEquals(activity.getString(R.string.scr_future), ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getDonations().size());

        // A long click on row 1 selects it; back then leaves that mode but stays on the list.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        assertTrue(trash());
        activity.onBackPressed();
        idle();
        assertFalse(trash());

        // Deleting row 1 leaves the plasma donation, so row 1 held the older whole-blood one,
        // which means the newest is listed first. The selection ends after the delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        action(R.id.action_del);
        yes();
        List<Donation> list = db.getDonations();
        assertEquals(1, list.size());
        assertEquals(DonationType.PLASMA, list.get(0).getType());
        assertFalse(trash());
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MapsFragment);
    }

    @Test
    public void aboutOpensTheLicences() {
        launch(false);
        drawer(R.id.nav_about);
        click(R.id.about_licences);
        assertTrue(shown() instanceof LicencesFragment);
        TextView text = (TextView) ((ViewGroup) shown().getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("osmdroid"));
    }

    @Test
    public void donationInfoCountsEachType() {
        Database db = Database.getInstance(context);
        // Added before launch, so the screen reads them when it is built. The date shown for whole
        // blood is the later of its two donations.
        db.addDonation(day(2019, 0, 10), DonationType.TOTAL_BLOOD);
        db.addDonation(day(2020, 4, 20), DonationType.TOTAL_BLOOD);
        db.addDonation(day(2018, 6, 1), DonationType.PLATELET);
        launch(false);
        drawer(R.id.nav_user_information);
        // Formatted in the default locale's long style and the same zone, so the expected text
        // hard-codes no date layout.
        DateFormat f = DateFormat.getDateInstance(DateFormat.LONG);
        f.setTimeZone(PARIS);
        // A type with no donation, here plasma, shows only its count of 0.
        assertEquals("Sexe : Femme\nGroupe sanguin : O+\n\nSang total : 2, dernier le " + f.format(day(2020, 4, 20).getTime())
                + "\nPlasma : 0\nPlaquettes : 1, dernier le " + f.format(day(2018, 6, 1).getTime()),
            ((TextView) activity.findViewById(R.id.donation_info_text)).getText().toString());
    }
}
