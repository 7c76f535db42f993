package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.NotificationCenter;
import com.ge.predix.mobile.platform.PlatformContext;
import com.ge.predix.mobile.platform.WindowView;

/**
 * What the host hands the SDK: its web view and its storage, set once at start, and the one
 * NotificationCenter that both sends and registers.
 */
public class PlatformImpl {

    private static final PlatformImpl INSTANCE = new PlatformImpl();

    private final NotificationCenter notificationCenter = new NotificationCenter();
    private WindowView windowView;
    private PlatformContext platformContext;

    public static PlatformImpl getInstance() {
        return INSTANCE;
    }

    public NotificationCenter getNotificationSender() {
        return notificationCenter;
    }

    public NotificationCenter getNotificationRegistrar() {
        return notificationCenter;
    }

    public WindowView windowView() {
        return windowView;
    }

    public void setWindowView(WindowView windowView) {
        this.windowView = windowView;
    }

    public PlatformContext getPlatformContext() {
        return platformContext;
    }

    public void setPlatformContext(PlatformContext platformContext) {
        this.platformContext = platformContext;
    }
}
