package com.ge.predix.mobile.core;

/**
 * Where the app's offline prompt answers. Each call returns whether it succeeded.
 */
public interface OfflineCredentialReceiver {

    boolean createCredential(String credential);

    boolean changeCredential(String oldCredential, String newCredential);

    boolean verifyCredential(String credential);
}
