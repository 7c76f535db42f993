package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.OfflineCredentialReceiver;

/**
 * The app's offline prompt, such as a dialog. It answers through the receiver.
 */
public interface OfflineCredentialsAuthenticationDelegate {

    void requestOfflineCredential(OfflineMode mode, String username, OfflineCredentialReceiver receiver);
}
