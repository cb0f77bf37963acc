/*
 * Handles Firebase Cloud Messaging callbacks only by logging them. Each incoming message's data
 * entries are logged at debug level with key, value and runtime class, and each new registration
 * token is logged as it arrives.
 */
package com.calririo.connect.mobile.full.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("MessageListenerService", " ### onMessageReceived  " + remoteMessage);
        remoteMessage.getFrom();
        // A message with no data map ends the handler here, and entries whose value is null are
        // skipped inside the loop.
        final Map<String, String> data = remoteMessage.getData();
        if (null == data) {
            return;
        }
        for (Object key : data.keySet()) {
            final Object value = data.get(key);
            if (null != value) {
                Log.d("MessageListenerService", String.format("### key : %s  value : %s  type : (%s)", key, value.toString(), value.getClass().getName()));
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("MessageListenerService", " ### onNewToken  " + s);
    }
}
