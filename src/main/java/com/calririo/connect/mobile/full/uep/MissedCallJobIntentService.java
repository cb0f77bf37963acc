/*
 * Turns a missed-call push payload into one summary notification. Work given to enqueueWork runs
 * onHandleWork in the background, which passes MISSED_CALL bundles to setMissedCallNotification. A
 * positive count posts or replaces the notification under the MISSED_CALL tag and a fixed id,
 * while zero or a negative count cancels it. Tapping it opens WebAppActivity with the original
 * payload.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;

/**
 * This class is responsible to receive the Missed calls and generate a notification for them
 * that opens the app.
 */
public class MissedCallJobIntentService extends JobIntentService {
    private static final String TAG = "MissedCallJobIntent";
    /**
     * Used both as the category value that is matched and as the notification tag, so posting and
     * cancelling hit the same tag and id.
     */
    public static final String MISSED_CALL = "MISSED_CALL";

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 2345;

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.e(TAG, "Intent.getExtras was not defined (null)");
            return;
        }


        // A null or other category is ignored.
        String category = bundle.getString("category");
        if (category != null) {
            switch (category) {
                case MISSED_CALL: {
                    setMissedCallNotification(bundle);
                }
                break;
            }
        }
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MissedCallJobIntentService.class, JOB_ID, work);
    }

    private void setMissedCallNotification(Bundle bundle) {
        String amount = bundle.getString("data/amount");
        if (amount == null) {
            return;
        }
        // amount must be a decimal integer string. Example: "1" shows the singular text, "3" shows
        // the plural text formatted with 3, and "0" cancels the notification.
        int notificationCount = Integer.parseInt(amount);
        if (notificationCount > 0) {
            updateMissedCallNotification(bundle, notificationCount);
        } else {
            removeMissedCallNotification();
        }
    }

    private void removeMissedCallNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(MISSED_CALL, MessageListenerService.NOTIF_BACKEND_MISSED_CALL_ID);
    }

    private void updateMissedCallNotification(Bundle bundle, int notificationCount) {
        Notification myNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            myNotification = new Notification.Builder(getApplicationContext(), "MSG")
                    .setContentTitle(getString(R.string.missed_calls))
                    .setContentText((notificationCount == 1) ? getString(R.string.missed_calls_singular) : String.format(getString(R.string.missed_calls_plural), notificationCount))
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setContentIntent(getPendingIntent(getIntent(bundle)))
                    .setChannelId("MSG")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();
        } else {
            myNotification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.missed_calls))
                    .setContentText((notificationCount == 1) ? getString(R.string.missed_calls_singular) : String.format(getString(R.string.missed_calls_plural), notificationCount))
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setContentIntent(getPendingIntent(getIntent(bundle)))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(MISSED_CALL, MessageListenerService.NOTIF_BACKEND_MISSED_CALL_ID, myNotification);
    }

    /**
     * The action is made unique with System.nanoTime, so each intent differs under filterEquals
     * and gets its own PendingIntent instead of updating an earlier one.
     */
    private Intent getIntent(Bundle bundle) {
        return new Intent(getApplicationContext(), WebAppActivity.class)
                .setAction("ACTION_" + System.nanoTime())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtras(bundle);
    }

    private PendingIntent getPendingIntent(Intent intent) {
        // Request code 0 is shared, but the unique action keeps each PendingIntent separate, so
        // FLAG_UPDATE_CURRENT only matters for an identical intent.
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
