/*
 * Saves a session's user info as JSON text under one fixed platform-context key and rebuilds a
 * session from that text.
 */
package com.ge.predix.mobile.core;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * Keeps the last online user session in the platform context, for offline logins.
 */
@Singleton
class CachedUserManager {

    private static final String USER_SESSION_KEY = "cachedUserSession";

    @Inject
    CachedUserManager() {
    }

    void saveUserSessionToCache(UserSession userSession) {
        PlatformImpl.getInstance().getPlatformContext().setValue(USER_SESSION_KEY, userSession.getUserInfo().toString());
    }

    UserSession getUserSession() {
        String userInfo = PlatformImpl.getInstance().getPlatformContext().getValue(USER_SESSION_KEY);
        // Returns null when nothing is cached, as before the first save. Stored text that is not
        // valid JSON makes the JSONObject constructor throw.
        return userInfo == null ? null : new UserSession(new JSONObject(userInfo));
    }
}
