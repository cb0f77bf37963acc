/*
 * Sends user feedback. The "feedback" extra is POSTed as a JSON body to the feedback route on the
 * "uep_domain" host over HTTPS, with session and CSRF credentials in a cookie and in headers. The
 * result is broadcast locally as "status" under FeedbackReceiver.ACTION_RECV. A null intent ends
 * with no broadcast; any exception is logged and broadcast as false.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.http.HTTPPostRequest;
import com.calririo.connect.mobile.full.http.HTTPRequest;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FeedbackService extends IntentService {

    private static final String TAG = "FeedbackService";
    /**
     * Relative to a base of HTTPS plus the domain, so the route becomes the whole path; any path
     * included in "uep_domain" is dropped on resolution.
     */
    private static final String FEEDBACK_ROUTE = "feedback/v1/feedbacks";

    public FeedbackService() {
        super("FeedbackService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Bundle data = intent.getExtras();
            boolean status = false;

            try {
                URL url = new URL(
                        new URL("https://" + data.getString("uep_domain")),
                        FEEDBACK_ROUTE
                );

                HTTPRequest request = new HTTPPostRequest(url);
                String body = data.getString("feedback");

                request.setHeader("Cookie",
                        "csrf-token=" + data.getString("csrf_token") +
                                "; session=" + data.getString("session"));
                request.setHeader("Session", data.getString("session"));
                request.setHeader("X-CSRF-Token", data.getString("csrf_token"));
                request.setContentType("application/json");
                // The feedback string is sent unchanged; nothing here checks that it is JSON.
                request.setInput(body);
                // Only exactly 200 counts as success.
                status = request.getResponseCode() == HttpURLConnection.HTTP_OK;
                Log.d(TAG, "Url: " + url.toString());
                Log.d(TAG, "Data: " + body);
                Log.d(TAG, "Status: " + status);
                Log.d(TAG, "Response: " + request.getOutput());
            }
            catch (Exception e) {
                // Missing extras, a bad domain and I/O errors all land here; status stays false,
                // and the broadcast still follows.
                Log.e(TAG, e.getMessage(), e);
            }

            Intent out = new Intent(FeedbackReceiver.ACTION_RECV)
                    .putExtra("status", status);
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(out);

        }
    }

}
