/*
 * A request whose only addition is setting the DELETE method at construction.
 */
package com.calririo.connect.mobile.full.http;

import java.io.IOException;
import java.net.URL;

public class HTTPDeleteRequest extends HTTPRequest{
    public HTTPDeleteRequest(URL url) throws IOException {
        super(url);
        setMethod(METHOD_DELETE);
    }
}
