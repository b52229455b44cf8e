/*
 * Stand-in for the maker's fleet SDK (see Api): a model as the backend sends it.
 */
package de.torralix.fleetbutler_sdk.models;

import java.util.Date;

public class User {
    public String firstName;
    public String lastName;
    public String email;
    public Boolean confirmed;
    public String mobileNumber;
    public String licenseNumber;
    public Date nextLicenseCheck;
    public EnumLicenseCheckStatus licenseCheckStatus;
    public EnumNewsletterSubscriptionState newsletterSubscriptionState;
    public String calendarLink;
    public Customer customer;
}
