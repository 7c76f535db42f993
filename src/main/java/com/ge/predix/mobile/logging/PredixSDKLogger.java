/*
 * Static logging front end over java.util.logging. It maps trace to FINER, debug to FINE, error to
 * WARNING and fatal to SEVERE. Every call goes through log, which prefixes the message with the
 * tag and writes to the single "com.ge.predix.mobile" logger.
 */
package com.ge.predix.mobile.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's logging over java.util.logging. A String tag is used as it is; any other tag gives its
 * class name.
 */
public final class PredixSDKLogger {

    private static final Logger LOGGER = Logger.getLogger("com.ge.predix.mobile");

    private PredixSDKLogger() {
    }

    public static void trace(Object tag, String message) {
        log(Level.FINER, tag, message, null);
    }

    public static void debug(Object tag, String message) {
        log(Level.FINE, tag, message, null);
    }

    public static void debug(String message) {
        log(Level.FINE, "PredixSDK", message, null);
    }

    public static void error(Object tag, String message) {
        log(Level.WARNING, tag, message, null);
    }

    public static void error(Object tag, String message, Throwable throwable) {
        log(Level.WARNING, tag, message, throwable);
    }

    public static void fatal(Object tag, String message) {
        log(Level.SEVERE, tag, message, null);
    }

    private static void log(Level level, Object tag, String message, Throwable throwable) {
        // Passing this from an instance logs its class name; for example, a UserManager tag gives
        // "com.ge.predix.mobile.core.UserManager: msg". A null tag throws NullPointerException.
        String name = tag instanceof String ? (String) tag : tag.getClass().getName();
        LOGGER.log(level, name + ": " + message, throwable);
    }
}
