package de.torralix.fleetbutler.activities;

/**
 * The coupons screen; its content belongs to another part of the app.
 */
public class CouponsActivity extends BaseActivity {
}
