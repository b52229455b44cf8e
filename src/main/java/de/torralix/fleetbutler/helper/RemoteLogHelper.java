/*
 * Writes log lines to logcat and, when the remote debugging setting is on, also posts them as
 * plain text to a log endpoint on a configurable host. init must run before log, because log reads
 * the settings through the stored application context. Posts go out one at a time on a background
 * thread, so the caller never waits on the network.
 */
package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import de.torralix.fleetbutler.BuildConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteLogHelper {

    /** Settings: remote debugging (off by default) and the host that replaces REMOTE_DEBUG_HOST_URL. */
    public static final String PREF_REMOTE_DEBUGGING = "remote_debugging";
    public static final String PREF_REMOTE_DEBUG_HOST_URL = "remote_debug_host_url";

    /**
     * A single thread keeps the posts in call order and off the main thread.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void log(int priority, String message, String tag, int hash) {
        // For example, hash 1 and message "on" give "1: on", and with tag "Test" the post body is
        // "Test 1: on".
        String line = hash + ": " + message;
        Log.println(priority, tag, line);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(sContext);

        if (!preferences.getBoolean(PREF_REMOTE_DEBUGGING, false)) {
            return;
        }

        // A missing host setting falls back to the build's default host.
        String url = preferences.getString(PREF_REMOTE_DEBUG_HOST_URL, BuildConfig.REMOTE_DEBUG_HOST_URL) + "/log";
        String text = tag + " " + line;

        sExecutor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request complete. A network failure is only
                // logged.
                connection.getResponseCode();
            } catch (IOException e) {
                Log.w("RemoteLogHelper", "Remote log failed", e);
            }
        });
    }
}
