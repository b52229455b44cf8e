/*
 * Stand-in for the maker's fleet SDK, which no registry serves: a small JSON-over-HTTP client with
 * only the members this app calls. Requests run off the main thread; callbacks come back on the
 * callback executor (the main thread by default).
 */
package de.torralix.fleetbutler_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.torralix.fleetbutler_sdk.models.Customer;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.TeamsResponse;
import de.torralix.fleetbutler_sdk.models.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    public static final String PRODUCTION_HOST_URL = "https://api.fleet.example";
    public static final String STAGING_HOST_URL = "https://api.staging.fleet.example";
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create();

    private static final String PREFERENCES = "fleetbutler_sdk";
    private static final Api INSTANCE = new Api();

    private final ExecutorService mRequestExecutor = Executors.newSingleThreadExecutor();
    private SharedPreferences mPreferences;
    private Executor mCallbackExecutor;
    private String mHostUrl;
    private String mCustomBackendUrl;
    private String mUserAgent;
    private String mDeviceFingerprint;

    public static Api getInstance() {
        return INSTANCE;
    }

    /**
     * stagingHostUrl replaces the default staging host when the production backend is not used;
     * callbackExecutor runs the callbacks, the main thread when it is null.
     */
    public void init(Context context, boolean useProductionBackend, String stagingHostUrl, Executor callbackExecutor) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mHostUrl = useProductionBackend ? PRODUCTION_HOST_URL : stagingHostUrl != null ? stagingHostUrl : STAGING_HOST_URL;
        mCallbackExecutor = callbackExecutor != null ? callbackExecutor : new Handler(Looper.getMainLooper())::post;
    }

    /**
     * A backend that is used instead of the production or staging host; null goes back to it.
     */
    public void setCustomBackendUrl(String customBackendUrl) {
        mCustomBackendUrl = customBackendUrl;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setDeviceFingerprint(String deviceFingerprint) {
        mDeviceFingerprint = deviceFingerprint;
    }

    public String getAuthorization() {
        return mPreferences.getString("authorization", null);
    }

    public User getUser() {
        return GSON.fromJson(mPreferences.getString("user", null), User.class);
    }

    public void setAuthorization(Context context, String authorization, User user) {
        edit(context).putString("authorization", authorization).putString("user", GSON.toJson(user)).apply();
    }

    public Team getSelectedTeam() {
        return GSON.fromJson(mPreferences.getString("selected_team", null), Team.class);
    }

    public void setSelectedTeam(Context context, Team team) {
        edit(context).putString("selected_team", GSON.toJson(team)).apply();
    }

    public void getAccount(Context context, Callback<User> callback) {
        request("GET", "/account", null, User.class, callback);
    }

    public void getTeams(Context context, Callback<TeamsResponse> callback) {
        request("GET", "/teams", null, TeamsResponse.class, callback);
    }

    public void updateAccount(Context context, ParamsForUpdateAccountBuilder params, Callback<User> callback) {
        request("PUT", "/account", params.mParams, User.class, callback);
    }

    public void updateCustomer(Context context, ParamsForUpdateCustomerBuilder params, Callback<Customer> callback) {
        request("PUT", "/account/customer", params.mParams, Customer.class, callback);
    }

    private SharedPreferences.Editor edit(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
    }

    private <T> void request(String method, String path, JsonObject body, Class<T> type, Callback<T> callback) {
        String url = (mCustomBackendUrl != null ? mCustomBackendUrl : mHostUrl) + path;
        String authorization = getAuthorization();

        mRequestExecutor.execute(() -> {
            Runnable result;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent", mUserAgent);
                connection.setRequestProperty("X-Device-Fingerprint", mDeviceFingerprint);
                connection.setRequestProperty("Authorization", authorization);

                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }

                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);

                if (code < 400) {
                    T value = GSON.fromJson(text, type);
                    result = () -> callback.success(value);
                } else {
                    Callback.Error error = code == 401 ? Callback.Error.UNAUTHORIZED : Callback.Error.SERVER_ERROR;
                    JSONObject responseBody = parse(text);
                    result = () -> callback.failure(error, responseBody);
                }
            } catch (IOException e) {
                result = () -> callback.failure(Callback.Error.NO_CONNECTION, null);
            }

            Runnable answer = result;
            mCallbackExecutor.execute(() -> {
                answer.run();
                callback.finished();
            });
        });
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only the fields that were given a value are sent.
     */
    abstract static class Params {
        final JsonObject mParams = new JsonObject();

        void put(String key, Object value) {
            if (value != null) {
                mParams.add(key, GSON.toJsonTree(value));
            }
        }
    }

    public static class ParamsForUpdateAccountBuilder extends Params {
        public void setFirstName(String firstName) { put("firstName", firstName); }

        public void setLastName(String lastName) { put("lastName", lastName); }

        public void setEmail(String email) { put("email", email); }

        public void setMobileNumber(String mobileNumber) { put("mobileNumber", mobileNumber); }

        public void setLicenseNumber(String licenseNumber) { put("licenseNumber", licenseNumber); }

        public void setRequestOrKeepNewsletterSubscription(boolean requestOrKeep) {
            put("requestOrKeepNewsletterSubscription", requestOrKeep);
        }
    }

    public static class ParamsForUpdateCustomerBuilder extends Params {
        public void setEmail(String email) { put("email", email); }

        public void setStreet(String street) { put("streetWithoutHouseNumber", street); }

        public void setHouseNumber(String houseNumber) { put("houseNumber", houseNumber); }

        public void setPostalCode(String postalCode) { put("postalCode", postalCode); }

        public void setTown(String town) { put("townWithoutPostalCode", town); }

        public void setRegion(String region) { put("region", region); }

        public void setCountry(String country) { put("country", country); }

        public void setAddressAddition(String addressAddition) { put("addressAddition", addressAddition); }

        public void setTaxId(String taxId) { put("taxId", taxId); }

        public void setBirthday(Date birthday) { put("birthday", birthday); }
    }
}
