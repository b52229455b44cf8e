package de.torralix.fleetbutler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.torralix.fleetbutler.helper.ApiHelper;
import de.torralix.fleetbutler_backend.FleetBackend;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Team;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend replacement, points the custom-backend setting at it and signs in with the
 * seed's authorization and first team, as a sign-in would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected Application app;
    protected FleetBackend backend;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new FleetBackend(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ApiHelper.PREF_CUSTOM_BACKEND_URL, backend.getUrl()).commit();
        ApiHelper.loadCustomBackend(app);
        Api.getInstance().setAuthorization(app, backend.state.get("authorization").getAsString(), null);
        Api.getInstance().setSelectedTeam(app, Api.GSON.fromJson(backend.state.getAsJsonArray("teams").get(0), Team.class));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
