package com.ge.predix.mobile.core.authenticationInterface;

/**
 * The app's browser. It loads the login page and reports the URL the server redirects it to once
 * that URL starts with redirectUri.
 */
public interface BrowserAuthenticationDelegate {

    void loadURL(String url, String redirectUri, BrowserRedirectReceiver receiver);
}
