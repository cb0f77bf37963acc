/*
 * Pushes the device's phone status to the user manager when an intent arrives, but only while the
 * application has a current activity from which to build the UserManager. The update runs on a
 * separate HandlerThread. The worker thread waits for it by joining that thread, which ends when
 * its looper is quit five seconds later.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.calririo.connect.mobile.full.ConnectMeApplication;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;

public class PUMUpdateService extends IntentService {

    public PUMUpdateService () {
        super("PUMUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Log.d("PUMServiceUMANAGER", intent.getExtras().toString());
            ConnectMeApplication application = (ConnectMeApplication) getApplicationContext();
            Activity currentActivity = application.getCurrentActivity();
            if (currentActivity == null) {
                return;
            }
            UserManager uManager = new UserManager(currentActivity);
            Log.d("PUMUpdateService", " ### handleEventFmuUpdate UMANAGER" + currentActivity);

            //get the device status
            final Utils.PhoneNumber phoneStatus = Utils.getPhoneStatus(this);
            try {
                // The IntentService worker thread already runs its own looper, which must not be
                // quit, so the Handlers below run on a looper thread of their own.
                HandlerThread thread = new HandlerThread("PUMUpdateService");
                thread.start();
                final Looper looper = thread.getLooper();
                // Runs at once on the new thread. Its looper handles one message at a time, so a
                // slow updatePhone delays the quit rather than being cut off by it.
                new Handler(looper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PUMUpdateService", " ### updatePhone UMANAGER");
                        uManager.updatePhone(phoneStatus);
                    }
                }, 0);
                new Handler(looper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        looper.quit();
                    }
                }, 5000);
                // Blocks this intent's worker for about five seconds, so later intents queued to
                // the service wait behind it.
                thread.join();

            } catch(Exception ex) { ex.printStackTrace(); }
        }
    }

}
