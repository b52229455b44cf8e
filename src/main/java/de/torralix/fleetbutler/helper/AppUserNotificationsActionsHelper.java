/*
 * Shows a titled informational dialog about email confirmation, with the user's email address
 * formatted into the localized text.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.models.User;

public class AppUserNotificationsActionsHelper {

    public static void showEmailConfirmationDialog(User user, Activity activity) {
        new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog)
            .setTitle(R.string.account_email_title)
            .setMessage(activity.getString(R.string.account_email_confirmation_dialog_text, user.email))
            .setPositiveButton(R.string.common_ok, null)
            .show();
    }
}
