/*
 * Stand-in for com.google.firebase.perf.network.FirebasePerfUrlConnection of Firebase Performance
 * Monitoring, which is not served by any registry here. Nothing is measured: connections and
 * streams are handed back as they are.
 */
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Returns the same connection, for the caller to cast back to its type. */
    public static Object instrument(Object connection) {
        return connection;
    }

    /** Opens the URL's stream, as url.openStream() does. */
    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
