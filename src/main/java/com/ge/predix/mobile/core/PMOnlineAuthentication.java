package com.ge.predix.mobile.core;

/**
 * An online login. Its result reaches the registered listeners.
 */
public interface PMOnlineAuthentication extends AuthenticationResponseProvider {

    void authenticate();

    void cancelAuthentication();

    boolean isAuthenticationInProgress();
}
