/*
 * Receives the result of UserManager.fetchUserSession, through one of its two methods per request.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.exceptions.UserInfoResponseException;

interface UserSessionCallback {

    void onUserSessionFailure(UserInfoResponseException e);

    void onUserSessionSuccess(UserSession userSession);
}
