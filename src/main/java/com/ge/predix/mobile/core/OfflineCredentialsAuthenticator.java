/*
 * Hands each offline operation to the app's prompt with a mode and the user name, and takes the
 * prompt's answer through the receiver methods. Each answer is passed straight to the matching
 * credential method of the base class. No token ties an answer to a particular request.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.OfflineAuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;

/**
 * Asks the app's offline prompt for the credential; the prompt answers through the receiver methods.
 */
class OfflineCredentialsAuthenticator extends OfflineAuthenticator implements OfflineCredentialReceiver {

    private final OfflineCredentialsAuthenticationDelegate delegate;

    OfflineCredentialsAuthenticator(OfflineCredentialsAuthenticationDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    void setupCredential() {
        // All three operations share one delegate method. The mode tells the prompt whether to ask
        // for a new credential, the current one, or an old and a new one.
        delegate.requestOfflineCredential(OfflineMode.Setup, getUsername(), this);
    }

    @Override
    void authenticate() {
        delegate.requestOfflineCredential(OfflineMode.Authenticate, getUsername(), this);
    }

    @Override
    void changeCredential() {
        delegate.requestOfflineCredential(OfflineMode.Update, getUsername(), this);
    }

    @Override
    void authenticationComplete(OfflineAuthenticationResponse authenticationResponse) {
        // Completion only forwards the response to the listeners through the base class.
        notifyListeners(authenticationResponse);
    }

    @Override
    public boolean createCredential(String credential) {
        return createOfflineCredentialForLastUser(credential);
    }

    @Override
    public boolean changeCredential(String oldCredential, String newCredential) {
        return changeOfflineCredentialForLastUser(oldCredential, newCredential);
    }

    @Override
    public boolean verifyCredential(String credential) {
        return receiveOfflineCredential(credential);
    }
}
