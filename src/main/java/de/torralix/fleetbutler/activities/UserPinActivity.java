/*
 * Takes a numeric PIN and checks it through UserPinHelper. A match ends the screen with
 * RESULT_PIN_CORRECT. A miss raises a persisted counter and then either clears the field with an
 * error or, once the counter reaches the build's limit, signs the user out. The prompt text
 * depends on whether the entry is meant to allow biometric unlock.
 */
package de.torralix.fleetbutler.activities;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import de.torralix.fleetbutler.BuildConfig;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.helper.AccountHelper;
import de.torralix.fleetbutler.helper.UserPinHelper;

/**
 * Asks for the PIN and checks it. A right PIN ends with result code 1; after
 * ALLOWED_INCORRECT_PIN_ATTEMPTS wrong ones the user is signed out.
 */
public class UserPinActivity extends BaseActivity {

    /**
     * Equals RESULT_FIRST_USER, so callers can tell it apart from a back press, which gives
     * RESULT_CANCELED.
     */
    public static final int RESULT_PIN_CORRECT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        boolean forBiometricAllowance = getIntent().getBooleanExtra("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE", false);
        ((TextView) findViewById(R.id.entry_prompt)).setText(
            forBiometricAllowance ? R.string.pin_entry_biometric_prompt : R.string.pin_entry_prompt);

        EditText field = findViewById(R.id.entry_field);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        findViewById(R.id.entry_button).setOnClickListener(view -> {
            String pin = field.getText().toString();

            // An empty entry is ignored and does not count as a wrong attempt.
            if (pin.isEmpty()) {
                return;
            }

            if (UserPinHelper.checkPin(this, pin)) {
                setResult(RESULT_PIN_CORRECT);
                finish();
            } else if (UserPinHelper.addIncorrectPinAttempt(this) >= BuildConfig.ALLOWED_INCORRECT_PIN_ATTEMPTS) {
                AccountHelper.signOut(this, true);
            } else {
                field.setText(null);
                field.setError(getString(R.string.pin_entry_wrong_text));
            }
        });
    }
}
