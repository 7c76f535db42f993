/*
 * A process-wide singleton holding one service router, created together with the class.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.serviceFoundation.ServiceRouter;

public class MobileManager {

    /**
     * Eager creation makes instance() return the same object on every call without locking.
     */
    private static final MobileManager INSTANCE = new MobileManager();

    private final ServiceRouter serviceRouter = new ServiceRouter();

    public static MobileManager instance() {
        return INSTANCE;
    }

    public ServiceRouter getServiceRouter() {
        return serviceRouter;
    }
}
