/*
 * In ConfirmDialog it is called only from the yes button, after the donation is stored.
 */
package fr.tallatra.blooddonation;

/**
 * Called when a donation has been registered (or refused) for a past site.
 */
public interface RegisterListener {
    void processNewRegistration();
}
