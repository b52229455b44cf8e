/*
 * Shows and edits the signed-in user's account as a preference screen: name, email, phone, driving
 * licence, newsletter, biometric unlock, private billing address, birthday, payment, invoices and
 * team subscription links. onResume fetches the account from the Api, stores it in mUser and calls
 * onLoaded, which rebinds every preference to the current values and attaches the click and change
 * listeners. Edits go out through updateUser or updateCustomer, and each server reply runs
 * onLoaded again so the screen reflects what the server returned. Enabling biometric unlock is a
 * chain across the checkbox listener, the PIN result launcher, showBiometricPrompt and
 * setBiometricAllowed.
 */
package de.torralix.fleetbutler.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.BaseActivity;
import de.torralix.fleetbutler.activities.CouponsActivity;
import de.torralix.fleetbutler.activities.PayInSourcesActivity;
import de.torralix.fleetbutler.activities.PhoneNumberEntryActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler.activities.UserPinActivity;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AccountHelper;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AppUserNotificationsActionsHelper;
import de.torralix.fleetbutler.helper.BiometricHelper;
import de.torralix.fleetbutler.helper.LicenseCheckHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.StaticRedirectsHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler.helper.WebRoutesHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Customer;
import de.torralix.fleetbutler_sdk.models.EnumLicenseCheckStatus;
import de.torralix.fleetbutler_sdk.models.EnumNewsletterSubscriptionState;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;
import de.torralix.fleetbutler_sdk.models.User;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Fragment whose whole screen is built from R.xml.pref_general. It stays inert until mUser is set
 * by a successful account fetch.
 */
public class AccountFragment extends PreferenceFragmentCompat {

    /**
     * Bundle key that tells the fragment to pop up the licence number editor as soon as the
     * account is loaded.
     */
    private static final String ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY =
        "ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY";

    /**
     * Latest account returned by the server. It stays null until getAccount succeeds, and onLoaded
     * does nothing while it is null.
     */
    private User mUser;
    /**
     * Set while an updateAccount request is in flight and cleared in that request's finished
     * callback. onResume skips its account fetch while this is set.
     */
    private boolean mIsSavingUser;
    /**
     * One-shot flag read from the arguments in onCreate. onLoaded clears it after opening the
     * dialog, so later reloads do not reopen it.
     */
    private boolean mShouldOpenLicenseNumberEntry;
    /**
     * Root view kept from onViewCreated. setUnconfirmedEmailView uses it to look up views inside
     * the custom email row layout.
     */
    private View mParentView;

