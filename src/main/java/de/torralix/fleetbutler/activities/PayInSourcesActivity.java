package de.torralix.fleetbutler.activities;

/**
 * The payment configuration screen; its content belongs to another part of the app.
 */
public class PayInSourcesActivity extends BaseActivity {
}
