/*
 * A request whose only addition is setting the PUT method at construction.
 */
package com.calririo.connect.mobile.full.http;

import java.io.IOException;
import java.net.URL;

public class HTTPPutRequest extends HTTPRequest {

    public HTTPPutRequest (URL url) throws IOException {
        super(url);
        setMethod(METHOD_PUT);
    }
}
