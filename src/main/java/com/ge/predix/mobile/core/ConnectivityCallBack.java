/*
 * Receives the reachability set found by one connection check.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.enums.ReachabilityStatus;

import java.util.Set;

interface ConnectivityCallBack {

    void connectivityStatus(Set<ReachabilityStatus> connectivityStatus);
}
