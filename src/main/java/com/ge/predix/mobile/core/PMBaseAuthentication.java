/*
 * Gives online logins a shared run life cycle and shared HTTP helpers. authenticate sets the
 * in-progress flag and calls the subclass's startAuthentication. Every path that ends a run calls
 * completeAuthentication, which clears the flag and sends one response to a copy of the listener
 * list. The helpers build requests and turn status codes into success or failure. They also
 * exchange an OAuth grant for a token at the UAA host, open the app server session with a token,
 * and read the code or error out of a browser redirect.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base of the online logins: the listeners, the in-progress flag, the completion, and the HTTP
 * steps they share. A run starts in startAuthentication and ends in completeAuthentication.
 */
public abstract class PMBaseAuthentication implements PMOnlineAuthentication {

    /**
     * Listeners keep their registration order. One added twice gets each response twice, and a
     * single remove takes out only one entry.
     */
    private final List<AuthenticationResponseListener> listeners = new ArrayList<AuthenticationResponseListener>();
    private final ConnectionFactory connectionFactory = new ConnectionFactory();
    /**
     * True from authenticate until the next completion. Cancel clears it too, even when no run was
     * active.
     */
    private boolean authenticationInProgress;

    abstract void startAuthentication();

    public void authenticate() {
        // The flag is set before the subclass starts, because a start that completes
        // synchronously, such as a prompt answering at once, clears it again inside
        // startAuthentication.
        authenticationInProgress = true;
        startAuthentication();
    }

    public void cancelAuthentication() {
        // Sends a canceled response to the listeners even when no login is running.
        completeAuthentication(AuthenticationStatus.canceled, "Canceled");
    }

    public boolean isAuthenticationInProgress() {
        return authenticationInProgress;
    }

    public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
        listeners.remove(listener);
    }

    protected void completeAuthentication(AuthenticationStatus status, String statusMessage) {
        authenticationInProgress = false;
        AuthenticationResponse response = new AuthenticationResponse(status, statusMessage);
        // Iterating over a copy lets a listener add or remove listeners while it is being notified
        // without a ConcurrentModificationException.
        for (AuthenticationResponseListener listener : new ArrayList<AuthenticationResponseListener>(listeners)) {
            listener.receiveAuthenticationResponse(response);
        }
    }

    /**
     * Opens a session at the app server with a token: GET host + sessionURLPath.
     */
    void openSession(String host, String tokenType, String token) {
        try {
            // A token type Bearer and token abc give the Authorization header value "Bearer abc".
            // A network error becomes a failure response instead of escaping.
            completeWithResponse(request(host + PredixMobileConfiguration.sessionURLPath, tokenType + " " + token, null));
        } catch (IOException e) {
            failRequest(e);
        }
    }

    /**
     * Exchanges a grant at the UAA server for a token, then opens the app server session with it.
     */
    void openSessionWithUAAToken(UAAConfiguration configuration, String grant) {
        // Client ID and secret are joined with a colon and Base64-encoded for HTTP Basic
        // authentication: client app with secret s sends Basic followed by the Base64 of "app:s".
        String client = configuration.getClientId() + ":" + configuration.getClientSecret();
        JSONObject token;
        try {
            HttpURLConnection connection = request(configuration.getHost() + "/oauth/token",
                    "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)), grant);
            // A non-200 answer from the token endpoint ends the run here as a failure naming that
            // status, and no session is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                completeWithResponse(connection);
                return;
            }
            // The body is parsed as JSON. An unreadable body or a network error ends the run as a
            // failure.
            token = new JSONObject(new JSONTokener(connection.getInputStream()));
            connection.disconnect();
        } catch (IOException | JSONException e) {
            failRequest(e);
            return;
        }
        // The session goes to the configured server endpoint, not the UAA host. Missing token
        // fields become empty strings through optString, so the request is still sent and the
        // server's answer decides.
        openSession(PredixMobileConfiguration.getServerEndpoint(), token.optString("token_type"), token.optString("access_token"));
    }

    /**
     * 200 is success; any other answer is a failure that names it.
     */
    void completeWithResponse(HttpURLConnection connection) throws IOException {
        int statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            completeAuthentication(AuthenticationStatus.success, "Authenticated");
        } else {
            // A 401 gives the message "The server refused the login: 401 Unauthorized".
            completeAuthentication(AuthenticationStatus.failure, "The server refused the login: " + statusCode + " " + connection.getResponseMessage());
        }
        connection.disconnect();
    }

    void failRequest(Exception e) {
        completeAuthentication(AuthenticationStatus.failure, "The login request failed: " + e);
    }

    /**
     * A GET, or with a form a POST of it.
     */
    HttpURLConnection request(String url, String authorization, String form) throws IOException {
        // The factory applies the 20-second timeouts. Nothing goes over the network until a body
        // is written or the status is read.
        HttpURLConnection connection = connectionFactory.createHttpUrlConnection(url);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST carrying the form as UTF-8
            // bytes. The stream is closed before the caller reads the status.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * The code of a browser redirect, or null after completing with the redirect's error.
     */
    String codeOrFail(String redirectUrl) {
        String code = queryParameter(redirectUrl, "code");
        if (code == null) {
            completeAuthentication(AuthenticationStatus.failure, "The login was refused: " + queryParameter(redirectUrl, "error"));
        }
        return code;
    }

    static String redirectUri() {
        return PredixMobileConfiguration.authenticationScheme + "://callback";
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the catch branch is not expected to
     * run.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String queryParameter(String url, String name) {
        String query = URI.create(url).getRawQuery();
        // A URL without a query gives an empty loop and null. Only the first pair with a matching
        // name counts, and a pair without = is skipped.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            // Splitting into at most two parts keeps any later = in the value: code=a=b yields
            // a=b.
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals(name)) {
                try {
                    // The raw value is decoded here, so %2F becomes / and + becomes a space.
                    return URLDecoder.decode(parts[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
