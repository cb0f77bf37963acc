/*
 * Posts a caller-built JSON object to endpoint + "/api/v1/topic" with a bearer token. It uses its
 * own static asynchronous client, separate from the device client, and the Authorization header
 * set on it stays for later calls until replaced.
 */
package com.calririo.connect.mobile.full.api;

import android.util.Log;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

public class ecFCMApi {

    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public static void topic(String endpoint, String authToken, JsonObject object, JsonHttpResponseHandler responseHandler) throws UnsupportedEncodingException {

        StringEntity entity = new StringEntity(object.toString(), ContentType.APPLICATION_JSON);
        client.addHeader("Authorization", "Bearer " + authToken);
        // For endpoint "E" the request goes to "E/api/v1/topic".
        String postUrl = endpoint   + "/api/v1/topic";

        Log.d("UMANAGER ecFCMApi topic" ,"  *** -----> POST [ " + postUrl + " ] "+object.toString());

        client.post(null,postUrl,entity, "application/json", responseHandler);
    }


}
