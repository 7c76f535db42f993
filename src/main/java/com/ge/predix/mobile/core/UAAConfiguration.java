/*
 * Immutable address of the UAA server plus the client id and secret this app is registered with
 * there, handed to UAA logins such as UAACredentialsAuthentication.
 */
package com.ge.predix.mobile.core;

import java.net.URI;

/**
 * The UAA sign-in server and this app's client registration there.
 */
public class UAAConfiguration {

    private final URI host;
    private final String clientId;
    private final String clientSecret;

    public UAAConfiguration(URI host, String clientId, String clientSecret) {
        this.host = host;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public URI getHost() {
        return host;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
