/*
 * Puts the account fragment in the window's content area and passes it whether the licence number
 * entry should open. The fragment is added only on first creation.
 */
package de.torralix.fleetbutler.activities;

import android.os.Bundle;

import de.torralix.fleetbutler.fragments.AccountFragment;

/**
 * Hosts the account settings; ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY opens the licence number
 * entry once.
 */
public class AccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the existing fragment, and replacing it
        // again would throw away the restored one and its state.
        if (savedInstanceState == null) {
            // A missing extra reads as false.
            boolean openLicenseNumberEntry = getIntent().getBooleanExtra("ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY", false);
            getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, AccountFragment.newInstance(openLicenseNumberEntry))
                .commit();
        }
    }
}
