/*
 * Stand-in for io.shipbook.shipbooksdk.Log of the ShipBook remote logging SDK, which is not served
 * by any registry here. Each call writes to android.util.Log at the same level, with the user
 * registered through ShipBook.registerUser added to the line.
 */
package io.shipbook.shipbooksdk;

public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, ShipBook.withUser(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, ShipBook.withUser(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, ShipBook.withUser(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, ShipBook.withUser(msg));
    }
}
