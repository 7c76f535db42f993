package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.BrowserRedirectReceiver;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;

/**
 * Logs in through the app server's login page in the app's browser. The browser keeps the session
 * cookie; a redirect with a code means the login succeeded.
 */
public class PMBrowserAuthentication extends PMBaseAuthentication implements BrowserRedirectReceiver {

    private final PMAuthenticationConfiguration configuration;
    private final BrowserAuthenticationDelegate delegate;

    public PMBrowserAuthentication(PMAuthenticationConfiguration configuration, BrowserAuthenticationDelegate delegate) {
        this.configuration = configuration;
        this.delegate = delegate;
    }

    @Override
    void startAuthentication() {
        delegate.loadURL(configuration.getHost() + "/oauth/authorize?redirect_uri=" + encode(redirectUri()), redirectUri(), this);
    }

    @Override
    public void receiveRedirect(String url) {
        if (codeOrFail(url) != null) {
            completeAuthentication(AuthenticationStatus.success, "Authenticated");
        }
    }
}
