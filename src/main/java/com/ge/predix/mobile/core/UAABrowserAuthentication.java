package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.BrowserRedirectReceiver;

/**
 * Logs in through the UAA login page in the app's browser, trades the code for a token and opens
 * the app server session with it.
 */
public class UAABrowserAuthentication extends PMBaseAuthentication implements BrowserRedirectReceiver {

    private final UAAConfiguration configuration;
    private final BrowserAuthenticationDelegate delegate;

    public UAABrowserAuthentication(UAAConfiguration configuration, BrowserAuthenticationDelegate delegate) {
        this.configuration = configuration;
        this.delegate = delegate;
    }

    @Override
    void startAuthentication() {
        delegate.loadURL(configuration.getHost() + "/oauth/authorize?response_type=code&client_id=" + encode(configuration.getClientId())
                + "&redirect_uri=" + encode(redirectUri()), redirectUri(), this);
    }

    @Override
    public void receiveRedirect(String url) {
        String code = codeOrFail(url);
        if (code != null) {
            openSessionWithUAAToken(configuration, "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(redirectUri()));
        }
    }
}
