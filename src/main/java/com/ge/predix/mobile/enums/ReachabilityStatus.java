package com.ge.predix.mobile.enums;

/**
 * What a connectivity check found. No answer from the server is the empty set.
 */
public enum ReachabilityStatus {
    Online,
    Authenticated
}
