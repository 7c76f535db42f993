package com.ge.predix.mobile.core;

import java.net.URI;

/**
 * Opens the app server session with a token the app already holds.
 */
public class PMTokenAuthentication extends PMBaseAuthentication {

    private final URI predixHost;
    private final String tokenType;
    private final String token;

    public PMTokenAuthentication(URI predixHost, String tokenType, String token) {
        this.predixHost = predixHost;
        this.tokenType = tokenType;
        this.token = token;
    }

    @Override
    void startAuthentication() {
        openSession(predixHost.toString(), tokenType, token);
    }
}
