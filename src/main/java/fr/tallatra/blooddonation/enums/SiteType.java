/*
 * Site kinds declared in lowercase, so name() gives strings like "mobile_plasma" and valueOf needs
 * that exact case.
 */
package fr.tallatra.blooddonation.enums;

public enum SiteType {
    mobile_blood, mobile_plasma, mobile_blood_plasma, efs
}
