package com.ge.predix.mobile.platform;

/**
 * The host's key-value storage on the device.
 */
public interface PlatformContext {

    String getValue(String key);

    /**
     * A null value removes the key.
     */
    void setValue(String key, String value);
}
