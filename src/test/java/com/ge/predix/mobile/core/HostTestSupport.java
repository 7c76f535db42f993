/*
 * Base for the SDK's integration tests, acting as the host app. Once per JVM it launches the test
 * auth server in a child Java process on a free local port, configured with the test client and
 * user. Before each test it points PredixMobileConfiguration at that server over http, installs
 * map-backed storage and a web view that records scripts, and clears the shared session.
 * Subclasses build managers through manager or listenTo, which record every response, and the
 * After hook logs out the last manager built.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Plays the host: starts stubs/AuthServer.java once for all tests, points the SDK at it, and hands
 * the SDK a storage and a web view.
 */
public abstract class HostTestSupport {

    /**
     * The client and user the auth server is started with; tests log in with these.
     */
    static final String USER = "alice";
    static final String PASSWORD = "wonderland";
    static final String CLIENT_ID = "app";
    static final String CLIENT_SECRET = "appsecret";
    /**
     * Static so the server outlives each test instance. It is set only after the server has
     * announced itself, so null means not started.
     */
    static String serverAddress;

    /**
     * Host storage behind the PlatformContext, which tests inspect directly. Like the lists below,
     * it is new for each test, because JUnit makes a fresh instance per test method.
     */
    final Map<String, String> storage = new HashMap<String, String>();
    /**
     * Synchronized because the SDK may add scripts from other threads while a test polls the size.
     */
    final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every response from the managers built through listenTo, in arrival order.
     */
    final List<AuthenticationResponse> responses = new ArrayList<AuthenticationResponse>();
    final AuthenticationFactory factory = new AuthenticationFactory();
    /**
     * The manager from the latest listenTo call; only this one is logged out after the test.
     */
    AuthenticationManager manager;

    @BeforeClass
    public static void startServer() throws IOException {
        // Later test classes in the same JVM see the address already set and reuse the running
        // server instead of starting a second one.
        if (serverAddress == null) {
            // freeAddress returns host and port joined by ':', so index 1 is the port; a value
            // ending ":51234" gives "51234".
            String port = freeAddress().split(":")[1];
            // Runs the server source file with the JVM running the tests and passes the port plus
            // the client and user as id:secret and name:password pairs. Stderr is merged so that a
            // startup error shows up as the first line read below.
            final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AuthServer.java", port,
                    CLIENT_ID + ":" + CLIENT_SECRET, USER + ":" + PASSWORD).redirectErrorStream(true).start();
            // The child process does not end with the test JVM on its own, so this hook kills it
            // at exit.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    server.destroy();
                }
            });
            // readLine blocks until the server prints its first line, so this waits for it to
            // listen and fails if anything else comes first.
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("AuthServer listening"));
            serverAddress = "127.0.0.1:" + port;
        }
    }

    @Before
    public void actAsHost() {
        // Reset before every test, so a test that points the hostname at a dead address need not
        // restore it.
        PredixMobileConfiguration.serverProtocol = "http";
        PredixMobileConfiguration.serverHostname = serverAddress;
        PlatformImpl.getInstance().setPlatformContext(new PlatformContext() {
            @Override
            public String getValue(String key) {
                return storage.get(key);
            }

            @Override
            public void setValue(String key, String value) {
                storage.put(key, value);
            }
        });
        // Every script the SDK hands the web view lands in scripts, in order.
        PlatformImpl.getInstance().setWindowView(new WindowView() {
            @Override
            public void receiveAppNotification(String script) {
                scripts.add(script);
            }
        });
        // The session holder is process-wide; clearing it keeps one test's user from leaking into
        // the next.
        UserSessionManager.sharedInstance().setUserSession(null);
    }

    @After
    public void logout() {
        // Null when a test built no manager.
        if (manager != null) {
            manager.logout();
        }
    }

    /**
     * Builds a manager from an online and an offline login; offline may be null. It is registered
     * with listenTo.
     */
    AuthenticationManager manager(PMOnlineAuthentication online, OfflineAuthenticationInterface offline) {
        return listenTo(new AuthenticationManager(online, offline));
    }

    /**
     * Makes this the manager the After hook logs out and appends each of its responses to
     * responses.
     */
    AuthenticationManager listenTo(AuthenticationManager authenticationManager) {
        manager = authenticationManager;
        manager.addAuthenticationResponseListener(new AuthenticationResponseListener() {
            @Override
            public void receiveAuthenticationResponse(AuthenticationResponse response) {
                responses.add(response);
            }
        });
        return manager;
    }

    /**
     * Status of the latest response; throws IndexOutOfBoundsException when none has arrived.
     */
    AuthenticationStatus lastStatus() {
        return responses.get(responses.size() - 1).getStatus();
    }

    /**
     * The app's login prompt; a null password leaves the prompt open.
     */
    CredentialsAuthenticationDelegate credentials(final String password) {
        return new CredentialsAuthenticationDelegate() {
            @Override
            public void requestCredentials(CredentialAuthentication authentication) {
                if (password != null) {
                    authentication.receiveCredentials(USER, password);
                }
            }
        };
    }

    /**
     * An online login from the factory's default configuration whose prompt answers with USER and
     * the given password; PASSWORD logs in against the test server.
     */
    PMBaseAuthentication credentialsLogin(String password) {
        return factory.createOnlineAuthentication(factory.defaultConfiguration(), credentials(password));
    }

    /**
     * Sends form as a POST body, with an Authorization header when one is given, and returns the
     * connection unread so the caller can read the status and headers.
     */
    static HttpURLConnection post(String url, String form, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Keeps redirects visible, so a caller reads the Location header instead of landing on the
        // target.
        connection.setInstanceFollowRedirects(false);
        // Enabling output makes HttpURLConnection send POST instead of GET.
        connection.setDoOutput(true);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // Closing the stream completes the body before the connection is returned.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        return connection;
    }

    /**
     * An address where nothing listens: the server is unreachable there.
     */
    static String freeAddress() throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes on return, so nothing listens
        // there afterwards unless another process takes the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }
}
