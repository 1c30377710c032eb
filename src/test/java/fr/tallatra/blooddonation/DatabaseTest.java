/*
 * Checks Database rules with sites built in the test: which sites a map box returns, how notified,
 * skipped and answered sites move between getNotifications and getPastUnregisteredDonation, and
 * that storing a site again updates the same row. Dates are relative to now, so results do not
 * depend on the day the test runs.
 */
package fr.tallatra.blooddonation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * The Database rules behind site details, location, notifications, past donations and my
 * donations.
 */
public class DatabaseTest extends AppTest {
    /**
     * Now shifted by a number of days, negative for the past; the time of day is kept.
     */
    private static Calendar day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /**
     * All sites share longitude 2 and type efs, so only latitude, date and city tell them apart.
     */
    private static BloodSite site(double lat, Calendar date, String city) {
        BloodSite s = new BloodSite(Country.FRANCE);
        s.setLoc(new LatLng(lat, 2));
        s.setType(SiteType.efs);
        s.setDate(date);
        s.setCityName(city);
        return s;
    }

    /**
     * Ids as assigned by addSitesToDb, in the order given, so list equality also checks order.
     */
    private static List<Long> ids(BloodSite... sites) {
        List<Long> l = new ArrayList<>();
        for (BloodSite s : sites)
            l.add(s.getDbId());
        return l;
    }

    private static List<Long> ids(List<BloodSite> sites) {
        return ids(sites.toArray(new BloodSite[0]));
    }

    @Test
    public void sitesByPlaceDateAndState() {
        Database db = Database.getInstance(context);
        BloodSite read = site(1, day(1), "A"), permanent = site(1.5, null, "B"), past = site(1, day(-1), "C"),
                far = site(3, day(2), "D");
        // older, never notified
        BloodSite skipped = site(0.5, day(-2), "X");
        // The query box runs from (2, 3) north east to (0, 1) south west, that is latitudes 0 to 2
        // and longitudes 1 to 3. far, at latitude 3, is outside it, and past and skipped are dated
        // before today.
        db.addSitesToDb(Arrays.asList(read, permanent, past, far, skipped));
        // in bounds, by date, a permanent one first, not the past ones
        assertEquals(ids(permanent, read), ids(db.getBloodSites(new LatLng(2, 3), new LatLng(0, 1))));

        // Notifying read, past and far and then skipping read leaves past and far in
        // getNotifications; skipped was never notified and stays out of both lists.
        db.setNotified(ids(read, past, far));
        db.skipNotifications(ids(read));
        assertEquals(ids(past, far), ids(db.getNotifications()));
        // Of the notified sites only past is dated before today and not skipped, so it is the one
        // asked about; once it is answered none is left.
        assertEquals(past.getDbId(), db.getPastUnregisteredDonation().getDbId());
        db.setAnswered(past.getDbId());
        assertNull(db.getPastUnregisteredDonation());

        // the same sites again: updated in place, their state kept
        BloodSite again = site(1, read.getDate(), "E");
        // Each new site repeats an earlier latitude and date, and the stored row is expected to be
        // reused, keeping its id and state while the city name is overwritten.
        db.addSitesToDb(Arrays.asList(again, site(1, past.getDate(), "F"), site(3, far.getDate(), "G")));
        assertEquals(read.getDbId(), again.getDbId());
        assertEquals("E", db.getBloodSite(read.getDbId()).getCityName());
        assertEquals(ids(past, far), ids(db.getNotifications()));
        assertNull(db.getPastUnregisteredDonation());
    }
}
