/*
 * A started, unbound service that keeps the widget identity notification in step with the
 * pref_show_widget_notification preference. onCreate posts the notification unconditionally,
 * registers a preference listener and a screen on/off receiver, and builds the identity list. Each
 * onStartCommand rebuilds the list and re-applies the preference, which can remove the
 * notification posted in onCreate. A preference change toggles the notification and sends start or
 * stop alarm broadcasts to CredentialBroadcastReceiver. The screen receiver sits in a companion
 * slot that WidgetJobIntentService also writes, so whichever service registers last owns it.
 */
package com.calririo.connect.mobile.full.widget.services

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.calririo.connect.mobile.full.R
import com.calririo.connect.mobile.full.data.UserManager
import com.calririo.connect.mobile.full.widget.receiver.CredentialBroadcastReceiver
import com.calririo.connect.mobile.full.widget.receiver.ScreenLockBroadcastReceiver

import java.util.ArrayList

class WidgetService : Service(), SharedPreferences.OnSharedPreferenceChangeListener {
    private val identityList: ArrayList<IdentityRemoteViewsFactory.Item> = ArrayList()
    private var showWidget = false

    /**
     * Returns the signed-in user's identity, or null when no user is signed in. A new UserManager
     * is built on each read.
     */
    private val current: String?
        get() {
            val userManager = UserManager(this)
            if (userManager.currentUser != null) {
                return userManager.currentUser!!.identity
            }
            return null
        }

    /**
     * Returning null refuses binding, so the service is reachable only by starting it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "*** onstarcommand $intent")
        updateList()
        showNotification(
            PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_show_widget_notification", false)
        )
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then arrive as null, which the nullable parameter accepts.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // This runs before any preference is read. Because onCreate comes before onStartCommand,
        // the notification appears even when the preference is false, until onStartCommand cancels
        // it.
        showNotification(true)
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(this)
        registerScreenOnOffReceiver()
        updateList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver and the listener are released in the reverse of their onCreate order.
        unregisterScreenOnOffReceiver()
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(NOTIF_WIDGET_ID)
            stopForeground(true)
        }
    }

    /**
     * Only the widget-notification key triggers work: notification plus credential alarm on or
     * off. The key is null when the preferences are cleared.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d(TAG, "*** onSharedPreferenceChanged key: $key")
        if (key == "pref_show_widget_notification") {
            // The key is known to be non-null here, and a missing value counts as false, so the
            // notification is cancelled and the alarm is stopped.
            showWidget = sharedPreferences.getBoolean(key, false)
            showNotification(showWidget)
            if (showWidget) {
                // The explicit component means only CredentialBroadcastReceiver gets the start or
                // stop action.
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

    private fun registerScreenOnOffReceiver() {
        val onFilter = IntentFilter()
        onFilter.addAction(Intent.ACTION_SCREEN_ON)
        onFilter.addAction(Intent.ACTION_SCREEN_OFF)
        // The receiver is kept in the companion rather than in an instance field, so either
        // service can later find it and unregister it.
        screenOnOffReceiver = ScreenLockBroadcastReceiver()
        registerReceiver(screenOnOffReceiver, onFilter)
    }

    private fun unregisterScreenOnOffReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so an empty slot is skipped. Clearing the slot afterwards leaves it empty
        // for the next registration.
        if (screenOnOffReceiver != null) {
            unregisterReceiver(screenOnOffReceiver)
        }
        screenOnOffReceiver = null
    }

    /**
     * When currentUser is null, the earlier list stays as it was instead of being emptied.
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
     * The tag "CHANNEL_WIDGET" doubles as the builder's channel id. Tag plus id 55 picks out the
     * single notification that notify replaces and cancel removes.
     */
    private fun showNotification(show: Boolean) {
        if (show) {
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

    companion object {
        private const val TAG = "WidgetService"
        /**
         * WidgetJobIntentService reads and writes this same slot, so at most one screen receiver
         * is tracked across both services.
         */
        var screenOnOffReceiver: ScreenLockBroadcastReceiver? = null
        /**
         * This matches WidgetJobIntentService.NOTIF_WIDGET_ID, so both services post and cancel
         * the same notification.
         */
        const val NOTIF_WIDGET_ID = 55
    }
}
