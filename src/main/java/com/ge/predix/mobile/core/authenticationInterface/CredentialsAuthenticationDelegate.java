package com.ge.predix.mobile.core.authenticationInterface;

/**
 * The app's login prompt. It answers through receiveCredentials.
 */
public interface CredentialsAuthenticationDelegate {

    void requestCredentials(CredentialAuthentication authentication);
}
