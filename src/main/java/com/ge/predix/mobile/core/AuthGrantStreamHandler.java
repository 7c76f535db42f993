/*
 * Treats opening a URL as delivery of an authentication grant: the URL goes straight to the legacy
 * authentication.
 */
package com.ge.predix.mobile.core;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opening an authenticationScheme URL hands it to the legacy authentication as its grant.
 */
@SuppressWarnings("deprecation")
class AuthGrantStreamHandler extends URLStreamHandler {

    private final LegacyAuthentication authentication;

    AuthGrantStreamHandler(LegacyAuthentication authentication) {
        this.authentication = authentication;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        authentication.receiveAuthGrant(url);
        // The returned connection's connect does nothing; it exists only because openConnection
        // must return a connection.
        return new URLConnection(url) {
            @Override
            public void connect() {
            }
        };
    }
}
