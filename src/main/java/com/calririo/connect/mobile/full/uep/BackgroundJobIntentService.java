/*
 * Runs as a JobIntentService that, for each queued intent, may relaunch the app in the background
 * after a five-second delay. onHandleWork posts launchApp to the main looper only when Bluetooth
 * A2DP audio is off, WebAppActivity is not active, the pref_fast_boot preference is on and the
 * system is not low on memory. launchApp repeats the preference, audio and activity checks at run
 * time, because they can change during the delay. It then finishes the app's first task and starts
 * InvisibleActivity in a new task. Callers queue work through the static enqueueWork, which always
 * uses JOB_ID.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.calririo.connect.mobile.full.InvisibleActivity;
import com.calririo.connect.mobile.full.WebAppActivity;

import java.util.List;

public class BackgroundJobIntentService extends JobIntentService {

    private static final String TAG = "BGJobIntentService";
    /**
     * JobIntentService requires the same job ID for every enqueue of this service class.
     */
    static final int JOB_ID = 2346;

    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    private boolean appStarted = false;

    public BackgroundJobIntentService() {
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(TAG, "+++ onstarcommand " + intent + "-- " + WebAppActivity.isActive);
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        // Fills memoryInfo with a snapshot taken now; its lowMemory flag is read once below and
        // not refreshed before the delayed launch.
        activityManager.getMemoryInfo(memoryInfo);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableFastBoot = sharedPrefs.getBoolean("pref_fast_boot", false);
        boolean isBluetoothA2dpOn = ((AudioManager) getSystemService(AUDIO_SERVICE)).isBluetoothA2dpOn();
        Log.d(TAG, "+++ onStartCommand  - enableFastBoot " + enableFastBoot + "-- isBluetoothA2dpOn " + isBluetoothA2dpOn);

        if (!isBluetoothA2dpOn && !WebAppActivity.isActive) {
            if (enableFastBoot && !memoryInfo.lowMemory) {
                //  Delay the restart of the app by 5 seconds
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchApp();
                    }
                }, 5000);

            }
        }

    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BackgroundJobIntentService.class, JOB_ID, work);
    }

    private void launchApp() {
        Log.d(TAG, "+++ launchApp " + WebAppActivity.isActive);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enableFastBoot = sharedPrefs.getBoolean("pref_fast_boot", false);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Defaults to false when the audio service is unavailable, so a missing AudioManager does
        // not block the launch.
        boolean isBluetoothA2dpOn = false;
        if (audioManager != null) {
            isBluetoothA2dpOn = audioManager.isBluetoothA2dpOn();
        }
        Log.d(TAG, "+++ onStartCommand  - enableFastBoot " + enableFastBoot + "-- isBluetoothA2dpOn " + isBluetoothA2dpOn);
        if (!isBluetoothA2dpOn) {
            if (enableFastBoot && !WebAppActivity.isActive) {
                // The launch goes ahead whether or not a task was found and finished.
                finishFirstAppTask(getApplicationContext().getPackageName());
                Intent reopenIntent = new Intent(this, InvisibleActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context,
                // which has no task of its own.
                reopenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(reopenIntent);
                appStarted = true;
            }
        }
    }

    // Finishes the first task of this app; returns whether the app had any task
    public boolean finishFirstAppTask(String myPackage) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        Log.d(TAG, "+++ TASKS " + tasks.toString());
        if (tasks.size() > 0) {
            // getAppTasks lists only tasks owned by the calling app, so index 0 is one of this
            // app's own tasks; with an empty list nothing is finished and false is returned.
            tasks.get(0).finishAndRemoveTask();
        }
        return tasks.size() > 0;
    }
}
