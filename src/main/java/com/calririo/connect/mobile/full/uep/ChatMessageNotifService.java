/*
 * Delays chat message notifications. Each "MSG" start command arms a countdown timer keyed by
 * message id, and a "MSG_ACK" with state "SEEN" cancels that timer before it fires. When a timer
 * finishes, the message bundle becomes a system notification; if an object URL is given, the image
 * is downloaded on a background task first. Two maps hold the timer and the start id for each
 * message id and are updated together, and the service stops itself once no message is pending. A
 * static history keyed by title decides whether a notification uses the sounding "MSG" channel or
 * the silent "MSG_SILENT" one.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.calririo.connect.mobile.full.ConnectMeApplication;
import com.calririo.connect.mobile.full.InvisibleActivity;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import io.wax911.emojify.EmojiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatMessageNotifService extends Service {

    private final static String TAG = ChatMessageNotifService.class.getSimpleName();
    /**
     * Pending timer per message id; its key set is kept equal to mStartIdList's by addMessageId
     * and removeMessageId.
     */
    private Map<String, CountDownTimer> mCountDownTimerList;
    /**
     * Start id of the command that queued each message, handed to stopSelf(int) when that message
     * is cancelled; when this map is empty, nothing is pending.
     */
    private Map<String, Integer> mStartIdList;
    /**
     * Static, so the last notification time per title outlives a single service instance within
     * the process; this code only adds or overwrites entries.
     */
    private static Map<String, Date> mNotificationHistory = new HashMap<>();
    /**
     * Seconds that must pass since the last notification with the same title before a new one may
     * sound and vibrate.
     */
    private static final int NOTIFICATION_INTERVAL = 30;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both maps are created per instance, and onStartCommand always runs after onCreate, so
        // they are non-null there.
        mCountDownTimerList = new HashMap<>();
        mStartIdList = new HashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            return START_REDELIVER_INTENT;
        }
        Bundle data = intent.getExtras();
        if (data == null) {
            Log.e(TAG, "Intent.getExtras was not defined (null)");
            return START_REDELIVER_INTENT;
        }

        // A missing category, or any value other than "MSG" and "MSG_ACK", is ignored, and the
        // service keeps running.
        String category = data.getString("category");
        if (category != null) {
            switch (category) {
                case "MSG":
                    addMessageToQueue(startId, data);
                    break;
                case "MSG_ACK":
                    checkMessageACK(startId, data);
                    break;
            }
        }
        // Returned on every path, so the system redelivers the last intent if the process is
        // killed before the service stops itself.
        return START_REDELIVER_INTENT;
    }

    /**
     * A repeated message id overwrites both earlier entries for that id.
     */
    private void addMessageId(String messageId, int startId, CountDownTimer timer) {
        mCountDownTimerList.put(messageId, timer);
        mStartIdList.put(messageId, startId);
    }

    private void removeMessageId(String messageId) {
        mCountDownTimerList.remove(messageId);
        mStartIdList.remove(messageId);
    }

    /**
     * Only the state "SEEN" cancels the pending notification; other states leave its timer
     * running. When either map is empty, the method returns before the stop check, so such an ACK
     * never stops the service.
     */
    private void checkMessageACK(int startId, Bundle data) {
        String messageId = data.getString("data/messageId");
        String messageState = data.getString("data/messageState");

        if (messageId == null ||
                messageState == null ||
                mCountDownTimerList.isEmpty() ||
                mStartIdList.isEmpty())
            return;

        // a seen message no longer needs its pending notification
        if (messageState.equals("SEEN"))
            removeMessageFromQueue(messageId);
        // The service stops only once no other message is waiting for its delay.
        if (mStartIdList.isEmpty())
            stopSelf();
    }

    private void addMessageToQueue(int startId, Bundle data) {
        final String messageId = data.getString("data/messageId");
        String timeout = data.getString("data/displayTimeout");
        if (messageId == null)
            return;

        int timerTimeout = 1000; // default time before show notification
        if (timeout != null) {
            // Converts displayTimeout from seconds to milliseconds; for example, "5" gives 5000
            // ms. A non-numeric value makes Integer.valueOf throw NumberFormatException.
            timerTimeout = Integer.valueOf(timeout) * 1000;
        }

        // The tick interval is 1000 ms, but onTick is empty, so only onFinish has an effect.
        CountDownTimer timer = new CountDownTimer(timerTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Runs on the main thread once the delay ends; the message is then dropped from
                // both maps, and the service stops when no other message is waiting.
                sendChatNotification(data);
                removeMessageId(messageId);
                if (mStartIdList.isEmpty())
                    stopSelf();
            }
        };

        // The timer is registered before it starts, so an ACK that arrives at once can find and
        // cancel it.
        addMessageId(messageId, startId, timer);
        timer.start();
    }

    /**
     * Unknown ids are ignored. stopSelf(startId) stops the service only when startId is the most
     * recent start id, so with later commands outstanding the service keeps running.
     */
    private void removeMessageFromQueue(String messageId) {
        if (!mStartIdList.containsKey(messageId)) return;
        CountDownTimer timer = mCountDownTimerList.get(messageId);
        int startId = mStartIdList.get(messageId);
        timer.cancel();
        stopSelf(startId);
        removeMessageId(messageId);
    }

    /**
     * Only cancels the timers; the maps keep their entries.
     */
    private void cancelAllTimers() {
        for (CountDownTimer timer : mCountDownTimerList.values()) {
            timer.cancel();
        }
    }

    /**
     * Returns true when the key has no history, or when its last entry is more than 30 s old, and
     * records now in either case. Example: calls at t=0 s, t=20 s and t=45 s give true, false and
     * false, because each call resets the timestamp; a call at t=80 s gives true again.
     */
    private Boolean shouldShowNotification(String key) {
        Boolean shouldShowNotification = true;
        Date lastNotificationTime = mNotificationHistory.get(key);

        if(lastNotificationTime != null) {
            // Integer division truncates to whole seconds, so a gap of exactly 30 s still counts
            // as recent.
            long diff = (new Date().getTime() - lastNotificationTime.getTime()) / 1000;
            if(diff > NOTIFICATION_INTERVAL)
                shouldShowNotification = true;
            else
                shouldShowNotification = false;
        }
        mNotificationHistory.put(key, new Date());
        return shouldShowNotification;
    }

    private void sendChatNotification(Bundle data) {
        String title = data.getString("data/title");
        String message = data.getString("data/body");
        String tag = data.getString("data/conversationId");
        // All chat notifications share this id, and the conversation id serves as the tag, so a
        // new message in the same conversation replaces that conversation's earlier notification.
        int id = MessageListenerService.NOTIF_CHAT_MESSAGE_ID;
        // The history is updated before the null checks below, so a bundle without body or
        // conversation id still starts its title's 30 s window.
        Boolean shouldVibrateAndSound = shouldShowNotification(title);
        // The empty default selects the plain path; any non-empty value is fetched as an image
        // URL.
        String filename = data.getString("data/objectUrl", "");
        if (title == null ||
                message == null ||
                tag == null) return;
        message = EmojiUtils.emojify(message);
        if(!filename.isEmpty()){
            // The download runs off the main thread; the notification is posted later from
            // onPostExecute, after onFinish has already removed the message from both maps.
            generatePictureStyleNotification generatePictureStyleNotification = new generatePictureStyleNotification(this, title, message, tag, id, data, shouldVibrateAndSound, filename);
            generatePictureStyleNotification.execute();
        }else {
            sendNotification(title, message, tag, id, data, shouldVibrateAndSound, null);
            ConnectMeApplication.currentPath.contains(tag);
        }
    }

    /**
     * Shows a 3 s top banner over the current activity; tapping it sends the same kind of pending
     * intent as the notification. Nothing is shown when there is no current activity.
     */
    private void showBannerMessage(String title, String message, Bundle data) {
        Activity currentActivity = ((ConnectMeApplication) getApplicationContext()).getCurrentActivity();
        Log.d(TAG, "showBannerMessage" + currentActivity);
        if(currentActivity != null) {
            final PendingIntent pendingIntent = getPendingIntent(getIntent(data, false));
            Flashbar flashbar = new Flashbar.Builder(currentActivity)
                    .gravity(Flashbar.Gravity.TOP)
                    .duration(3000)
                    .title(title)
                    .titleColor(ContextCompat.getColor(this, R.color.colorTextWhite))
                    .messageColor(ContextCompat.getColor(this, R.color.colorTextWhite))
                    .backgroundColorRes(R.color.colorPrimaryDark)
                    .message(message)
                    .listenBarTaps(new Flashbar.OnTapListener() {
                        @Override
                        public void onTap(Flashbar flashbar) {
                            try {
                                // Fires the pending intent, which opens WebAppActivity with the
                                // message extras.
                                getApplicationContext().startIntentSender(pendingIntent.getIntentSender(), null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            flashbar.dismiss();
                        }
                    })
                    .vibrateOn(Flashbar.Vibration.SHOW)
                    .enableSwipeToDismiss()
                    .enterAnimation(FlashAnim.with(this)
                            .animateBar()
                            .duration(750)
                            .alpha()
                            .overshoot())
                    .exitAnimation(FlashAnim.with(this)
                            .animateBar()
                            .duration(400)
                            .accelerateDecelerate())
                    .build();
            flashbar.show();
        }
    }

    /**
     * Builds the content intent and a reply action, picks the channel from the sound decision, and
     * posts under the (tag, id) pair, replacing any notification with the same pair.
     */
    private void sendNotification(String title, String message, String tag, int id, Bundle data,
                                  boolean shouldVibrateAndSound, Bitmap picture) {
        Log.d(TAG, " >>> sendNotification " + tag);

        PendingIntent pendingIntent;
        startApp(data);
        Intent intent = getIntent(data, false);
        pendingIntent = getPendingIntent(intent);
        Notification notification = null;

        // From Android O on, sound and vibration come from the channel, so a silent notification
        // is routed to "MSG_SILENT" instead.
        String channelId = "MSG";
        if(!shouldVibrateAndSound)
            channelId = "MSG_SILENT";

        Notification.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create Pending Intents.
            Notification.Action replyAction =
                    new Notification.Action.Builder(
                            null,
                            getText(R.string.reply),
                            getPendingIntent(getIntent(data, true))).build();

            notificationBuilder = new Notification.Builder(getApplicationContext(), channelId)
            .addAction(replyAction)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setChannelId(channelId)
            .setAutoCancel(true);

            if(picture != null)
                notificationBuilder = notificationBuilder.setLargeIcon(picture)
                    .setStyle(new Notification.BigPictureStyle()
                            .bigPicture(picture)
                            .bigLargeIcon((Bitmap) null));

            notification = notificationBuilder.build();
        } else {
            notificationBuilder = new Notification.Builder(getApplicationContext())
            .addAction(0, getText(R.string.reply), getPendingIntent(getIntent(data, true)))
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
            if(picture != null)
                notificationBuilder = notificationBuilder.setLargeIcon(picture)
                    .setStyle(new Notification.BigPictureStyle()
                            .bigPicture(picture)
                            .bigLargeIcon((Bitmap) null));

            // Before Android O there are no channels, so sound and vibration are chosen on the
            // builder: defaults when allowed, no vibration otherwise.
            if(shouldVibrateAndSound)
                notification = notificationBuilder.setDefaults(Notification.DEFAULT_ALL).build();
            else
                notification = notificationBuilder.setVibrate(null).build();
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(tag, id, notification);
    }

    /**
     * Launches InvisibleActivity only when all three hold: Bluetooth A2DP is off or the audio
     * service is unavailable, no activity is current, and WebAppActivity is not active.
     */
    private void startApp(Bundle data) {
        Log.d(TAG, " +++ startApp");
        Activity activity = ((ConnectMeApplication) getApplicationContext()).getCurrentActivity();
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if ((audio == null || !audio.isBluetoothA2dpOn()) &&
                activity == null && !WebAppActivity.isActive) {
            Log.d(TAG, " +++ startApp");
            Intent intent = getBackgroundIntent(data);
            startActivity(intent);
        }
    }

    /**
     * The intent carries the whole message bundle to WebAppActivity; the action passed to the
     * constructor is replaced right away by the unique one.
     */
    private Intent getIntent(Bundle data, boolean isReply) {
        // a unique action keeps each pending intent distinct
        Intent intent = new Intent("com.calririo.connect.receiver.ACTION_REPLY")
                .setAction("ACTION_" + System.nanoTime())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .setClass(this, WebAppActivity.class)
                .putExtras(data);
        if (isReply)
            intent.putExtra("reply_action", true);
        return intent;
    }


    private Intent getBackgroundIntent(Bundle data) {
        return new Intent(this, InvisibleActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Pending intents are matched by action, so the unique action makes each call yield its own
     * PendingIntent even with request code 0. Without it, FLAG_UPDATE_CURRENT would rewrite the
     * extras of earlier notifications.
     */
    private PendingIntent getPendingIntent(Intent intent) {
        return PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Timers are cancelled first, so none can post a notification after the service is
        // destroyed.
        cancelAllTimers();
        super.onDestroy();
    }

    /**
     * Inner class, so onPostExecute can call the outer service's sendNotification. doInBackground
     * loads the bitmap on a worker thread, and onPostExecute posts on the main thread; a failed
     * download yields a plain notification.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String title, message, imageUrl, tag;
        int id;
        Bundle data;
        boolean shouldVibrateAndSound;

        public generatePictureStyleNotification(Context context, String title, String message, String tag, int id, Bundle data, boolean shouldVibrateAndSound, String imageUrl) {
            super();
            this.mContext = context;
            this.title = title;
            this.message = message;
            this.imageUrl = imageUrl;
            this.tag = tag;
            this.id = id;
            this.data = data;
            this.shouldVibrateAndSound = shouldVibrateAndSound;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            try {

                // The stream is opened through the Firebase Performance wrapper, so the request is
                // traced.
                URL url = new URL(this.imageUrl);
                in = FirebasePerfUrlConnection.openStream(url);

                // Returns null if the stream cannot be decoded; the stream is closed either way.
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a malformed URL or an I/O error.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result makes sendNotification skip the big-picture style.
            sendNotification(title, message, tag, id, data, shouldVibrateAndSound, result);
        }
    }
}
