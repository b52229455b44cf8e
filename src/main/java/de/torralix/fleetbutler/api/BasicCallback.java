package de.torralix.fleetbutler.api;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.Callback;

import org.json.JSONObject;

/**
 * The SDK's callback for screens: a failure is shown to the user, with the message the response
 * body carries, unless the activity is gone or finishing.
 */
public class BasicCallback<T> implements Callback<T> {

    private final Activity mActivity;

    public BasicCallback(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void success(T result) { }

    @Override
    public void failure(Error errorType, JSONObject responseBody) {
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }

        String message = responseBody != null ? responseBody.optString("message", null) : null;

        new MaterialAlertDialogBuilder(mActivity, R.style.WhiteLabelAlertDialog)
            .setMessage(message != null ? message : mActivity.getString(R.string.common_error_text))
            .setPositiveButton(R.string.common_ok, null)
            .show();
    }

    @Override
    public void finished() { }
}
