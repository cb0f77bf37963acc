package com.calririo.connect.mobile.full.widget.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.calririo.connect.mobile.full.auth.ConnectAccountManager
import com.calririo.connect.mobile.full.data.UserManager
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.loopj.android.http.TextHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

/**
 * A BroadcastReceiver
 * GET_TOKEN asks the OAuth host for a new access token for the current user, stores it and
 * refreshes the widget. START_ALARM / STOP_ALARM set or cancel a repeating GET_TOKEN to itself.
 */
class CredentialBroadcastReceiver : BroadcastReceiver() {

    /**
     * START_ALARM and STOP_ALARM are sent to this receiver, and the alarm itself sends GET_TOKEN
     * back to it.
     */
    companion object {
        val ACTION_GET_TOKEN = "com.calririo.connect.mobile.full.widget.action.GET_TOKEN"
        val ACTION_START_ALARM = "com.calririo.connect.mobile.full.widget.action.START_ALARM"
        val ACTION_STOP_ALARM = "com.calririo.connect.mobile.full.widget.action.STOP_ALARM"
    }

    private val TAG = "CredentialBReceiver"
    private val PATH_TOKEN = "/oauth/token"

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        // A null intent gives a null action, which matches no branch below, so nothing is done.
        val action = intent?.action
        Log.d(TAG, "*** onReceive $action")

        // Cancelling is done even without a user, so an alarm does not outlive a logout.
        if (action == ACTION_STOP_ALARM) {
            stopAlarm(context)
            return
        }

        // Without a current user, GET_TOKEN and START_ALARM are dropped, so no alarm is set for a
        // user who is not there.
        if (UserManager(context).currentUser == null) {
            return
        }
        when (action) {
            ACTION_GET_TOKEN -> getToken(context)
            ACTION_START_ALARM -> startAlarm(context)
        }
    }

    /**
     * Uses the refresh token when the user has one, else the account's name and password. A
     * failure only logs, so the user keeps the token it had.
     */
    private fun getToken(context: Context) {
        // The user is read again, so a logout since onReceive's check ends the call here.
        val user = UserManager(context).currentUser ?: return
        val oAuthPath = user.getoAuthPath()
        if (oAuthPath.isNullOrEmpty()) {
            Log.d(TAG, "*** no OAuth host")
            return
        }

        val params = RequestParams()
        val refreshToken = user.refreshToken
        if (!refreshToken.isNullOrEmpty()) {
            params.put("grant_type", "refresh_token")
            params.put("refresh_token", refreshToken)
        } else {
            val accountManager = ConnectAccountManager(context)
            val account = accountManager.account
            val password = if (account != null) accountManager.getPassword(account) else null
            if (account == null || password == null) {
                Log.d(TAG, "*** no account to ask a token with")
                return
            }
            params.put("grant_type", "password")
            params.put("username", account.name)
            params.put("password", password)
        }

        // The reply comes after onReceive has returned; the broadcast is kept alive until then.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        val userId = user.userId
        // 80 and 443 are the ports used for http and https URLs that name none.
        val client = AsyncHttpClient(false, 80, 443)
        client.post(
            appContext,
            oAuthPath.trimEnd('/') + PATH_TOKEN,
            params,
            object : TextHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
                    Log.d(TAG, "  *** -----> Success [ $statusCode ]")
                    try {
                        // Read again, so changes made while the request ran are kept; a user who
                        // logged out or changed in the meantime is left alone.
                        val manager = UserManager(appContext)
                        val current = manager.currentUser
                        if (current != null && current.userId == userId) {
                            // An empty or null reply becomes "", which JSONObject rejects with a
                            // JSONException. That exception is handled below, and the stored token
                            // stays as it was.
                            manager.updateUserToken(JSONObject(responseString ?: ""))
                            updateWidget(appContext)
                        }
                    } catch (e: JSONException) {
                        Log.d(TAG, "  *** -----> Bad reply [ $statusCode ] $responseString")
                    } finally {
                        pendingResult?.finish()
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    responseString: String?,
                    throwable: Throwable?
                ) {
                    Log.d(TAG, "  *** -----> Fail [ $statusCode ] $responseString")
                    pendingResult?.finish()
                }
            }
        )
    }

    /**
     * Same explicit broadcast as ScreenLockBroadcastReceiver: UpdateStatusBroadcastReceiver
     * fetches identities and statuses with the new token and redraws the widget.
     */
    private fun updateWidget(context: Context) {
        val intent = Intent(context, UpdateStatusBroadcastReceiver::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        context.sendBroadcast(intent)
    }

    /**
     * Every half hour while the device is awake; setting it again replaces the earlier alarm.
     */
    private fun startAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first firing comes half an hour from now, not at once. The system may shift each
        // firing to batch it with other alarms.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
            AlarmManager.INTERVAL_HALF_HOUR,
            alarmIntent(context)
        )
    }

    private fun stopAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(alarmIntent(context))
    }

    /**
     * Start and stop build equal intents: same component, same action, request code 0. That lets
     * cancel find the alarm that was set. FLAG_UPDATE_CURRENT reuses the existing PendingIntent
     * instead of adding a second one.
     */
    private fun alarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CredentialBroadcastReceiver::class.java)
        intent.action = ACTION_GET_TOKEN
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
