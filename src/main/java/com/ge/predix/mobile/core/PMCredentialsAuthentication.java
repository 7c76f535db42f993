/*
 * Logs in by asking the delegate for credentials and posting them as a form to the session URL on
 * the configured host. The delegate may answer at once or later through receiveCredentials. The
 * HTTP status of the post decides success or failure.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

import java.io.IOException;

/**
 * Asks the app's prompt for credentials and posts them to the app server's session URL.
 */
public class PMCredentialsAuthentication extends PMBaseAuthentication implements CredentialAuthentication {

    private final PMAuthenticationConfiguration configuration;
    private final CredentialsAuthenticationDelegate delegate;

    public PMCredentialsAuthentication(PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
        this.configuration = configuration;
        this.delegate = delegate;
    }

    @Override
    void startAuthentication() {
        delegate.requestCredentials(this);
    }

    @Override
    public void receiveCredentials(String username, String password) {
        try {
            // Both fields are URL-encoded, so a user name like a&b is sent as a%26b and cannot
            // split the form. No Authorization header is sent.
            completeWithResponse(request(configuration.getHost() + PredixMobileConfiguration.sessionURLPath, null,
                    "username=" + encode(username) + "&password=" + encode(password)));
        } catch (IOException e) {
            // A connection error ends the run as a failure instead of propagating to the delegate.
            failRequest(e);
        }
    }
}
