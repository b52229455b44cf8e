/*
 * Wraps the AndroidX biometric library. It reports whether strong biometric hardware exists and
 * whether it is ready, remembers a key name in preferences, and makes an encryption cipher for a
 * BiometricPrompt. That cipher is bound to a new key store key that needs user authentication.
 * Each instance is tied to one key name.
 */
package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.preference.PreferenceManager;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class BiometricHelper {

    private static final String PREF_LAST_USED_CIPHER_KEY_NAME = "last_used_cipher_key_name";
    /**
     * Both checks ask about strong biometrics only, so their answers can differ from what a weaker
     * sensor would allow.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    private final String mKeyName;

    public BiometricHelper(String keyName) {
        mKeyName = keyName;
    }

    /**
     * A cipher for encryption with a new AES key of this name in the Android key store; null when
     * the key or the cipher cannot be made.
     */
    public BiometricPrompt.CryptoObject getEncryptionCryptoObject() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Generating under an existing alias replaces that key, so data encrypted with the old
            // key can no longer be decrypted. Requiring authentication means the cipher is usable
            // only after the prompt succeeds.
            keyGenerator.init(new KeyGenParameterSpec.Builder(mKeyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .build());

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // In encrypt mode, GCM picks its own IV, and the caller must read it from the cipher
            // to decrypt later.
            cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
            return new BiometricPrompt.CryptoObject(cipher);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveLastUsedCipherKeyName(Context context, String keyName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LAST_USED_CIPHER_KEY_NAME, keyName).apply();
    }

    public static boolean isHardwareSupported(Context context) {
        int status = BiometricManager.from(context).canAuthenticate(AUTHENTICATORS);
        // Any other status, including none enrolled, still counts as supported hardware.
        return status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE && status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    /**
     * A biometric is enrolled and can be used.
     */
    public static boolean isFingerprintAvailable(Context context) {
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
