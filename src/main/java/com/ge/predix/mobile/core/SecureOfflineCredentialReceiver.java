package com.ge.predix.mobile.core;

/**
 * Where an offline page answers. The token must be the one handed to the page.
 */
public interface SecureOfflineCredentialReceiver {

    boolean createCredential(String token, String credential);

    boolean changeCredential(String token, String oldCredential, String newCredential);

    boolean verifyCredential(String token, String credential);
}
