/*
 * Wraps one HttpURLConnection, opened with Firebase Performance instrumentation and fixed
 * timeouts, behind a small API that the method subclasses build on. Callers set the method,
 * headers and content type first, then may write a body with setInput, then call getOutput, which
 * sends the request, reads the reply and disconnects. The order matters because the connection
 * refuses method and header changes once it has connected, and writing a body connects it.
 */
package com.calririo.connect.mobile.full.http;

import com.calririo.connect.mobile.full.common.Utils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HTTPRequest {
    private HttpURLConnection mConnection;
    /**
     * Timeouts are in milliseconds: ten seconds to wait for data and fifteen to open the
     * connection.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 15000;

    protected static final String METHOD_POST = "POST";
    protected static final String METHOD_PUT = "PUT";
    protected static final String METHOD_DELETE = "DELETE";
    protected static final String METHOD_GET = "GET";

    public HTTPRequest(URL url) throws IOException {
        // Both branches cast the same instrumented connection; only an https URL is cast to
        // HttpsURLConnection.
        if (url.getProtocol().equals("https"))
            mConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        else
            mConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

        mConnection.setReadTimeout(READ_TIMEOUT);
        mConnection.setConnectTimeout(CONNECT_TIMEOUT);
    }

    public void setHeader(String key, String value) {
        mConnection.setRequestProperty(key, value);
    }

    public void setContentType(String type) {
        mConnection.setRequestProperty("Content-Type", type);
    }

    public void setInput(String data) throws IOException {
        BufferedWriter writer = null;
        try {
            // A body needs doOutput; Android's connection allows one without it, Java's does not.
            mConnection.setDoOutput(true);
            writer = new BufferedWriter(new OutputStreamWriter(mConnection.getOutputStream()));
            writer.write(data);
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Throws ProtocolException for a method the connection does not accept or once it has
     * connected.
     */
    protected void setMethod(String method) throws ProtocolException {
        mConnection.setRequestMethod(method);
    }

    /**
     * Reading the response code is what sends the request if nothing has sent it yet.
     */
    public String getOutput() throws IOException {
        InputStream stream = null;
        try {
            // Every 2xx status reads the normal body. Every other status reads the error stream,
            // which can be null.
            if (mConnection.getResponseCode() / 100 == 2)
                stream = mConnection.getInputStream();
            else
                stream = mConnection.getErrorStream();
            return Utils.readFromStream(stream);
        } finally {
            if (stream != null)
                stream.close();
            // The connection is disconnected even when reading fails, so each instance serves a
            // single response.
            mConnection.disconnect();
        }
    }

    public int getResponseCode() throws IOException {
        return mConnection.getResponseCode();
    }
}
