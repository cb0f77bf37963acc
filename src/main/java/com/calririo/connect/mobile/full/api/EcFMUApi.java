/*
 * Sends device requests for one household: get lists its devices, post registers a device by
 * MSISDN, and delete removes one device by id. Every URL is built as endpoint + "/users/" +
 * household_id + "/devices". All three methods share one static asynchronous client. Each sets the
 * bearer Authorization header on that client before sending, so the header stays for later
 * requests until the next call replaces it. Results reach the caller only through its
 * JsonHttpResponseHandler.
 */
package com.calririo.connect.mobile.full.api;

import android.util.Log;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class EcFMUApi {
    /**
     * The arguments keep the library's no-response workaround off and use ports 80 and 443 for
     * plain and secure requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);


    public interface FMUAPIHandler {
        void onResponse(JSONObject response, String msg);
    }


    public static void get(String endpoint, String household_id, String authToken, JsonHttpResponseHandler responseHandler) {

        Log.d("UMANAGER EcFMUApi GET" ,"  *** -----> GET [ " + endpoint + " ] " +household_id);
        client.addHeader("Authorization", "Bearer " + authToken);
        // For endpoint "E" and household_id "42" this gives "E/users/42/devices".
        String getUrl = endpoint + "/users/" + household_id + "/devices";

        Log.d("UMANAGER EcFMUApi GET" ,"  *** -----> GET [ " + getUrl + " ] ");

        client.get(getUrl, responseHandler);
    }

    public static void post(String endpoint, String  household_id, String msisdn, String authToken, JsonHttpResponseHandler responseHandler) throws UnsupportedEncodingException {
        JsonObject object = new JsonObject();
        object.addProperty("MSISDN",msisdn);
        // The body is a one-field JSON object, so msisdn "123" is sent as {"MSISDN":"123"}.
        StringEntity entity = new StringEntity(object.toString(), ContentType.APPLICATION_JSON);

        client.addHeader("Authorization", "Bearer " + authToken);

        String postUrl = endpoint + "/users/" + household_id + "/devices";

        Log.d("UMANAGER EcFMUApi post" ,"  *** -----> POST [ " + postUrl + " ] "+object.toString());

        client.post(null,postUrl,entity,"application/json", responseHandler);

    }
    public static void delete(String endpoint, String  household_id, String deviceId, String authToken, JsonHttpResponseHandler responseHandler) {
        client.addHeader("Authorization", "Bearer " + authToken);

        // The device id is one more path segment, so device "7" gives "E/users/42/devices/7".
        String deleteUrl = endpoint + "/users/" + household_id + "/devices"+"/"+ deviceId;

        Log.d("UMANAGER EcFMUApi DELET" ,"  *** -----> delete [ " + deleteUrl + " ] ");

        client.delete(deleteUrl, responseHandler);

    }
}
