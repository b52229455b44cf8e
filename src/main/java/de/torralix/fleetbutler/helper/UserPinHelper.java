package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.torralix.fleetbutler.BuildConfig;

import java.util.concurrent.TimeUnit;

public class UserPinHelper {

    private static final String PREF_BIOMETRIC_ALLOWED = "biometric_allowed";
    private static final String PREF_PIN = "user_pin";
    private static final String PREF_PIN_VERIFIED_AT = "user_pin_verified_at";
    private static final String PREF_INCORRECT_PIN_ATTEMPTS = "user_pin_incorrect_attempts";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isBiometricAllowed(Context context) {
        return preferences(context).getBoolean(PREF_BIOMETRIC_ALLOWED, false);
    }

    public static void setIsBiometricAllowed(Context context, boolean allowed) {
        preferences(context).edit().putBoolean(PREF_BIOMETRIC_ALLOWED, allowed).apply();
    }

    /**
     * The biometric switch is shown when the device has biometric hardware.
     */
    public static boolean shouldShowPinBiometricCheckMark(Context context) {
        return BiometricHelper.isHardwareSupported(context);
    }

    /**
     * Biometric unlock may be allowed within PIN_INVALIDATION_MINUTES of a right PIN.
     */
    public static boolean isEligibleToAllowBiometric(Context context) {
        long verifiedAt = preferences(context).getLong(PREF_PIN_VERIFIED_AT, 0);
        return System.currentTimeMillis() - verifiedAt < TimeUnit.MINUTES.toMillis(BuildConfig.PIN_INVALIDATION_MINUTES);
    }

    /**
     * Checks pin against the stored PIN; the first PIN entered is stored when there is none. A
     * right PIN records the eligibility and clears the count of wrong ones.
     */
    public static boolean checkPin(Context context, String pin) {
        SharedPreferences preferences = preferences(context);
        String storedPin = preferences.getString(PREF_PIN, null);

        if (storedPin != null && !storedPin.equals(pin)) {
            return false;
        }

        preferences.edit()
            .putString(PREF_PIN, pin)
            .putLong(PREF_PIN_VERIFIED_AT, System.currentTimeMillis())
            .putInt(PREF_INCORRECT_PIN_ATTEMPTS, 0)
            .apply();
        return true;
    }

    /**
     * Counts a wrong PIN and returns how many there were in a row.
     */
    public static int addIncorrectPinAttempt(Context context) {
        int attempts = preferences(context).getInt(PREF_INCORRECT_PIN_ATTEMPTS, 0) + 1;
        preferences(context).edit().putInt(PREF_INCORRECT_PIN_ATTEMPTS, attempts).apply();
        return attempts;
    }
}
