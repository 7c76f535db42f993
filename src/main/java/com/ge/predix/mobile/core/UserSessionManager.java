/*
 * Process-wide holder of the current UserSession. It starts out null, UserManager sets it after a
 * user-info fetch, and setting null clears it.
 */
package com.ge.predix.mobile.core;

public class UserSessionManager {

    private static final UserSessionManager INSTANCE = new UserSessionManager();

    private UserSession userSession;

    public static UserSessionManager sharedInstance() {
        return INSTANCE;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }
}
