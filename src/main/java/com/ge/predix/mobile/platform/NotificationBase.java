package com.ge.predix.mobile.platform;

/**
 * A named notification with a payload, posted through the NotificationCenter.
 */
public class NotificationBase {

    private final String name;
    private final Object payload;

    public NotificationBase(String name, Object payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public Object getPayload() {
        return payload;
    }
}
