/*
 * The step an offline credential prompt is asked to perform.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public enum OfflineMode {
    None,
    Setup,
    Update,
    Authenticate
}
