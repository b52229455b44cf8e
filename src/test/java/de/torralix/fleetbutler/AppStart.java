package de.torralix.fleetbutler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (not a test): runs the app in its host, Robolectric, against the backend replacement
 * with the seed's sign-in (see BackendTestCase), opens the launcher that the manifest names and
 * prints what the account screen then shows. Run it with: mvn -q test -Dtest=AppStart
 */
public class AppStart extends BackendTestCase {

    @Test
    public void start() throws Exception {
        Activity routing = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        FragmentActivity account = (FragmentActivity) launch(shadowOf(routing).getNextStartedActivity());
        PreferenceFragmentCompat screen =
            (PreferenceFragmentCompat) account.getSupportFragmentManager().findFragmentById(android.R.id.content);

        waitFor(() -> screen.findPreference("first_name").getSummary() != null);
        print(screen.getPreferenceScreen());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void print(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);

            if (!row.isVisible()) {
                continue;
            }

            if (row instanceof PreferenceGroup) {
                System.out.println("== " + row.getTitle());
                print((PreferenceGroup) row);
            } else {
                System.out.println(row.getTitle() + ": " + (row.getSummary() == null ? "" : row.getSummary().toString().replace("\n\n", " ")));
            }
        }
    }
}
