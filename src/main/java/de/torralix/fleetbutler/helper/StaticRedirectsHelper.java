package de.torralix.fleetbutler.helper;

import android.content.Context;

import de.torralix.fleetbutler.BuildConfig;

public class StaticRedirectsHelper {

    /**
     * The portal's account page, where the account can be deleted.
     */
    public static void openAccountOptions(Context context) {
        WebRoutesHelper.openUrlInChromeTab(context, BuildConfig.HOST_URL + "/account", true, true);
    }
}
