/*
 * Runs each online sign-in path of the authentication manager against a local sign-in server:
 * plain credentials, the browser form, a ready-made token, and the UAA credentials and browser
 * variants. Most tests try a wrong input first and then a right one, checking the status reported
 * for the run and the user name in the resulting session. The browser delegate drives the login
 * form over HTTP and keeps the redirect it ends on in lastRedirect, so a test can pull the
 * authorization code out after authenticate returns. Logout, cancel and the default host
 * configuration are also covered.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.BrowserRedirectReceiver;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Base64;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OnlineAuthenticationTest extends HostTestSupport {

    /**
     * Set by the browser delegate on each loadURL and read only after authenticate returns; it
     * holds the whole Location, query included.
     */
    private String lastRedirect;
    /**
     * The Basic header the token endpoint checks: "id:secret" encoded as Base64, so a client "a"
     * with secret "b" gives "Basic YTpi".
     */
    private final String basicClientAuth = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes());

    /**
     * The app's browser: loads the login page, posts its form and reports where it was sent.
     */
    private BrowserAuthenticationDelegate browser(final String password) {
        return new BrowserAuthenticationDelegate() {
            @Override
            public void loadURL(String url, String redirectUri, BrowserRedirectReceiver receiver) {
                try {
                    // Loading the form first makes a broken authorize GET fail here rather than in
                    // the post.
                    assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
                    // The form is posted back to the same URL, whose query carries redirect_uri. A
                    // wrong password still yields a redirect, carrying an error instead of a code,
                    // so both passwords pass the check below.
                    String location = post(url, "username=" + USER + "&password=" + password, null).getHeaderField("Location");
                    assertTrue(location.startsWith(redirectUri));
                    lastRedirect = location;
                    // The authentication under test decides success or failure from this
                    // redirect's query.
                    receiver.receiveRedirect(location);
                } catch (IOException e) {
                    // loadURL cannot throw a checked exception, so I/O trouble becomes a test
                    // failure.
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * Points at the local server; with a wrong secret the token endpoint rejects the client even
     * when the user's password is right.
     */
    private UAAConfiguration uaa(String clientSecret) {
        return new UAAConfiguration(URI.create("http://" + serverAddress), CLIENT_ID, clientSecret);
    }

    private void assertLoggedInAsUser() {
        assertEquals(AuthenticationStatus.success, lastStatus());
        assertEquals(USER, UserSessionManager.sharedInstance().getUserSession().getUserName());
    }

    @Test
    public void credentialsLoginFetchesAndCachesTheUserSession() {
        manager(credentialsLogin("wrong"), null).authenticate();
        assertEquals(AuthenticationStatus.failure, lastStatus());

        manager(credentialsLogin(PASSWORD), null).authenticate();
        assertLoggedInAsUser();
        // A new CachedUserManager reading the same name shows that the session was stored, not
        // only held by the running manager.
        assertEquals(USER, new CachedUserManager().getUserSession().getUserName());
    }

    @Test
    public void browserLoginSucceedsWithACodeAndFailsWithAnError() {
        manager(factory.createOnlineAuthentication(factory.defaultConfiguration(), browser("wrong")), null).authenticate();
        assertEquals(AuthenticationStatus.failure, lastStatus());

        manager(factory.createOnlineAuthentication(factory.defaultConfiguration(), browser(PASSWORD)), null).authenticate();
        assertLoggedInAsUser();
    }

    @Test
    public void tokenLoginTakesOnlyIssuedTokens() throws IOException {
        URI host = factory.defaultConfiguration().getHost();
        // The server maps only tokens it issued to a user, so a made-up token gets 401 and the run
        // fails.
        manager(factory.createTokenAuthentication(host, "bearer", "not-issued"), null).authenticate();
        assertEquals(AuthenticationStatus.failure, lastStatus());

        // Obtains a genuine token through the password grant, authenticated as the client.
        HttpURLConnection tokenRequest = post(host + "/oauth/token", "grant_type=password&username=" + USER + "&password=" + PASSWORD, basicClientAuth);
        String token = new JSONObject(new JSONTokener(tokenRequest.getInputStream())).getString("access_token");
        manager(factory.createTokenAuthentication(host, "bearer", token), null).authenticate();
        assertLoggedInAsUser();
    }

    @Test
    public void uaaCredentialsLoginNeedsTheClientSecret() {
        manager(factory.createUAACredentialsAuthentication(uaa("wrong"), credentials(PASSWORD)), null).authenticate();
        assertEquals(AuthenticationStatus.failure, lastStatus());

        manager(factory.createUAACredentialsAuthentication(uaa(CLIENT_SECRET), credentials(PASSWORD)), null).authenticate();
        assertLoggedInAsUser();
    }

    @Test
    public void uaaBrowserLoginExchangesTheCode() throws IOException {
        manager(factory.createUAABrowserAuthentication(uaa(CLIENT_SECRET), browser(PASSWORD)), null).authenticate();
        assertLoggedInAsUser();
        // The server appends the code last, so the text after "code=" is the whole code. A UUID is
        // unchanged by URL encoding.
        String code = lastRedirect.substring(lastRedirect.indexOf("code=") + 5);
        // The server removes a code when it is exchanged, so a 401 here proves the login already
        // redeemed this code.
        assertEquals("code already used", 401, post("http://" + serverAddress + "/oauth/token",
                "grant_type=authorization_code&code=" + code, basicClientAuth).getResponseCode());
    }

    @Test
    public void defaultConfigurationNeedsAHost() {
        assertEquals(URI.create("http://" + serverAddress), factory.defaultConfiguration().getHost());
        // An empty hostname counts as not configured.
        PredixMobileConfiguration.serverHostname = "";
        try {
            factory.defaultConfiguration();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Host is not yet configured"));
        }
    }

    @Test
    public void logoutEndsTheSessionAndAllowsANewLogin() throws IOException {
        manager(credentialsLogin(PASSWORD), null).authenticate();
        // While a session exists, a second authenticate starts no run, so the response count stays
        // at 1.
        manager.authenticate();
        assertEquals("already authenticated: no new run", 1, responses.size());
        // Kept so the cookie can be replayed after logout.
        HttpCookie session = ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().get(0);

        manager.logout();
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
        HttpURLConnection userInfo = (HttpURLConnection) new URL("http://" + serverAddress + "/userinfo").openConnection();
        // Replaying the old cookie and getting 401 shows the server ended the session, not just
        // that the client dropped the cookie.
        userInfo.setRequestProperty("Cookie", session.toString());
        assertEquals(401, userInfo.getResponseCode());

        manager.authenticate();
        assertEquals(2, responses.size());
        assertLoggedInAsUser();
    }

    @Test
    public void cancelEndsTheRun() {
        // With a null password the run is still in process, as the next line asserts, which gives
        // cancel a run to end.
        manager(credentialsLogin(null), null).authenticate();
        assertTrue(manager.isAuthenticationInProcess());
        manager.cancel();
        assertEquals(AuthenticationStatus.canceled, lastStatus());
        assertFalse(manager.isAuthenticationInProcess());
    }
}
