package com.ge.predix.mobile.platform;

/**
 * The host's web view. It runs each script that notifications build.
 */
public interface WindowView {

    void receiveAppNotification(String script);
}
