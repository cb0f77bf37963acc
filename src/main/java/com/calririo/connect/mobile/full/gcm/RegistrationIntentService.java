/*
 * On each started intent, asks Firebase Messaging for the registration token without blocking.
 * When the task succeeds, it sends a local broadcast with action RegistrationReceiver.ACTION_RECV
 * carrying status true, the token under gcm_token and the starting intent's extras. A failed task
 * is only logged as a warning, so listeners hear of successes alone.
 */
package com.calririo.connect.mobile.full.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches the FCM registration token and broadcasts it locally.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentSvc";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The listener runs when the task completes, which can be after onHandleIntent has
        // returned, so the starting intent is captured as a final parameter for use inside it.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        Log.d("MessageListenerService", " ### TOKEN token " + token);

                        final Intent enableIntent = new Intent(RegistrationReceiver.ACTION_RECV);
                        enableIntent.putExtra("status", true);
                        enableIntent.putExtra("gcm_token", token);

                        // Caller extras are copied after status and gcm_token, so a caller extra
                        // with either key replaces the value set above.
                        if (null != intent && null != intent.getExtras()) {
                            enableIntent.putExtras(intent.getExtras());
                        }

                        LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(enableIntent);
                    }
                });

    }
}
