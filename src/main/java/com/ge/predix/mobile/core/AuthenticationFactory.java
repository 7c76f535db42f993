/*
 * Builds the authentication objects the manager drives, so construction stays in one injectable
 * place. Overloaded create methods pick the online or offline variant from the static type of the
 * delegate passed in. Offline variants wrap the delegate in a matching authenticator inside an
 * OfflineAuthentication bound to the platform context. It also builds UAA variants and token
 * authentication, and supplies a default configuration.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.BrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.CredentialAuthentication;
import com.ge.predix.mobile.core.authenticationInterface.CredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineBrowserAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.OfflineCredentialsAuthenticationDelegate;
import com.ge.predix.mobile.core.authenticationInterface.PMAuthenticationConfiguration;
import com.ge.predix.mobile.platform.PlatformContext;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

class AuthenticationFactory {

    @Inject
    public AuthenticationFactory(){

    }

    /**
     * Java picks the overload at compile time, so a credentials delegate always yields
     * PMCredentialsAuthentication and a browser delegate yields PMBrowserAuthentication.
     */
    PMBaseAuthentication createOnlineAuthentication(PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
        return createPMExplicitAuthentication(configuration, delegate);
    }

    PMBaseAuthentication createOnlineAuthentication(PMAuthenticationConfiguration configuration, BrowserAuthenticationDelegate delegate) {
        return createPMBrowserAuthentication(configuration, delegate);
    }

    /**
     * Both offline overloads return the same OfflineAuthentication type and differ only in the
     * authenticator placed inside it.
     */
    OfflineAuthentication createOfflineAuthentication(PlatformContext context, OfflineCredentialsAuthenticationDelegate delegate) {
        return createOfflineExplicitAuthentication(context, delegate);
    }

    OfflineAuthentication createOfflineAuthentication(PlatformContext context, OfflineBrowserAuthenticationDelegate delegate) {
        return createOfflineBrowserAuthentication(context, delegate);
    }

    UAABrowserAuthentication createUAABrowserAuthentication(UAAConfiguration uaaConfiguration, BrowserAuthenticationDelegate delegate) {
        return new UAABrowserAuthentication(uaaConfiguration, delegate);
    }

    CredentialAuthentication createUAACredentialsAuthentication(UAAConfiguration uaaConfiguration, CredentialsAuthenticationDelegate uaaDelegate) {
        return new UAACredentialsAuthentication(uaaConfiguration, uaaDelegate);
    }


    private PMCredentialsAuthentication createPMExplicitAuthentication(PMAuthenticationConfiguration configuration, CredentialsAuthenticationDelegate delegate) {
        return new PMCredentialsAuthentication(configuration, delegate);
    }

    private PMBrowserAuthentication createPMBrowserAuthentication(PMAuthenticationConfiguration configuration, BrowserAuthenticationDelegate delegate) {
        return new PMBrowserAuthentication(configuration, delegate);
    }

    private OfflineAuthentication createOfflineExplicitAuthentication(PlatformContext context, OfflineCredentialsAuthenticationDelegate delegate) {
        // The delegate is not handed to OfflineAuthentication directly but wrapped in an
        // OfflineCredentialsAuthenticator, which the manager later reaches through
        // getOfflineAuthenticator.
        return new OfflineAuthentication(context, new OfflineCredentialsAuthenticator(delegate));
    }

    private OfflineAuthentication createOfflineBrowserAuthentication(PlatformContext context, OfflineBrowserAuthenticationDelegate delegate) {
        return new OfflineAuthentication(context, new OfflineBrowserAuthenticator(delegate));
    }

    PMAuthenticationConfiguration defaultConfiguration() {
        // The checked URISyntaxException from a malformed or unset host becomes an unchecked
        // RuntimeException, so callers need no try block but fail fast when no valid host is set.
        try {
            return PMAuthenticationConfiguration.defaultConfiguration();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Host is not yet configured!  You must set a valid host before you can create a manager", e);
        }
    }

    /**
     * The host, token type and token are passed through as given, with no validation here.
     */
    PMTokenAuthentication createTokenAuthentication(URI predixHost, String tokenType, String token) {
        return new PMTokenAuthentication(predixHost, tokenType, token);
    }
}
