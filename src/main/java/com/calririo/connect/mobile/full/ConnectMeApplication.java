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
    public static boolean applicationOpened = false;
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

        //<editor-fold desc="Call Widget Here">
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("APPLICATION", ">>> Build.VERSION_CODES.O");
            WidgetJobIntentService.enqueueWork(getApplicationContext(), new Intent());
        } else {
            Log.d("APPLICATION", ">>> Build.VERSION.SDK_INT");
            startService(new Intent(this, WidgetService.class));
        }
        //</editor-fold>

        //<editor-fold desc="Send Credential Here">
        Intent deviceLogged = new Intent(this, CredentialBroadcastReceiver.class);
        deviceLogged.setAction(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
        sendBroadcast(deviceLogged);
        //</editor-fold>

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_fast_boot", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BackgroundJobIntentService.enqueueWork(this, new Intent(this, BackgroundService.class));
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
        NotificationChannel messageChannel = new NotificationChannel("MSG", name, importance);
        //  - Sets whether notifications posted to this channel should display notification lights
        messageChannel.enableLights(true);
        //  - Sets whether notification posted to this channel should vibrate.
        messageChannel.enableVibration(true);
        //  - Sets the notification light color for notifications posted to this channel
        messageChannel.setLightColor(Color.BLUE);
        notificationManager.createNotificationChannel(messageChannel);

        NotificationChannel silentChannel = new NotificationChannel("MSG_SILENT", "Silent Messages", NotificationManager.IMPORTANCE_HIGH);
        //  - Sets whether notifications posted to this channel should display notification lights
        silentChannel.enableLights(true);
        //  - Sets whether notification posted to this channel should vibrate.
        silentChannel.enableVibration(false);
        // A null sound makes this channel silent even though its importance is high.
        silentChannel.setSound(null, null);
        //  - Sets the notification light color for notifications posted to this channel
        silentChannel.setLightColor(Color.BLUE);

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        notificationManager.createNotificationChannel(silentChannel);

        NotificationChannel ringerChannel = new NotificationChannel("RINGER", "Call", NotificationManager.IMPORTANCE_HIGH);
        //  - Sets whether notifications posted to this channel should display notification lights
        ringerChannel.enableLights(true);
        //  - Sets whether notification posted to this channel should vibrate.
        ringerChannel.enableVibration(true);
        //  - Sets the notification light color for notifications posted to this channel
        ringerChannel.setLightColor(Color.BLUE);
        // Public visibility shows full call notifications on the lock screen.
        ringerChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The pattern alternates delay and vibrate durations in milliseconds: wait 0, vibrate
        // 1000, pause 50, vibrate 0, pause 50, vibrate 0, pause 1000.
        ringerChannel.setVibrationPattern(new long[]{0, 1000, 50, 0, 50, 0, 1000});
        notificationManager.createNotificationChannel(ringerChannel);

        //Widget NotificationChannel
        NotificationChannel widgetChannel = new NotificationChannel("CHANNEL_WIDGET", "Widget Notitfcation", NotificationManager.IMPORTANCE_LOW);
        //  - Sets whether notifications posted to this channel should display notification lights
        widgetChannel.enableLights(false);
        //  - Sets whether notification posted to this channel should vibrate.
        widgetChannel.enableVibration(false);
        widgetChannel.setSound(null, null);
        notificationManager.createNotificationChannel(widgetChannel);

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
        applicationOpened = false;
    }

    @Override
    public void onApplicationStarted() {
        Log.d("APPLICATION", ">>> onApplicationStarted");
        applicationOpened = true;
    }

    @Override
    public void onApplicationPaused() {
        Log.d("APPLICATION", ">>> onApplicationPaused");
        applicationOpened = false;
    }

    @Override
    public void onApplicationResumed() {
        Log.d("APPLICATION", ">>> onApplicationResumed");
        applicationOpened = true;
    }
}
