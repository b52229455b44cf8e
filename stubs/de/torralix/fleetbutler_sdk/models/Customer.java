/*
 * Stand-in for the maker's fleet SDK (see Api): a model as the backend sends it.
 */
package de.torralix.fleetbutler_sdk.models;

import java.util.Date;
import java.util.List;

public class Customer {
    public String email;
    public String streetWithoutHouseNumber;
    public String houseNumber;
    public String postalCode;
    public String townWithoutPostalCode;
    public String region;
    public String country;
    public String addressAddition;
    public String taxId;
    public Date birthday;
    public List<String> additionalFields;
    public Boolean paymentConfigured;
    public Boolean paymentsConfigurable;
}
