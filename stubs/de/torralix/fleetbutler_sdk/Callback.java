/*
 * Stand-in for the maker's fleet SDK (see Api): the answer to one request.
 */
package de.torralix.fleetbutler_sdk;

import org.json.JSONObject;

public interface Callback<T> {

    enum Error { NO_CONNECTION, UNAUTHORIZED, SERVER_ERROR }

    void success(T result);

    /**
     * responseBody is the backend's JSON answer, null when there is none.
     */
    void failure(Error errorType, JSONObject responseBody);

    /**
     * Called after success or failure.
     */
    void finished();
}
