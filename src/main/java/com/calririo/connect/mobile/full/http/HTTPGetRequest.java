/*
 * A request whose only addition is setting the GET method at construction.
 */
package com.calririo.connect.mobile.full.http;

import java.io.IOException;
import java.net.URL;

public  class HTTPGetRequest extends HTTPRequest {

    public HTTPGetRequest (URL url) throws IOException {
        super(url);
        setMethod(METHOD_GET);
    }

}
