/*
 * Runs one full login cycle as a host app would. The SDK's key-value storage is kept in a
 * properties file, so the offline credential and the cached session carry over from one run of the
 * program to the next. The platform hooks are wired up first. A manager is then built from a
 * credentials login and an offline credential prompt. It logs in, sets up offline login after a
 * first online success, and logs out. The response listener records the last response. main reads
 * it only after authenticate returns, so the check sees just a response delivered during that
 * call.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponse;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;
import com.ge.predix.mobile.core.authenticationInterface.AuthenticationStatus;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineMode;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Does the host's part around the library. Arguments: HOST:PORT USER PASSWORD OFFLINE_CREDENTIAL
 * STORAGE_FILE. Logs in (offline when the server is down), sets up the offline credential after
 * the first online login, and logs out.
 */
public class AuthenticationExample {

    public static void main(String[] args) throws IOException {
        final String user = args[1];
        final String password = args[2];
        final String offlineCredential = args[3];
        final File storageFile = new File(args[4]);
        final Properties storage = new Properties();
        // Loading only when the file exists lets a first run start with empty storage, while a
        // later run picks up what earlier runs saved.
        if (storageFile.exists()) {
            try (InputStream in = new FileInputStream(storageFile)) {
                storage.load(in);
            }
        }
        PlatformContext context = new PlatformContext() {
            @Override
            public String getValue(String key) {
                return storage.getProperty(key);
            }

            @Override
            public void setValue(String key, String value) {
                // A null value deletes the key, which is how the offline token manager's reset
                // clears its entries.
                if (value == null) {
                    storage.remove(key);
                } else {
                    storage.setProperty(key, value);
                }
                // Every change rewrites the whole file, so the disk copy matches memory after each
                // setValue. A write failure escapes as an unchecked exception because the
                // interface method cannot throw IOException.
                try (OutputStream out = new FileOutputStream(storageFile)) {
                    storage.store(out, "offline credential and cached user session");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };

        PredixMobileConfiguration.serverProtocol = "http";
        PredixMobileConfiguration.serverHostname = args[0];
        // The context must be registered before any login runs, because the cached session code
        // reads it through PlatformImpl rather than taking it as an argument.
        PlatformImpl.getInstance().setPlatformContext(context);
        PlatformImpl.getInstance().setWindowView(new WindowView() {
            @Override
            public void receiveAppNotification(String script) {
                System.out.println("web view runs: " + script);
            }
        });
        NotifyServiceManager.controller.startNotificationsCapture();
        NotifyServiceManager.defaultInstance().registerSubscriber("AuthenticatedNotification", "onAuthenticated");

        AuthenticationFactory factory = new AuthenticationFactory();
        AuthenticationManager manager = new AuthenticationManager(
                factory.createOnlineAuthentication(factory.defaultConfiguration(), new CredentialsAuthenticationDelegate() {
                    @Override
                    public void requestCredentials(CredentialAuthentication authentication) {
                        // Answers the credential prompt at once with the command-line user and
                        // password, so the online login needs no interaction.
                        authentication.receiveCredentials(user, password);
                    }
                }),
                factory.createOfflineAuthentication(context, new OfflineCredentialsAuthenticationDelegate() {
                    @Override
                    public void requestOfflineCredential(OfflineMode mode, String username, OfflineCredentialReceiver receiver) {
                        System.out.println("offline " + mode + " for " + username);
                        // Setup stores the given credential for the session's user. Every other
                        // mode, including Update, is answered with a plain verification of the
                        // same credential.
                        if (mode == OfflineMode.Setup) {
                            receiver.createCredential(offlineCredential);
                        } else {
                            receiver.verifyCredential(offlineCredential);
                        }
                    }
                }));
        // A one-element array lets the anonymous listener publish a result to main, since captured
        // locals must be effectively final.
        final AuthenticationResponse[] last = new AuthenticationResponse[1];
        manager.addAuthenticationResponseListener(new AuthenticationResponseListener() {
            @Override
            public void receiveAuthenticationResponse(AuthenticationResponse response) {
                last[0] = response;
                System.out.println("authentication " + response.getStatus() + ": " + response.getStatusMessage());
            }
        });

        manager.authenticate();
        // Setup is skipped when no response arrived, when the login failed, when it was made
        // offline, or when a credential is already stored.
        if (last[0] != null && last[0].getStatus() == AuthenticationStatus.success
                && !manager.isAuthenticatedOffline() && !manager.isOfflineUserSetup()) {
            manager.setupOfflineAuthentication();
        }
        // Runs unconditionally, whichever way the login went.
        manager.logout();
    }
}
