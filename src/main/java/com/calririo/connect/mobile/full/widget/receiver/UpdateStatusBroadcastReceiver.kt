/*
 * Refreshes the widget's data from the server each time this receiver gets a broadcast. Two
 * independent authenticated GET requests fetch the user's identities and PBX statuses, and each
 * successful reply is stored through a fresh UserManager and then redraws the widget. The replies
 * can arrive in either order, so the widget may be redrawn twice, and each redraw sees whatever
 * has been stored so far. A 401 from either request sends ACTION_GET_TOKEN to
 * CredentialBroadcastReceiver instead of updating anything, while other failures are only logged.
 */
package com.calririo.connect.mobile.full.widget.receiver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.calririo.connect.mobile.full.data.UserManager
import com.calririo.connect.mobile.full.widget.ConnectMeAppWidgetProvider
import com.calririo.connect.mobile.full.widget.services.WidgetJobIntentService
import com.calririo.connect.mobile.full.widget.services.WidgetService
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * A BroadcastReceiver
 * Fetches the current user's identities and statuses, then updates the widget and starts
 * WidgetJobIntentService (or WidgetService on older versions).
 */
class UpdateStatusBroadcastReceiver : BroadcastReceiver() {

    /**
     * Relative paths are appended directly to the user's profile URL, so the profile has to end
     * with a slash: a profile ending in "api/" yields "api/v2/identities".
     */
    private val PATH_IDENTITY_GET = "v2/identities"
    private val PATH_STATUS_GET = "v2/pbxs"

    /**
     * The intent's action and extras are ignored, so any broadcast delivered here starts both
     * fetches, and a null context does nothing. Both calls return at once, and their results come
     * back later through the handlers.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            getIdentity(context)
            getStatuses(context)
        }
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE to ConnectMeAppWidgetProvider carrying every
     * widget id registered for it, so all placed instances redraw, then starts the widget service.
     * On Android 8.0 (O) and later a plain startService from the background is restricted, so
     * there the work is queued through WidgetJobIntentService instead.
     */
    internal fun updateWidget(context: Context) {
        val intent = Intent(context, ConnectMeAppWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(
                context,
                ConnectMeAppWidgetProvider::class.java
            )
        )
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.sendBroadcast(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("statusBroadcastReceiver", ">>> Build.VERSION_CODES.O")
            WidgetJobIntentService.enqueueWork(context, Intent())
        }
        else {
            Log.d("StatusBroadcastReceiver", ">>> Build.VERSION.SDK_INT")
            context.startService(Intent(context, WidgetService::class.java))
        }
    }


