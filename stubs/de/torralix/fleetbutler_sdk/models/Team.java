/*
 * Stand-in for the maker's fleet SDK (see Api): a model as the backend sends it.
 */
package de.torralix.fleetbutler_sdk.models;

public class Team {
    public String id;
    public String invoicesUrl;
    public String subscriptionsManagementUrl;
    public String newsletterConsentText;
}
