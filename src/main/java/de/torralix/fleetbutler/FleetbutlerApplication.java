/*
 * Runs one-time app startup and tracks whether any activity is visible. onCreate stops early when
 * required splits are missing. Otherwise it sets up the SDKs and helpers in sequence and registers
 * the application as its own activity lifecycle listener. The started and stopped callbacks keep a
 * count of visible activities. Its 0-to-1 and 1-to-0 transitions fire foreground and background
 * hooks that write to the remote log.
 */
package de.torralix.fleetbutler;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.libraries.places.api.Places;
import com.google.android.play.core.missingsplits.MissingSplitsManager;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;

import dagger.hilt.android.HiltAndroidApp;

import de.torralix.fleetbutler.helper.ApiHelper;
import de.torralix.fleetbutler.helper.ErrorTrackingHelper;
import de.torralix.fleetbutler.helper.MemoryLeakFixesHelper;
import de.torralix.fleetbutler.helper.NotificationsHelper;
import de.torralix.fleetbutler.helper.RemoteLogHelper;
import de.torralix.fleetbutler_sdk.Api;

@HiltAndroidApp(Application.class)
public class FleetbutlerApplication extends Hilt_FleetbutlerApplication implements Application.ActivityLifecycleCallbacks
{
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Count of activities started and not yet stopped, changed only by onActivityStarted and
     * onActivityStopped.
     */
    private int mActivityReferences = 0;

    @Override
    public void onCreate()
    {
        MissingSplitsManager missingSplitsManager = MissingSplitsManagerFactory.create(this);
        // Returning here skips super.onCreate and every setup step below, including the callback
        // registration.
        if (missingSplitsManager.disableAppIfMissingRequiredSplits()) { return; }
        super.onCreate();
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, null);
        registerActivityLifecycleCallbacks(this);
        MemoryLeakFixesHelper.fixUserManager(this);
        NotificationsHelper.createNotificationChannels(this);
        ApiHelper.loadCustomBackend(this);
        // The Api singleton is initialized before the user agent and fingerprint are set on it.
        // With the shown build values, the agent reads as Android, the OS release, v3.2.8, Build
        // 917, carshare, then the maker and model.
        Api.getInstance().init(this, BuildConfig.USE_PRODUCTION_BACKEND, null, null);
        Api.getInstance().setUserAgent("Android " + Build.VERSION.RELEASE + "; v" + BuildConfig.VERSION_NAME + "; Build " + BuildConfig.VERSION_CODE + "; " + BuildConfig.FLAVOR_customer + "; " + Build.MANUFACTURER + " " + Build.MODEL);
        Api.getInstance().setDeviceFingerprint(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        Places.initializeWithNewPlacesApiEnabled(getApplicationContext(), getString(R.string.google_maps_key));

        ErrorTrackingHelper.init(this);
        RemoteLogHelper.init(this);
    }

    // App lifecycle listener
    @Override
    public void onActivityStarted(Activity activity)
    {
        // Checked before incrementing, so only the first started activity (0 to 1) counts as
        // entering the foreground.
        if (mActivityReferences == 0) appEnteredForeground();
        mActivityReferences++;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Checked before decrementing, so only the last stop (1 to 0) counts as backgrounding.
        // Moving from activity A to B starts B before A stops, which keeps the count above zero
        // and fires neither hook.
        if (mActivityReferences == 1) appEnteredBackground();
        mActivityReferences--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean isApplicationInForeground() {
        return mActivityReferences > 0;
    }

    // Private custom lifecycle methods
    private void appEnteredForeground() {
        // Records the current user agent each time the app returns to the foreground.
        log("\uD83D\uDCF1 User Agent: " + Api.getInstance().getUserAgent());
    }

    private void appEnteredBackground() {
        log("appEnteredBackground()");
    }


    // Remote logging

    private void log(String message) {
        // Sent at DEBUG level, tagged with the class's simple name and this instance's hash code.
        RemoteLogHelper.log(Log.DEBUG, message, getClass().getSimpleName(), hashCode());
    }

}
