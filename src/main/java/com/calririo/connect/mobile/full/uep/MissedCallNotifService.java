/*
 * Shows, updates or clears a single missed-call notification from a message bundle handed to this
 * started service. onStartCommand checks the intent and its extras. Only for the MISSED_CALL
 * category does it pass the bundle to setMissedCallNotification, which reads the count. A positive
 * count posts or replaces the notification under tag MISSED_CALL and a fixed id, while zero or
 * less cancels it. Tapping the notification opens WebAppActivity with the same extras.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;

public class MissedCallNotifService extends Service {

    private static final String TAG = "MissedCallNotifService";
    public static final String MISSED_CALL = "MISSED_CALL";
    
    public MissedCallNotifService() {
        super();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // verification
        if(intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            stopSelf();
            return START_STICKY;
        }
        
        Bundle messageData = intent.getExtras();
        
        if(messageData == null) {
            Log.e(TAG, "Intent.getExtras was not defined (null)");
            stopSelf();
            return START_STICKY;
        }
        
        // Only the "MISSED_CALL" category is acted on; any other or missing category is ignored.
        // The service stops once the work is done.
        String category = messageData.getString("category");
        if(category != null) {
            switch (category) {
                case MISSED_CALL:
                    setMissedCallNotification(messageData);
                    break;
                default:
                    break;
            }
        }

        // stopSelf(startId) stops the service only if no newer start request has arrived in the
        // meantime, so a second message delivered during this one is not cut short.
        stopSelf(startId);
        return START_STICKY;
    }

    private void setMissedCallNotification(Bundle messageData) {

        String missedCallCount = messageData.getString("data/amount");
        if(missedCallCount == null) {
            return;
        }
        
        // The amount arrives as a string, and text that is not a whole number makes parseInt throw
        // NumberFormatException, which is not caught here. For example, "3" posts the plural text,
        // "1" the singular text and "0" cancels the notification.
        int count = Integer.parseInt(missedCallCount);
        if (count > 0) {
            updateMissedCallNotification(messageData, count);
        } else {
            removeMissedCallNotification();
        }
        
     }
    
    private void removeMissedCallNotification() {
        // Tag MISSED_CALL plus this id must match the pair used in updateMissedCallNotification, or
        // the cancel misses it.
        int id = MessageListenerService.NOTIF_BACKEND_MISSED_CALL_ID;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MISSED_CALL, id);
    
    }
    
    private void updateMissedCallNotification(Bundle messageData, int count) {
        
        Notification notification;
        int id = MessageListenerService.NOTIF_BACKEND_MISSED_CALL_ID;

        // From Android O a notification needs a channel, so this branch builds on channel "MSG".
        // Older versions have no channels and use the plain builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When count is above one, the text is the plural resource formatted with the count,
            // so 4 fills the plural pattern with 4. Exactly one uses the singular resource.
            // setAutoCancel removes the notification once it is tapped.
            notification = new Notification.Builder(getApplicationContext(), "MSG")
                    .setContentTitle(getString(R.string.missed_calls))
                    .setContentText(count > 1 ? String.format(getString(R.string.missed_calls_plural), count) : getString(R.string.missed_calls_singular))
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setContentIntent(getPendingIntent(getIntent(messageData)))
                    .setChannelId("MSG")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();
        }
        else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.missed_calls))
                    .setContentText(count > 1 ? String.format(getString(R.string.missed_calls_plural), count) : getString(R.string.missed_calls_singular))
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setContentIntent(getPendingIntent(getIntent(messageData)))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same tag and id replaces an existing missed-call notification instead
        // of adding a second one.
        notificationManager.notify(MISSED_CALL, id, notification);
    }

    private Intent getIntent(Bundle messageData) {
        Context context = getApplicationContext();
        // A new action from System.nanoTime makes each intent differ under Intent.filterEquals.
        // The PendingIntent built from it is therefore a new one, not an update of an earlier one
        // that carries old extras.
        Intent intent = new Intent(context, WebAppActivity.class)
                .setAction("ACTION_" + System.nanoTime())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtras(messageData);

        return intent;
    }
    
    private PendingIntent getPendingIntent(Intent intent) {
        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 is shared by every PendingIntent here, and the unique action from
        // getIntent is what keeps them apart. Without it, FLAG_UPDATE_CURRENT would overwrite the
        // extras of a matching PendingIntent.
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, flags);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }
}
