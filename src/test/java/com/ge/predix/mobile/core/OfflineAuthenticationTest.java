/*
 * Tests the offline credential through AuthenticationManager: setting it up after an online login,
 * changing it, logging in with it while the server is unreachable, and a web-page variant that
 * must return a token. OfflinePrompt plays the app's prompt and records the mode and user it was
 * asked with. Tests either set its credential before the call that opens it, or leave it null and
 * answer through the manager's direct methods. An unreachable server comes from pointing the
 * hostname at freeAddress, which actAsHost undoes before the next test.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OfflineAuthenticationTest extends HostTestSupport {

    /**
     * The app's offline prompt: answers with credential (and oldCredential when changing), or
     * stays open while credential is null.
     */
    private static class OfflinePrompt implements OfflineCredentialsAuthenticationDelegate {
        /**
         * Mode and user of the latest request, for the assertions.
         */
        OfflineMode mode;
        String username;
        String credential;
        String oldCredential;

        @Override
        public void requestOfflineCredential(OfflineMode mode, String username, OfflineCredentialReceiver receiver) {
            this.mode = mode;
            this.username = username;
            // Null keeps the prompt open, so a test can cancel the run or answer it later through
            // the manager.
            if (credential == null) {
                return;
            }
            // Setup creates the credential, Update changes it from oldCredential, and any other
            // mode, such as Authenticate, verifies it.
            if (mode == OfflineMode.Setup) {
                receiver.createCredential(credential);
            } else if (mode == OfflineMode.Update) {
                receiver.changeCredential(oldCredential, credential);
            } else {
                receiver.verifyCredential(credential);
            }
        }
    }

    /**
     * A new prompt for each test, because JUnit builds a fresh instance per test method.
     */
    private final OfflinePrompt prompt = new OfflinePrompt();

    private OfflineAuthentication offlineAuthentication() {
        // Offline login built on the host storage set up in actAsHost, asking this test's prompt.
        return factory.createOfflineAuthentication(PlatformImpl.getInstance().getPlatformContext(), prompt);
    }

    /**
     * Logs in online with the right password. A non-null credential is then set up through the
     * prompt and the setup is checked; null only leaves the prompt's answer unset.
     */
    private void loginOnlineAndSetup(String credential) {
        manager(credentialsLogin(PASSWORD), offlineAuthentication()).authenticate();
        assertEquals(AuthenticationStatus.success, lastStatus());
        prompt.credential = credential;
        if (credential != null) {
            manager.setupOfflineAuthentication();
            assertTrue(manager.isOfflineUserSetup());
        }
    }

    @Test
    public void setupStoresTheCredentialOfTheSessionUserOnce() {
        loginOnlineAndSetup(null);
        // An empty credential is refused.
        prompt.credential = "";
        manager.setupOfflineAuthentication();
        assertEquals(AuthenticationStatus.failure, lastStatus());
        UserSession session = UserSessionManager.sharedInstance().getUserSession();
        // Without a session user the setup fails even with a valid credential, and nothing is set
        // up.
        UserSessionManager.sharedInstance().setUserSession(null);
        prompt.credential = "1234";
        manager.setupOfflineAuthentication();
        assertEquals("no session user", AuthenticationStatus.failure, lastStatus());
        assertFalse(manager.isOfflineUserSetup());
        UserSessionManager.sharedInstance().setUserSession(session);

        manager.setupOfflineAuthentication();
        assertEquals(AuthenticationStatus.success, lastStatus());
        assertEquals(OfflineMode.Setup, prompt.mode);
        // The prompt is asked for the user of the session from the online login.
        assertEquals(USER, prompt.username);
        assertTrue(manager.isOfflineUserSetup());
        // The credential is not kept in storage as given.
        assertFalse(storage.containsValue("1234"));
        // Setting up again for a user already set up throws IllegalStateException instead of
        // reporting failure.
        try {
            manager.setupOfflineAuthentication();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void loginCanSetUpTheOfflineCredential() {
        // With this flag on, the login itself opens the prompt in Setup mode, so a single
        // authenticate call ends with the credential set up.
        manager(credentialsLogin(PASSWORD), offlineAuthentication()).setShouldHandleOfflineSetupAndUpdate(true);
        prompt.credential = "1234";
        manager.authenticate();
        assertEquals(OfflineMode.Setup, prompt.mode);
        assertEquals(AuthenticationStatus.success, lastStatus());
        assertTrue(manager.isOfflineUserSetup());
    }

    @Test
    public void changeNeedsTheOldCredential() {
        loginOnlineAndSetup("1234");
        // A wrong old credential makes the change fail.
        prompt.oldCredential = "wrong";
        prompt.credential = "5678";
        manager.updateOfflineAuthentication();
        assertEquals(AuthenticationStatus.failure, lastStatus());

        prompt.oldCredential = "1234";
        manager.updateOfflineAuthentication();
        assertEquals(AuthenticationStatus.success, lastStatus());
        assertEquals(OfflineMode.Update, prompt.mode);
        // After the change, only the new credential verifies.
        assertTrue(manager.verifyOfflineCredential("5678"));
        assertFalse(manager.verifyOfflineCredential("1234"));
    }

    @Test
    public void offlineLoginRestoresTheCachedSessionAndTellsTheWebApp() throws IOException {
        loginOnlineAndSetup("1234");
        // Routes AuthenticatedNotification to onAuthenticated, so the offline login's notice
        // reaches scripts.
        NotifyServiceManager.controller.startNotificationsCapture();
        NotifyServiceManager.defaultInstance().registerSubscriber("AuthenticatedNotification", "onAuthenticated");
        // Nothing listens at freeAddress, so authenticate turns to the offline prompt. The session
        // is cleared to show that the offline login brings it back.
        PredixMobileConfiguration.serverHostname = freeAddress();
        UserSessionManager.sharedInstance().setUserSession(null);
        try {
            // A wrong credential fails the run and leaves the user not authenticated offline.
            prompt.credential = "wrong";
            manager.authenticate();
            assertEquals(AuthenticationStatus.failure, lastStatus());
            assertFalse(manager.isAuthenticatedOffline());
            // The prompt is left open and the run is canceled, so it reports canceled.
            prompt.credential = null;
            manager.authenticate();
            manager.cancel();
            assertEquals(AuthenticationStatus.canceled, lastStatus());
            // An answer given after the cancel does not log the user in.
            manager.verifyOfflineCredential("1234");
            assertFalse("an answer after cancel", manager.isAuthenticatedOffline());

            prompt.credential = "1234";
            manager.authenticate();
            assertEquals(AuthenticationStatus.success, lastStatus());
            assertEquals(OfflineMode.Authenticate, prompt.mode);
            assertTrue(manager.isAuthenticatedOffline());
            // The user of the earlier online session is restored.
            assertEquals(USER, UserSessionManager.sharedInstance().getUserSession().getUserName());
            // The web app is told {"status":"AUTHENTICATED_OFFLINE"}, the AuthStatus name, through
            // AuthenticatedNotification.
            assertTrue(scripts.contains("onAuthenticated({\"status\":\"AUTHENTICATED_OFFLINE\"});"));
            // Once the run is over, verifying is a plain check: a wrong value returns false and
            // leaves the offline login in place.
            assertFalse("a check after the run", manager.verifyOfflineCredential("wrong"));
            assertTrue(manager.isAuthenticatedOffline());

            // Logout ends the offline login.
            manager.logout();
            assertFalse(manager.isAuthenticatedOffline());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving capture running for later
            // tests.
            NotifyServiceManager.controller.stopNotificationsCapture();
        }
    }

    @Test
    public void offlineLoginFailsWithoutSetupAndIsCanceledWithoutOffline() throws IOException {
        PredixMobileConfiguration.serverHostname = freeAddress();
        // With the server unreachable and no offline credential set up, the run fails with this
        // message.
        manager(credentialsLogin(PASSWORD), offlineAuthentication()).authenticate();
        assertEquals(AuthenticationStatus.failure, lastStatus());
        // The response list is fresh per test, so index 0 is this test's first run.
        assertEquals("offline has not be setup", responses.get(0).getStatusMessage());

        // Without an offline login, an unreachable server gives canceled, not failure. This second
        // manager replaces the first for the After logout.
        manager(credentialsLogin(PASSWORD), null).authenticate();
        assertEquals(AuthenticationStatus.canceled, lastStatus());
    }

    @Test
    public void directCallsAnswerTheOpenPrompt() {
        // The prompt never answers, so each manager call below answers the open run directly and
        // returns whether it was accepted.
        loginOnlineAndSetup(null);
        manager.setupOfflineAuthentication();
        assertTrue(manager.createOfflineCredential("1234"));
        assertEquals(AuthenticationStatus.success, lastStatus());

        manager.updateOfflineAuthentication();
        // A wrong old credential returns false and fails the run.
        assertFalse(manager.changeOfflineCredential("wrong", "5678"));
        assertEquals(AuthenticationStatus.failure, lastStatus());
        // The second attempt gets a fresh update run.
        manager.updateOfflineAuthentication();
        assertTrue(manager.changeOfflineCredential("1234", "5678"));
        assertEquals(AuthenticationStatus.success, lastStatus());
        assertTrue(manager.verifyOfflineCredential("5678"));
    }

    @Test
    public void offlinePageMustReturnItsToken() {
        // One-element arrays let the anonymous loader hand back the token and the receiver, since
        // captured locals must be effectively final.
        final SecureOfflineCredentialReceiver[] page = new SecureOfflineCredentialReceiver[1];
        final String[] pageToken = new String[1];
        OfflineBrowserAuthenticationDelegate pageLoader = new OfflineBrowserAuthenticationDelegate() {
            @Override
            public void loadOfflinePage(OfflineMode mode, String username, String token, SecureOfflineCredentialReceiver receiver) {
                pageToken[0] = token;
                page[0] = receiver;
            }
        };
        // Offline login through the page loader instead of a prompt; the page never answers by
        // itself, so the test answers through the captured receiver.
        manager(credentialsLogin(PASSWORD), factory.createOfflineAuthentication(PlatformImpl.getInstance().getPlatformContext(), pageLoader)).authenticate();
        manager.setupOfflineAuthentication();
        assertNotNull(pageToken[0]);
        // A wrong token is refused even with a valid credential, and nothing is set up.
        assertFalse(page[0].createCredential("forged", "1234"));
        assertEquals(AuthenticationStatus.failure, lastStatus());
        assertFalse(manager.isOfflineUserSetup());

        manager.setupOfflineAuthentication();
        // The token the page was given makes the same credential succeed.
        assertTrue(page[0].createCredential(pageToken[0], "1234"));
        assertEquals(AuthenticationStatus.success, lastStatus());
        // With a page loader, the manager's verify call has no token and is refused; only the
        // page's call with the token succeeds.
        assertFalse("no token", manager.verifyOfflineCredential("1234"));
        assertTrue(page[0].verifyCredential(pageToken[0], "1234"));
    }
}
