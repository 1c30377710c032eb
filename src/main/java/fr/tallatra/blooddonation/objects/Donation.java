/*
 * Holds one donation as an immutable record of its database id, its day and its DonationType;
 * getDate hands back the stored Calendar itself, so a caller that changes it changes the record's
 * date.
 */
package fr.tallatra.blooddonation.objects;

import fr.tallatra.blooddonation.enums.DonationType;

import java.util.Calendar;

/**
 * A donation made by the user.
 */
public class Donation {
    private final long id;
    private final Calendar date;
    private final DonationType type;

    public Donation(long id, Calendar date, DonationType type) {
        this.id = id;
        this.date = date;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public Calendar getDate() {
        return date;
    }

    public DonationType getType() {
        return type;
    }
}
