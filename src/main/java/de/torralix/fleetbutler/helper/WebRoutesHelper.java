/*
 * Opens a URL in a Custom Tab, with title display and URL bar hiding chosen by the caller.
 */
package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class WebRoutesHelper {

    public static void openUrlInChromeTab(Context context, String url, boolean showTitle, boolean hideUrlBarOnScroll) {
        new CustomTabsIntent.Builder()
            .setShowTitle(showTitle)
            .setUrlBarHidingEnabled(hideUrlBarOnScroll)
            .build()
            .launchUrl(context, Uri.parse(url));
    }
}
