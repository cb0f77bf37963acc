/*
 * Removes this device's registration. It sends a DELETE to the user and device route under the
 * "gateway" extra, with session and CSRF credentials in a cookie and in headers. The result is
 * broadcast locally as "status" under DeviceUnregistrationReceiver.ACTION_RECV. Extras are read
 * inside the try, so null extras are caught there and still end in a false broadcast.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.http.HTTPDeleteRequest;
import com.calririo.connect.mobile.full.http.HTTPRequest;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DeviceUnregistrationService extends IntentService {
    /**
     * Resolved relative to the gateway URL, so the gateway needs a trailing slash to keep its last
     * path segment.
     */
    private static final String UNREGISTRATION_ROUTE = "api/v1/users/%s/devices/%s";

    public DeviceUnregistrationService() {
        super("DeviceUnregistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle data = intent.getExtras();
            String deviceId  = Utils.getDeviceId(this.getApplicationContext());
            boolean status = false;
            try {
                URL url = new URL(
                        new URL(data.getString("gateway")),
                        String.format(UNREGISTRATION_ROUTE, data.getString("user_id"), deviceId));
                HTTPRequest request = new HTTPDeleteRequest(url);
                request.setHeader("Cookie",
                        "csrf-token="+data.getString("csrf_token")+
                                "; session="+data.getString("session"));
                request.setHeader("Session", data.getString("session"));
                request.setHeader("X-CSRF-Token", data.getString("csrf_token"));
                request.setContentType("application/json");
                // Only exactly 200 counts as success; for example, 204 gives false.
                status = request.getResponseCode() == HttpURLConnection.HTTP_OK;
                Log.d("###UnregisterFCM", " ## Response: " + request.getOutput());

            }
            catch (Exception e) {
                // Any failure leaves status false, and the broadcast below is still sent.
                Log.e("UEP", e.getMessage(), e);
            }
            Intent out = new Intent(DeviceUnregistrationReceiver.ACTION_RECV)
                    .putExtra("status", status);
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(out);
        }
    }

}
