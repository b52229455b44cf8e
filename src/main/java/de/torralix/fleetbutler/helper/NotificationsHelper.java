/*
 * Registers the app's single notification channel under CHANNEL_ID, with default importance and a
 * localized name.
 */
package de.torralix.fleetbutler.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.torralix.fleetbutler.R;

public class NotificationsHelper {

    public static final String CHANNEL_ID = "fleetbutler";

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android 8.0 (API 26), so earlier versions need nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        // Calling this again with the same id creates no duplicate; it only updates the name.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
