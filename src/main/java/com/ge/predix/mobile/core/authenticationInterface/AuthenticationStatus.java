/*
 * How an authentication run ended, as AuthenticationResponse carries it.
 */
package com.ge.predix.mobile.core.authenticationInterface;

public enum AuthenticationStatus {
    success,
    failure,
    canceled
}
