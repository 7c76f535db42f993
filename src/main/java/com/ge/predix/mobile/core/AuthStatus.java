/*
 * Holds a single status value, for a login made offline.
 */
package com.ge.predix.mobile.core;

public enum AuthStatus {
    AUTHENTICATED_OFFLINE
}
