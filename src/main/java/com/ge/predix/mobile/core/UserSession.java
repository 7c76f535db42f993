package com.ge.predix.mobile.core;

import org.json.JSONObject;

/**
 * The signed-in user as the server's user info describes it.
 */
public class UserSession {

    private final JSONObject userInfo;

    public UserSession(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    public String getUserName() {
        return userInfo.optString("user_name", null);
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }
}
