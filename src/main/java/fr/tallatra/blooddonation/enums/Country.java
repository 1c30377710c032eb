/*
 * Fixed set of place constants; QUEBEC is a value of its own beside the countries.
 */
package fr.tallatra.blooddonation.enums;

public enum Country {
    FRANCE, CANADA, USA, AUSTRALIA, QUEBEC
}
