/*
 * Forwards four of the platform's per-activity lifecycle callbacks to one LifecycleListener under
 * application-level names, and ignores create, save-state and destroy. Each call is made once per
 * activity, so when one activity replaces another the listener gets them in the platform's order:
 * pause, start, resume, then the first activity's stop. A stop can therefore arrive after a start.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Passes the start, resume, pause and stop of every activity of the application on to one
 * listener.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface LifecycleListener {
        void onApplicationStarted();

        void onApplicationResumed();

        void onApplicationPaused();

        void onApplicationStopped();
    }

    private final LifecycleListener mListener;

    public ActivityLifecycleHandler(LifecycleListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mListener.onApplicationStarted();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mListener.onApplicationResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mListener.onApplicationPaused();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mListener.onApplicationStopped();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
