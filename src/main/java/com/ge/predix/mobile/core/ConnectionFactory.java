/*
 * Opens HTTP connections from URL strings with the same fixed timeouts for each request.
 */
package com.ge.predix.mobile.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class ConnectionFactory {

    @Inject
    ConnectionFactory() {
    }

    /**
     * Connecting and reading each time out after 20 seconds.
     */
    HttpURLConnection createHttpUrlConnection(String url) throws IOException {
        // The cast holds for http and https URLs. openConnection alone does not contact the server
        // yet.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        return connection;
    }
}
