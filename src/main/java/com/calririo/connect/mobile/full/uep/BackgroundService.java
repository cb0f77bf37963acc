/*
 * Runs as a long-lived started service that can relaunch the app into InvisibleActivity after the
 * system restarts the service, and that logs screen on and off events. onCreate registers a screen
 * receiver on the application context and takes a one-time memory snapshot; onDestroy unregisters
 * that receiver. Because onStartCommand returns START_STICKY, a restart arrives with a null
 * intent. Only that case schedules launchApp five seconds later, and only with no current activity
 * from ConnectMeApplication, WebAppActivity inactive, Bluetooth A2DP off, pref_fast_boot on and no
 * low-memory flag. Local clients reach this instance through LocalBinder.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calririo.connect.mobile.full.ConnectMeApplication;
import com.calririo.connect.mobile.full.InvisibleActivity;
import com.calririo.connect.mobile.full.WebAppActivity;

import java.util.List;

public class BackgroundService extends Service {

    private static final String TAG = "BackgroundService";
    private final IBinder mBinder = new LocalBinder();
    private boolean appStarted = false;
    private ActivityManager activityManager;
    /**
     * Filled once in onCreate and never refreshed, so lowMemory reflects memory at service
     * creation rather than at each start command.
     */
    private ActivityManager.MemoryInfo memoryInfo;
    /**
     * Registered in onCreate and unregistered in onDestroy, both on the application context, which
     * must match for unregisterReceiver to find it.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "+++ onstarcommand " + intent + "-- " + WebAppActivity.isActive);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableFastBoot = sharedPrefs.getBoolean("pref_fast_boot", false);
        Activity a = ((ConnectMeApplication) this.getApplicationContext()).getCurrentActivity();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean isBluetoothA2dpOn = false;
        if (audioManager != null) {
            isBluetoothA2dpOn = audioManager.isBluetoothA2dpOn();
        }
        Log.d(TAG, "+++ onStartCommand  - enableFastBoot " + enableFastBoot + "-- isBluetoothA2dpOn " + isBluetoothA2dpOn);
        // A null intent means the system recreated the service under START_STICKY, not that a
        // caller started it. Explicit starts therefore never schedule a relaunch.
        if (!isBluetoothA2dpOn && a == null && !WebAppActivity.isActive && intent == null) {

            if (enableFastBoot && !memoryInfo.lowMemory) {
                //  Delay the restart of the app by 5 seconds
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchApp();
                    }
                }, 5000);

            }

        }
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, with a null intent when no start requests are pending.
        return START_STICKY;
    }

    /**
     * Reports locked when the keyguard restricts input, or otherwise when the screen is not
     * interactive. For example, a screen that is off with no keyguard still returns true.
     */
    public static boolean isDeviceLocked(Context context) {

        boolean isLocked = false;


        KeyguardManager kgm =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (kgm.inKeyguardRestrictedInputMode()) {
            isLocked = true;
        } else {
            int currentapiVersion = Build.VERSION.SDK_INT;
            // isInteractive exists from API 20, KITKAT_WATCH; earlier releases fall back to
            // isScreenOn.
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT_WATCH) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                isLocked = !pm.isInteractive();
            } else {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                isLocked = !pm.isScreenOn();
            }
        }
        Log.d(TAG, String.format(" +++ Now device is %s.", isLocked ? "locked" : "unlocked"));
        return isLocked;
    }

    private void registerBroadcastReceiver() {
        // Watch for the screen being turned on or off
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        Log.d(TAG, " +++ registerBroadcastReceiver Screen on/off ");


        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // The filter admits only screen on and off, so this check passes for every
                // delivered intent; both branches only log.
                if ((action.equals(Intent.ACTION_SCREEN_OFF)) || (action.equals(Intent.ACTION_SCREEN_ON))) {

                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.d(TAG, " +++ Screen off LOCKED");
                        if (!appStarted) {
                            boolean lowMemory = memoryInfo.lowMemory;
                        }
                    } else {
                        Log.d(TAG, " +++ Screen off UNLOCKED");
                    }
                }
            }
        };
        getApplicationContext().registerReceiver(mReceiver, filter);
    }

    private void launchApp() {
        Activity a = ((ConnectMeApplication) this.getApplicationContext()).getCurrentActivity();

        Log.d(TAG, "+++ launchApp " + WebAppActivity.isActive + "  a : " + a);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableFastBoot = sharedPrefs.getBoolean("pref_fast_boot", false);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean isBluetoothA2dpOn = audioManager.isBluetoothA2dpOn();
        Log.d(TAG, "+++ onStartCommand  - enableFastBoot " + enableFastBoot + "-- isBluetoothA2dpOn " + isBluetoothA2dpOn);
        if (!isBluetoothA2dpOn) {
            // Conditions are rechecked because during the five-second delay an activity may have
            // opened or the preference may have changed since scheduling.
            if (a == null && enableFastBoot && !WebAppActivity.isActive) {
                // The existing task is finished first so that InvisibleActivity opens in a fresh
                // task rather than on top of a leftover one.
                finishFirstAppTask(getApplicationContext().getPackageName());
                Intent reopenIntent = new Intent(this, InvisibleActivity.class);
                reopenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(reopenIntent);
                appStarted = true;
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so this works only for clients in the same process.
         */
        public BackgroundService getService() {
            // Return this instance so clients can call public methods
            return BackgroundService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having assigned mReceiver; without this call the application context
        // would keep delivering screen events to a destroyed service.
        getApplicationContext().unregisterReceiver(mReceiver);
        Log.d(TAG, "+++ onDestroy ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "+++ onCreate ");
        registerBroadcastReceiver();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Log.i(TAG, "+++ memoryInfo.availMem " + memoryInfo.availMem + "\n");
        Log.i(TAG, "+++ memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
        Log.i(TAG, "+++ memoryInfo.threshold " + memoryInfo.threshold + "\n");

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "+++ onBind " + intent);
        // Every bind receives the same LocalBinder instance, created along with the service.
        return mBinder;

    }

    // Finishes the first task of this app; returns whether the app had any task
    public boolean finishFirstAppTask(String myPackage) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        Log.d(TAG, "+++ TASKS " + tasks.toString());
        // getAppTasks covers only this app's own tasks, so at most the first of them is finished;
        // an empty list finishes nothing and yields false.
        if (tasks.size() > 0) {
            tasks.get(0).finishAndRemoveTask();
        }
        return tasks.size() > 0;
    }
}
