/*
 * Stand-in for io.shipbook.shipbooksdk.ShipBook, the entry point of the ShipBook remote logging
 * SDK, which is not served by any registry here. Nothing is sent anywhere: io.shipbook.shipbooksdk.Log
 * writes to android.util.Log, and the user registered here is added to each of its lines.
 */
package io.shipbook.shipbooksdk;

import android.app.Application;

public final class ShipBook {

    private static final String TAG = "ShipBook";

    /** "userName (userId)" of the registered user, or null before registerUser. */
    private static volatile String sUser;

    private ShipBook() {
    }

    /**
     * Starts the logging session for the given app. The stand-in has no remote service, so it only
     * says where the lines go; the app key is not written anywhere.
     */
    public static void start(Application application, String appId, String appKey) {
        android.util.Log.i(TAG, "started for " + appId + " in " + application.getPackageName()
                + ", logging to android.util.Log");
    }

    /** Names the user whom the following log lines belong to. */
    public static void registerUser(String userId, String userName) {
        sUser = userName + " (" + userId + ")";
    }

    /** The message prefixed with the registered user, or unchanged when none is registered. */
    static String withUser(String msg) {
        String user = sUser;
        return user == null ? msg : "[" + user + "] " + msg;
    }
}
