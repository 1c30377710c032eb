/*
 * Five STATE_ constants, with STATE_UNKNOWN set apart from the four specific states.
 */
package fr.tallatra.blooddonation.enums;

public enum DrawerItemType {
    STATE_UNKNOWN, STATE_NORMAL, STATE_CHECK, STATE_RADIO, STATE_SECTION;
}
