/*
 * Registers this device's push token with the server. On IntentService's worker thread, the token,
 * user id, session and CSRF token are read from the intent extras and POSTed as JSON to the first
 * gateway. The outcome is then broadcast locally as boolean "status" under
 * DeviceRegistrationReceiver.ACTION_RECV. A null intent or null extras end the call with no
 * broadcast.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.http.HTTPPostRequest;
import com.calririo.connect.mobile.full.http.HTTPRequest;

import java.net.URL;

import org.json.JSONObject;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DeviceRegistrationService extends IntentService {
    private static final String TAG = "DeviceRegistration";
    /**
     * Filled with the user id, then the device id, and resolved relative to the gateway URL, so
     * the gateway needs a trailing slash to keep its last path segment.
     */
    private static final String REGISTRATION_ROUTE = "api/v1/users/%s/devices/%s";

    public DeviceRegistrationService() {
        super("DeviceRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            return;
        }
        Bundle data = intent.getExtras();
        if (data == null) {
            Log.e(TAG, "Intent.getExtras() was not defined (null)");
            return;
        }
        // register catches its own exceptions, and the broadcast reports whether it succeeded.
        boolean status = register(data);
        Intent out = new Intent(DeviceRegistrationReceiver.ACTION_RECV)
                .putExtra("status", status);
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(out);
    }

    private boolean register(Bundle data) {
        String deviceId  = Utils.getDeviceId(this.getApplicationContext());
        try {
            JSONObject post = new JSONObject()
                .put("token", data.getString("gcm_token"))
                .put("applicationId", this.getPackageName())
                .put("version", "1");
            // A missing or empty "gateways" array throws here; that is caught and logged below.
            String[] gateways = data.getStringArray("gateways");
            URL url = new URL(
                    new URL(gateways[0]),
                    String.format(REGISTRATION_ROUTE, data.getString("user_id"), deviceId));
            Log.d(TAG, "### URL: " + url.toString());
            HTTPRequest request = new HTTPPostRequest(url);
            // The session and CSRF token go both into a cookie and into separate headers.
            request.setHeader("Cookie",
                    "csrf-token="+data.getString("csrf_token")+
                            "; session="+data.getString("session"));
            request.setHeader("Session", data.getString("session"));
            request.setHeader("X-CSRF-Token", data.getString("csrf_token"));
            request.setContentType("application/json");
            request.setInput(post.toString());
            int response = request.getResponseCode();
            Log.d(TAG, "### UUID: " + deviceId);
            Log.d(TAG, "### URL: " + url.toString());
            Log.d(TAG, "### Response: " + request.getOutput());
            // Any 2xx code counts as success: 201 / 100 is 2, giving true, while 302 / 100 is 3,
            // giving false.
            return response / 100 == 2;
        }
        catch (Exception e) {
            Log.e(TAG, "### " + e.getMessage(), e);
            return false;
        }
    }

}
