/*
 * Runs each offline operation through a page that the app loads. Setup, login and credential
 * change each make a fresh token and hand it to the delegate together with the user name and this
 * receiver. When the page answers, the token is checked first. Only on a match does the credential
 * go on to the base class's credential methods.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;

import java.util.UUID;

/**
 * Loads the app's offline page with a new random token for each operation. The page's answer
 * counts only when it brings that token back.
 */
class OfflineBrowserAuthenticator extends OfflineAuthenticator implements SecureOfflineCredentialReceiver {

    private final OfflineBrowserAuthenticationDelegate delegate;
    /**
     * The token of the latest page load. It is null before the first operation, and each new load
     * replaces it, so an answer from an earlier page no longer matches.
     */
    private String token;

    OfflineBrowserAuthenticator(OfflineBrowserAuthenticationDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    void setupCredential() {
        loadOfflinePage(OfflineMode.Setup);
    }

    @Override
    void authenticate() {
        loadOfflinePage(OfflineMode.Authenticate);
    }

    @Override
    void changeCredential() {
        loadOfflinePage(OfflineMode.Update);
    }

    @Override
    void authenticationComplete(OfflineAuthenticationResponse authenticationResponse) {
        notifyListeners(authenticationResponse);
    }

    @Override
    public boolean createCredential(String token, String credential) {
        // The && short-circuits, so with a wrong token nothing is stored and the failure is
        // reported from isPageToken.
        return isPageToken(token) && createOfflineCredentialForLastUser(credential);
    }

    @Override
    public boolean changeCredential(String token, String oldCredential, String newCredential) {
        return isPageToken(token) && changeOfflineCredentialForLastUser(oldCredential, newCredential);
    }

    @Override
    public boolean verifyCredential(String token, String credential) {
        return isPageToken(token) && receiveOfflineCredential(credential);
    }

    private void loadOfflinePage(OfflineMode mode) {
        // A random UUID per load ties each answer to the page load that produced it.
        token = UUID.randomUUID().toString();
        delegate.loadOfflinePage(mode, getUsername(), token, this);
    }

    private boolean isPageToken(String token) {
        // A null token matches nothing, so an answer arriving before any page load is refused.
        if (this.token != null && this.token.equals(token)) {
            return true;
        }
        // A mismatch reports a failure status through the base class as well as returning false to
        // the page.
        failAuthentication(AuthenticationStatus.failure, "The offline page's token is not valid");
        return false;
    }
}
