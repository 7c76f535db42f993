/*
 * Checks that a grant URL opened with the SDK's authentication scheme reaches an app-supplied
 * LegacyAuthentication through AuthenticationManager. The nested AppAuthentication keeps only what
 * the test needs: authenticate marks a run in progress, and receiveAuthGrant records the URL, ends
 * the run and reports success to the registered listener. Every other member does nothing or
 * returns false.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@SuppressWarnings("deprecation")
public class LegacyAuthenticationTest extends HostTestSupport {

    /**
     * An app's own authentication: a run ends when the grant URL arrives.
     */
    private static class AppAuthentication extends LegacyAuthentication {
        /**
         * Every grant URL received, in order.
         */
        final List<URL> grants = new ArrayList<URL>();
        /**
         * Only the last listener added is kept, and removing a listener does nothing.
         */
        AuthenticationResponseListener listener;
        boolean inProgress;

        @Override
        public void receiveAuthGrant(URL url) {
            // A listener must have been added before a grant arrives, or the call below throws
            // NullPointerException.
            grants.add(url);
            inProgress = false;
            listener.receiveAuthenticationResponse(new AuthenticationResponse(AuthenticationStatus.success, "granted"));
        }

        @Override
        public void authenticate() {
            inProgress = true;
        }

        @Override
        public boolean isAuthenticationInProgress() {
            return inProgress;
        }

        @Override
        public void addAuthenticationResponseListener(AuthenticationResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void removeAuthenticationResponseListener(AuthenticationResponseListener listener) {
        }

        @Override
        public void cancelAuthentication() {
        }

        @Override
        public boolean isOfflineUserSetup() {
            return false;
        }

        @Override
        public void setupCredential() {
        }

        @Override
        public void changeCredential() {
        }

        @Override
        public Boolean isAuthenticatedOffline() {
            return false;
        }

        @Override
        public void logout() {
        }
    }

    @Test
    public void grantUrlReachesTheLegacyAuthentication() throws IOException {
        AppAuthentication authentication = new AppAuthentication();
        // listenTo registers the manager for responses and the After logout; authenticate then
        // starts the app's run.
        listenTo(new AuthenticationManager(authentication)).authenticate();
        assertTrue(manager.isAuthenticationInProcess());

        // Opening and connecting a URL with the SDK's scheme is how the grant arrives, and the
        // assertions right after expect it to be delivered within connect().
        new URL(PredixMobileConfiguration.authenticationScheme + "://callback?code=1").openConnection().connect();
        // The expected string pins authenticationScheme to pmauth and shows that the URL, query
        // included, reaches receiveAuthGrant unchanged.
        assertEquals("pmauth://callback?code=1", authentication.grants.get(0).toString());
        // Once the grant ends the app's run, the manager no longer reports one in process, and its
        // last response is the app's success.
        assertFalse(manager.isAuthenticationInProcess());
        assertEquals(AuthenticationStatus.success, lastStatus());
    }
}
