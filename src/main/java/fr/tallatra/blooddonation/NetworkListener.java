/*
 * Single-method callback; implementers must handle a null list as well as an empty one.
 */
package fr.tallatra.blooddonation;

import fr.tallatra.blooddonation.objects.BloodSite;

import java.util.List;

/**
 * Receives the sites loaded by the NetworkManager (null when the country is not supported).
 */
public interface NetworkListener {
    void bloodSiteListChanged(List<BloodSite> list);
}
