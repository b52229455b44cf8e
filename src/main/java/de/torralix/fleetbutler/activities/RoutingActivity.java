package de.torralix.fleetbutler.activities;

import android.content.Intent;
import android.os.Bundle;

import de.torralix.fleetbutler_sdk.Api;

/**
 * The launcher: opens the account screen when signed in, and ends otherwise.
 */
public class RoutingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Api.getInstance().getAuthorization() != null) {
            startActivity(new Intent(this, AccountActivity.class));
        }

        finish();
    }
}
