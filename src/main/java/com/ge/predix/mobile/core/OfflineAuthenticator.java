/*
 * Base class for offline authenticators. Subclasses implement setup, authenticate, change and
 * authenticationComplete. They call the protected helpers to create, change or validate a
 * credential through the token manager. Each helper turns the token manager's boolean result into
 * a success or failure response with a fixed message and mode, and passes that response to
 * authenticationComplete. A listener list and notifyListeners are provided for delivering
 * responses. initialize must run before any helper, because the helpers use the token manager it
 * stores.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;

import java.util.ArrayList;
import java.util.List;

abstract class OfflineAuthenticator implements AuthenticationResponseProvider {

	/**
	 * Null until initialize runs; every credential helper and getUsername dereference it.
	 */
	private OfflineTokenManager offlineTokenManager;

    private List<AuthenticationResponseListener> authenticationResponseListeners = new ArrayList<AuthenticationResponseListener>();

    abstract void setupCredential();

    abstract void authenticate();

    abstract void changeCredential();

	abstract void authenticationComplete(OfflineAuthenticationResponse authenticationResponse);

    void initialize(OfflineTokenManager offlineTokenManager) {
        this.offlineTokenManager = offlineTokenManager;
    }

    public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener == null) {
            return;
        }
		authenticationResponseListeners.add(listener);
    }

    public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
        if (listener == null) {
            return;
        }
		authenticationResponseListeners.remove(listener);
	}

	protected void notifyListeners(
			AuthenticationResponse authenticationResponse) {
        // Snapshot so listeners that remove themselves during the callback, as
        // OfflineAuthentication's listener does, do not disturb iteration.
        ArrayList<AuthenticationResponseListener> listeners =
                new ArrayList<AuthenticationResponseListener>(
						authenticationResponseListeners);
        for (AuthenticationResponseListener listener : listeners) {
            listener.receiveAuthenticationResponse(authenticationResponse);
        }
    }


	//This method MUST be called for a successful token creation
	protected boolean createOfflineCredentialForLastUser(String password){
		boolean result = offlineTokenManager.createOfflineToken(password);
		// The response is produced before the result is returned, so the caller and
		// authenticationComplete see the same outcome.
		completeWithResult(result, "Credential created", "Credential create failed", OfflineMode.Update);
		return result;
	}

	//This method MUST be called for a successful change offline token
	protected boolean changeOfflineCredentialForLastUser(String oldPassword, String newPassword) {
		boolean result = offlineTokenManager.changeOfflineToken(oldPassword, newPassword);
		completeWithResult(result, "Credential updated", "Credential update failed", OfflineMode.Update);
		return result;
	}

	//This method MUST be called for a successful token authentication
	protected boolean receiveOfflineCredential(String credential) {
		boolean result = offlineTokenManager.validateOfflineToken(credential);
		// The only helper that tags its response with Authenticate mode, which is what lets
		// OfflineAuthentication set its authenticated-offline flag.
		completeWithResult(result, "User Authenticated offline", "Invalid offline user credentials", OfflineMode.Authenticate);
		return result;
	}

	protected void failAuthentication(AuthenticationStatus status, String statusMessage) {
		// Tagged with mode None and no token manager call, for outcomes that never reached a
		// credential check.
		authenticationComplete(new OfflineAuthenticationResponse(status, statusMessage, OfflineMode.None));
	}

    protected String getUsername() {
        return offlineTokenManager.getUserName();
    }

	boolean resetOfflineCredentials() {
		return offlineTokenManager.resetOfflineCredentials();
	}

	/**
	 * Example: success false with messages "Credential updated" and "Credential update failed"
	 * gives status failure and message "Credential update failed".
	 */
	protected void completeWithResult(boolean success, String successMessage, String failureMessage, OfflineMode mode) {
		AuthenticationStatus status = success ? AuthenticationStatus.success : AuthenticationStatus.failure;
		String message = success ? successMessage : failureMessage;

		authenticationComplete(new OfflineAuthenticationResponse(status, message, mode));
	}
}
