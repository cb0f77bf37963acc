/*
 * Receives Firebase cloud messages and registers refreshed push tokens through UserManager. Each
 * message's data map is logged, turned into a Bundle and stored in mdata. It is then kept only if
 * a user is logged in and, except for topic messages, the recipient is that user. The "category"
 * field picks the handler: chat messages, missed calls and incoming calls go to their services,
 * hang-ups cancel the call, and topic events may start an update service. After dispatch, an
 * outdated "version" field posts an app-update notification.
 */
package com.calririo.connect.mobile.full.gcm

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log

import com.calririo.connect.mobile.full.ConnectMeApplication
import com.calririo.connect.mobile.full.R
import com.calririo.connect.mobile.full.WebAppActivity
import com.calririo.connect.mobile.full.common.Utils
import com.calririo.connect.mobile.full.data.UserManager
import com.calririo.connect.mobile.full.uep.ChatMessageNotifService
import com.calririo.connect.mobile.full.uep.IncomingCallBackgroundService
import com.calririo.connect.mobile.full.uep.IncomingCallService
import com.calririo.connect.mobile.full.uep.MissedCallJobIntentService
import com.calririo.connect.mobile.full.uep.MissedCallNotifService
import com.calririo.connect.mobile.full.uep.NotificationJobIntentService
import com.calririo.connect.mobile.full.uep.PUMUpdateService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessageListenerService : FirebaseMessagingService() {
    /**
     * Holds the latest message's bundle, set before dispatch so the caller getters read that
     * message; it is null until the first message, so reading the getters earlier throws.
     */
    private var mdata: Bundle? = null

    /**
     * Lets a client bound to this service reach the running instance directly.
     */
    inner class LocalBinder : Binder () {
         fun getService(): MessageListenerService {

            return this@MessageListenerService
        }
    }

    /**
     * Category strings are compared with the message's "category" field. NOTIF_CATEGORY_MSG also
     * serves as the notification channel id. NOTIF_CATEGORY_PRE_CALL serves as the tag that, with
     * NOTIF_PRE_CALL, identifies the pre-call notification so it can be cancelled. The Int values
     * are notification ids.
     */
    companion object {

        const val NOTIF_CATEGORY_MSG_TOPIC = "MSG_TOPIC"

        const val NOTIF_CATEGORY_MSG = "MSG"

        const val NOTIF_CATEGORY_MSG_ACK = "MSG_ACK"

        const val NOTIF_CATEGORY_RINGER = "RINGER"

        const val NOTIF_CATEGORY_MISSED_CALL = "MISSED_CALL"

        const val NOTIF_CATEGORY_HANGUP = "HANGUP"

        const val NOTIF_CATEGORY_MSG_SILENT = "MSG_SILENT"

        const val NOTIF_CATEGORY_PRE_CALL = "PRE_CALL"

        const val NOTIF_DATA_MESSAGE_STATE_SEEN = "SEEN"

        const val NOTIF_TOPIC_EVENT_FMU_GW_UPDATE = "FMU_GW_UPDATE"

        const val NOTIF_CHANNEL_WIDGET = "CHANNEL_WIDGET"

        const val NOTIF_CHAT_MESSAGE_ID = 1

        const val NOTIF_INCOMING_CALL_ID = 2

        const val NOTIF_BAD_CONNECTIVITY = 3

        const val NOTIF_UPDATE_APP = 4

        const val NOTIF_PRE_CALL = 6

        /**
         * Any non-null "version" other than this string, such as "2" or "0", triggers the update
         * notification; a message without the field does not.
         */
        const val UP_TO_DATE_VERSION = "1"

        const val NOTIF_BACKEND_MISSED_CALL_ID = 5
    }

    /**
     * Prefers "data/callerIdName" and falls back to "callerName" when the first is empty or
     * absent. For example, a message with only callerName "Ann" gives "" first and then "Ann";
     * with neither key it is "".
     */
    private val callerName: String
        get() {
            var name = mdata!!.getString("data/callerIdName", "")

            if (name.isEmpty()) {
                name = mdata!!.getString("callerName", "")
            }
            return name
        }

    /**
     * Reads the message's "recipient", or "" when absent.
     */
    private val callerId: String
        get() {
            return mdata!!.getString("recipient", "")
        }

    /**
     * Returns the first account of this type on the device, or null when there is none.
     */
    fun getAccount(): Account? {
        val accountManager = AccountManager.get(this)
        val accounts = accountManager.getAccountsByType("com.calririo.connect.mobile.full.beta.account")
        if (accounts.size > 0) {
            return accounts[0]
        }
        return null
    }

    /**
     * Logs every non-null data pair, then passes the data as a Bundle to the private handler
     * below. Firebase data values are strings, so toBundle stores each one with putString, which
     * is what the handler's getString reads expect. A null data map ends processing here.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val from = remoteMessage.from
        val data = remoteMessage.data ?: return
        for (key in data.keys) {
            val value : String ? = data[key]
            if(value != null) {

                Log.d("MessageListenerService", String.format("### $from key : %s  value : %s  type : (%s)",
                        key, value.toString(), value.javaClass.name))
            }
        }
        onMessageReceived(from, data.toBundle())
    }

    /**
     * Called when Firebase issues a new token; the token is registered with UserManager each time.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Log.d("MessageListenerService", " ### onNewToken")
        UserManager(applicationContext).registerDevice(token)

    }

     /**
      * Overload taking a Bundle, so the Firebase callback above does not recurse into itself.
      */
     private fun onMessageReceived(from: String?, data: Bundle?) {

        if (data == null) return
        mdata = data
        val mUserManager = UserManager(applicationContext)
        val mUser = mUserManager.currentUser

        val category = data.getString("category")
        val recipient = data.getString("recipient")
        val version = data.getString("version")
        getAccount()

        // Without a logged-in user or a recipient the message is dropped, including the version
        // check at the end.
        if (mUser == null || recipient == null) {
            return
        }

        // Topic messages are broadcasts and skip the recipient match; every other category must
        // name the current user. For example, with recipient "42" and user "7", a MSG is dropped
        // but a MSG_TOPIC is handled.
        if (category != NOTIF_CATEGORY_MSG_TOPIC && mUser.userId != recipient) {
            return
        }

        // A category matching no branch does nothing here, but still reaches the version check.
        if (category != null) {
            when (category) {

                NOTIF_CATEGORY_MSG -> startChatMessageService(data)
                NOTIF_CATEGORY_MSG_ACK -> startChatMessageService(data)
                NOTIF_CATEGORY_MSG_TOPIC -> handleTopicMessages(data)
                // Hides the ringer if the foreground activity is WebAppActivity, hands the data to
                // the missed-call service, and removes any pre-call notification using the same
                // tag and id it was posted with.
                NOTIF_CATEGORY_MISSED_CALL -> {
                    val currentActivity = (getApplicationContext() as ConnectMeApplication).currentActivity
                    if (currentActivity is WebAppActivity)
                        currentActivity.hideRinger()
                    startMissedCallService(data)
                    val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(NOTIF_CATEGORY_PRE_CALL, NOTIF_PRE_CALL)
                }
                // With fast call on, a pre-call notification opening WebAppActivity is posted
                // first. With fast boot on and no current activity, a background service is
                // started too. The incoming-call service is then requested in every case, subject
                // to its own ringer checks.
                NOTIF_CATEGORY_RINGER -> {

                    val mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val isFastCall = mSharedPreferences.getBoolean("pref_fast_call", false)
                    val isFastBoot = mSharedPreferences.getBoolean("pref_fast_boot", false)
                    val mCurrentActivity = (getApplicationContext() as ConnectMeApplication).currentActivity


                    if (isFastCall) {
                        val mIntent = Intent(this, WebAppActivity::class.java)
                        sendPreCallNotification("You'r about to receive call", "From ${callerName}", NOTIF_PRE_CALL, mIntent)
                    }

                    Log.d("MessageListenerService", " ### onMessageReceived  " + mCurrentActivity + " fasrt : " + isFastBoot)
                    if (isFastBoot && mCurrentActivity == null) startBackGroundService(data)
                    startIncomingCallService(data)

                }
                // Stops the ringing service and clears the pre-call notification by its tag and
                // id.
                NOTIF_CATEGORY_HANGUP -> {
                    stopService(Intent(this, IncomingCallService::class.java))
                    val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    mNotificationManager.cancel(NOTIF_CATEGORY_PRE_CALL, NOTIF_PRE_CALL)
                }
            }
        }

        if (version != null && version != UP_TO_DATE_VERSION) {
            // The store URL resource is a format string filled with this app's package name.
            val mIntent = Intent(Intent.ACTION_VIEW, Uri.parse(String.format(this.getString(R.string.app_store_url), packageName)))
            val mTitle = getString(R.string.update_available)
            val mMessage = getString(R.string.new_update_available)
            sendNotification(mTitle, mMessage, NOTIF_UPDATE_APP, mIntent)
        }
    }

    /**
     * On Android O and later the data goes, as extras of an otherwise empty intent, to
     * MissedCallJobIntentService; on earlier versions MissedCallNotifService is started directly
     * with the same extras.
     */
    private fun startMissedCallService(data: Bundle) {
        val mIntent = Intent(this, MissedCallNotifService::class.java)
                .putExtras(data)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceIntent = Intent().putExtras(data)
            MissedCallJobIntentService.enqueueWork(this, serviceIntent)
        } else {
            startService(mIntent)
        }
    }

    /**
     * With pref_ringer on, the "Never" option returns and any other option proceeds. With
     * pref_ringer off, the service runs only when Utils.isSimAvailable is false; for example,
     * ringer off with a SIM present starts nothing. The started intent carries
     * background_wait_call set to true.
     */
    private fun startBackGroundService(data: Bundle) {
        val mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        var isRingerEnabled = mSharedPreferences.getBoolean("pref_ringer", false)
        if (isRingerEnabled) {
            val mShowRingerOption = mSharedPreferences.getString("pref_show_ringer", "Never")
            if (mShowRingerOption == "Never") {
                return
            } else if (mShowRingerOption == "Always")
                isRingerEnabled = true
        } else {
            isRingerEnabled = !Utils.isSimAvailable(this)
        }

        if (isRingerEnabled) {
            val mIntent = Intent(this, IncomingCallBackgroundService::class.java)
                    .putExtras(data)
                    .putExtra("background_wait_call", true)
            startService(mIntent)
        }
    }

    /**
     * Uses the same ringer decision as startBackGroundService, so a change to one should be
     * matched in the other.
     */
    private fun startIncomingCallService(data: Bundle) {
        val mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        var isRingerEnabled = mSharedPreferences.getBoolean("pref_ringer", false)
        if (isRingerEnabled) {
            val mShowRingerOption = mSharedPreferences.getString("pref_show_ringer", "Never")
            if (mShowRingerOption == "Never") {
                return
            } else if (mShowRingerOption == "Always")
                isRingerEnabled = true
        } else {
            isRingerEnabled = !Utils.isSimAvailable(this)
        }
        if (isRingerEnabled) {
            val mIntent = Intent(this, IncomingCallService::class.java)
                    .putExtras(data)
            startService(mIntent)
        }
    }

    /**
     * On Android O and later the chat data is enqueued to NotificationJobIntentService; earlier
     * versions start ChatMessageNotifService with the same extras.
     */
    private fun startChatMessageService(data: Bundle) {

        val mIntent = Intent(this, ChatMessageNotifService::class.java)
                .putExtras(data)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceIntent = Intent().putExtras(data)
            NotificationJobIntentService.enqueueWork(this, serviceIntent)
        } else {
            startService(mIntent)
        }
    }

    /**
     * Only the FMU_GW_UPDATE event starts work; any other topic event is just logged.
     */
    private fun handleTopicMessages(data: Bundle) {
        val event = data.getString("event")
        Log.d("MessageListenerService", " ###  UMANAGER handleTopicMessages  $event")
        if (event != null && event == NOTIF_TOPIC_EVENT_FMU_GW_UPDATE) {
            handleEventFmuUpdate(data)
        }
    }

    /**
     * Passes the whole message bundle to PUMUpdateService as extras.
     */
    private fun handleEventFmuUpdate(data: Bundle) {
        val mIntent = Intent(this, PUMUpdateService::class.java).putExtras(data)
        startService(mIntent)
    }

    /**
     * Posts under the tag NOTIF_CATEGORY_PRE_CALL, so only cancel calls with that tag and id
     * remove it. Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent
     * updates the existing PendingIntent. On Android O and later it uses the MSG channel.
     */
    private fun sendPreCallNotification(title: String, message: String?, id: Int, intent: Intent) {

        val mPendingIntent = PendingIntent.getActivity(applicationContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        var build: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = NOTIF_CATEGORY_MSG
            build = Notification.Builder(applicationContext, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentIntent(mPendingIntent)
                    .setChannelId(channelId)
                    .setAutoCancel(true).build()
        } else {
            build = Notification.Builder(applicationContext)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.sym_call_incoming)
                    .setContentIntent(mPendingIntent)
                    .setAutoCancel(true).build()
        }
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(NOTIF_CATEGORY_PRE_CALL, id, build)
    }

    /**
     * Posts without a tag, so the notification is identified by id alone, and a second
     * notification with the same id, such as NOTIF_UPDATE_APP, replaces the first. The
     * PendingIntent flags and channel match sendPreCallNotification.
     */
    private fun sendNotification(title: String, message: String?, id: Int, intent: Intent) {

        val mPendingIntent = PendingIntent.getActivity(applicationContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        var build: Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = NOTIF_CATEGORY_MSG
            build = Notification.Builder(applicationContext, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentIntent(mPendingIntent)
                    .setChannelId(channelId)
                    .setAutoCancel(true).build()
        } else {
            build = Notification.Builder(applicationContext)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentIntent(mPendingIntent)
                    .setAutoCancel(true).build()
        }
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mNotificationManager.notify(id, build)
    }

}
