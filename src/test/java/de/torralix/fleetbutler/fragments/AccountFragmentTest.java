/*
 * Runs AccountActivity under Robolectric against the backend of BackendTestCase and checks the
 * account preferences it shows, the PUT requests it sends, the dialogs it raises and the
 * activities it starts. Each test first edits backend.state or the app's stored settings, then
 * calls open, which fills controller, activity and fragment and waits until first_name has a
 * summary. pref, updates, dialogMessage and clickAndGetStarted are only meaningful after that. The
 * biometric tests steer the ShadowBiometricManager, and one of them registers KeyStoreProvider so
 * AES keys can be made for the prompt.
 */
package de.torralix.fleetbutler.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.google.gson.JsonObject;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import de.torralix.fleetbutler.BackendTestCase;
import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.AccountActivity;
import de.torralix.fleetbutler.activities.CouponsActivity;
import de.torralix.fleetbutler.activities.PayInSourcesActivity;
import de.torralix.fleetbutler.activities.PhoneNumberEntryActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler.activities.UserPinActivity;
import de.torralix.fleetbutler.helper.UserPinHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Team;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

public class AccountFragmentTest extends BackendTestCase {

    /**
     * Kept so a test can pause and resume the activity later, as the license-check test does to
     * see a changed status.
     */
    private ActivityController<AccountActivity> controller;
    private AccountActivity activity;
    private AccountFragment fragment;

