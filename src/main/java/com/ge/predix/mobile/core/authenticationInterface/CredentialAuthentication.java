package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.PMOnlineAuthentication;

/**
 * An online login that waits for the user name and password the app's prompt collects.
 */
public interface CredentialAuthentication extends PMOnlineAuthentication {

    void receiveCredentials(String username, String password);
}
