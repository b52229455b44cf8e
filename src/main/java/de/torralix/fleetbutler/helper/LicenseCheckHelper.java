/*
 * Opens the host's licence check page in a Custom Tab, with its title shown and a URL bar that
 * hides on scroll.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;

import de.torralix.fleetbutler.BuildConfig;

public class LicenseCheckHelper {

    /**
     * The portal's driving licence check.
     */
    public static void start(Activity activity) {
        WebRoutesHelper.openUrlInChromeTab(activity, BuildConfig.HOST_URL + "/license-check", true, true);
    }
}
