/*
 * Turns chat push messages into per-conversation notifications on a background job thread.
 * enqueueWork queues an intent under JOB_ID, and onHandleWork sends category MSG through
 * addMessageToQueue and sendChatNotification. Category MSG_ACK with state SEEN leads to a removal
 * from the per-instance timer map instead. sendChatNotification uses a process-wide history to
 * decide whether the alert makes sound. It posts nothing while the application reports itself open
 * or while a title, body or conversation id is missing. sendNotification may first launch an
 * invisible activity, then builds the notification with a tap intent and a Reply action, both
 * opening WebAppActivity with the message extras.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.calririo.connect.mobile.full.ConnectMeApplication;
import com.calririo.connect.mobile.full.InvisibleActivity;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;

import io.wax911.emojify.EmojiUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationJobIntentService extends JobIntentService {

    /**
     * Holds timers keyed by message id and is created anew for each service instance in onCreate.
     * In this class, entries are removed by message id when a SEEN acknowledgement arrives.
     */
    private Map<String, CountDownTimer> mCountDownTimerList;
    /**
     * Job id passed with every enqueueWork call for this service.
     */
    static final int JOB_ID = 1234;
    private static String TAG = "ChatMessageNotifService";
    private static final int NOTIFICATION_INTERVAL = 30;//seconds

    /**
     * Static, so the last-alert time per title outlives service instances and is shared by all of
     * them within the process. Nothing here removes entries, so the map grows by one per distinct
     * title.
     */
    private static Map<String, Date> mNotificationHistory = new HashMap<String, Date>();

    @Override
    public void onCreate() {
        super.onCreate();
        mCountDownTimerList = new HashMap<String, CountDownTimer>();
    }

    private void removeMessageId(String messageId) {
        mCountDownTimerList.remove(messageId);
    }

    private void checkMessageACK(Bundle messageData) {
        String msgId = messageData.getString("data/messageId");
        String messageState = messageData.getString("data/messageState");
        if (messageState != null && messageState.equals("SEEN")) {
            removeMessageFromQueue(msgId);
        }
    }

    private void addMessageToQueue(Bundle messageData) {

        String messageId = messageData.getString("data/messageId");
        String displayTimeout = messageData.getString("data/displayTimeout");
        // A message without an id is dropped before any notification is built.
        if (messageId == null) {
            return;
        }
        sendChatNotification(messageData);
    }

    private void removeMessageFromQueue(String messageId) {
        removeMessageId(messageId);
    }

    /**
     * Returns true when no earlier alert exists for this title or the last one is more than
     * NOTIFICATION_INTERVAL seconds old, and records now as the new time either way. Because a
     * silent hit also resets the clock, one title messaging every 20 seconds stays silent after
     * the first: 0 s sounds, 20 s is silent (20 is not above 30), and 40 s is silent (20 since the
     * last).
     */
    private Boolean shouldShowNotification(String title) {
        Boolean shouldShow = true;
        Date lastNotificationDate = mNotificationHistory.get(title);
        if (lastNotificationDate != null) {
            // Integer division drops the fraction, so 30.9 seconds counts as 30 and is still not
            // above the interval.
            long seconds = (new Date().getTime() - lastNotificationDate.getTime()) / 1000;
            shouldShow = seconds >  NOTIFICATION_INTERVAL;
        }

        mNotificationHistory.put(title, new Date());
        return shouldShow;
    }

    private void sendChatNotification(Bundle messageData) {
        String title = messageData.getString("data/title");
        String body = messageData.getString("data/body");
        String conversationId = messageData.getString("data/conversationId");

        // The history is updated even when nothing is posted below, so a suppressed message still
        // restarts the quiet interval for its title.
        boolean shouldShow = shouldShowNotification(title);

        if (!ConnectMeApplication.applicationOpened && title != null && body != null && conversationId != null) {
            // The conversation id is used as the notification tag with a fixed id, so each
            // conversation keeps one notification that is replaced by newer messages.
            sendNotification(title, EmojiUtils.emojify(body), conversationId, MessageListenerService.NOTIF_CHAT_MESSAGE_ID, messageData, shouldShow);
        }
    }

    private void sendNotification(String title, String message, String tag, int id, Bundle messageData, boolean shouldShow) {

        Log.d(TAG, " >>> sendNotification " + tag);
        Notification notification;
        startApp(messageData);
        // This is the tap intent, without the reply flag, and the Reply action below builds its
        // own. The unique actions keep the two PendingIntents distinct despite their shared
        // request code 0.
        PendingIntent pendingIntent = getPendingIntent(getIntent(messageData, false));


        // From Android O, sound is chosen by channel: MSG for an alerting notification, and
        // MSG_SILENT when the same title alerted within the interval.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String msgChannel;
            if (shouldShow) {
                msgChannel = "MSG";
            }
            else {
                msgChannel = "MSG_SILENT"; //do not make sound
            }

            Notification.Action action = new Notification.Action.Builder(null, getText(R.string.reply),
                    getPendingIntent(getIntent(messageData, true))).build();
            notification = new Notification.Builder(getApplicationContext(), msgChannel)
                    .addAction(action)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setContentIntent(pendingIntent)
                    .setChannelId(msgChannel)
                    .setAutoCancel(true)
                    .build();

        }
        else {
            // Before O there are no channels, so sound is set on the builder. DEFAULT_ALL adds the
            // default sound, vibration and lights, while the quiet branch sets no defaults.
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .addAction(0, getText(R.string.reply),
                            getPendingIntent(getIntent(messageData, true)))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            if (shouldShow) {
                notification = builder.setDefaults(Notification.DEFAULT_ALL)
                        .build();
            } else {
                notification = builder.setVibrate(null)
                        .build();
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(tag, id, notification);
    }

    private void startApp(Bundle messageData) {
        ConnectMeApplication application = (ConnectMeApplication) getApplicationContext();
        Activity currentActivity = application.getCurrentActivity();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A null AudioManager counts as Bluetooth off, so the launch decision then rests on the
        // activity checks alone.
        boolean bluetoothOff = audioManager == null || !audioManager.isBluetoothA2dpOn();

        if (bluetoothOff && currentActivity == null && !WebAppActivity.isActive) {
            startActivity(getBackgroundIntent(messageData));
        }
    }

    private Intent getBackgroundIntent(Bundle messageData) {
        return new Intent(this, InvisibleActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private Intent getIntent(Bundle messageData, boolean isReplyAction) {
        // setAction replaces the action given to the constructor, and setClass then targets
        // WebAppActivity explicitly. The nanoTime action keeps each intent distinct for
        // PendingIntent matching.
        Intent intent = new Intent("com.calririo.connect.receiver.ACTION_REPLY")
                .setAction("ACTION_" + System.nanoTime())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .setClass(this, WebAppActivity.class)
                .putExtras(messageData);

        if (isReplyAction) {
            // Marks the Reply button's intent; apart from this extra, the tap intent and the reply
            // intent carry the same message extras.
            intent.putExtra("reply_action", true);
        }

        return intent;
    }

    private PendingIntent getPendingIntent(Intent intent) {
        // Request code 0 is shared by both PendingIntents, so only the unique action in getIntent
        // stops FLAG_UPDATE_CURRENT from merging them.
        int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

        return PendingIntent.getActivity(getApplicationContext(), 0, intent, flags);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // verification
        if(intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            return;
        }

        Bundle messageData = intent.getExtras();
        if(messageData == null) {
            Log.e(TAG, "Intent.getExtras was not defined (null)");
            return;
        }

        String category = messageData.getString("category");
        // Other or missing categories are ignored, and the work item simply ends, because
        // JobIntentService needs no explicit stop.
        if(category != null) {
            switch (category) {
                case "MSG":
                    addMessageToQueue(messageData);
                   break;
                case "MSG_ACK":
                    checkMessageACK(messageData);
                   break;
               default:
                   break;
            }
        }

    }

    public static void enqueueWork(Context context, Intent work) {
        // Entry point for callers: the work is queued to this service under JOB_ID and handled
        // later in onHandleWork on a background thread.
        enqueueWork(context, NotificationJobIntentService.class, JOB_ID, work);
    }

}
