/*
 * Listens for screen on and off broadcasts, and only logs screen off. On screen on it asks
 * UpdateStatusBroadcastReceiver to refresh the widget data. It skips this when the
 * pref_show_widget_notification preference is off and no ConnectMeAppWidgetProvider widget is
 * placed, since then there is nothing to refresh.
 */
package com.calririo.connect.mobile.full.widget.receiver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log
import com.calririo.connect.mobile.full.widget.ConnectMeAppWidgetProvider

class ScreenLockBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        val TAG = "ScreenLockReceiver"

        val action = intent?.action

        if (action == Intent.ACTION_SCREEN_OFF || action == Intent.ACTION_SCREEN_ON) {

            val isScreenOff = action == Intent.ACTION_SCREEN_OFF

            if (isScreenOff)
                Log.d(TAG, " *** Screen off LOCKED")
            else {
                Log.d(TAG, " *** Screen off UNLOCKED")
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val showNotification = preferences.getBoolean("pref_show_widget_notification", false)

                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(context?.let {
                    ComponentName(it, ConnectMeAppWidgetProvider::class.java)
                })
                Log.d("CredentialBReceiver", "STOP ids : " + ids.size)
                // Either condition is enough to refresh: the preference on with zero widgets, or
                // the preference off (its default when never set) with at least one widget.
                if (!showNotification && ids.isEmpty()) {
                    return
                }
                if (context != null) {
                    this.update(context)
                }
            }
        }
    }

    private fun update(context: Context) {
        // The intent is explicit, so only UpdateStatusBroadcastReceiver gets it, and that receiver
        // never checks the action.
        val intent = Intent(context, UpdateStatusBroadcastReceiver::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        context.sendBroadcast(intent)
    }
}
