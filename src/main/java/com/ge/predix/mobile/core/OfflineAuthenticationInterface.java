/*
 * Declares offline setup, credential change, authentication, cancellation and logout, plus queries
 * for setup state, authenticated state and the authenticator.
 */
package com.ge.predix.mobile.core;

interface OfflineAuthenticationInterface extends AuthenticationResponseProvider {

	@SuppressWarnings("unused")
	boolean isOfflineUserSetup();

	void authenticate();

	void setupCredential();

	void changeCredential();

    void cancelAuthentication();

	OfflineAuthenticator getOfflineAuthenticator();

	Boolean isAuthenticatedOffline();

	void logout();
}
