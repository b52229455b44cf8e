/*
 * Stand-in for the maker's fleet SDK (see Api): a model as the backend sends it.
 */
package de.torralix.fleetbutler_sdk.models;

public enum EnumLicenseCheckStatus { VALID, EXPIRED, IN_PROGRESS }
