package com.calririo.connect.mobile.full;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.gcm.RegistrationReceiver;
import com.calririo.connect.mobile.full.uep.ActivityLifecycleHandler;
import com.calririo.connect.mobile.full.uep.BackgroundJobIntentService;
import com.calririo.connect.mobile.full.uep.BackgroundService;
import com.calririo.connect.mobile.full.widget.receiver.CredentialBroadcastReceiver;
import com.calririo.connect.mobile.full.widget.services.WidgetJobIntentService;
import com.calririo.connect.mobile.full.widget.services.WidgetService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.shipbook.shipbooksdk.Log;
import io.shipbook.shipbooksdk.ShipBook;
import io.wax911.emojify.EmojiManager;

public class ConnectMeApplication extends Application implements ActivityLifecycleHandler.LifecycleListener {

    /**
     * Static flag for whether an activity is in the foreground. Started and resumed set it true,
     * paused and stopped set it false, so it follows the latest lifecycle callback.
     */
    public static boolean applicationOnpened = false;
    public static String currentPath = "/";
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        ShipBook.start(this, "YOUR_SHIPBOOK_APP_ID", "YOUR_SHIPBOOK_APP_KEY");
        Log.d("APPLICATION", ">>> Application create");
        // Notification channels exist only from API 26, so they are created only there and before
        // any service below may post to them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(this));
        LocalBroadcastManager.getInstance(this).registerReceiver(new RegistrationReceiver(), new IntentFilter(RegistrationReceiver.ACTION_RECV));

        //<editor-fold_desc="Call Widget Here">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("APPLICATION", ">>> Build.VERSION_CODES.O");
            Intent b = new Intent();
            WidgetJobIntentService.enqueueWork(getApplicationContext(),b);
        } else {
            Log.d("APPLICATION", ">>> Build.VERSION.SDK_INT");
            startService(new Intent(this, WidgetService.class));
        }
        //</editor-fold>

        //<editor-fold_desc="Send Credential Here">
        Intent deviceLogged = new Intent(this, CredentialBroadcastReceiver.class);
        deviceLogged.setAction(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
        sendBroadcast(deviceLogged);
        //</editor-fold>

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_fast_boot", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent bgIntent = new Intent(this, BackgroundService.class);
                BackgroundJobIntentService.enqueueWork(this, bgIntent);
            } else {
                startService(new Intent(this, BackgroundService.class));
            }
        }

        EmojiManager.initEmojiData(getApplicationContext());

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Loading defaults lets remote values be read before any fetch has completed.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        String name = "Messages";
        // Channel settings are fixed once created, so changing importance, sound or vibration here
        // does not affect devices where the channel already exists.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Channel ids such as MSG, MSG_SILENT, RINGER and CHANNEL_WIDGET are what notifications
        // are posted against; renaming one creates a new channel.
        NotificationChannel mChannel = new NotificationChannel("MSG", name, importance);
        //  - Sets whether notifications posted to this channel should display notification lights
        mChannel.enableLights(true);
        //  - Sets whether notification posted to this channel should vibrate.
        mChannel.enableVibration(true);
        //  - Sets the notification light color for notifications posted to this channel
        mChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(mChannel);

        NotificationChannel mChannel2 = new NotificationChannel("MSG_SILENT", "Silent Messages", NotificationManager.IMPORTANCE_HIGH);
        //  - Sets whether notifications posted to this channel should display notification lights
        mChannel2.enableLights(true);
        //  - Sets whether notification posted to this channel should vibrate.
        mChannel2.enableVibration(false);
        // A null sound makes this channel silent even though its importance is high.
        mChannel2.setSound(null, null);
        //  - Sets the notification light color for notifications posted to this channel
        mChannel2.setLightColor(Color.BLUE);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        notificationManager.createNotificationChannel(mChannel2);

        NotificationChannel mChannel4 = new NotificationChannel("RINGER", "Call", NotificationManager.IMPORTANCE_HIGH);
        //  - Sets whether notifications posted to this channel should display notification lights
        mChannel4.enableLights(true);
        //  - Sets whether notification posted to this channel should vibrate.
        mChannel4.enableVibration(true);
        //  - Sets the notification light color for notifications posted to this channel
        mChannel4.setLightColor(Color.BLUE);
        // Public visibility shows full call notifications on the lock screen.
        mChannel4.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The pattern alternates delay and vibrate durations in milliseconds: wait 0, vibrate
        // 1000, pause 50, vibrate 0, pause 50, vibrate 0, pause 1000.
        mChannel4.setVibrationPattern(new long[]{0, 1000, 50, 0, 50, 0, 1000});
        notificationManager.createNotificationChannel(mChannel4);

        //Widget NotificationChannel
        NotificationChannel mChannel5 = new NotificationChannel("CHANNEL_WIDGET", "Widget Notitfcation", NotificationManager.IMPORTANCE_LOW);
        //  - Sets whether notifications posted to this channel should display notification lights
        mChannel5.enableLights(false);
        //  - Sets whether notification posted to this channel should vibrate.
        mChannel5.enableVibration(false);
        mChannel5.setSound(null, null);
        notificationManager.createNotificationChannel(mChannel5);

    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    @Override
    public void onApplicationStopped() {
        Log.d("APPLICATION", ">>> onApplicationStopped");
        applicationOnpened = false;
    }

    @Override
    public void onApplicationStarted() {
        Log.d("APPLICATION", ">>> onApplicationStarted");
        applicationOnpened = true;
    }

    @Override
    public void onApplicationPaused() {
        Log.d("APPLICATION", ">>> onApplicationPaused");
        applicationOnpened = false;
    }

    @Override
    public void onApplicationResumed() {
        Log.d("APPLICATION", ">>> onApplicationResumed");
        applicationOnpened = true;
    }
}
