/*
 * Shows a one-button dialog in the app's alert style for reporting that something worked.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;

public class AcknowledgementHelper {

    /**
     * onDismissListener, when given, is called when the dialog closes.
     */
    public static void showSuccessDialog(Activity activity, String message, DialogInterface.OnDismissListener onDismissListener) {
        // The OK button has no listener of its own; pressing it just dismisses the dialog, which
        // fires onDismissListener.
        new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog)
            .setMessage(message)
            .setPositiveButton(R.string.common_ok, null)
            .setOnDismissListener(onDismissListener)
            .show();
    }
}
