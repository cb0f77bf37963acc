/*
 * A request whose only addition is setting the POST method at construction.
 */
package com.calririo.connect.mobile.full.http;

import java.io.IOException;
import java.net.URL;

public class HTTPPostRequest extends HTTPRequest {

    public HTTPPostRequest (URL url) throws IOException {
        super(url);
        setMethod(METHOD_POST);
    }
}
