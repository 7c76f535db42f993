/*
 * Contract for registering and removing listeners that receive authentication responses from an
 * authentication source.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.core.authenticationInterface.AuthenticationResponseListener;

public interface AuthenticationResponseProvider {


    public void addAuthenticationResponseListener(AuthenticationResponseListener listener);


    public void removeAuthenticationResponseListener(AuthenticationResponseListener listener);

}
