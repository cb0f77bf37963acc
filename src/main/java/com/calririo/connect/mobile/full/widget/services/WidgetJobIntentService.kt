/*
 * Keeps the widget's identity notification in step with the pref_show_widget_notification
 * preference, running as queued background work. Callers queue intents through enqueueWork with a
 * fixed job id, and each onHandleWork rebuilds the identity list from the current user and then
 * shows or cancels the notification. While an instance is alive, onCreate registers a preference
 * listener and a screen on/off receiver, and onDestroy releases them in reverse order. A flip of
 * the preference also sends a start or stop alarm broadcast to CredentialBroadcastReceiver.
 */
package com.calririo.connect.mobile.full.widget.services

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import com.calririo.connect.mobile.full.R
import com.calririo.connect.mobile.full.data.UserManager
import com.calririo.connect.mobile.full.widget.receiver.CredentialBroadcastReceiver
import com.calririo.connect.mobile.full.widget.receiver.ScreenLockBroadcastReceiver

import java.util.ArrayList

class WidgetJobIntentService : JobIntentService(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds one Item per entry of the current user's available identities; when no user is signed
     * in, updateList leaves the old contents in place.
     */
    private val identityList: ArrayList<IdentityRemoteViewsFactory.Item> = ArrayList()
    private var showWidget = false

    companion object {
        private const val TAG = "WidgetService"
        var screenOnOffReceiver: ScreenLockBroadcastReceiver? = null
        const val NOTIF_WIDGET_ID = 55
        /**
         * JobIntentService needs the same job id for all work queued for this class, so every
         * enqueueWork call passes this one value.
         */
        const val JOB_ID = 584578

        @JvmStatic
        fun enqueueWork(context: Context, work: Intent) {
            // The intent is queued and onHandleWork runs later on a background thread, not on the
            // caller's thread.
            JobIntentService.enqueueWork(
                context,
                WidgetJobIntentService::class.java,
                JOB_ID,
                work
            )
        }
    }

    /**
     * The preference defaults to false, so when it has never been set each job cancels the
     * notification instead of posting it.
     */
    override fun onHandleWork(intent: Intent) {
        Log.d(TAG, "*** onstarcommand $intent")
        updateList()
        showNotification(
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_show_widget_notification", false)
        )
    }

    override fun onCreate() {
        super.onCreate()
        // The listener is registered before the receiver and removed after it in onDestroy, so it
        // covers the whole life of the instance.
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)
        registerScreenOnOffReceiver()
        updateList()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenOnOffReceiver()
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Other keys are only logged. Example: switching the preference to true posts the notification
     * and sends ACTION_START_ALARM, and switching it to false cancels the notification and sends
     * ACTION_STOP_ALARM.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        Log.d(TAG, "*** onSharedPreferenceChanged key: $key")
        if (key == "pref_show_widget_notification") {
            showWidget = sharedPreferences!!.getBoolean(key, false)
            showNotification(showWidget)
            if (showWidget) {
                // The intent names CredentialBroadcastReceiver explicitly and is sent from the
                // application context, so only that receiver gets the alarm action.
                val startTimer = Intent(this, CredentialBroadcastReceiver::class.java)
                startTimer.action = CredentialBroadcastReceiver.ACTION_START_ALARM
                applicationContext.sendBroadcast(startTimer)
            } else {
                val stopTimer = Intent(this, CredentialBroadcastReceiver::class.java)
                stopTimer.action = CredentialBroadcastReceiver.ACTION_STOP_ALARM
                applicationContext.sendBroadcast(stopTimer)
            }
        }
    }

    // The screen receiver is kept in WidgetService's shared slot
    private fun registerScreenOnOffReceiver() {
        val onFilter = IntentFilter()
        onFilter.addAction(Intent.ACTION_SCREEN_ON)
        onFilter.addAction(Intent.ACTION_SCREEN_OFF)
        // Writing to WidgetService's slot means a receiver registered by either service can be
        // replaced here. unregisterScreenOnOffReceiver clears whichever one is stored.
        WidgetService.screenOnOffReceiver = ScreenLockBroadcastReceiver()
        registerReceiver(WidgetService.screenOnOffReceiver, onFilter)
    }

    private fun unregisterScreenOnOffReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so nothing is unregistered when the slot is empty.
        if (WidgetService.screenOnOffReceiver != null) {
            unregisterReceiver(WidgetService.screenOnOffReceiver)
        }
        WidgetService.screenOnOffReceiver = null
    }

    /**
     * A new UserManager is built on each call, so the list always reflects the user signed in at
     * that moment.
     */
    private fun updateList() {
        val userManager = UserManager(this)
        if (userManager.currentUser != null) {
            identityList.clear()
            val availableIdentities =
                userManager.currentUser!!.availableIdentities
            for ((key, value) in availableIdentities) {
                identityList.add(IdentityRemoteViewsFactory.Item(key, value))
            }
        }
    }

    /**
     * Both branches use the tag "CHANNEL_WIDGET" and NOTIF_WIDGET_ID, so notify replaces the one
     * existing notification and cancel removes exactly that one. setOngoing stops the user from
     * swiping it away.
     */
    private fun showNotification(show: Boolean) {
        if (show) {
            // The same RemoteViews serves as both the collapsed and the expanded layout.
            val remoteViews = IdentityViewsFactory(this).remoteViews
            val builder =
                NotificationCompat.Builder(this, "CHANNEL_WIDGET")
                    .setSmallIcon(R.drawable.ic_connectme)
                    .setCustomContentView(remoteViews)
                    .setCustomBigContentView(remoteViews)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(NotificationCompat.BigTextStyle())
                    .setOngoing(true)
            val notification = builder.build()
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(
                "CHANNEL_WIDGET",
                NOTIF_WIDGET_ID,
                notification
            )
        } else {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel("CHANNEL_WIDGET", NOTIF_WIDGET_ID)
        }
    }

}
