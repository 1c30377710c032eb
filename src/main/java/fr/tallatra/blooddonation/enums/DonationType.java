/*
 * Donation kinds, with UNKNOWN as a separate value from the three specific kinds.
 */
package fr.tallatra.blooddonation.enums;

public enum DonationType {
    UNKNOWN, TOTAL_BLOOD, PLASMA, PLATELET
}
