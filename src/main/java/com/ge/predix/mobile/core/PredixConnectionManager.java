/*
 * Checks whether the app server is reachable by requesting the user-info path at the configured
 * endpoint, then reports the result to the callback within the same call. A cached authenticated
 * result skips the request entirely. Unauthenticated and unreachable results are not cached, so
 * each later call repeats the request.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.ReachabilityStatus;
import com.ge.predix.mobile.logging.PredixSDKLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EnumSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks the app server for the user info: 200 is {Online, Authenticated}, any other answer
 * {Online}, no answer the empty set. An authenticated status is kept until clearCache.
 */
@Singleton
class PredixConnectionManager {

    AuthenticationManager authenticationManager;

    private final ConnectionFactory connectionFactory;
    private Set<ReachabilityStatus> cachedStatus;

    @Inject
    PredixConnectionManager(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    void getConnectionStatus(ConnectivityCallBack callBack) {
        Set<ReachabilityStatus> status = cachedStatus;
        if (status == null) {
            // Starts empty, so a failed request reports neither Online nor Authenticated.
            status = EnumSet.noneOf(ReachabilityStatus.class);
            try {
                HttpURLConnection connection = connectionFactory.createHttpUrlConnection(PredixMobileConfiguration.getServerEndpoint() + PredixMobileConfiguration.userInfoURLPath);
                // Any HTTP answer, even 401 or 500, shows the server is reachable and so counts as
                // Online. Only 200 adds Authenticated.
                status = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? EnumSet.of(ReachabilityStatus.Online, ReachabilityStatus.Authenticated)
                        : EnumSet.of(ReachabilityStatus.Online);
                connection.disconnect();
            } catch (IOException e) {
                PredixSDKLogger.debug(this, "server not reachable: " + e);
            }
            // Only a set containing Authenticated is stored, so a user who logs in later is seen
            // on the very next call.
            if (status.contains(ReachabilityStatus.Authenticated)) {
                cachedStatus = status;
            }
        }
        callBack.connectivityStatus(status);
    }

    void clearCache() {
        // The next check then asks the server again instead of reusing an authenticated result.
        cachedStatus = null;
    }
}
