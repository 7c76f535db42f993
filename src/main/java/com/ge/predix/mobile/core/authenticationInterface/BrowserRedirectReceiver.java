/*
 * Receives the redirect URL that BrowserAuthenticationDelegate reports after login.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public interface BrowserRedirectReceiver {

    void receiveRedirect(String url);
}
