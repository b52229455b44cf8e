package de.torralix.fleetbutler.helper;

import android.content.Context;

import androidx.preference.PreferenceManager;

import de.torralix.fleetbutler_sdk.Api;

public class ApiHelper {

    /**
     * The setting that points the app at another backend than the production host.
     */
    public static final String PREF_CUSTOM_BACKEND_URL = "custom_backend_url";

    public static void loadCustomBackend(Context context) {
        Api.getInstance().setCustomBackendUrl(
            PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CUSTOM_BACKEND_URL, null));
    }
}
