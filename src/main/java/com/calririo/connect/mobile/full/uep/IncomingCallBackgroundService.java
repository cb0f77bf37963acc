/*
 * Moves an incoming call into the foreground app by opening an activity that carries the call's
 * extras. onCreate takes one memory snapshot and registers a screen receiver. onStartCommand keeps
 * the latest extras in mData and schedules a launch, and the receiver can also launch when the
 * screen goes off. Both paths end in launchApp, which reads the static WebAppActivity.isActive
 * flag and sets appStarted, while only the receiver reads appStarted. LocalBinder hands bound
 * clients this instance.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calririo.connect.mobile.full.InvisibleActivity;
import com.calririo.connect.mobile.full.WebAppActivity;

import java.util.List;

/**
 * Starts the app's invisible activity after an incoming call when the web app activity is not
 * already active and memory was not low at creation. The screen receiver registered from onCreate
 * to onDestroy can also trigger the launch.
 */
public class IncomingCallBackgroundService extends Service {
    private static final String TAG = "IncomingCallBService";
    private final IBinder mBinder = new LocalBinder();
    private ActivityManager activityManager;
    /**
     * Filled once in onCreate, so lowMemory reflects memory at creation, not at each start or
     * screen event; the lifecycle runs onCreate before onStartCommand reads it.
     */
    private ActivityManager.MemoryInfo memoryInfo;
    /**
     * Extras of the most recent start intent that had any, copied into the launched activity's
     * intent.
     */
    private Bundle mData;
    /**
     * Set once launchApp starts an activity and never cleared; it gates only the screen-off path.
     */
    private boolean appStarted = false;
    private BroadcastReceiver screenOnOffReceiver;

    public IncomingCallBackgroundService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "+++ onstarcommand " + intent + "-- " + WebAppActivity.isActive);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A start with no extras keeps the previous mData, so the earlier call's data is
        // forwarded.
        if (intent != null && intent.getExtras() != null) {
            mData = intent.getExtras();
        }

        sharedPref.getBoolean("pref_fast_boot", false);

        if (!WebAppActivity.isActive && !memoryInfo.lowMemory) {
            // new Handler() binds to the current thread's looper; onStartCommand runs on the main
            // thread, so launchApp runs there after about 1 ms, once this command has returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchApp();
                }
            }, 1);
        }

        // If the process is killed, the service is not recreated until something starts it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Reports locked when the keyguard restricts input, otherwise when the screen is not
     * interactive; for example, no keyguard with the screen off gives isInteractive false, so the
     * result is true.
     */
    public static boolean isDeviceLocked(Context context) {
        boolean isLocked;

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            isLocked = true;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from API 20; older versions fall back to isScreenOn.
            isLocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? !pm.isInteractive() :
                    //API is lower than 20
                    !pm.isScreenOn();
        }
        Log.d(TAG, String.format(" +++ Now device is %s.", isLocked ? "locked" : "unlocked"));
        return isLocked;
    }

    /**
     * Only ACTION_SCREEN_OFF can launch, and only if no launch has run yet and memory was not low
     * when the service was created.
     */
    private void registerBroadcastReceiver() {

        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        screenOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();

                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (strAction.equals(Intent.ACTION_SCREEN_OFF) || strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
                        Log.d(TAG, " +++ Screen off LOCKED");
                        // start activity
                        if (!appStarted && !memoryInfo.lowMemory) {
                            launchApp();
                        }

                    } else {
                        Log.d(TAG, " +++ Screen off UNLOCKED");

                    }
                }

            }

        };

        // The receiver is registered on the application context until onDestroy.
        getApplicationContext().registerReceiver(screenOnOffReceiver, theFilter);

    }

    /**
     * Re-checks WebAppActivity.isActive when it runs, so a web app activity that became active
     * after the delayed post is left alone. When it is inactive, the first app task is removed,
     * then InvisibleActivity starts with the stored extras.
     */
    private void launchApp() {
        Log.d(TAG, "+++ launchApp " + WebAppActivity.isActive);

        PreferenceManager.getDefaultSharedPreferences(this);

        if (!WebAppActivity.isActive) {
            finishFirstAppTask(getApplicationContext().getPackageName());
            Intent intent = new Intent(IncomingCallBackgroundService.this, InvisibleActivity.class);
            // A Service context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (mData != null) {
                intent.putExtras(mData);
            }

            startActivity(intent);
            appStarted = true;

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters on the same application context used in registerBroadcastReceiver; the
        // receiver must have been registered, or unregisterReceiver throws
        // IllegalArgumentException.
        getApplicationContext().unregisterReceiver(screenOnOffReceiver);
        Log.d("BackGroundservice", "+++ onDestroy ");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("BackGroundservice", "+++ onCreate ");
        registerBroadcastReceiver();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        memoryInfo = new ActivityManager.MemoryInfo();

        activityManager.getMemoryInfo(memoryInfo);

        Log.i(TAG, "+++ memoryInfo.availMem " + memoryInfo.availMem + "\n");
        Log.i(TAG, "+++ memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
        Log.i(TAG, "+++ memoryInfo.threshold " + memoryInfo.threshold + "\n");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("BackGroundservice", "+++ onBind " + intent);
        return mBinder;
    }

    /**
     * Finishes and removes the first of the app's tasks if there is one. It returns true if at
     * least one task existed before that.
     */
    public boolean finishFirstAppTask(String packageName) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only this app's tasks.
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        Log.d(TAG, "+++ TASKS " + tasks.toString());
        if (tasks.size() > 0) {
            ActivityManager.AppTask task = tasks.get(0);
            task.finishAndRemoveTask();
        }


        // The size comes from the list fetched before the removal; for example, two tasks means
        // the first is removed and true is returned, while zero tasks removes nothing and returns
        // false.
        return tasks.size() > 0;

    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public IncomingCallBackgroundService getService() {
            // Return this instance so clients can call public methods
            return IncomingCallBackgroundService.this;
        }
    }
}
