/*
 * Loads the signed-in user's info from the server's user-info path over a connection from
 * ConnectionFactory. On success it stores the result as the shared UserSession and then tells the
 * callback. Each call reports exactly one outcome: success with the new session, or failure with a
 * UserInfoResponseException for a non-200 status, an I/O error or a body that is not a JSON
 * object.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.exceptions.UserInfoResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Singleton
class UserManager {

    private final ConnectionFactory connectionFactory;

    @Inject
    UserManager(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Reads the user info of the current server session and makes it the current UserSession.
     */
    void fetchUserSession(UserSessionCallback callback) {
        UserSession userSession;
        try {
            HttpURLConnection connection = connectionFactory.createHttpUrlConnection(PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.userInfoURLPath);
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // A bad status has no cause; the status goes into the message, so 401 gives "User
                // info request answered 401".
                callback.onUserSessionFailure(new UserInfoResponseException("User info request answered " + statusCode, null));
                return;
            }
            userSession = new UserSession(new JSONObject(new JSONTokener(connection.getInputStream())));
            connection.disconnect();
        } catch (IOException | JSONException e) {
            callback.onUserSessionFailure(new UserInfoResponseException("User info request failed", e));
            return;
        }
        // The shared session is replaced only after parsing succeeds, so a failed request leaves
        // the previous session in place.
        UserSessionManager.sharedInstance().setUserSession(userSession);
        callback.onUserSessionSuccess(userSession);
    }
}
