/*
 * Keeps the app's local SQLite data in three tables: sites with their notification flags, a single
 * user row, and the donations. One instance is shared through getInstance. Every site read goes
 * through sites(), which maps the columns by position. The map and notification queries combine
 * the rectangle in BOUNDS with today(), so only undated sites and those dated today or later come
 * back. A site's flags are used in order: setNotified makes it visible to getNotifications and
 * getPastUnregisteredDonation, then skipNotifications sets read and setAnswered sets answered. The
 * user getters assume the row inserted by onCreate exists.
 */
package fr.tallatra.blooddonation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.DonationType;
import fr.tallatra.blooddonation.enums.SiteType;
import fr.tallatra.blooddonation.objects.BloodSite;
import fr.tallatra.blooddonation.objects.Donation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Singleton SQLite storage of the sites, the user and the donations. Dates are stored in millis.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * Every Calendar built here uses this zone, so the day start computed by today() is midnight
     * in Paris and not midnight on the device's clock.
     */
    private static final TimeZone PARIS = TimeZone.getTimeZone("Europe/Paris");
    /**
     * The four placeholders take south latitude, north latitude, west longitude and east
     * longitude, the order bounds() builds; BETWEEN includes both ends.
     */
    private static final String BOUNDS = "lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?";
    /**
     * Built from the application context, so keeping it in a static field does not hold on to an
     * activity.
     */
    private static Database instance = null;

    private Database(Context context) {
        // Schema version 1. onCreate runs only when the file does not exist yet, so a change to
        // the tables needs a higher version and code in onUpgrade to reach databases that are
        // already installed.
        super(context, "blooddonation.db", null, 1);
    }

    /**
     * Creates the helper on the first call; later calls ignore their context and return the same
     * object.
     */
    public static Database getInstance(Context context) {
        if (instance == null) {
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sites() reads columns 0 to 12 by index in this order, so a new column must go after
        // details or the reader must be shifted. The three flags start at 0 and are only set to 1,
        // by setFlag.
        db.execSQL("CREATE TABLE sites (_id INTEGER PRIMARY KEY AUTOINCREMENT, country TEXT, site_id INTEGER, date INTEGER, "
                + "name TEXT, lat REAL, lon REAL, type TEXT, city TEXT, phone TEXT, mail TEXT, address TEXT, details TEXT, "
                + "notified INTEGER DEFAULT 0, read INTEGER DEFAULT 0, answered INTEGER DEFAULT 0)");
        // Single-row table: updateUser has no WHERE clause and the getters read the first row.
        db.execSQL("CREATE TABLE user (sex TEXT, blood_group TEXT, lat REAL DEFAULT 0, lon REAL DEFAULT 0, "
                + "info_set INTEGER DEFAULT 0, support_shown INTEGER DEFAULT 0, support TEXT DEFAULT '')");
        // This row starts with info_set 0, which keeps isFirstTime true until setUserInformation
        // runs; without it the getters would have no row to read.
        db.execSQL("INSERT INTO user (info_set) VALUES (0)");
        db.execSQL("CREATE TABLE donations (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return Midnight today in Paris, in millis.
     */
    private static String today() {
        // Takes the current time in Paris and clears the time fields, e.g. 14:30 on some day gives
        // 00:00:00.000 that day; it is returned as a string because it is bound as a selection
        // argument.
        Calendar c = Calendar.getInstance(PARIS);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return String.valueOf(c.getTimeInMillis());
    }

    private static Calendar calendar(long millis) {
        // Turns stored millis back into a Paris-zoned Calendar, for both sites and donations.
        Calendar c = Calendar.getInstance(PARIS);
        c.setTimeInMillis(millis);
        return c;
    }

    private static String[] bounds(LatLng ne, LatLng sw, String... more) {
        // The south-west corner gives the lower ends and the north-east corner the upper ones,
        // then the extra values follow; e.g. ne (49, 3), sw (48, 2) and today t give {"48.0",
        // "49.0", "2.0", "3.0", t}.
        List<String> args = new ArrayList<>();
        Collections.addAll(args, String.valueOf(sw.latitude), String.valueOf(ne.latitude),
                String.valueOf(sw.longitude), String.valueOf(ne.longitude));
        Collections.addAll(args, more);
        return args.toArray(new String[0]);
    }

    /**
     * Reads the sites matching the selection, ordered by date.
     */
    private List<BloodSite> sites(String where, String... args) {
        List<BloodSite> list = new ArrayList<>();
        // Fetches all columns, ordered by date ascending; SQLite sorts NULL first, so permanent
        // sites come before dated ones.
        Cursor c = getReadableDatabase().query("sites", null, where, args, null, null, "date");
        while (c.moveToNext()) {
            // columns in table order
            BloodSite s = new BloodSite(Country.valueOf(c.getString(1)));
            s.setDbId(c.getLong(0));
            s.setSiteId(c.getLong(2));
            // A NULL date stays null, which marks a permanent site.
            s.setDate(c.isNull(3) ? null : calendar(c.getLong(3)));
            s.setSiteName(c.getString(4));
            s.setLoc(new LatLng(c.getDouble(5), c.getDouble(6)));
            s.setType(SiteType.valueOf(c.getString(7)));
            s.setCityName(c.getString(8));
            s.setPhone(c.getString(9));
            s.setMail(c.getString(10));
            s.setAddress(c.getString(11));
            s.setDetails(c.getString(12));
            list.add(s);
        }
        // Closed only after the loop has copied every row.
        c.close();
        return list;
    }

    /**
     * Stores the sites. A stored site at the same place on the same date is updated and keeps its
     * id and flags.
     */
    public void addSitesToDb(List<BloodSite> sites) {
        // A null list is ignored; an empty one does nothing.
        if (sites == null)
            return;
        SQLiteDatabase db = getWritableDatabase();
        // "IS" matches a NULL date too; doubles are bound as doubles so the comparison is exact
        SQLiteStatement find = db.compileStatement(
                "SELECT ifnull(max(_id), -1) FROM sites WHERE country = ? AND lat = ? AND lon = ? AND date IS ?");
        // Matches each site on the same key that BloodSite.equals uses; the statement is compiled
        // once and rebound for each site.
        for (BloodSite s : sites) {
            // The flags are not put here, so an update keeps notified, read and answered.
            ContentValues v = new ContentValues();
            v.put("country", s.getCountry().name());
            v.put("site_id", s.getSiteId());
            v.put("date", s.getDate() == null ? null : s.getDate().getTimeInMillis());
            v.put("name", s.getSiteName());
            v.put("lat", s.getLoc().latitude);
            v.put("lon", s.getLoc().longitude);
            v.put("type", s.getType().name());
            v.put("city", s.getCityName());
            v.put("phone", s.getPhone());
            v.put("mail", s.getMail());
            v.put("address", s.getAddress());
            v.put("details", s.getDetails());

            // Drops the previous site's bindings before all four are bound again.
            find.clearBindings();
            find.bindString(1, s.getCountry().name());
            find.bindDouble(2, s.getLoc().latitude);
            find.bindDouble(3, s.getLoc().longitude);
            if (s.getDate() == null)
                find.bindNull(4);
            else
                find.bindLong(4, s.getDate().getTimeInMillis());
            // ifnull(max(_id), -1) gives -1 when no row matches, and the highest id when several
            // rows match.
            long id = find.simpleQueryForLong();
            // On a match the row is overwritten in place, keeping its _id, so ids already handed
            // out still point to it.
            if (id >= 0)
                db.update("sites", v, "_id = ?", new String[]{String.valueOf(id)});
            else
                id = db.insert("sites", null, v);
            // Writes the row id back into the caller's object; insert returns -1 on failure and
            // that value is stored as given.
            s.setDbId(id);
        }
        find.close();
    }

    public List<BloodSite> getBloodSites(LatLng northEast, LatLng southWest) {
        // E.g. a site dated yesterday at 10:00 Paris time is below today's midnight and is
        // dropped, while one dated later today is kept.
        return sites(BOUNDS + " AND (date IS NULL OR date >= ?)", bounds(northEast, southWest, today()));
    }

    public BloodSite getBloodSite(long dbId) {
        // Returns null when no row has this id.
        List<BloodSite> l = sites("_id = ?", String.valueOf(dbId));
        return l.isEmpty() ? null : l.get(0);
    }

    public List<BloodSite> getSitesToNotify(LatLng northEast, LatLng southWest) {
        // Permanent sites are never returned here, only dated sites from today on that have not
        // been notified yet.
        return sites(BOUNDS + " AND date IS NOT NULL AND date >= ? AND notified = 0", bounds(northEast, southWest, today()));
    }

    /**
     * One update per id, so an empty list changes nothing and an id with no row is skipped.
     */
    private void setFlag(String column, List<Long> dbIds) {
        ContentValues v = new ContentValues();
        v.put(column, 1);
        for (Long id : dbIds)
            getWritableDatabase().update("sites", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void setNotified(List<Long> dbIds) {
        setFlag("notified", dbIds);
    }

    public List<BloodSite> getNotifications() {
        // Not limited to a box or a date.
        return sites("notified = 1 AND read = 0");
    }

    /**
     * Marks the notifications as read.
     */
    public void skipNotifications(List<Long> dbIds) {
        setFlag("read", dbIds);
    }

    /**
     * @return The first notified past site the user has not answered about, or null.
     */
    public BloodSite getPastUnregisteredDonation() {
        // Only dates before today's midnight match, so a site becomes eligible once its day is
        // over; the date order puts the oldest first.
        List<BloodSite> l = sites("notified = 1 AND date < ? AND answered = 0", today());
        return l.isEmpty() ? null : l.get(0);
    }

    public void setAnswered(long dbId) {
        // After this the site no longer matches getPastUnregisteredDonation.
        setFlag("answered", Collections.singletonList(dbId));
    }

    /**
     * A NULL column gives null; INTEGER flags come back as text such as "0", which the callers
     * below compare against.
     */
    private String userText(String column) {
        Cursor c = getReadableDatabase().query("user", new String[]{column}, null, null, null, null, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    private void updateUser(ContentValues v) {
        getWritableDatabase().update("user", v, null, null);
    }

    public boolean isFirstTime() {
        return "0".equals(userText("info_set"));
    }

    public boolean hasShownSupport() {
        return "1".equals(userText("support_shown"));
    }

    /**
     * Reads 0, 0 until updateUserLoc has run.
     */
    public LatLng getUserLastLocation() {
        Cursor c = getReadableDatabase().query("user", new String[]{"lat", "lon"}, null, null, null, null, null);
        c.moveToFirst();
        LatLng l = new LatLng(c.getDouble(0), c.getDouble(1));
        c.close();
        return l;
    }

    public void updateUserLoc(double lat, double lon) {
        ContentValues v = new ContentValues();
        v.put("lat", lat);
        v.put("lon", lon);
        updateUser(v);
    }

    public String getSex() {
        return userText("sex");
    }

    public String getBloodGroup() {
        return userText("blood_group");
    }

    public void setUserInformation(String sex, String bloodGroup) {
        ContentValues v = new ContentValues();
        v.put("sex", sex);
        v.put("blood_group", bloodGroup);
        // Setting info_set makes isFirstTime false from now on.
        v.put("info_set", 1);
        updateUser(v);
    }

    /**
     * @return The donation types the user gives, stored as comma separated names.
     */
    public List<DonationType> getSupport() {
        List<DonationType> list = new ArrayList<>();
        // Splitting "" gives one empty string, which is skipped, so the default '' gives an empty
        // list; "TOTAL_BLOOD,PLASMA" gives those two types.
        for (String s : userText("support").split(","))
            if (!s.isEmpty())
                list.add(DonationType.valueOf(s));
        return list;
    }

    public void setSupport(List<DonationType> types) {
        List<String> names = new ArrayList<>();
        for (DonationType t : types)
            names.add(t.name());
        ContentValues v = new ContentValues();
        // The inverse of getSupport; an empty list stores ''.
        v.put("support", String.join(",", names));
        v.put("support_shown", 1);
        updateUser(v);
    }

    public long addDonation(Calendar date, DonationType type) {
        ContentValues v = new ContentValues();
        v.put("date", date.getTimeInMillis());
        v.put("type", type.name());
        // Returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert("donations", null, v);
    }

    /**
     * @return The donations, newest first.
     */
    public List<Donation> getDonations() {
        List<Donation> list = new ArrayList<>();
        // Sorting on _id as well keeps donations on the same day with the most recently added
        // first.
        Cursor c = getReadableDatabase().query("donations", null, null, null, null, null, "date DESC, _id DESC");
        while (c.moveToNext())
            list.add(new Donation(c.getLong(0), calendar(c.getLong(1)), DonationType.valueOf(c.getString(2))));
        c.close();
        return list;
    }

    public void removeDonation(long id) {
        getWritableDatabase().delete("donations", "_id = ?", new String[]{String.valueOf(id)});
    }
}
