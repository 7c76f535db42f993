/*
 * Runs a UAA password-grant login. Starting it asks the app's credentials prompt, and nothing more
 * happens until the prompt answers through receiveCredentials. That answer becomes a form body,
 * which goes with the UAA configuration to openSessionWithUAAToken in the base class.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;

/**
 * Trades the user's credentials for a UAA token (password grant) and opens the app server session
 * with it.
 */
public class UAACredentialsAuthentication extends PMBaseAuthentication implements CredentialAuthentication {

    private final UAAConfiguration configuration;
    private final CredentialsAuthenticationDelegate delegate;

    public UAACredentialsAuthentication(UAAConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
        this.configuration = configuration;
        this.delegate = delegate;
    }

    @Override
    void startAuthentication() {
        // The delegate may answer at once or later; until it calls receiveCredentials the login
        // stays open.
        delegate.requestCredentials(this);
    }

    @Override
    public void receiveCredentials(String username, String password) {
        openSessionWithUAAToken(configuration, "grant_type=password&username=" + encode(username) + "&password=" + encode(password));
    }
}
