package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.SecureOfflineCredentialReceiver;

/**
 * Loads the app's offline page in the web view. The page answers through the receiver with the
 * token it was given.
 */
public interface OfflineBrowserAuthenticationDelegate {

    void loadOfflinePage(OfflineMode mode, String username, String token, SecureOfflineCredentialReceiver receiver);
}
