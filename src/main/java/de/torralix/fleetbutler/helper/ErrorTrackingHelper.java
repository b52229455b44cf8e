package de.torralix.fleetbutler.helper;

import android.content.Context;

import io.sentry.android.core.SentryAndroid;

public class ErrorTrackingHelper {

    /**
     * This build holds no DSN, so Sentry stays off.
     */
    private static final String SENTRY_DSN = "";

    public static void init(Context context) {
        SentryAndroid.init(context, options -> options.setDsn(SENTRY_DSN));
    }
}
