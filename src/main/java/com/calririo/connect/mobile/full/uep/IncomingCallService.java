/*
 * Runs the ringing phase of an incoming call. A RINGER start posts a foreground call notification
 * with Answer and Decline actions, opens the web app call screen two seconds later, rings or
 * vibrates by ringer mode and starts a 30 second timeout. A matching HANGUP, the timeout, the
 * connectivity check or a Decline tap through ActionReceiver stops the service, and onDestroy then
 * closes the call screen and releases audio, vibration, the timer and the pending launch. The
 * first accepted RINGER stores the call data in mData for the notification builders and the HANGUP
 * match. WebAppReadyReceiver, registered only for an accepted call, starts the ring when the web
 * app is ready or silences it on a stop-call broadcast.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.ConnectMeApplication;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.UEPSelectorActivity;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;
import com.calririo.connect.mobile.full.model.User;

/**
 * Registered as its own focus listener only by the pre-O focus request in playRingTone.
 */
public class IncomingCallService extends Service implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "IncomingCallService";
    /**
     * In milliseconds for CountDownTimer; when it runs out the call counts as missed and the
     * service stops.
     */
    private static final int INCOMING_CALL_TIMEOUT = 30000; // 30sec
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until the first accepted RINGER; every builder that reads it runs after it is set.
     */
    private Bundle mData;
    private Vibrator mVibrator;
    private Ringtone mRingtone;
    private AudioManager mAudioManager;
    private WebAppReadyReceiver mWebAppReadyReceiver;
    private CountDownTimer mCountDownTimer;
    private NotificationManager mNotificationManager;
    private User mUser;
    /**
     * True from an accepted RINGER until cancelRinging; it skips duplicate RINGERs and picks the
     * HANGUP branch.
     */
    private boolean mIsRinging = false;
    private boolean mIsPlaying = false;
    private AudioFocusRequest mAudioFocusRequest;
    /**
     * Kept so onDestroy can drop the delayed call-screen launch.
     */
    private Handler mLaunchHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * mUser is read once per instance; if it is null, every RINGER stops the service. The timer is
     * built here but started only in handleIncomingCall.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mRingtone = RingtoneManager.getRingtone(this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        UserManager userManager = new UserManager(this);
        mUser = userManager.getCurrentUser();
        initTimer();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(MessageListenerService.NOTIF_CATEGORY_PRE_CALL, MessageListenerService.NOTIF_PRE_CALL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents or extras return START_NOT_STICKY. Every handled category returns
        // START_STICKY, and a sticky restart with no pending start delivers a null intent that
        // ends at the first check.
        int status = START_NOT_STICKY;

        if (intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            return status;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.e(TAG, "Intent.getExtras() was not defined (null)");
            return status;
        }

        String category = bundle.getString("category");
        Log.e(TAG, "Category : " + category);
        // Switching on a null String throws NullPointerException, so the extras need a category;
        // an unknown category does nothing but still returns START_STICKY.
        switch (category) {
            case "RINGER": {
                handleIncomingCall(bundle);
            }
            break;
            case "HANGUP": {
                handleHangUp(bundle, startId);
            }
            break;
        }
        return START_STICKY;
    }

    /**
     * One receiver instance is registered for both actions; one unregisterReceiver call in
     * deInitReceiver removes both filters.
     */
    private void initReceiver() {
        Log.d(TAG, "++++ initReceiver");
        IntentFilter intentWebAppFilter = new IntentFilter("com.calririo.connect.mobile.full.uep.action.WEB_APP_READY");
        IntentFilter intentStopCallFilter = new IntentFilter("com.calririo.connect.mobile.full.uep.action.ACTION_STOP_CALL");
        mWebAppReadyReceiver = new WebAppReadyReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mWebAppReadyReceiver, intentWebAppFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mWebAppReadyReceiver, intentStopCallFilter);
    }

    private void deInitReceiver() {
        Log.d(TAG, "++++ deInitReceiver");
        // When no RINGER reached initReceiver, the field is null and nothing is unregistered.
        if (mWebAppReadyReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mWebAppReadyReceiver);
        }
    }

    private void handleIncomingCall(Bundle bundle) {
        Log.d(TAG, "++++ handleIncomingCall" + bundle);
        // A WebAppActivity that already has a session causes the call to be ignored; no state
        // changes and the service is not stopped.
        Activity activity = ((ConnectMeApplication) getApplicationContext()).getCurrentActivity();
        if (activity != null && activity instanceof WebAppActivity) {
            if (((WebAppActivity) activity).hasSession()) {
                Log.d(TAG, "++++ SKIP CALL");
                return;
            }
        }

        if (mUser != null) {
            // A second RINGER during a ring is skipped and keeps the first call's data, so a later
            // HANGUP is matched against the ringing call's callId.
            if (mIsRinging) {
                Log.d(TAG, "++++ SKIP CALL mIsRinging " + mIsRinging);
                return;
            }

            // mData and mIsRinging are set before the connectivity check, because callIsMissed
            // reads the caller name and recipient from mData.
            mData = bundle;

            mIsRinging = true;
            // Example: a user with an empty IMRI number and neither 4G nor Wi-Fi gets a
            // missed-call notice, and the service stops without ringing.
            if (mUser.getUEPImriNumber().isEmpty() && !Utils.is4GorWifiConnected(this)) {
                callIsMissed(true);
                Log.d(TAG, "++++ is4GorWifiConnected && getUEPImriNumber isEmpty");
                return;
            }

            Log.d(TAG, "++++ startRinger ");

            // Registered before ringing, so a WEB_APP_READY that arrives later can start the
            // ringtone.
            initReceiver();
            final Intent notIntent = getRingerIntent();
            mLaunchHandler = new Handler(Looper.getMainLooper());
            // The call screen opens 2 s after the foreground notification is posted, unless the
            // service is destroyed first.
            mLaunchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(notIntent);                   //launch the new layout
                }
            }, 2000);
            // Runs right after the post, so the foreground notification comes about 2 s before the
            // call screen opens.
            bringToForeground(notIntent);

            // Rings now unless the current activity is a WebAppActivity whose web app is not
            // ready; then the ring waits for WEB_APP_READY. Example: a null activity rings at
            // once.
            if (activity == null || !(activity instanceof WebAppActivity)
                    || ((WebAppActivity) activity).isWebAppReady()) {
                playRingTone();
            }
            // Started on every accepted call; if nothing stops the service first, onFinish calls
            // callIsMissed(false) after 30 s.
            mCountDownTimer.start();
        } else {
            stopSelf();
        }
    }

    /**
     * While ringing, only a HANGUP with the ringing call's callId stops the service, and
     * stopSelf() ignores later starts; a callId missing on both sides compares as "" and matches.
     * Example: ringing "a" and HANGUP "b" is ignored. When not ringing, stopSelf(startId) stops
     * only if no newer start arrived.
     */
    private void handleHangUp(Bundle bundle, int startId) {
        if (mIsRinging) {
            if (mData != null && bundle.getString("data/callId", "").equals(mData.getString("data/callId", ""))) {
                stopSelf();
            }
        } else {
            stopSelf(startId);
        }
    }

    /**
     * Builds three pending intents: the content and full-screen intent opens the call screen,
     * Answer opens it with take_call set, and Decline broadcasts the call extras to
     * ActionReceiver.
     */
    private void bringToForeground(Intent notIntent) {
        final long[] vPattern = {0, 1000, 50, 0, 50, 0, 1000};

        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, notIntent, flags);

        Intent answerIntent = getAnswerIntent();
        // Both activity PendingIntents use request code 0 but differ by action ("FULL_INTENT"
        // versus "ANSWER_CALL"), so they stay separate instead of one replacing the other.
        PendingIntent answerNotificationIntent = PendingIntent.getActivity(this, 0, answerIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        Intent hangupIntent = new Intent(this, ActionReceiver.class)
                .putExtras(mData)
                .setAction("com.calririo.connect.mobile.full.uep.action.ACTION_STOP_CALL");
        // PendingIntent.getBroadcast sends a normal broadcast, not a LocalBroadcastManager one, so
        // a Decline tap reaches ActionReceiver but not WebAppReadyReceiver; FLAG_UPDATE_CURRENT
        // puts this call's extras into an existing decline intent.
        PendingIntent hangUpIntent = PendingIntent.getBroadcast(this, 1200, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action acceptCallAction = new Notification.Action.Builder(R.drawable.ic_phone, "Answer", answerNotificationIntent).build();
        Notification.Action declineCallAction = new Notification.Action.Builder(R.drawable.ic_hangup, "Decline", hangUpIntent).build();
        Notification notification = null;

        // From API 26 the "RINGER" channel's settings control importance and vibration; before
        // that, the notification itself carries the vibration pattern and public visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(getApplicationContext(), "RINGER")
                    .setContentTitle(getText(R.string.incoming_call))
                    .setContentText(String.format(getString(R.string.from), getCallerName()))
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setChannelId("RINGER")
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory("call")
                    .addAction(declineCallAction)
                    .addAction(acceptCallAction)
                    .setFullScreenIntent(notificationIntent, true)
                    .setAutoCancel(true)
                    .build();
        } else {
            notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(getText(R.string.incoming_call))
                    .setContentText(String.format(getString(R.string.from), getCallerName()))
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(notificationIntent)
                    .setVibrate(vPattern)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .addAction(acceptCallAction)
                    .addAction(declineCallAction)
                    .setCategory("call")
                    .setFullScreenIntent(notificationIntent, true)
                    .setAutoCancel(true)
                    .build();
        }
        // This call must happen soon after the service starts in the foreground, or the platform
        // may stop the app.
        startForeground(MessageListenerService.NOTIF_INCOMING_CALL_ID, notification);
    }

    /**
     * Plays the ringtone and/or vibrates depending on the ringer mode
     */
    private void playRingTone() {

        // mIsPlaying is never reset, so this service instance rings at most once.
        if (!mIsPlaying) {
            mIsPlaying = true;

            // Vibrator patterns alternate off and on times in ms, starting with off, so one cycle
            // is a 1000 ms buzz followed by 1100 ms without vibration (the zero pulses add none),
            // 2100 ms in total.
            final long[] vPattern = {0, 1000, 50, 0, 50, 0, 1000};
            boolean doPlayRingtone = false;
            boolean doVibrate = false;

            // Silent mode does nothing and vibrate mode only vibrates. Normal mode rings, and it
            // also vibrates below API 23 or when "vibrate_when_ringing" is 1. Any other value both
            // rings and vibrates.
            switch (mAudioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.d(TAG, "playRingTone RINGER_MODE_SILENT ");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    doVibrate = true;
                    Log.d(TAG, "playRingTone RINGER_MODE_VIBRATE ");
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    Log.d(TAG, "playRingTone RINGER_MODE_NORMA ");
                    doPlayRingtone = true;
                    try {
                        doVibrate = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.getInt(getContentResolver(), "vibrate_when_ringing") == 1;
                    } catch (Settings.SettingNotFoundException exception) {
                        Log.e(TAG, exception.getMessage(), exception);
                        // A missing setting falls back to vibrating.
                        doVibrate = true;
                    }

                    break;
                default:
                    doPlayRingtone = true;
                    doVibrate = true;
                    break;
            }
            // RingtoneManager.getRingtone can return null when no default ringtone loads, so the
            // ring is skipped then.
            if (doPlayRingtone && mRingtone != null && !mRingtone.isPlaying()) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                // On O and later the request is kept in a field so cancelRinging can abandon that
                // same request; older versions use the listener form and switch to ringtone mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    mAudioFocusRequest = new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(audioAttributes)
                            .build();
                    mAudioManager.requestAudioFocus(mAudioFocusRequest);
                } else {
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
                    mAudioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                // Attributes are set before play so the ringtone plays with ringtone usage rather
                // than the default stream.
                mRingtone.setAudioAttributes(audioAttributes);
                mRingtone.play();
            }
            if (mVibrator != null && doVibrate) {
                // Vibrate with the pattern, repeating from the start
                mVibrator.vibrate(vPattern, 0);
            }
        }
    }

    private void initTimer() {
        // Ticks each 1000 ms with an empty onTick; only onFinish has an effect.
        mCountDownTimer = new CountDownTimer(INCOMING_CALL_TIMEOUT, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                callIsMissed(false);
            }
        };

    }

    /**
     * Cancelling a timer that never started or has already finished has no effect, so onDestroy
     * and the stop-call broadcast can both call it.
     */
    public void cancelTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * Opens WebAppActivity with the call data, answer_call and wait_call set and the user's IMRI
     * number; it needs mData and mUser to be set.
     */
    private Intent getRingerIntent() {
        return new Intent(this, WebAppActivity.class)
                .putExtras(mData)
                .putExtra("answer_call", true)
                .putExtra("wait_call", true)
                .putExtra("imri_number", mUser.getUEPImriNumber())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .setAction("FULL_INTENT");
    }

    /**
     * Matches getRingerIntent but adds take_call and the "ANSWER_CALL" action, which the Answer
     * action uses.
     */
    private Intent getAnswerIntent() {
        return new Intent(this, WebAppActivity.class)
                .putExtras(mData)
                .putExtra("answer_call", true)
                .putExtra("wait_call", true)
                .putExtra("take_call", true)
                .putExtra("imri_number", mUser.getUEPImriNumber())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .setAction("ANSWER_CALL");
    }

    /**
     * Tapping the notice opens UEPSelectorActivity in a new task.
     */
    private void sendMissedToBadConnectivity() {
        Intent intent = new Intent(this, UEPSelectorActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = String.format(getString(R.string.missed_call_from), getCallerName());
        String errorMessage = getString(R.string.err_missed_call_network_limitation);
        int flags = PendingIntent.FLAG_MUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        Notification missedNotification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            missedNotification = new Notification.Builder(getApplicationContext(), "RINGER")
                    .setContentTitle(title)
                    .setContentText(errorMessage)
                    .setSmallIcon(android.R.drawable.sym_call_missed)
                    .setChannelId("RINGER")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        } else {
            missedNotification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(errorMessage)
                    .setSmallIcon(android.R.drawable.sym_call_missed)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();
        }

        // Tagged with the recipient, so there is one missed notice per recipient. An empty
        // recipient shares a single slot.
        mNotificationManager.notify(getCallerId(), MessageListenerService.NOTIF_BAD_CONNECTIVITY, missedNotification);
    }

    private String getCallerName() {
        // Returns "" when the key is absent; mData must already be set.
        return mData.getString("data/callerIdName", "");
    }

    private String getCallerId() {
        return mData.getString("recipient", "");
    }

    /**
     * Both the timeout (false) and the connectivity check (true) end here; stopSelf leads to
     * onDestroy, which does the cleanup.
     */
    private void callIsMissed(boolean isMissedToBadNetwork) {
        Log.d(TAG, "++++ callIsMissed");
        if (isMissedToBadNetwork) {
            sendMissedToBadConnectivity();
        }
        stopSelf();
    }

    /**
     * Focus changes are ignored, so a focus loss does not stop the ring.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void onDestroy() {
        // Closes the call screen and drops the receiver first, then stops the ring, the timer and
        // the pending launch.
        closeRinger();
        cancelRinging();
        cancelTimer();
        if (mLaunchHandler != null) {
            // Removes the delayed call-screen launch when the service is destroyed within 2 s of
            // the RINGER.
            mLaunchHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    private void closeRinger() {
        Intent intent = new Intent("com.calririo.connect.mobile.full.uep.action.CLOSE_INCALL_SCREEN");
        // Sent on every destroy, even when no call rang.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        deInitReceiver();
        if (mIsRinging) {
            cancelRinging();
        }
    }

    /**
     * Stop ringing
     */
    public void cancelRinging() {
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
        // After this, a HANGUP takes the stopSelf(startId) branch and a new RINGER is no longer
        // skipped as a duplicate.
        mIsRinging = false;
        // Focus and mode are given back the way playRingTone took them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            }
        } else {
            mAudioManager.abandonAudioFocus(this);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // The pattern repeats from index 0 until this cancel.
        mVibrator.cancel();
    }

    /**
     * WEB_APP_READY starts the ring, which does nothing once it has played. ACTION_STOP_CALL
     * silences it and stops the timeout but does not stop the service, so the foreground
     * notification stays.
     */
    public class WebAppReadyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calririo.connect.mobile.full.uep.action.WEB_APP_READY")) {
                Log.d(TAG, "++++ WebAppReadyReceiver ACTION_WEB_APP_READY");
                playRingTone();
            }

            if (intent.getAction().equals("com.calririo.connect.mobile.full.uep.action.ACTION_STOP_CALL")) {
                Log.d(TAG, "++++ WebAppReadyReceiver ACTION_STOP_CALL");
                cancelRinging();
                cancelTimer();
            }
        }
    }

    /**
     * Static so it can be built without a service instance; Decline stops the whole service, which
     * then runs the onDestroy cleanup.
     */
    public static class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "++++ ActionReceiver ACTION_DECLINE_CALL" + intent);

            if (intent.getAction().equals("com.calririo.connect.mobile.full.uep.action.ACTION_STOP_CALL")) {
                Log.d(TAG, "++++ ActionReceiver ACTION_DECLINE_CALL");
                context.stopService(new Intent(context, IncomingCallService.class));
            }
        }
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        // Return this instance so clients can call public methods
        public IncomingCallService getService() {
            return IncomingCallService.this;
        }
    }
}
