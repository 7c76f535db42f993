/*
 * Coordinates one login across an online and an optional offline authentication and reports each
 * outcome to registered listeners. authenticate asks the injected connection manager for
 * reachability, then starts the online flow when online or the offline flow when not. Responses
 * come back through internal AuthenticationListener objects. For an online success the user
 * session is fetched and cached, and an offline credential setup may run, before
 * completeAuthentication clears the in-progress flag and notifies a snapshot of the listeners.
 * Offline credential calls are dispatched by the runtime type of the offline authenticator.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.exceptions.UserInfoResponseException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.CookieStorage;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class AuthenticationManager {

    @Inject
    PredixConnectionManager connectionManager;

    @Inject
    ConnectionFactory connectionFactory;

    @Inject
    UserManager userManager;

    @Inject
    CachedUserManager cachedUserManager;

    @Inject
    CookieStorage cookieStorage;


    @Inject
    URLStreamProtocolHandlerFactory urlStreamProtocolHandlerFactory;

    /**
     * Set by doAuthentication and cleared by completeAuthentication; it is used as the progress
     * state for every non-legacy online authentication.
     */
    private boolean authenticationInProgress;

    private PMOnlineAuthentication onlineAuthentication;
    private OfflineAuthenticationInterface offlineAuthentication;
    /**
     * Relays responses from the online authentication; it is created in the main constructor and
     * removed and re-added around each run so it is never registered twice.
     */
    private AuthenticationListener responseListener;
    /**
     * Stays null unless an offline authentication was supplied, which is why every use of it is
     * guarded by a null check on offlineAuthentication.
     */
    private AuthenticationListener offlineResponseListener;
    /**
     * External listeners; duplicates are allowed and each registered copy is notified once per
     * response.
     */
    private List<AuthenticationResponseListener> listeners = new ArrayList<>();
    /**
     * When true, a successful online login by a user without an offline credential starts
     * setupCredential before listeners are told of the result.
     */
    private boolean shouldHandleOfflineSetupAndUpdate = false;

    /**
     * After this runs, logout skips both clearing session cookies and clearing the connection
     * cache, because both steps are guarded by null checks.
     */
    void cleanup(){
        this.connectionManager = null;
        this.cookieStorage = null;
    }

    /**
     * A null graph manager makes the injecting constructor create its own DaggerGraphManager.
     */
    AuthenticationManager() {
        this((DaggerGraphManager)null);
    }

    /**
     * Use AuthenticationManager(PMOnlineAuthentication, OfflineAuthenticationInterface)
     */
    @Deprecated
    public AuthenticationManager(final LegacyAuthentication authentication) {
        // A legacy authentication serves as both the online and the offline authentication.
        this((DaggerGraphManager) null, authentication);
    }

    @Deprecated
    AuthenticationManager(DaggerGraphManager daggerGraphManager, final LegacyAuthentication authentication) {
        // The chained constructor runs injection first, so urlStreamProtocolHandlerFactory is
        // already set when it is checked below.
        this(daggerGraphManager, authentication, authentication);
        // The scheme is registered only if no handler exists yet, so building several managers
        // does not replace an earlier registration.
        if (urlStreamProtocolHandlerFactory != null && !urlStreamProtocolHandlerFactory.canHandleScheme(PredixMobileConfiguration.authenticationScheme)) {
            // Register legacy AuthenticationScheme for handling Auth requests.
            urlStreamProtocolHandlerFactory.registerScheme(PredixMobileConfiguration.authenticationScheme, new URLSchemeAllocator() {
                @Override
                public URLStreamHandler createStreamHandler() {
                    return new AuthGrantStreamHandler(authentication);
                }
            });
        }
    }

    /**
     * Fields are filled from the application graph, then the connection manager gets a
     * back-reference to this manager.
     */
    AuthenticationManager(DaggerGraphManager daggerGraphManager) {
        if (daggerGraphManager == null) {
            daggerGraphManager = new DaggerGraphManager();
        }

        daggerGraphManager.injectWithApplicationGraph(this);
        if (connectionManager != null) {
            connectionManager.authenticationManager = this;
        }
    }

    public AuthenticationManager(PMOnlineAuthentication onlineAuthentication) {
        this(onlineAuthentication, null);
    }

    public AuthenticationManager(PMOnlineAuthentication onlineAuthentication, OfflineAuthenticationInterface offlineAuthentication) {
        this(null, onlineAuthentication, offlineAuthentication);
    }

    AuthenticationManager(DaggerGraphManager daggerGraphManager, PMOnlineAuthentication onlineAuthentication, OfflineAuthenticationInterface offlineAuthentication) {
        this(daggerGraphManager);
        // The online listener is always created, the offline one only when there is an offline
        // authentication to listen to.
        responseListener = new AuthenticationListener(this);
        this.onlineAuthentication = onlineAuthentication;
        this.offlineAuthentication = offlineAuthentication;
        if (offlineAuthentication != null) {
            offlineResponseListener = new AuthenticationListener(this, true);
        }
    }

    /**
     * Does nothing unless a login is running; otherwise both flows are cancelled and the same pair
     * is authenticated again from the reachability check.
     */
    void restartAuthenticationIfNeeded() {
	    PredixSDKLogger.trace(this,"restartAuthenticationIfNeeded: authenticationInProgress: " + isAuthenticationInProcess());
	    if (isAuthenticationInProcess()) {
            onlineAuthentication.cancelAuthentication();
            if (offlineAuthentication != null) {
                offlineAuthentication.cancelAuthentication();
            }
            doAuthentication(onlineAuthentication, offlineAuthentication);
        }
    }

    /**
     * This method initiates the authentication mechanism specified during construction of the
     * AuthenticationManager.
     */
    @SuppressWarnings("deprecation")
    public void authenticate() {
        // Removing before adding keeps a single registration when authenticate is called
        // repeatedly.
        onlineAuthentication.removeAuthenticationResponseListener(responseListener);
        onlineAuthentication.addAuthenticationResponseListener(responseListener);
        doAuthentication(onlineAuthentication, offlineAuthentication);
    }

    public boolean isOfflineUserSetup() {
        // The short-circuit avoids calling into a null offline authentication.
        return isOfflineLoginSupported() && offlineAuthentication.isOfflineUserSetup();
    }

    public boolean isOfflineLoginSupported() {
        return offlineAuthentication != null;
    }

    public void setupOfflineAuthentication() {
        // Throws when the user is logged in offline or when no offline authentication exists; a
        // second throw follows if a credential is already set up.
        validateOfflineManipulationIsAllowed();
        if (offlineAuthentication.isOfflineUserSetup()) {
            throw new IllegalStateException("User has an offline password setup already.  Please use the change offline authentication API to change the users password.");
        }
        if (offlineAuthentication != null) {
            offlineAuthentication.removeAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.addAuthenticationResponseListener(offlineResponseListener);
        }
        offlineAuthentication.setupCredential();
    }

    public void updateOfflineAuthentication() {
        validateOfflineManipulationIsAllowed();
        if (!offlineAuthentication.isOfflineUserSetup()) {
            throw new IllegalStateException("User must first setup an offline password before it can be changed.");
        }
        // Both listeners are registered before changeCredential so a response from either
        // authentication reaches the manager.
        onlineAuthentication.removeAuthenticationResponseListener(responseListener);
        onlineAuthentication.addAuthenticationResponseListener(responseListener);
        if (offlineAuthentication != null) {
            offlineAuthentication.removeAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.addAuthenticationResponseListener(offlineResponseListener);
        }
        offlineAuthentication.changeCredential();
    }

    public void logout() {

        try {
            // The endpoint and the logout path are joined with no separator added here.
            String logoutUrl = PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.logoutURLPath;
            HttpURLConnection connection = connectionFactory.createHttpUrlConnection(logoutUrl);
            // Connect and read each time out after 20 seconds, so a dead server delays logout by
            // at most about 40 seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            // getResponseCode sends the request; a non-200 status is only logged, and any
            // exception is caught below so local logout still proceeds.
            int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                PredixSDKLogger.error(this, "Logout service responded with status code: " + statusCode + " message: " + connection.getResponseMessage());
            }
            connection.disconnect();
                // If the front end doesn't return an OK.  Probably need to throw an exception.
            } catch (Exception e) {
                // This is an error. but not a big enough error to cancel the logout.  Just
                // log the error.
                PredixSDKLogger.error(this, "error attempting to logout with service call", e);
            }

        // Local cleanup runs whether or not the server call succeeded.
        if (offlineAuthentication != null) {
            offlineAuthentication.logout();
        }
        if (cookieStorage != null) {
            cookieStorage.clearSessionCookies();
        }

        // A manager whose connectionManager was cleared by cleanup skips this step.
        if (connectionManager != null) {
            connectionManager.clearCache();
        }
    }


    public Boolean isAuthenticatedOffline() {
        if (offlineAuthentication == null) {
            return false;
        }
        return offlineAuthentication.isAuthenticatedOffline();
    }

    /**
     * A legacy authentication tracks its own progress; any other type uses the manager's own flag.
     */
    public Boolean isAuthenticationInProcess() {
        if(onlineAuthentication instanceof LegacyAuthentication)
            return onlineAuthentication.isAuthenticationInProgress();
        else
            return authenticationInProgress;
    }

    /**
     * The public credential methods pass a null token, so a secure receiver is called with a null
     * token.
     */
    public boolean createOfflineCredential(String credential) {
        return createOfflineCredential(null, credential);
    }

    public boolean changeOfflineCredential(String oldCredential, String newCredential) {
        return changeOfflineCredential(null, oldCredential, newCredential);
    }

    public boolean verifyOfflineCredential(String credential) {
        return verifyOfflineCredential(null, credential);
    }

    /**
     * Null is ignored silently.
     */
    public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * List.remove drops only the first matching entry, so a listener added twice must be removed
     * twice.
     */
    public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }
    public PMOnlineAuthentication getOnlineAuthentication(){
        return onlineAuthentication;
    }

    public OfflineAuthenticationInterface getOfflineAuthentication(){
        return offlineAuthentication;
    }

    /**
     * The manager's listeners are detached before cancelling, so responses raised by the
     * cancellation are not processed as login results; listeners then get one canceled response
     * from here.
     */
    public void cancel(){
        onlineAuthentication.removeAuthenticationResponseListener(responseListener);
        onlineAuthentication.cancelAuthentication();
        if (offlineAuthentication != null) {
            offlineAuthentication.removeAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.cancelAuthentication();
        }
        completeAuthentication(new AuthenticationResponse(AuthenticationStatus.canceled, "Canceled"));
    }

    void setShouldHandleOfflineSetupAndUpdate(boolean shouldHandleOfflineSetupAndUpdate) {
        this.shouldHandleOfflineSetupAndUpdate = shouldHandleOfflineSetupAndUpdate;
    }

    boolean isHandlingOfflineSetupAndUpdate() {
        return this.shouldHandleOfflineSetupAndUpdate;
    }

    /**
     * Requires a configured offline authentication. The secure receiver is checked first, so an
     * authenticator implementing both types gets the token; one implementing neither yields false.
     */
    boolean createOfflineCredential(String token, String credential) {
        OfflineAuthenticator offlineAuthenticator = offlineAuthentication.getOfflineAuthenticator();

        if (offlineAuthenticator instanceof SecureOfflineCredentialReceiver) {
            SecureOfflineCredentialReceiver secureOfflineCredentialReceiver = (SecureOfflineCredentialReceiver) offlineAuthenticator;
            return secureOfflineCredentialReceiver.createCredential(token, credential);
        }
        else if (offlineAuthenticator instanceof OfflineCredentialReceiver) {
            OfflineCredentialReceiver offlineCredentialReceiver = (OfflineCredentialReceiver) offlineAuthenticator;
            return offlineCredentialReceiver.createCredential(credential);
        }
        return false;
    }

    /**
     * Same dispatch as createOfflineCredential: the secure receiver gets the token plus both
     * credentials, the plain receiver only the two credentials.
     */
    boolean changeOfflineCredential(String token, String oldCredential, String newCredential) {
        OfflineAuthenticator offlineAuthenticator = offlineAuthentication.getOfflineAuthenticator();

        if (offlineAuthenticator instanceof SecureOfflineCredentialReceiver) {
            SecureOfflineCredentialReceiver secureOfflineCredentialReceiver = (SecureOfflineCredentialReceiver) offlineAuthenticator;
            return secureOfflineCredentialReceiver.changeCredential(token, oldCredential, newCredential);
        }
        else if (offlineAuthenticator instanceof OfflineCredentialReceiver) {
            OfflineCredentialReceiver offlineCredentialReceiver = (OfflineCredentialReceiver) offlineAuthenticator;
            return offlineCredentialReceiver.changeCredential(oldCredential, newCredential);
        }
        return false;
    }

    /**
     * Same dispatch again; false means either a failed check or an authenticator that accepts no
     * credentials.
     */
    boolean verifyOfflineCredential(String token, String credential) {
        OfflineAuthenticator offlineAuthenticator = this.offlineAuthentication.getOfflineAuthenticator();

        if (offlineAuthenticator instanceof SecureOfflineCredentialReceiver) {
            SecureOfflineCredentialReceiver secureOfflineCredentialReceiver = (SecureOfflineCredentialReceiver) offlineAuthenticator;
            return secureOfflineCredentialReceiver.verifyCredential(token, credential);
        }
        else if (offlineAuthenticator instanceof OfflineCredentialReceiver) {
            OfflineCredentialReceiver offlineCredentialReceiver = (OfflineCredentialReceiver) offlineAuthenticator;
            return offlineCredentialReceiver.verifyCredential(credential);
        }
        return false;
    }

    AuthenticationListener getAuthenticationListener() {
        return responseListener;
    }

    AuthenticationListener getOfflineAuthenticationListener() {
        return offlineResponseListener;
    }

    /**
     * The flag is cleared before notification, so a listener that checks progress or starts a new
     * login sees no login running. Only status and message are copied into the new response.
     */
    void completeAuthentication(AuthenticationResponse authenticationResponse) {
        authenticationInProgress = false;
        notifyListenersOfAuthenticationResponse(new AuthenticationResponse(authenticationResponse.getStatus(), authenticationResponse.getStatusMessage()));
    }

    private void notifyListenersOfAuthenticationResponse(final AuthenticationResponse authenticationResponse) {
        // Listeners are iterated over a copy, so a listener may add or remove listeners during its
        // callback without breaking the loop.
        final List<AuthenticationResponseListener> currentListeners = new ArrayList<AuthenticationResponseListener>(listeners);
        for (final AuthenticationResponseListener listener : currentListeners) {
            listener.receiveAuthenticationResponse(authenticationResponse);
        }
    }


    /**
     * The offline-login check runs first; it returns false when offlineAuthentication is null, so
     * the null case reaches the second throw.
     */
    private void validateOfflineManipulationIsAllowed() {
        if (isAuthenticatedOffline()) {
            throw new IllegalStateException("Offline can only be setup when authenticated online.");
        }
        if (offlineAuthentication == null) {
            throw new IllegalStateException("No offline authentication delegate specified, Offline can not be setup at this time.");
        }
    }


    /**
     * Authenticated takes precedence over Online. For example, {Online} starts the online flow,
     * {Authenticated, Online} starts nothing, and an empty set falls to the offline flow.
     */
    private void processConnectionStatus(Set<ReachabilityStatus> connectivityStatus, final PMOnlineAuthentication authentication, final OfflineAuthenticationInterface offlineAuthentication) {
        PredixSDKLogger.trace(this, "Authenticating: Connectivity Status: " + connectivityStatus.toString());

        if (connectivityStatus.contains(ReachabilityStatus.Authenticated)) {
            String msg = "Request to authenticate when already authenticated.";
            PredixSDKLogger.trace(this, "UserAuthService: " + msg);

        } else if (connectivityStatus.contains(ReachabilityStatus.Online)) {
            authenticateOnline(authentication);
        } else {
            authenticateOffline(authentication, offlineAuthentication);
        }
    }

    /**
     * Without an offline authentication the online authentication is cancelled, since no flow can
     * run.
     */
    private void authenticateOffline(final PMOnlineAuthentication authentication, final OfflineAuthenticationInterface offlineAuthentication) {
        PredixSDKLogger.trace(this, "Authenticating offline");

        if (offlineAuthentication == null) {
            final String errorMessage = "There is no connection to the remote server and no Offline login delegate provided.  Authentication will be cancelled.";
            PredixSDKLogger.fatal(this, errorMessage);
            authentication.cancelAuthentication();
        } else {
            offlineAuthentication.removeAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.addAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.authenticate();
        }
    }

    private void authenticateOnline(final PMOnlineAuthentication authentication) {
        PredixSDKLogger.trace(this, "Authenticating online");
        authentication.authenticate();
    }

    /**
     * The flag is set before the asynchronous reachability callback, so isAuthenticationInProcess
     * reports true while the status is pending.
     */
    private void doAuthentication(final PMOnlineAuthentication authentication, final OfflineAuthenticationInterface offlineAuthentication) {
        authenticationInProgress = true;
        connectionManager.getConnectionStatus(new ConnectivityCallBack() {
            @Override
            public void connectivityStatus(Set<ReachabilityStatus> connectivityStatus) {
                processConnectionStatus(connectivityStatus, authentication, offlineAuthentication);
            }
        });
    }


    /**
     * When setup starts, completion is deferred: the offline listener later delivers the setup
     * result with wasOffline true, and that path calls completeAuthentication.
     */
    private void setupOfflineAuthenticationIfNeeded(AuthenticationResponse authenticationResponse, OfflineAuthenticationInterface offlineAuthentication) {
        if (shouldHandleOfflineSetupAndUpdate && offlineAuthentication != null && !offlineAuthentication.isOfflineUserSetup()) {
            offlineAuthentication.removeAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.addAuthenticationResponseListener(offlineResponseListener);
            offlineAuthentication.setupCredential();
        } else {
            completeAuthentication(authenticationResponse);
        }
    }

    /**
     * The online listener is detached first, so each authenticate run handles at most one online
     * response.
     */
    private void handleOnlineAuthenticationResponse(final AuthenticationResponse authenticationResponse, final boolean wasOffline) {
        onlineAuthentication.removeAuthenticationResponseListener(responseListener);

        // Legacy authentications skip user session handling and report straight to listeners.
        if (onlineAuthentication instanceof LegacyAuthentication) {
            completeAuthentication(authenticationResponse);    // Notify the listeners.
            return;
        }

        if (!wasOffline && authenticationResponse.getStatus() == AuthenticationStatus.success) {
            // The fetch is asynchronous and both outcomes continue to the offline setup check;
            // only success caches the session, so a later offline login restores the last session
            // that was cached.
            userManager.fetchUserSession(new UserSessionCallback() {
                @Override
                public void onUserSessionFailure(UserInfoResponseException e) {
                    PredixSDKLogger.error(this, "error requesting user info", e);
                    // TODO: determine the best behavior. should we send a failed message?
                    setupOfflineAuthenticationIfNeeded(authenticationResponse, offlineAuthentication);
                }

                @Override
                public void onUserSessionSuccess(UserSession userSession) {
                    cachedUserManager.saveUserSessionToCache(userSession);
                    setupOfflineAuthenticationIfNeeded(authenticationResponse, offlineAuthentication);
                }
            });
        }
        else {
            if (wasOffline && authenticationResponse.getStatus() == AuthenticationStatus.success) {
                // A successful offline login has no server session, so the session cached at the
                // last successful online login is restored.
                UserSessionManager.sharedInstance().setUserSession(cachedUserManager.getUserSession());
            }
            completeAuthentication(authenticationResponse);
        }
    }

    /**
     * Holds the manager weakly, so authentication objects keeping this listener do not keep the
     * manager alive; after the manager is collected, responses are dropped.
     */
    static class AuthenticationListener implements AuthenticationResponseListener {

        final WeakReference<AuthenticationManager> weakAuthenticationManager;
        boolean isOffline;

        AuthenticationListener(AuthenticationManager authenticationManager) {
            this(authenticationManager, false);
        }

        AuthenticationListener(AuthenticationManager authenticationManager, boolean isOffline) {
            weakAuthenticationManager = new WeakReference<>(authenticationManager);
            this.isOffline = isOffline;
        }

        @Override
        public void receiveAuthenticationResponse(final AuthenticationResponse response) {
            AuthenticationManager manager = weakAuthenticationManager.get();
            if (manager != null) {
                // The offline listener removes itself after one response, and isOffline is passed
                // on as wasOffline, which selects the cached session path on success.
                if (isOffline && manager.offlineAuthentication != null) {
                    manager.offlineAuthentication.removeAuthenticationResponseListener(this);
                }
                manager.handleOnlineAuthenticationResponse(response, isOffline);
            }
        }
    }
}
