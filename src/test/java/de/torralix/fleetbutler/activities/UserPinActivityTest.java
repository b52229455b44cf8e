/*
 * Drives UserPinActivity through Robolectric in biometric-allowance mode: enter types a PIN into a
 * fresh activity and presses the entry button. The tests then check the prompt, the result code,
 * whether the activity finishes, and what UserPinHelper and Api report. Each entry builds a new
 * activity, so the stored PIN and the count of wrong attempts that these tests rely on must
 * outlive each instance.
 */
package de.torralix.fleetbutler.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import de.torralix.fleetbutler.BackendTestCase;
import de.torralix.fleetbutler.BuildConfig;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler_sdk.Api;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserPinActivityTest extends BackendTestCase {

    /**
     * Each call returns a new, fully set-up activity after one submission has already been
     * clicked.
     */
    private UserPinActivity enter(String pin) {
        UserPinActivity activity = Robolectric.buildActivity(UserPinActivity.class,
            new Intent(app, UserPinActivity.class).putExtra("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE", true)).setup().get();
        ((TextView) activity.findViewById(R.id.entry_field)).setText(pin);
        activity.findViewById(R.id.entry_button).performClick();
        return activity;
    }

    @Test
    public void theFirstPinIsKeptAndARightPinEndsWithResultOne() {
        UserPinActivity first = enter("2468");
        assertEquals(app.getString(R.string.pin_entry_biometric_prompt),
            ((TextView) first.findViewById(R.id.entry_prompt)).getText().toString());
        // Result code 1 marks an accepted entry; the second activity below checks the same digits
        // against what the first one kept.
        assertEquals(1, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());

        UserPinActivity again = enter("2468");
        assertEquals(1, shadowOf(again).getResultCode());
        assertTrue(UserPinHelper.isEligibleToAllowBiometric(app));
    }

    @Test
    public void wrongPinsAreRefusedAndTheLimitSignsOut() {
        // Stores 2468 first, so 1111 counts as a wrong PIN in every entry below.
        UserPinHelper.checkPin(app, "2468");
        UserPinActivity activity = null;

        // Makes ALLOWED_INCORRECT_PIN_ATTEMPTS - 1 wrong entries, each of which must leave its
        // activity open; with a limit of 3, these are attempts 1 and 2. The limit must be at least
        // 2, or activity is still null at the error check.
        for (int attempt = 1; attempt < BuildConfig.ALLOWED_INCORRECT_PIN_ATTEMPTS; attempt++) {
            activity = enter("1111");
            assertFalse(activity.isFinishing());
        }
        // Only the last activity from the loop is checked for the wrong-PIN error.
        assertEquals(app.getString(R.string.pin_entry_wrong_text), ((TextView) activity.findViewById(R.id.entry_field)).getError());

        // The entry that reaches the limit (the third, for a limit of 3) is expected to finish,
        // clear the authorization and start RoutingActivity.
        activity = enter("1111");
        assertTrue(activity.isFinishing());
        assertNull(Api.getInstance().getAuthorization());
        assertEquals(RoutingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
