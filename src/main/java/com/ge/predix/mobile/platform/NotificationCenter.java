package com.ge.predix.mobile.platform;

import com.google.common.eventbus.EventBus;

/**
 * Delivers posted notifications to the @Subscribe methods of the registered listeners.
 */
public class NotificationCenter {

    private final EventBus eventBus = new EventBus();

    public void postNotification(NotificationBase notification) {
        eventBus.post(notification);
    }

    public void registerListener(Object listener) {
        eventBus.register(listener);
    }

    public void unRegisterListener(Object listener) {
        eventBus.unregister(listener);
    }
}
