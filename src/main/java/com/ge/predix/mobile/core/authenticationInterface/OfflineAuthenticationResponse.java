/*
 * An AuthenticationResponse that also records which OfflineMode (setup, update or authenticate)
 * the offline run was in.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public class OfflineAuthenticationResponse extends AuthenticationResponse {

    private final OfflineMode mode;

    public OfflineAuthenticationResponse(AuthenticationStatus status, String statusMessage, OfflineMode mode) {
        super(status, statusMessage);
        this.mode = mode;
    }

    public OfflineMode getMode() {
        return mode;
    }
}