    /**
     * Fetches the PBX statuses only when the current user has a session and a profile; otherwise
     * it returns silently and this path leaves the widget untouched. The access token goes in a
     * Bearer Authorization header.
     */
    private fun getStatuses(context: Context) {

        val manager = UserManager(context)
        val user = manager.currentUser
        if (user != null &&
            user.session != null &&
            user.profile != null
        ) {
            // A new client with http port 80 and https port 443 is built per call, so the header
            // added below belongs to this request's client only.
            val client = AsyncHttpClient(false, 80, 443)
            client.addHeader("Authorization", "Bearer " + user.accessToken)
            client.get(
                context,
                "${user.profile}$PATH_STATUS_GET",
                null,
                object : JsonHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject) {
                        super.onSuccess(statusCode, headers, response)
                        Log.d(
                            "getIdentity",
                            "  *** -----> Success [ $statusCode ] $response")

                        // The raw reply is wrapped under the key "pbxs" before being stored, so
                        // updateStatus receives {"pbxs": reply} rather than the reply itself. A
                        // JSONException skips both the store and the redraw.
                        val obj = JSONObject()
                        try {
                            obj.put("pbxs", response)
                            // A fresh manager, so the identities stored by the other reply stay;
                            // a user who logged out meanwhile is left alone.
                            val fresh = UserManager(context)
                            if (fresh.currentUser != null) {
                                fresh.updateStatus(obj)
                                // This runs in a callback after onReceive has returned, and the
                                // redraw uses the application context.
                                updateWidget(context.applicationContext)
                            }


                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<Header>?,
                        throwable: Throwable,
                        errorResponse: JSONObject?
                    ) {
                        super.onFailure(statusCode, headers, throwable, errorResponse)
                        Log.d(
                            "getIdentity",
                            "  *** -----> Fail [ $statusCode ] $errorResponse"
                        )
                        // A JSON or empty error body is handled as a text one: a 401 asks for a token.
                        onFailure(statusCode, headers, errorResponse?.toString(), throwable)

                    }

                    // This overload handles failures whose body is not JSON, and those the JSON
                    // overload hands on; a 401 triggers a token refresh.
                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<Header>?,
                        responseString: String?,
                        throwable: Throwable
                    ) {
                        super.onFailure(statusCode, headers, responseString, throwable)
                        Log.d(
                            "Sync",
                            "  *** -----> Fail [ $statusCode ] $responseString"
                        )

                        // Only a 401 asks for a new token; any other code just logs, and nothing
                        // here retries the request or redraws the widget.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            val intent = Intent(context, CredentialBroadcastReceiver::class.java)
                            intent.action = CredentialBroadcastReceiver.ACTION_GET_TOKEN
                            context.applicationContext.sendBroadcast(intent)
                        }
                    }
                }
            )
        }
    }

    /**
     * Same conditions as getStatuses: no request is made without a current user that has both a
     * session and a profile.
     */
    private fun getIdentity(context: Context) {
        val manager = UserManager(context)
        val user = manager.currentUser
        if (user != null &&
            user.session != null &&
            user.profile != null
        ) {
            // Built the same way as in getStatuses, with ports 80 and 443 and a Bearer token
            // header.
            val client = AsyncHttpClient(false, 80, 443)
            client.addHeader("Authorization", "Bearer " + user.accessToken)
            client.get(
                context,
                "${user.profile}$PATH_IDENTITY_GET",
                null,
                object : JsonHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject) {
                        super.onSuccess(statusCode, headers, response)
                        Log.d(
                            "getIdentity",
                            "  *** -----> Success [ $statusCode ] $response"
                        )

                        // Stores the identities before the redraw, so the widget reads the new
                        // values; a user who logged out meanwhile is left alone.
                        val fresh = UserManager(context)
                        if (fresh.currentUser != null) {
                            // The reply object goes to updateUserIdentity unchanged, unlike the
                            // status reply, which is wrapped first.
                            fresh.updateUserIdentity(response)

                            updateWidget(context.applicationContext)
                        }

                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<Header>?,
                        throwable: Throwable,
                        errorResponse: JSONObject?
                    ) {
                        super.onFailure(statusCode, headers, throwable, errorResponse)
                        Log.d(
                            "getIdentity",
                            "  *** -----> Fail [ $statusCode ] $errorResponse"
                        )
                        // A JSON or empty error body is handled as a text one: a 401 asks for a token.
                        onFailure(statusCode, headers, errorResponse?.toString(), throwable)
                    }

                    override fun onFailure(
                        statusCode: Int,
                        headers: Array<Header>?,
                        responseString: String?,
                        throwable: Throwable
                    ) {
                        super.onFailure(statusCode, headers, responseString, throwable)
                        Log.d(
                            "Sync",
                            "  *** -----> Fail [ $statusCode ] $responseString"
                        )
                        // The token request goes through the application context, as in
                        // getStatuses, and the identities request itself is not repeated here.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            val intent = Intent(context, CredentialBroadcastReceiver::class.java)
                            intent.action = CredentialBroadcastReceiver.ACTION_GET_TOKEN
                            context.applicationContext.sendBroadcast(intent)
                        }
                    }
                }
            )
        }
    }
}