    /**
     * Factory that puts the licence-entry flag into the arguments, where onCreate reads it back.
     * Pass true to open the licence number dialog once the account has loaded.
     */
    public static AccountFragment newInstance(boolean shouldOpenLicenseNumberEntry) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, shouldOpenLicenseNumberEntry);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Receives a value the user entered and that differs from the bound value. Implementations
     * build the partial User or Customer update.
     */
    private interface OnUpdatePreferenceListener {
        void onUpdatePreference(Object newValue);
    }

    /**
     * A preference value change listener that updates the preference's summary to reflect its new
     * value.
     */
    private static void bindPreferenceSummaryToValue(Preference preference, Object value, final OnUpdatePreferenceListener callback) {
        // Set the listener to watch for value changes.
        Preference.OnPreferenceChangeListener onPreferenceChangeListener = (changedPreference, newValue) -> {
            // The preference itself is never persisted, so we always return false here.
            if (newValue != null && !newValue.equals(value)) {
                // User provided a new value
                setSummary(changedPreference, newValue);

                // A null callback leaves the preference display-only, as with the licence check,
                // birthday and payment rows.
                if (callback != null) {
                    callback.onUpdatePreference(newValue);
                }
            }
            // Returning false stops the preference from storing the value itself. The displayed
            // value comes only from setSummary and from the next onLoaded after the server
            // replies.
            return false;
        };

        // Nothing is written to SharedPreferences, so the preference keeps no stale local copy
        // between reloads.
        preference.setPersistent(false);

        // Trigger the listener immediately with the preference's
        // current value to ensure the summary is displayed correctly
        setSummary(preference, value);
        preference.setOnPreferenceChangeListener(onPreferenceChangeListener);
        // This call passes the bound value as newValue. The equals check therefore fails and the
        // callback does not fire; only the listener wiring is exercised. A null value skips the
        // block through the null check.
        onPreferenceChangeListener.onPreferenceChange(preference, value);
    }

    /**
     * Converts the value to text and uses it as the summary. For lists the text is replaced by the
     * display entry, and edit-text preferences also get it as their dialog text.
     */
    private static void setSummary(Preference preference, Object value) {
        String stringValue = value != null ? String.valueOf(value) : null;

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Maps a stored value to its display label. For example, if the value matches entry
            // value 3, the summary becomes getEntries()[3]. A value that is missing or null gives
            // -1, and the raw string (or null) is shown instead.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            if (index >= 0) {
                stringValue = String.valueOf(listPreference.getEntries()[index]);
            }
        }

        // Keeps the edit dialog pre-filled with the current value, because the preference is not
        // persisted and has no stored text of its own.
        if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(stringValue);
        }

        // For all other preferences, set the summary to the value's simple string representation.
        preference.setSummary(stringValue);
    }


    /**
     * PreferenceFragmentCompat.onCreate builds the preference tree through onCreatePreferences
     * during super.onCreate. That is why findPreference works further down in this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getContext() != null) {
            // With readAgain false, defaults from the XML are applied only to keys that have never
            // been set.
            PreferenceManager.setDefaultValues(getContext(), R.xml.pref_general, false);
        }

        // Without arguments the method stops here, so the country list below is filled only when
        // the fragment was created with arguments, for example through newInstance.
        if (getArguments() == null) {
            return;
        }

        mShouldOpenLicenseNumberEntry =
            getArguments().getBoolean(ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, false);

        // Display labels are the map values and stored codes are the keys. Both arrays come from
        // the same map, so label and code stay at the same index.
        Map<String, String> localizedCountries = AccountHelper.getLocalizedListOfCountries();

        ListPreference countryPreference = findPreference("private_country");
        countryPreference.setEntries(localizedCountries.values().toArray(new CharSequence[]{}));
        countryPreference.setEntryValues(localizedCountries.keySet().toArray(new CharSequence[]{}));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // onLoaded returns immediately on this first build because mUser is still null. The real
        // binding happens after the account fetch.
        addPreferencesFromResource(R.xml.pref_general);

        onLoaded();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While an account update is pending, no second fetch is started. The update's own
        // callback reloads the screen.
        if (mIsSavingUser) {
            return;
        }

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Every resume pulls a fresh account. The isAdded check stops a reply that arrives after
        // the fragment is detached from touching preferences.
        Api.getInstance().getAccount(activity, new BasicCallback<User>(getActivity()) {
            @Override
            public void success(User user) {
                if (isAdded()) {
                    mUser = user;
                    onLoaded();
                }
            }

            @Override
            public void finished() {
                super.finished();
                // The logout listener is attached only when the account request reports finished,
                // so it is not present before the first request completes.
                findPreference("logout").setOnPreferenceClickListener(
                    preference -> {
                        onLogout();
                        return false;
                    });
            }
        });

        // Team suggestions are checked only when a subscriptions management URL exists. The same
        // condition shows or removes the subscriptions category in onLoaded.
        if (TeamHelper.getSubscriptionsManagementUrl() != null) {
            Api.getInstance().getTeams(activity, new BasicCallback<TeamsResponse>(activity) {
                @Override
                public void success(TeamsResponse teamsResponse) {
                    super.success(teamsResponse);

                    // Without a suggested team, or when it has the same id as the selected team,
                    // nothing changes.
                    if (teamsResponse.suggestedTeam == null) {
                        return;
                    }

                    Team currentTeam = Api.getInstance().getSelectedTeam();

                    if (currentTeam != null && Objects.equals(teamsResponse.suggestedTeam.id, currentTeam.id)) {
                        return;
                    }

                    // The selected team is not up to date, force a new one through routing.
                    Api.getInstance().setSelectedTeam(activity, teamsResponse.suggestedTeam);

                    // After switching teams, the routing screen is started and this activity is
                    // finished, so the screen is rebuilt for the new team.
                    activity.startActivity(new Intent(activity, RoutingActivity.class));
                    activity.finish();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for setUnconfirmedEmailView. It is set after onCreatePreferences, so it is null
        // during the first onLoaded, which returns early anyway.
        mParentView = view;
    }

    private void onLoaded() {
        // Every preference below reads mUser, so no binding is possible before the first
        // successful fetch.
        if (mUser == null) {
            return;
        }

        // Stores the fresh user next to the current authorization, so other parts of the app read
        // the same user data.
        Api.getInstance().setAuthorization(getContext(), Api.getInstance().getAuthorization(), mUser);

        // Each user field edit sends a new User with only that field set. updateUser forwards the
        // other, still null, fields to the builder unchanged.
        bindPreferenceSummaryToValue(findPreference("first_name"), mUser.firstName, newValue -> {
            User user = new User();
            user.firstName = String.valueOf(newValue);
            updateUser(user);
        });
        bindPreferenceSummaryToValue(findPreference("last_name"), mUser.lastName, newValue -> {
            User user = new User();
            user.lastName = String.valueOf(newValue);
            updateUser(user);
        });
        bindPreferenceSummaryToValue(findPreference("email"), mUser.email, newValue -> {
            User user = new User();
            user.email = String.valueOf(newValue);
            updateUser(user);
        });

        // confirmed is a Boolean. Only an explicit false switches to the unconfirmed layout; a
        // null value keeps the normal row.
        if (mUser.confirmed != null && !mUser.confirmed) {
            findPreference("email").setLayoutResource(R.layout.preference_email_uncofirmed);
        }

        // The phone number is not edited inline. Tapping the row opens PhoneNumberEntryActivity,
        // and the result comes back through mPhoneNumberEntryActivityResultLauncher.
        findPreference("mobile_number").setSummary(mUser.mobileNumber);
        findPreference("mobile_number").setOnPreferenceClickListener(preference -> {
            Activity activity = getActivity();

            if (activity == null) {
                return false;
            }

            Intent phoneNumberEntryIntent = new Intent(activity, PhoneNumberEntryActivity.class);
            phoneNumberEntryIntent.putExtra("ARGUMENT_PHONE_NUMBER", mUser.mobileNumber);

            // The current number is passed under ARGUMENT_PHONE_NUMBER, the same extra name the
            // result launcher reads back.
            mPhoneNumberEntryActivityResultLauncher.launch(phoneNumberEntryIntent);
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            return true;
        });

        bindPreferenceSummaryToValue(findPreference("license_number"), mUser.licenseNumber, newValue -> {
            User user = new User();
            user.licenseNumber = String.valueOf(newValue);
            updateUser(user);
        });

        // Stays null when no check date exists. In that case the row is hidden and bound with a
        // null summary.
        String nextLicenseCheck = null;

        if (mUser.nextLicenseCheck != null) {
            nextLicenseCheck = PrintHelper.formatDate(mUser.nextLicenseCheck);
            // The summary becomes the formatted date, a blank line, then the validity text.
            nextLicenseCheck += String.format(Locale.getDefault(), "\n\n%s",
                getString(R.string.account_driving_license_check_valid_text));
        } else {
            findPreference("next_license_check").setVisible(false);
        }

        // Tapping the row starts the licence check flow through LicenseCheckHelper. A null user
        // makes onLicenseCheck return without starting it.
        findPreference("next_license_check").setOnPreferenceClickListener(
            preference -> {
                onLicenseCheck(mUser);
                return false;
            }
        );
        bindPreferenceSummaryToValue(
            findPreference("next_license_check"),
            nextLicenseCheck,
            null
        );

        // EXPIRED and IN_PROGRESS each swap in their own row layout. Any other status keeps the
        // layout set before.
        if (mUser.licenseCheckStatus == EnumLicenseCheckStatus.EXPIRED) {
            findPreference("next_license_check").setLayoutResource(R.layout.preference_license_check_expired);
        } else if (mUser.licenseCheckStatus == EnumLicenseCheckStatus.IN_PROGRESS) {
            findPreference("next_license_check").setLayoutResource(R.layout.preference_license_check_in_progress);
        }

        CheckBoxPreference biometric = findPreference("biometric");
        // Visibility and the checked state come from UserPinHelper rather than the server account.
        biometric.setVisible(UserPinHelper.shouldShowPinBiometricCheckMark(getContext()));
        biometric.setChecked(UserPinHelper.isBiometricAllowed(getContext()));
        biometric.setOnPreferenceChangeListener(
            (preference, newValue) -> {

                if (getContext() == null) {
                    return false;
                }

                // isChecked still holds the old state here. True means the user is turning
                // biometric unlock off, which is applied at once, and returning true lets the
                // checkbox toggle.
                if (biometric.isChecked()) {
                    // We disable biometric auth right away
                    UserPinHelper.setIsBiometricAllowed(getContext(), false);
                    return true;
                }

                // We check if biometric is present and configured
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    BiometricHelper.isHardwareSupported(getContext()) &&
                    !BiometricHelper.isFingerprintAvailable(getContext())) {

                    // The hardware exists but no fingerprint is set up, so the user is only told
                    // to configure one and the checkbox stays off.
                    showBiometricNotConfiguredAlert();

                    return false;
                }

                // Flow when not yet eligible: PIN entry, then RESULT_PIN_CORRECT leads to
                // showBiometricPrompt, then successful authentication leads to
                // setBiometricAllowed.
                if (!UserPinHelper.isEligibleToAllowBiometric(getContext())) {
                    // We show the pin entry, before allowing biometric entry
                    showPinEntry();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Ask user to authenticate with fingerprint.
                    showBiometricPrompt();
                }

                // We don't allow the checkbox / switch animation yet, we do that after
                // the user has activated biometric authentication
                return false;
            }
        );

        // The newsletter row appears only when the team provides consent text; that text also
        // becomes the row title.
        CheckBoxPreference newsletterPreference = findPreference("newsletter");

        String newsletterSignInText = TeamHelper.getNewsletterConsentText();

        newsletterPreference.setVisible(newsletterSignInText != null);

        // A missing subscription state is treated as UNSUBSCRIBED, which leaves the box unchecked
        // with an empty summary.
        EnumNewsletterSubscriptionState newsletterSubscription =
            mUser.newsletterSubscriptionState == null ? EnumNewsletterSubscriptionState.UNSUBSCRIBED : mUser.newsletterSubscriptionState;

        boolean isNewsletterEnabled = false;
        String newsletterSummary = "";

        // CONFIRMATION_REQUESTED sets the double opt-in hint and then falls through to SUBSCRIBED,
        // so both states show a checked box. Only the pending state also shows the hint.
        switch (newsletterSubscription) {
            case CONFIRMATION_REQUESTED:
                newsletterSummary = getString(R.string.account_newsletter_double_opt_in_info_text);
            case SUBSCRIBED:
                isNewsletterEnabled = true;
                break;
        }

        newsletterPreference.setTitle(newsletterSignInText);
        newsletterPreference.setSummary(newsletterSummary);
        newsletterPreference.setChecked(isNewsletterEnabled);
        newsletterPreference.setOnPreferenceChangeListener((preference, newValue) ->
        {
            User user = new User();

            // isChecked is the state before the tap. Unchecking sends UNSUBSCRIBED, and checking
            // sends CONFIRMATION_REQUESTED, which updateUser turns into a subscription request.
            if (newsletterPreference.isChecked()) {
                // We disable the subscription right away
                user.newsletterSubscriptionState = EnumNewsletterSubscriptionState.UNSUBSCRIBED;
            } else {
                // We request a subscription
                user.newsletterSubscriptionState = EnumNewsletterSubscriptionState.CONFIRMATION_REQUESTED;
            }

            updateUser(user);

            // Unlike the biometric switch, the checkbox toggles at once. The server reply then
            // rebinds the real state through onLoaded.
            return true;
        });

        Customer customer;

        // An empty Customer is attached to mUser when none exists. Every address listener edits
        // this one object, so partial entries add up there until updateCustomer finds all required
        // fields set.
        if (mUser.customer == null) {
            customer = new Customer();
            mUser.customer = customer;
        } else {
            customer = mUser.customer;
        }

        bindPreferenceSummaryToValue(findPreference("private_email"), customer.email, newValue -> {
            customer.email = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(
            findPreference("private_street_only"),
            customer.streetWithoutHouseNumber,
            newValue -> {
                customer.streetWithoutHouseNumber = String.valueOf(newValue);
                updateCustomer(customer);
            }
        );
        bindPreferenceSummaryToValue(findPreference("private_house_number"), customer.houseNumber, newValue -> {
            customer.houseNumber = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(findPreference("private_zip_code"), customer.postalCode, newValue -> {
            customer.postalCode = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(
            findPreference("private_town_only"),
            customer.townWithoutPostalCode,
            newValue -> {
                customer.townWithoutPostalCode = String.valueOf(newValue);
                updateCustomer(customer);
            }
        );
        bindPreferenceSummaryToValue(findPreference("private_region"), customer.region, newValue -> {
            customer.region = String.valueOf(newValue);
            updateCustomer(customer);
        });

        ListPreference customerCountryListPreference = findPreference("private_country");

        // The list value is set before binding so the dialog opens with the saved country
        // selected. The summary shows the localized label through setSummary.
        customerCountryListPreference.setValue(customer.country);

        bindPreferenceSummaryToValue(customerCountryListPreference, customer.country, newValue -> {
            customer.country = String.valueOf(newValue);
            updateCustomer(customer);
        });
        bindPreferenceSummaryToValue(
            findPreference("private_address_addition"),
            customer.addressAddition,
            newValue -> {
                customer.addressAddition = String.valueOf(newValue);
                updateCustomer(customer);
            }
        );

        EditTextPreference taxIdPreference = findPreference("tax_id");

        // The tax ID row is shown only when the server lists tax_id among the customer's
        // additional fields. Otherwise it is hidden and no listener is bound.
        if (customer.additionalFields != null && customer.additionalFields.contains("tax_id")) {
            taxIdPreference.setVisible(true);

            bindPreferenceSummaryToValue(taxIdPreference, customer.taxId, newValue -> {
                customer.taxId = String.valueOf(newValue);
                updateCustomer(customer);
            });
        } else {
            taxIdPreference.setVisible(false);
        }

        findPreference("private_birthday").setOnPreferenceClickListener(preference -> {
            if (getActivity() == null) {
                return false;
            }

            // The picker opens on the saved birthday, or on today's date minus 25 years when none
            // is saved.
            final Calendar c = Calendar.getInstance();
            if (customer.birthday != null) {
                c.setTime(customer.birthday);
            } else {
                c.add(Calendar.YEAR, -25);
            }
            int mYear = c.get(Calendar.YEAR);
            int mMonth = c.get(Calendar.MONTH);
            int mDay = c.get(Calendar.DAY_OF_MONTH);

            // Launch Date Picker Dialog
            DatePickerDialog dpd =
                new DatePickerDialog(
                    getActivity(), R.style.DatePickerDialog,
                    (view, year, monthOfYear, dayOfMonth) -> {
                        // Calendar and DatePickerDialog both count months from 0, so monthOfYear
                        // can be stored as-is; for example, 0 is January. The time of day is left
                        // as the current time.
                        Calendar birthday = Calendar.getInstance();
                        birthday.set(Calendar.YEAR, year);
                        birthday.set(Calendar.MONTH, monthOfYear);
                        birthday.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        customer.birthday = birthday.getTime();
                        // The summary is updated at once, before the server call. updateCustomer
                        // may still hold the value back while other required fields are missing.
                        onBirthdaySelected(customer.birthday);
                        updateCustomer(customer);
                    },
                    mYear, mMonth, mDay);

            dpd.show();
            return false;
        });
        // Shows a saved birthday as the summary. Without one, the row keeps the summary from the
        // XML.
        onBirthdaySelected(customer.birthday);

        findPreference("private_payment_configuration").setOnPreferenceClickListener(preference -> {
            Activity activity = getActivity();

            if (activity == null) {
                return false;
            }

            startActivity(new Intent(activity, PayInSourcesActivity.class));
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            return true;
        });
        // Fills the payment row from mUser.customer, which the block above has made non-null.
        updatePaymentConfiguration();

        findPreference("private_coupons").setOnPreferenceClickListener(preference -> {
            Activity activity = getActivity();

            if (activity == null) {
                return false;
            }

            Intent intent = new Intent(activity, CouponsActivity.class);
            intent.putExtra("ARGUMENT_SELECTION_MODE", false);

            startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
            return true;
        });

        // Without an invoices URL the row is removed from the private category. With one, tapping
        // opens the URL in a Chrome tab.
        String invoicesUrl = TeamHelper.getInvoicesUrl();
        Preference invoicesPreference = findPreference("private_invoices");

        if (invoicesUrl != null) {
            if (invoicesPreference != null) {
                invoicesPreference.setOnPreferenceClickListener(preference -> {
                        if (getContext() == null) {
                            return false;
                        }

                        WebRoutesHelper.openUrlInChromeTab(getContext(), invoicesUrl, true, true);
                        return true;
                    }
                );
            }
        } else {
            // The category is looked up only to remove the invoices row, which is done only when
            // that row exists.
            PreferenceCategory preferenceCategory = findPreference("pref_key_category_private");

            if (invoicesPreference != null) {
                preferenceCategory.removePreference(invoicesPreference);
            }
        }

        String subscriptionsManagementUrl = TeamHelper.getSubscriptionsManagementUrl();

        if (subscriptionsManagementUrl != null) {
            Preference teamSubscriptionPreference = findPreference("team_subscription");

            if (teamSubscriptionPreference != null) {
                teamSubscriptionPreference.setOnPreferenceClickListener(
                    preference -> {
                        if (getContext() == null) {
                            return false;
                        }

                        WebRoutesHelper.openUrlInChromeTab(
                            getContext(),
                            subscriptionsManagementUrl,
                            true,
                            true
                        );
                        return true;
                    });
            }
        } else {
            // Without a management URL the whole subscriptions category is removed from the
            // screen, not just the row.
            PreferenceScreen preferenceScreen = findPreference("pref_screen");
            PreferenceCategory subscriptionCategory = findPreference("pref_key_category_subscriptions");

            if (subscriptionCategory != null) {
                preferenceScreen.removePreference(subscriptionCategory);
            }
        }

        findPreference("calendar_subscription").setOnPreferenceClickListener(
            preference ->
            {
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return false;
                }

                // The confirmation dialog appears only when AccountHelper reports that the link
                // was copied. Otherwise the click returns false with no message.
                if (AccountHelper.copyCalendarLinkToClipboard(activity)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);

                    builder.setMessage(R.string.calendar_subscription_copy_link_message_android);
                    builder.setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> dialog.dismiss()
                    );

                    builder.show();
                    return true;
                }

                return false;
            }
        );

        findPreference("delete_account").setOnPreferenceClickListener(
            preference -> {
                onDeleteAccount();
                return false;
            }
        );

        // Opens the licence number editor on the first load after creation only. Clearing the flag
        // stops later reloads from opening it again.
        if (mShouldOpenLicenseNumberEntry) {
            getPreferenceManager().showDialog(findPreference("license_number"));
            mShouldOpenLicenseNumberEntry = false;
        }

        // The preference list creates row views lazily. Each time a row view is added, the
        // unconfirmed email row is checked again so its button and text get wired once they exist.
        getListView().setOnHierarchyChangeListener(
            new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    setUnconfirmedEmailView();
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });

    }

    /**
     * Works only on the custom unconfirmed-email layout. Its button and address views are absent
     * for a confirmed user.
     */
    private void setUnconfirmedEmailView() {
        if (mUser.confirmed != null && !mUser.confirmed) {
            View confirmEmailButton = mParentView.findViewById(R.id.confirm_email_button);

            // hasOnClickListeners avoids attaching the listener again each time another row view
            // is added.
            if (confirmEmailButton != null && !confirmEmailButton.hasOnClickListeners()) {
                confirmEmailButton.setOnClickListener(
                    (view) -> {
                        if (getActivity() != null) {
                            AppUserNotificationsActionsHelper.showEmailConfirmationDialog(mUser, getActivity());
                        }
                    }
                );
            }

            TextView text = mParentView.findViewById(R.id.email_address);

            if (text != null) {
                // Updates the address text only when it differs from mUser.email, which avoids
                // needless text changes on every hierarchy event.
                if (!text.getText().toString().equals(mUser.email)) {
                    text.setText(mUser.email);
                }
            }
        }
    }

    /**
     * A null birthday leaves the summary untouched. A date is formatted and bound as a
     * display-only summary.
     */
    private void onBirthdaySelected(Date birthday) {
        if (birthday != null) {
            String summary = PrintHelper.formatDate(birthday);
            bindPreferenceSummaryToValue(findPreference("private_birthday"), summary, null);
        }
    }

    /**
     * Needs both the user and the customer. The summary says whether payment is configured, and
     * the row is enabled only when payments can be configured.
     */
    private void updatePaymentConfiguration() {
        if (mUser == null || mUser.customer == null) {
            return;
        }

        Preference paymentConfigurationPreference = findPreference("private_payment_configuration");
        bindPreferenceSummaryToValue(
            paymentConfigurationPreference,
            getString(mUser.customer.paymentConfigured != null && mUser.customer.paymentConfigured ?
                R.string.account_private_rides_payment_configured_label :
                R.string.account_private_rides_payment_not_configured_label),
            null);
        // Both flags are Booleans, and null counts as false, so a missing paymentsConfigurable
        // disables the row.
        paymentConfigurationPreference.setEnabled(mUser.customer.paymentsConfigurable != null && mUser.customer.paymentsConfigurable);
        // A disabled row replaces the configured or not-configured text with the not-configurable
        // label.
        if (!paymentConfigurationPreference.isEnabled()) {
            bindPreferenceSummaryToValue(
                paymentConfigurationPreference,
                getString(R.string.account_private_rides_payment_not_configurable_label),
                null);
        }
    }

    /**
     * The user argument only guards against null; the flow itself is started on the current
     * activity.
     */
    private void onLicenseCheck(final User user) {
        if (user == null) {
            return;
        }

        LicenseCheckHelper.start(getActivity());
    }

    /**
     * The false argument is passed through unchanged to AccountHelper.signOut.
     */
    private void onLogout() {
        if (getActivity() == null) {
            return;
        }

        AccountHelper.signOut(getActivity(), false);
    }

    /**
     * Account deletion is not done here. The user is sent to the account options page through
     * StaticRedirectsHelper.
     */
    private void onDeleteAccount() {

        if (getContext() == null) {
            return;
        }

        StaticRedirectsHelper.openAccountOptions(getContext());
    }

    /**
     * Sends the non-null fields of a partial User to the account endpoint and reloads from the
     * reply. On failure the screen is rebuilt from the unchanged mUser, so the displayed value
     * reverts.
     */
    private void updateUser(final User user) {
        if (getActivity() == null) {
            return;
        }

        // Set before the request so that an onResume while the request is pending does not start a
        // parallel account fetch.
        mIsSavingUser = true;

        Api.ParamsForUpdateAccountBuilder paramsBuilder = new Api.ParamsForUpdateAccountBuilder();
        paramsBuilder.setEmail(user.email);
        paramsBuilder.setFirstName(user.firstName);
        paramsBuilder.setLastName(user.lastName);
        paramsBuilder.setMobileNumber(user.mobileNumber);

        // An empty licence number is sent as null rather than an empty string.
        if (TextUtils.isEmpty(user.licenseNumber)) {
            user.licenseNumber = null;
        }
        paramsBuilder.setLicenseNumber(user.licenseNumber);

        // The newsletter flag is set only when the caller chose a state. Any state other than
        // UNSUBSCRIBED asks to request or keep the subscription.
        if (user.newsletterSubscriptionState != null) {
            paramsBuilder.setRequestOrKeepNewsletterSubscription(
                user.newsletterSubscriptionState != EnumNewsletterSubscriptionState.UNSUBSCRIBED);
        }

        Api.getInstance().updateAccount(
            getActivity(),
            paramsBuilder,
            new BasicCallback<User>(getActivity()) {
                @Override
                public void success(User user) {
                    // A successful reply replaces mUser completely, and onLoaded rebinds every row
                    // from it.
                    if (isAdded()) {
                        mUser = user;
                        onLoaded();
                    }
                }

                @Override
                public void failure(de.torralix.fleetbutler_sdk.Callback.Error errorType, JSONObject responseBody) {
                    super.failure(errorType, responseBody);

                    if (isAdded()) {
                        onLoaded();
                    }
                }

                @Override
                public void finished() {
                    super.finished();
                    // Cleared only after the request has finished, which lets onResume fetch
                    // again.
                    mIsSavingUser = false;
                }
            });
    }

    /**
     * Sends the whole address to the customer endpoint, but only when email, street, house number,
     * postal code, town, birthday and country are all set. Until then edits stay only in the
     * shared Customer object.
     */
    private void updateCustomer(final Customer customer) {
        if (getActivity() == null) {
            return;
        }

        // Only send the update once all required fields are set
        if (customer.email == null ||
            customer.streetWithoutHouseNumber == null ||
            customer.houseNumber == null ||
            customer.postalCode == null ||
            customer.townWithoutPostalCode == null ||
            customer.birthday == null ||
            customer.country == null
        ) {
            // An incomplete address is not sent. Region, address addition and tax ID are optional
            // and are not checked.
            return;
        }

        Api.ParamsForUpdateCustomerBuilder paramsBuilder = new Api.ParamsForUpdateCustomerBuilder();
        paramsBuilder.setEmail(customer.email);
        paramsBuilder.setStreet(customer.streetWithoutHouseNumber);
        paramsBuilder.setHouseNumber(customer.houseNumber);
        paramsBuilder.setPostalCode(customer.postalCode);
        paramsBuilder.setTown(customer.townWithoutPostalCode);
        paramsBuilder.setRegion(customer.region);
        paramsBuilder.setCountry(customer.country);
        paramsBuilder.setAddressAddition(customer.addressAddition);
        paramsBuilder.setTaxId(customer.taxId);
        paramsBuilder.setBirthday(customer.birthday);

        Api.getInstance().updateCustomer(
            getActivity(),
            paramsBuilder,
            new BasicCallback<Customer>(getActivity()) {
                @Override
                public void success(Customer newCustomer) {
                    // The returned customer replaces the local object, and onLoaded rebinds the
                    // address listeners to it.
                    if (isAdded()) {
                        mUser.customer = newCustomer;
                        updatePaymentConfiguration();
                        onLoaded();
                    }
                }

                @Override
                public void failure(de.torralix.fleetbutler_sdk.Callback.Error errorType, JSONObject responseBody) {
                    super.failure(errorType, responseBody);

                    // On failure onLoaded runs with mUser.customer, which still holds the local
                    // edits, so the entered values remain visible.
                    if (isAdded()) {
                        onLoaded();
                    }
                }
            });
    }

    /**
     * The cast assumes the host is a BaseActivity. The two extras put the PIN screen into entry
     * mode for allowing biometric unlock.
     */
    private void showPinEntry() {
        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            Intent pinIntent = new Intent(getActivity(), UserPinActivity.class);
            pinIntent.putExtra("ARGUMENT_PIN_ENTRY_MODE", true);
            pinIntent.putExtra("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE", true);
            mUserPinActivityResultLauncher.launch(pinIntent);
            activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
        }
    }

    /**
     * Creates a fresh encryption key and asks the user to authenticate with it. Success either
     * sends the user back to PIN entry or switches biometric unlock on.
     */
    private void showBiometricPrompt() {
        if (UserPinHelper.isBiometricAllowed(getContext())) {

            // The user has already activated the biometric autentication,
            // we shall not show any prompt to the user here
            return;
        }

        BiometricPrompt.AuthenticationCallback authenticationCallback =
            new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);

                    // After a successful scan the PIN eligibility is checked again; without it,
                    // the user goes through PIN entry first.
                    if (!UserPinHelper.isEligibleToAllowBiometric(getContext())) {
                        showPinEntry();
                    } else {
                        if (getActivity() == null) {
                            return;
                        }

                        // The preference and dialog changes are made on the UI thread.
                        getActivity().runOnUiThread(() -> setBiometricAllowed());
                    }
                }
            };

        BaseActivity activity = (BaseActivity) getActivity();

        if (activity != null) {
            // The main executor delivers authentication callbacks on the UI thread.
            Executor executor = ContextCompat.getMainExecutor(activity);

            BiometricPrompt biometricPrompt =
                new BiometricPrompt(activity, executor, authenticationCallback);

            BiometricPrompt.PromptInfo biometricPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_scan_dialog_title))
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(getString(R.string.common_cancel))
                .build();

            // Each attempt uses a new key named after the current time in milliseconds. The name
            // is saved only when a CryptoObject could be built from it.
            String aesKeyName = Long.toString(System.currentTimeMillis());
            BiometricHelper biometricHelper = new BiometricHelper(aesKeyName);
            BiometricPrompt.CryptoObject cryptoObject = biometricHelper.getEncryptionCryptoObject();

            // Without a CryptoObject no prompt is shown; the user gets the not-configured alert
            // instead.
            if (cryptoObject != null) {
                BiometricHelper.saveLastUsedCipherKeyName(activity, aesKeyName);
                biometricPrompt.authenticate(biometricPromptInfo, cryptoObject);
            } else {
                showBiometricNotConfiguredAlert();
            }
        }
    }

    /**
     * Last step of the enable flow. It checks the box from code, shows a success dialog and stores
     * the permission. setChecked does not call the change listener, so the flow does not restart.
     */
    private void setBiometricAllowed() {
        CheckBoxPreference biometric = findPreference("biometric");
        biometric.setChecked(true);

        AcknowledgementHelper.showSuccessDialog(
            getActivity(),
            getString(R.string.biometric_success_dialog_message_text),
            null);

        UserPinHelper.setIsBiometricAllowed(getContext(), true);
    }

    /**
     * Skipped when the activity is gone or finishing, because showing a dialog then would fail.
     */
    private void showBiometricNotConfiguredAlert() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);
        alertDialog.setTitle(getString(R.string.biometric_info_dialog_title));
        alertDialog.setMessage(getString(R.string.account_biometric_info_dialog_settings_text));
        alertDialog.setPositiveButton(getString(R.string.common_ok), null);
        alertDialog.show();
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment reaches the created state. Below API 23 (M) a correct PIN does not lead
     * to a prompt.
     */
    private final ActivityResultLauncher<Intent> mUserPinActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // Only RESULT_PIN_CORRECT continues to the biometric prompt. Any other result
            // leaves the switch unchecked.
            if (result.getResultCode() == UserPinActivity.RESULT_PIN_CORRECT) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }

                showBiometricPrompt();
            }
        });

    /**
     * A RESULT_OK with data shows the new number at once and saves it. Cancelled or empty results
     * leave the number unchanged.
     */
    private final ActivityResultLauncher<Intent> mPhoneNumberEntryActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    User user = new User();
                    user.mobileNumber = data.getStringExtra("ARGUMENT_PHONE_NUMBER");

                    // The summary is set before the server replies. A successful updateUser then
                    // rebinds it from the returned account.
                    findPreference("mobile_number").setSummary(user.mobileNumber);
                    updateUser(user);
                }
            }
        }
    );
}
