/*
 * Lets ConnectAccountManager tell its activity to start authentication again.
 */
package com.calririo.connect.mobile.full.auth;

public interface AuthenticableInterface {
    void authenticate();
}
