/*
 * An empty class that declares no fields, methods or supertype.
 */
package com.calririo.connect.mobile.full.gcm;

public class RefreshTokenListenerService {
}
