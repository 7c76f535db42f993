/*
 * Callback through which authentication results reach the app.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public interface AuthenticationResponseListener {

    void receiveAuthenticationResponse(AuthenticationResponse authenticationResponse);
}