    private void open(boolean openLicenseNumberEntry) throws InterruptedException {
        controller = Robolectric.buildActivity(AccountActivity.class, new Intent(app, AccountActivity.class)
            .putExtra("ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY", openLicenseNumberEntry)).setup();
        activity = controller.get();
        // The fragment is looked up by the content view id, so AccountActivity is expected to host
        // it there; any other container leaves fragment null.
        fragment = (AccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returning only once the first name is shown means every test starts from the loaded
        // account.
        waitFor(() -> pref("first_name").getSummary() != null);
    }

    /**
     * Unchecked generic: the caller's target type picks T, so asking for a CheckBoxPreference on a
     * plain row fails with ClassCastException at the call site. A key that is not in the screen
     * gives null, which the hidden-or-removed test relies on.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Returns the live user object inside backend.state rather than a copy. Properties set before
     * open change what the screen loads, and later edits show up on the next fetch.
     */
    private JsonObject user() {
        return backend.state.getAsJsonObject("user");
    }

    /**
     * Keeps only the recorded PUT requests, each one a string of method, path and JSON body, so
     * tests can assert exact update bodies while ignoring GETs.
     */
    private List<String> updates() {
        return backend.receivedRequests.stream().filter(request -> request.startsWith("PUT")).collect(Collectors.toList());
    }

    /**
     * Reads the message view of the most recent dialog; it throws if no dialog was shown or the
     * dialog has no android.R.id.message view.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a row and pops the next started intent, so successive calls see the intents in click
     * order. URL intents are reported by their data string and the others by target class name. A
     * click that starts nothing gives a null intent and a NullPointerException.
     */
    private String clickAndGetStarted(String key) {
        pref(key).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getData() != null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void showsTheLoadedAccount() throws Exception {
        open(false);

        assertEquals("Erika", pref("first_name").getSummary());
        assertEquals("Mustermann", pref("last_name").getSummary());
        assertEquals("erika@mail.example", pref("email").getSummary());
        assertEquals("+49 151 12345678", pref("mobile_number").getSummary());
        assertEquals("B072RRE2I55", pref("license_number").getSummary());
        // Only the tail is compared: the summary must end with a blank line and the valid-check
        // text, whatever precedes it.
        assertTrue(pref("next_license_check").getSummary().toString().endsWith(
            "\n\n" + app.getString(R.string.account_driving_license_check_valid_text)));
        assertEquals("Germany", pref("private_country").getSummary());
        assertEquals("Hauptstraße", pref("private_street_only").getSummary());
        assertEquals("DE123456789", pref("tax_id").getSummary());
        assertTrue(pref("tax_id").isVisible());
        assertEquals(app.getString(R.string.account_private_rides_payment_configured_label), pref("private_payment_configuration").getSummary());
        // The birthday text is checked for presence only, not for its formatting.
        assertNotNull(pref("private_birthday").getSummary());
    }

    @Test
    public void unconfirmedEmailAndLicenseCheckStatesGetTheirLayouts() throws Exception {
        // Set before open so the first load already has an unconfirmed email and an expired check.
        user().addProperty("confirmed", false);
        user().addProperty("licenseCheckStatus", "EXPIRED");
        open(false);

        assertEquals(R.layout.preference_email_uncofirmed, pref("email").getLayoutResource());
        assertEquals(R.layout.preference_license_check_expired, pref("next_license_check").getLayoutResource());
        TextView address = activity.findViewById(R.id.email_address);
        assertEquals("erika@mail.example", address.getText().toString());
        // The confirm button lives in the custom unconfirmed-email layout; its click is expected
        // to raise a dialog naming the address.
        activity.findViewById(R.id.confirm_email_button).performClick();
        assertTrue(dialogMessage().contains("erika@mail.example"));

        // A status changed after opening is only seen after a reload, which pause then resume is
        // expected to trigger; waitFor covers the asynchronous fetch.
        user().addProperty("licenseCheckStatus", "IN_PROGRESS");
        controller.pause().resume();
        waitFor(() -> pref("next_license_check").getLayoutResource() == R.layout.preference_license_check_in_progress);
    }

    @Test
    public void anEditSendsOnlyTheEditedField() throws Exception {
        open(false);

        // callChangeListener feeds the value as if the edit dialog had saved it, without showing
        // any dialog.
        pref("first_name").callChangeListener("Erika Maria");
        waitFor(() -> "Erika Maria".equals(user().get("firstName").getAsString()));

        // Exactly one PUT, and its body holds only firstName: untouched fields must not be sent.
        assertEquals(List.of("PUT /account {\"firstName\":\"Erika Maria\"}"), updates());
        assertEquals("Erika Maria", pref("first_name").getSummary());
    }

    @Test
    public void aFailedEditShowsTheErrorAndRebindsTheOldValue() throws Exception {
        open(false);
        // After open, the authorization the backend expects no longer matches the app's, so the
        // next request gets a 401 with the message Please sign in again.
        backend.state.addProperty("authorization", "Bearer another");

        pref("last_name").callChangeListener("Musterfrau");
        // The new value is shown at once, before the request answers; the final check proves it is
        // rolled back to Mustermann after the failure.
        assertEquals("Musterfrau", pref("last_name").getSummary());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("Please sign in again.", dialogMessage());
        assertEquals("Mustermann", pref("last_name").getSummary());
    }

    @Test
    public void theMobileNumberComesFromItsEntryScreen() throws Exception {
        open(false);
        pref("mobile_number").performClick();
        Intent entryIntent = shadowOf(activity).getNextStartedActivity();
        // The entry screen is built on its own from the intent the row started, so its result has
        // to be handed back by hand below.
        PhoneNumberEntryActivity entry = Robolectric.buildActivity(PhoneNumberEntryActivity.class, entryIntent).setup().get();
        TextView field = entry.findViewById(R.id.entry_field);
        assertEquals("+49 151 12345678", field.getText().toString());

        // A blank number must keep the entry screen open; only a valid one finishes it.
        field.setText(" ");
        entry.findViewById(R.id.entry_button).performClick();
        assertFalse(entry.isFinishing());

        field.setText("+49 170 1234567");
        entry.findViewById(R.id.entry_button).performClick();
        assertTrue(entry.isFinishing());
        // Passes the entry screen's result code and intent to the account activity, as if Android
        // had delivered them.
        shadowOf(activity).receiveResult(entryIntent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());

        waitFor(() -> !updates().isEmpty());
        assertEquals(List.of("PUT /account {\"mobileNumber\":\"+49 170 1234567\"}"), updates());
        assertEquals("+49 170 1234567", pref("mobile_number").getSummary());
    }

    @Test
    public void theNewsletterSwitchEndsOrRequestsTheSubscription() throws Exception {
        open(false);
        // The box starts checked: the first click must end the subscription and the second must
        // request it again.
        CheckBoxPreference newsletter = pref("newsletter");
        assertTrue(newsletter.isVisible());
        assertEquals("Send me the Carshare newsletter", newsletter.getTitle());
        assertTrue(newsletter.isChecked());

        newsletter.performClick();
        // The backend turns false into UNSUBSCRIBED; waitFor covers the round trip before the box
        // is checked.
        waitFor(() -> "UNSUBSCRIBED".equals(user().get("newsletterSubscriptionState").getAsString()));
        waitFor(() -> !newsletter.isChecked());

        newsletter.performClick();
        // Trace: the state is now UNSUBSCRIBED, so the backend answers true with
        // CONFIRMATION_REQUESTED rather than SUBSCRIBED. The row is then expected to show the
        // double-opt-in text while staying checked.
        waitFor(() -> app.getString(R.string.account_newsletter_double_opt_in_info_text).equals(newsletter.getSummary()));
        assertTrue(newsletter.isChecked());
        assertEquals(List.of(
            "PUT /account {\"requestOrKeepNewsletterSubscription\":false}",
            "PUT /account {\"requestOrKeepNewsletterSubscription\":true}"), updates());
    }

    @Test
    public void theCustomerIsSentOnceItsRequiredFieldsAreSet() throws Exception {
        // Without a birthday, the street change alone must not be sent.
        user().getAsJsonObject("customer").remove("birthday");
        open(false);

        pref("private_street_only").callChangeListener("Neue Straße");
        pref("private_birthday").performClick();
        // The birthday row opens a DatePickerDialog, which is taken from the shadow's latest
        // dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 here, so 4 is May and the date picked is 1991-05-03.
        picker.updateDate(1991, 4, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !updates().isEmpty());
        waitFor(() -> pref("private_birthday").getSummary() != null);
        // One PUT carries both the street set earlier and the birthday, so the street edit was
        // held until the birthday was set.
        assertEquals(1, updates().size());
        assertTrue(updates().get(0).startsWith("PUT /account/customer {"));
        assertTrue(updates().get(0).contains("\"streetWithoutHouseNumber\":\"Neue Straße\""));
        // Only the date part is compared; the time and offset after the T depend on how the
        // birthday is serialised.
        assertTrue(updates().get(0).contains("\"birthday\":\"1991-05-03T"));
    }

    @Test
    public void rowsWithoutTheirDataAreHiddenOrRemoved() throws Exception {
        // Removing additionalFields leaves the tax ID without data, and a Team with no fields set
        // becomes the selected team.
        user().getAsJsonObject("customer").remove("additionalFields");
        Api.getInstance().setSelectedTeam(app, new Team());
        open(false);

        // Hidden rows stay in the screen with isVisible false, while removed ones make
        // findPreference return null; the coupons row stays present.
        assertFalse(pref("tax_id").isVisible());
        assertFalse(pref("newsletter").isVisible());
        assertNull(pref("private_invoices"));
        assertNull(pref("pref_key_category_subscriptions"));
        assertNotNull(pref("private_coupons"));
    }

    @Test
    public void rowsOpenTheirScreensAndPortalPages() throws Exception {
        open(false);

        // Order matters: each click's intent is popped from the started-activity queue, so every
        // assertion reads the intent of its own click.
        assertEquals(PayInSourcesActivity.class.getName(), clickAndGetStarted("private_payment_configuration"));
        pref("private_coupons").performClick();
        Intent coupons = shadowOf(activity).getNextStartedActivity();
        assertEquals(CouponsActivity.class.getName(), coupons.getComponent().getClassName());
        // The default passed is true, so the check fails both when the extra is missing and when
        // it is true.
        assertFalse(coupons.getBooleanExtra("ARGUMENT_SELECTION_MODE", true));
        assertEquals("https://portal.fleet.example/license-check", clickAndGetStarted("next_license_check"));
        assertEquals("https://portal.fleet.example/teams/berlin/invoices", clickAndGetStarted("private_invoices"));
        assertEquals("https://portal.fleet.example/teams/berlin/subscription", clickAndGetStarted("team_subscription"));
        assertEquals("https://portal.fleet.example/account", clickAndGetStarted("delete_account"));
    }

    @Test
    public void aDifferentSuggestedTeamIsSelectedAndRoutingRestarts() throws Exception {
        // Adds a second team, hamburg, and names it as suggested; it differs from the team
        // selected at the start.
        JsonObject hamburg = new JsonObject();
        hamburg.addProperty("id", "hamburg");
        backend.state.getAsJsonArray("teams").add(hamburg);
        backend.state.addProperty("suggestedTeam", "hamburg");
        open(false);

        // The activity is expected to select hamburg, finish and restart routing; waitFor waits
        // for the finish.
        waitFor(() -> activity.isFinishing());
        assertEquals("hamburg", Api.getInstance().getSelectedTeam().id);
        assertEquals(RoutingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCalendarLinkIsCopied() throws Exception {
        open(false);
        pref("calendar_subscription").performClick();

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The link must be the clipboard's first item, and a dialog then says it was copied.
        assertEquals("https://portal.fleet.example/calendar/erika.ics", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.calendar_subscription_copy_link_message_android), dialogMessage());
    }

    @Test
    public void logoutForgetsTheSessionAndRestartsRouting() throws Exception {
        open(false);

        // Logout starts RoutingActivity, after which both the authorization and the selected team
        // must read null.
        assertEquals(RoutingActivity.class.getName(), clickAndGetStarted("logout"));
        assertNull(Api.getInstance().getAuthorization());
        assertNull(Api.getInstance().getSelectedTeam());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLicenseNumberEntryOpensWhenAsked() throws Exception {
        open(true);
        // PreferenceFragmentCompat shows its preference dialogs under this tag, so its presence
        // shows that the license number entry was opened.
        waitFor(() -> fragment.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null);
    }

    /** The Android key store, a device Robolectric lacks: AES keys for the biometric prompt. */
    public static class KeyStoreProvider extends Provider {
        /**
         * Registered under the name AndroidKeyStore, so a KeyGenerator for AES requested from that
         * provider resolves to AesKeyGenerator.
         */
        public KeyStoreProvider() {
            super("AndroidKeyStore", "1", "AES keys for tests");
            put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        }
    }

    /**
     * Ignores all init arguments and returns a new 16-byte AES key on every call, so key size and
     * parameter specs have no effect.
     */
    public static class AesKeyGenerator extends KeyGeneratorSpi {
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { }
        @Override protected void engineInit(int keySize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() { return new SecretKeySpec(new byte[16], "AES"); }
    }

    /**
     * Gives the Robolectric shadow of the system BiometricManager, whose answers the biometric
     * tests set before open.
     */
    private ShadowBiometricManager biometricManager() {
        return Shadow.extract(app.getSystemService(BiometricManager.class));
    }

    @Test
    public void theBiometricSwitchTurnsOffAtOnce() throws Exception {
        // Biometrics are available and already allowed, so the row starts visible and checked.
        biometricManager().setCanAuthenticate(true);
        UserPinHelper.setIsBiometricAllowed(app, true);
        open(false);
        CheckBoxPreference biometric = pref("biometric");
        assertTrue(biometric.isVisible() && biometric.isChecked());

        // Turning the switch off needs no PIN, prompt or waiting: both checks follow the click
        // directly.
        biometric.performClick();
        assertFalse(biometric.isChecked());
        assertFalse(UserPinHelper.isBiometricAllowed(app));
    }

    @Test
    public void theBiometricSwitchWithoutEnrolmentShowsTheAlert() throws Exception {
        // With no biometrics enrolled, the click must show the settings alert and start no
        // activity.
        biometricManager().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        open(false);

        pref("biometric").performClick();
        assertEquals(app.getString(R.string.account_biometric_info_dialog_settings_text), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theBiometricSwitchAsksForThePinThenThePromptAndAllows() throws Exception {
        biometricManager().setCanAuthenticate(true);
        // The provider must be present before the click, and it is removed in finally so later
        // tests run without it.
        Security.addProvider(new KeyStoreProvider());
        try {
            open(false);
            CheckBoxPreference biometric = pref("biometric");
            biometric.performClick();
            Intent pinIntent = shadowOf(activity).getNextStartedActivity();
            assertEquals(UserPinActivity.class.getName(), pinIntent.getComponent().getClassName());
            // The default of false makes both extras required: a missing extra fails the test.
            assertTrue(pinIntent.getBooleanExtra("ARGUMENT_PIN_ENTRY_MODE", false));
            assertTrue(pinIntent.getBooleanExtra("ARGUMENT_PIN_ENTRY_FOR_BIOMETRIC_ALLOWANCE", false));

            // The PIN is stored before the correct-PIN result arrives; the shadow then completes
            // the biometric session successfully.
            UserPinHelper.checkPin(app, "1234");
            shadowOf(activity).receiveResult(pinIntent, UserPinActivity.RESULT_PIN_CORRECT, null);
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();

            waitFor(biometric::isChecked);
            assertTrue(UserPinHelper.isBiometricAllowed(app));
            assertEquals(app.getString(R.string.biometric_success_dialog_message_text), dialogMessage());
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /**
     * Same setup as above but without KeyStoreProvider, so no AES key can be made. The test
     * expects the settings alert straight after the click, with no PIN result delivered, and
     * biometrics stay disallowed.
     */
    @Test
    public void theBiometricPromptWithoutACryptoObjectShowsTheAlert() throws Exception {
        biometricManager().setCanAuthenticate(true);
        UserPinHelper.checkPin(app, "1234");
        open(false);

        pref("biometric").performClick();
        assertEquals(app.getString(R.string.account_biometric_info_dialog_settings_text), dialogMessage());
        assertFalse(UserPinHelper.isBiometricAllowed(app));
    }
}
