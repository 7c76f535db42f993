/*
 * Immutable result of one authentication run: a status and a readable message, delivered to
 * AuthenticationResponseListener. OfflineAuthenticationResponse adds the offline mode.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public class AuthenticationResponse {

    private final AuthenticationStatus status;
    private final String statusMessage;

    public AuthenticationResponse(AuthenticationStatus status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
