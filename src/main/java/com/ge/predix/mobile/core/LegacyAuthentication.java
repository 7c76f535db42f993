package com.ge.predix.mobile.core;

import java.net.URL;

/**
 * The app's own authentication, used both online and offline. The app server's grant comes back
 * as an authenticationScheme URL.
 *
 * @deprecated use a PMOnlineAuthentication with an OfflineAuthentication
 */
@Deprecated
public abstract class LegacyAuthentication implements PMOnlineAuthentication, OfflineAuthenticationInterface {

    public OfflineAuthenticator getOfflineAuthenticator() {
        return null;
    }

    public abstract void receiveAuthGrant(URL url);
}
