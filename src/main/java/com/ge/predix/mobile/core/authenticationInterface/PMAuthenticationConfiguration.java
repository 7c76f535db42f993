package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.PredixMobileConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

public class PMAuthenticationConfiguration {

    private final URI host;

    public PMAuthenticationConfiguration(URI host) {
        this.host = host;
    }

    /**
     * The configured server endpoint; while no hostname is set it does not parse.
     */
    public static PMAuthenticationConfiguration defaultConfiguration() throws URISyntaxException {
        return new PMAuthenticationConfiguration(new URI(PredixMobileConfiguration.getServerEndpoint()));
    }

    public URI getHost() {
        return host;
    }
}
