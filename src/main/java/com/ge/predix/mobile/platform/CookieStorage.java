package com.ge.predix.mobile.platform;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Made the default cookie handler, so every connection and the browser share the session cookie.
 */
@Singleton
public class CookieStorage {

    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    @Inject
    public CookieStorage() {
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Removes the cookies that have no expiry.
     */
    public void clearSessionCookies() {
        CookieStore cookieStore = cookieManager.getCookieStore();
        for (HttpCookie cookie : new ArrayList<HttpCookie>(cookieStore.getCookies())) {
            if (cookie.getMaxAge() == -1) {
                cookieStore.remove(null, cookie);
            }
        }
    }
}
