package com.ge.predix.mobile.core.notifications;

import com.ge.predix.mobile.core.AuthStatus;
import com.ge.predix.mobile.platform.NotificationBase;

import org.json.JSONObject;

/**
 * Tells the web app how the user is authenticated: {"status": "<AuthStatus name>"}.
 */
public class AuthenticatedNotification extends NotificationBase {

    public AuthenticatedNotification(AuthStatus status) {
        super("AuthenticatedNotification", new JSONObject().put("status", status.name()));
    }
}
