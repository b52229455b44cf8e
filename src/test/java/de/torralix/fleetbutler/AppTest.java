/*
 * Robolectric tests of the app against the backend replacement from BackendTestCase. Application
 * start must create the notification channel and make SDK requests carry the user agent and device
 * fingerprint headers. Foreground and background changes are logged, and remote logging posts only
 * when switched on. The launcher opens the account screen or just finishes, depending on the
 * stored authorization.
 */
package de.torralix.fleetbutler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.Headers;

import de.torralix.fleetbutler.activities.AccountActivity;
import de.torralix.fleetbutler.activities.CouponsActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.RemoteLogHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.User;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class AppTest extends BackendTestCase {

    @Test
    public void startSetsUpTheSdkWhoseRequestsCarryUserAgentAndFingerprint() throws Exception {
        // Robolectric's device has no ANDROID_ID until one is set; the start then runs again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        app.onCreate();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("fleetbutler"));

        // A callback with a null activity shows no dialog on failure, so only the request matters
        // here.
        Api.getInstance().getAccount(app, new BasicCallback<User>(null));
        // The request runs off the main thread, and waitFor idles the main looper until the
        // backend has recorded headers.
        waitFor(() -> !backend.receivedHeaders.isEmpty());

        Headers headers = backend.receivedHeaders.get(0);
        // The expected user agent joins the OS release, fixed app fields, and the device maker and
        // model.
        assertEquals("Android " + Build.VERSION.RELEASE + "; v3.2.8; Build 917; carshare; " + Build.MANUFACTURER + " " + Build.MODEL,
            headers.getFirst("User-Agent"));
        assertEquals("device-7", headers.getFirst("X-Device-Fingerprint"));
    }

    @Test
    public void foregroundIsLoggedOnFirstStartAndBackgroundOnLastStop() {
        FleetbutlerApplication application = (FleetbutlerApplication) app;
        ActivityController<CouponsActivity> first = Robolectric.buildActivity(CouponsActivity.class).setup();
        ActivityController<CouponsActivity> second = Robolectric.buildActivity(CouponsActivity.class).setup();
        // When the first of two started activities stops, the second is still started, so the app
        // stays in the foreground; only stopping the second flips it.
        first.pause().stop();
        assertTrue(application.isApplicationInForeground());
        second.pause().stop();
        assertFalse(application.isApplicationInForeground());

        List<String> lines = ShadowLog.getLogsForTag("FleetbutlerApplication").stream()
            .map(log -> log.msg).collect(Collectors.toList());
        // Exactly two lines are expected: one with the SDK user agent and one for entering the
        // background. Each is prefixed with the application's hash code.
        assertEquals(List.of(
            application.hashCode() + ": \uD83D\uDCF1 User Agent: " + Api.getInstance().getUserAgent(),
            application.hashCode() + ": appEnteredBackground()"), lines);
    }

    @Test
    public void logLinesGoToTheRemoteDebugHostOnlyWhenSwitchedOn() throws Exception {
        // This line is logged while the setting is still off, so it must never reach the backend;
        // the single request asserted below shows that.
        RemoteLogHelper.log(android.util.Log.DEBUG, "off", "Test", 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(RemoteLogHelper.PREF_REMOTE_DEBUGGING, true)
            .putString(RemoteLogHelper.PREF_REMOTE_DEBUG_HOST_URL, backend.getUrl()).commit();
        RemoteLogHelper.log(android.util.Log.DEBUG, "on", "Test", 1);

        waitFor(() -> !backend.receivedRequests.isEmpty());
        // The backend records method, path and body, and the body is the tag followed by the
        // "hash: message" line.
        assertEquals(List.of("POST /log Test 1: on"), backend.receivedRequests);
    }

    @Test
    public void routingOpensTheAccountScreenWhenSignedIn() {
        // BackendTestCase has stored an authorization, so routing starts the account screen.
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class).setup().get();

        assertEquals(AccountActivity.class.getName(), shadowOf(routing).getNextStartedActivity().getComponent().getClassName());
        // Routing finishes itself in both cases, so it never stays on the back stack.
        assertTrue(routing.isFinishing());
    }

    @Test
    public void routingEndsWhenSignedOut() {
        // Clearing the authorization makes routing start nothing.
        Api.getInstance().setAuthorization(app, null, null);
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, new Intent()).setup().get();

        assertNull(shadowOf(routing).getNextStartedActivity());
        assertTrue(routing.isFinishing());
    }
}
