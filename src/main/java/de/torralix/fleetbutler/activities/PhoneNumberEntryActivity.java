/*
 * Shows a phone number field prefilled from the caller's extra. On the button it returns the
 * trimmed number as an OK result and closes; blank input stays on screen with an error.
 */
package de.torralix.fleetbutler.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import de.torralix.fleetbutler.R;

/**
 * Asks for the mobile number, prefilled from ARGUMENT_PHONE_NUMBER, and returns it under the same
 * key. An empty field is refused.
 */
public class PhoneNumberEntryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        EditText field = findViewById(R.id.entry_field);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        // A missing extra gives null, which leaves the field empty.
        field.setText(getIntent().getStringExtra("ARGUMENT_PHONE_NUMBER"));

        findViewById(R.id.entry_button).setOnClickListener(view -> {
            // Because of the trim, a field of only spaces counts as empty, and the returned number
            // never has leading or trailing spaces.
            String phoneNumber = field.getText().toString().trim();

            if (phoneNumber.isEmpty()) {
                field.setError(getString(R.string.account_mobile_number_empty_text));
                return;
            }

            setResult(RESULT_OK, new Intent().putExtra("ARGUMENT_PHONE_NUMBER", phoneNumber));
            finish();
        });
    }
}
