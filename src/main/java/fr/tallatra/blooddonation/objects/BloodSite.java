/*
 * Holds the data of one site, filled either from the network or from a database row; dbId is set
 * by Database once the site is stored. Identity is the country, the location and the date in
 * millis, the same key Database uses to find an existing row. Sites equal here are therefore the
 * ones addSitesToDb merges into a single row.
 */
package fr.tallatra.blooddonation.objects;

import com.car2go.maps.model.LatLng;

import fr.tallatra.blooddonation.enums.Country;
import fr.tallatra.blooddonation.enums.SiteType;

import java.util.Calendar;
import java.util.Objects;

/**
 * A blood donation site. A permanent site has no date.
 */
public class BloodSite {
    /**
     * Fixed at construction; every other field has a setter.
     */
    private final Country country;
    /**
     * The source's own id, stored as site_id; it plays no part in identity.
     */
    private long siteId;
    private Calendar date;
    private String siteName;
    private LatLng loc;
    private SiteType type;
    private String cityName;
    private String phone;
    private String mail;
    private String address;
    private String details;
    /**
     * Row id in the sites table; 0 until addSitesToDb sets it or the site is read back.
     */
    private long dbId;

    public BloodSite(Country country) {
        this.country = country;
    }

    public Country getCountry() { return country; }

    public long getSiteId() { return siteId; }

    public void setSiteId(long siteId) { this.siteId = siteId; }

    public Calendar getDate() { return date; }

    public void setDate(Calendar date) { this.date = date; }

    public String getSiteName() { return siteName; }

    public void setSiteName(String siteName) { this.siteName = siteName; }

    public LatLng getLoc() { return loc; }

    public void setLoc(LatLng loc) { this.loc = loc; }

    public SiteType getType() { return type; }

    public void setType(SiteType type) { this.type = type; }

    public String getCityName() { return cityName; }

    public void setCityName(String cityName) { this.cityName = cityName; }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getMail() { return mail; }

    public void setMail(String mail) { this.mail = mail; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getDetails() { return details; }

    public void setDetails(String details) { this.details = details; }

    public long getDbId() { return dbId; }

    public void setDbId(long dbId) { this.dbId = dbId; }

    /**
     * Compares dates as millis, so two Calendars for the same instant in different zones count as
     * equal, where Calendar.equals would also compare their settings.
     */
    private Long millis() {
        return date == null ? null : date.getTimeInMillis();
    }

    /**
     * Two sites are the same when they are at the same place on the same date.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BloodSite))
            return false;
        BloodSite b = (BloodSite) o;
        // Objects.equals lets a null location or date match another null.
        return country == b.country && Objects.equals(loc, b.loc) && Objects.equals(millis(), b.millis());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values as equals, so equal sites get equal hash codes.
        return Objects.hash(country, loc, millis());
    }
}
