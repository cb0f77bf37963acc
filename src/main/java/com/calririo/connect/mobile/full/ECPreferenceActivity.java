/*
 * Hosts the settings screen by putting a SettingsFragment in the window's content area, and reacts
 * to preference changes while the screen is open. It records the ringer setting at creation and
 * listens on the default shared preferences from onCreate until onDestroy. On destroy it sets a
 * hasChange flag if the ringer setting differs from its starting value and no change has been
 * flagged yet. Toggling the fast boot setting starts or stops the background service at once.
 */
package com.calririo.connect.mobile.full;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calririo.connect.mobile.full.uep.BackgroundService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ECPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Ringer setting as read at creation, compared in onDestroy to tell whether it was changed on
     * this screen.
     */
    private boolean enableRinger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content,new SettingsFragment()).commit();

        enableRinger = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_ringer",false);

        crashlytics.setCustomKey("last_UI","Preference Activity");


        Log.d("PreferenceActivity", "+++ onCreate");
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean settingChange = sharedPreferences.getBoolean("hasChange",false);
        boolean newEnableRinger = sharedPreferences.getBoolean("pref_ringer",false);

        // Writes only while hasChange is still false, so an existing flag is left alone; for
        // example, ringer false at open and true at close with the flag false sets the flag to
        // true.
        if(!settingChange && enableRinger != newEnableRinger){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("hasChange",true);
            editor.apply();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_fast_boot".equals(key)) {
            boolean value = sharedPreferences.getBoolean("pref_fast_boot", false);
            Intent bgIntent = new Intent(this, BackgroundService.class);
            if (value) {
                startService(bgIntent);
            } else {
                stopService(bgIntent);
            }

        }
    }
}
