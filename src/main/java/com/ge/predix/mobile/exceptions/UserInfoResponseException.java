/*
 * Reports a failed user-info request to UserSessionCallback; the cause is null when the status was
 * bad.
 */
package com.ge.predix.mobile.exceptions;

public class UserInfoResponseException extends Exception {

    public UserInfoResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
