package com.ge.predix.mobile.core;

/**
 * Where the SDK finds its app server. The host sets these before it creates a manager.
 */
public class PredixMobileConfiguration {

    public static String serverProtocol = "https";
    public static String serverHostname = "";
    public static String logoutURLPath = "/logout";
    public static String userInfoURLPath = "/userinfo";
    public static String sessionURLPath = "/session";
    public static String authenticationScheme = "pmauth";

    public static String getServerEndpoint() {
        return serverProtocol + "://" + serverHostname;
    }
}
