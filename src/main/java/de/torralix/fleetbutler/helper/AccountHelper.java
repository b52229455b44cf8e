package de.torralix.fleetbutler.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.User;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AccountHelper {

    /**
     * ISO country codes to their names in the current locale, sorted by name.
     */
    public static Map<String, String> getLocalizedListOfCountries() {
        String[] codes = Locale.getISOCountries();
        Arrays.sort(codes, Comparator.comparing(code -> new Locale("", code).getDisplayCountry(), Collator.getInstance()));

        Map<String, String> countries = new LinkedHashMap<>();
        for (String code : codes) {
            countries.put(code, new Locale("", code).getDisplayCountry());
        }
        return countries;
    }

    /**
     * Forgets the authorization, the user and the team, and starts routing anew. forced says the
     * session was ended without the user asking, who is then told so.
     */
    public static void signOut(Activity activity, boolean forced) {
        Api.getInstance().setAuthorization(activity, null, null);
        Api.getInstance().setSelectedTeam(activity, null);

        if (forced) {
            Toast.makeText(activity, R.string.session_expired_text, Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(activity, RoutingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * False when the stored user has no calendar link.
     */
    public static boolean copyCalendarLinkToClipboard(Context context) {
        User user = Api.getInstance().getUser();

        if (user == null || user.calendarLink == null) {
            return false;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.account_calendar_subscription_title), user.calendarLink));
        return true;
    }
}
