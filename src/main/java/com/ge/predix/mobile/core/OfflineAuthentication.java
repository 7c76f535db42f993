/*
 * Runs offline credential setup, credential change and offline authentication through one
 * OfflineAuthenticator and passes the outcome on to its own listeners. Each operation records its
 * mode, marks itself in progress, re-attaches a single internal listener to the authenticator and
 * starts the matching authenticator call. When that listener gets a response, it detaches itself
 * and calls completeAuthentication. That method clears the in-progress flag and updates the
 * offline-authenticated flag only for Authenticate. It then sends a response tagged with the
 * current mode to a copy of the registered listeners.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;
import com.ge.predix.mobile.core.notifications.AuthenticatedNotification;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.PlatformContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class OfflineAuthentication implements OfflineAuthenticationInterface{

	private final OfflineTokenManager offlinePasswordManager;
	private final OfflineAuthenticator offlineAuthenticator;

	/**
	 * Set by each operation and cleared only in completeAuthentication; only authenticate()
	 * refuses to start while it is true, setup and change start regardless.
	 */
	private boolean authenticationInProgress;
	//The listener holds only a weak reference back to this instance.
	private AuthenticationListener responseListener;

    /**
     * Listeners of this class, fed by notifyListeners; separate from the authenticator's own list,
     * which only holds responseListener.
     */
    private List<AuthenticationResponseListener> responseListeners = new ArrayList<AuthenticationResponseListener>();

    /**
     * Holds the mode of the operation started last and is left unchanged after completion; it tags
     * every response and decides whether isAuthenticatedOffline is recomputed.
     */
    private OfflineMode mode = OfflineMode.None;

    /**
     * Changed only by completing an Authenticate operation or by logout.
     */
    private boolean isAuthenticatedOffline = false;

	public OfflineAuthentication(PlatformContext context, OfflineBrowserAuthenticationDelegate offlineDelegate) {
		this(context, new OfflineBrowserAuthenticator(offlineDelegate));
	}

	public OfflineAuthentication(PlatformContext context, OfflineCredentialsAuthenticationDelegate offlineDelegate) {
		this(context, new OfflineCredentialsAuthenticator(offlineDelegate));
	}

    public OfflineAuthentication(PlatformContext context, OfflineAuthenticator offlineAuthenticator) {
        this(new OfflineTokenManager(context), offlineAuthenticator);
    }

    /**
     * The authenticator receives the token manager here, before any operation can start, because
     * its credential helpers dereference it.
     */
    OfflineAuthentication(OfflineTokenManager offlinePasswordManager, OfflineAuthenticator offlineAuthenticator) {
        this.offlinePasswordManager = offlinePasswordManager;
        this.offlineAuthenticator = offlineAuthenticator;
        // One listener per instance, reused for every operation so it can be removed and re-added
        // by identity.
        responseListener = new AuthenticationListener(this);
        offlineAuthenticator.initialize(offlinePasswordManager);
    }

    public OfflineAuthenticator getOfflineAuthenticator() {
        return offlineAuthenticator;
    }

	public Boolean isAuthenticatedOffline() {
        return isAuthenticatedOffline;
    }

	public boolean isOfflineUserSetup() {
		return offlinePasswordManager.isUserSetupForOffline();
	}

	public void authenticate() {
        if(authenticationInProgress) {
            return;
        }

        authenticationInProgress = true;
        mode = OfflineMode.Authenticate;

		// With no offline user, completes at once as a failure; because mode is already
		// Authenticate, this also sets isAuthenticatedOffline to false.
		if(!isOfflineUserSetup()){
			completeAuthentication(AuthenticationStatus.failure, "offline has not be setup");
			return;
		}

        //Remove our listener in case it's still in there
        offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
        // Removing before adding keeps at most one copy in the authenticator's list, so each
        // response completes the operation once instead of once per duplicate.
        offlineAuthenticator.addAuthenticationResponseListener(responseListener);

		PredixSDKLogger.trace(this, "Authenticating offline");
		offlineAuthenticator.authenticate();
	}

	public void setupCredential() {
		// Setup is allowed only before any offline token exists; changeCredential enforces the
		// opposite condition.
		if(isOfflineUserSetup()) {
			throw new IllegalStateException("Setup can only be done when the user has not yet created an offline access token.  Please use change token methods.");
		}

        authenticationInProgress = true;
        mode = OfflineMode.Setup;

        offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
        offlineAuthenticator.addAuthenticationResponseListener(responseListener);

		offlineAuthenticator.setupCredential();
	}

	public void changeCredential() {
		if(!isOfflineUserSetup()) {
			throw new IllegalStateException("User has not yet been setup, please call the setup method(s) before calling the change methods.");
		}

        authenticationInProgress = true;
		mode = OfflineMode.Update;
        offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
        offlineAuthenticator.addAuthenticationResponseListener(responseListener);

		offlineAuthenticator.changeCredential();
	}

	/**
	 * Completes with a canceled status and detaches the listener, so a response the still-running
	 * authenticator gives later is ignored.
	 */
	public void cancelAuthentication() {
        offlineAuthenticator.removeAuthenticationResponseListener(responseListener);
        // Mode still names the cancelled operation, so cancelling an authenticate sets
        // isAuthenticatedOffline to false and the canceled response carries mode Authenticate.
        completeAuthentication(AuthenticationStatus.canceled, "Cancelled");
	}

	public boolean isAuthenticationInProgress() {
		return authenticationInProgress;
	}

	OfflineTokenManager getOfflinePasswordManager() {
		return offlinePasswordManager;
	}

	/**
	 * Example: mode Authenticate with status failure leaves isAuthenticatedOffline false, posts no
	 * notification, and listeners receive a failure response with mode Authenticate.
	 */
	private void completeAuthentication(AuthenticationStatus status, String statusMessage) {
        authenticationInProgress = false;
        if(mode == OfflineMode.Authenticate){
            isAuthenticatedOffline = status == AuthenticationStatus.success;
        }

        if(isAuthenticatedOffline){
            PlatformImpl.getInstance().getNotificationSender().postNotification(new AuthenticatedNotification(AuthStatus.AUTHENTICATED_OFFLINE));
        }

        OfflineAuthenticationResponse authenticationResponse = new OfflineAuthenticationResponse(
                status, statusMessage, mode);
        notifyListeners(authenticationResponse);
    }

    public void addAuthenticationResponseListener(
            AuthenticationResponseListener responseListener) {
        // Null is ignored; the same listener may be added twice and is then called twice.
        if (responseListener == null) {
            return;
        }
        responseListeners.add(responseListener);
    }

    public void removeAuthenticationResponseListener(
            AuthenticationResponseListener responseListener) {
        if (responseListener == null) {
            return;
        }
        responseListeners.remove(responseListener);
    }

    /**
     * Clears only the flag: the stored offline token, the in-progress state and the listeners stay
     * as they are.
     */
    public void logout() {
        this.isAuthenticatedOffline = false;
    }

    private void notifyListeners(
            OfflineAuthenticationResponse authenticationResponse) {
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without disturbing this loop.
        ArrayList<AuthenticationResponseListener> listeners =
                new ArrayList<AuthenticationResponseListener>(
                        responseListeners);
        for (AuthenticationResponseListener listener : listeners) {
            listener.receiveAuthenticationResponse(authenticationResponse);
        }
    }

	/**
	 * If the owner has already been garbage collected, responses are dropped silently.
	 */
	static class AuthenticationListener implements AuthenticationResponseListener {
		final WeakReference<OfflineAuthentication> weakOfflineAuthentication;

		AuthenticationListener(OfflineAuthentication offlineAuthentication) {
			weakOfflineAuthentication = new WeakReference<OfflineAuthentication>(offlineAuthentication);
		}

		@Override
		public void receiveAuthenticationResponse(AuthenticationResponse response) {
			OfflineAuthentication offlineAuthentication = weakOfflineAuthentication.get();
			if (offlineAuthentication != null) {
				// Detaching first means any later response from the same operation is ignored
				// until the next operation re-attaches the listener.
				offlineAuthentication.offlineAuthenticator.removeAuthenticationResponseListener(this);
				offlineAuthentication.completeAuthentication(response.getStatus(), response.getStatusMessage());
			}
		}
	}

}
