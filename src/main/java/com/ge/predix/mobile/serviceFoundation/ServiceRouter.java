package com.ge.predix.mobile.serviceFoundation;

/**
 * Routes the app's service calls. The host sets secure mode while the app is locked.
 */
public class ServiceRouter {

    private volatile boolean secureMode;

    public boolean isInSecureMode() {
        return secureMode;
    }

    public void setSecureMode(boolean secureMode) {
        this.secureMode = secureMode;
    }
}
