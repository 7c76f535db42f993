/*
 * Starts and stops notification capture and checks for a listener by name.
 */
package com.ge.predix.mobile.core;

public interface NotifyServiceManagerController {

    void startNotificationsCapture();

    void stopNotificationsCapture();

    boolean hasListenerForName(String name);
}
