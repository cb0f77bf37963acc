/*
 * Hosts the web app from the chosen UEP domain in a WebView and exchanges JSON with it in both
 * directions. onCreate picks the domain, sets up the WebView and bridge, and loads the page. When
 * the page calls webAppReady, the activity broadcasts that it is ready and then either
 * authenticates with the stored account or asks for one. loginSucceeded sends any queued chat
 * replies and logs the user in on a worker thread, while session updates drive takeCall and the
 * ringer overlay. Bridge callbacks and script calls run on the UI thread; mWebAppReady is the one
 * field the bridge writes directly, hence volatile.
 */
package com.calririo.connect.mobile.full;

import android.Manifest;
import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.auth.AuthenticableInterface;
import com.calririo.connect.mobile.full.auth.ConnectAccountManager;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.custom.IncomingCallManager;
import com.calririo.connect.mobile.full.custom.ProgressBarManager;
import com.calririo.connect.mobile.full.data.ContactManager;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.ChatMessage;
import com.calririo.connect.mobile.full.model.Session;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.FeedbackReceiver;
import com.calririo.connect.mobile.full.uep.FeedbackService;
import com.calririo.connect.mobile.full.uep.SyncContactReceiver;

import io.shipbook.shipbooksdk.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: the UEP web app in a WebView, with the account login and the call overlay around it.
 * Web app -> app: the object {@link WebAppBridge} under the name "ConnectMeAndroid" (webAppReady,
 * loginSucceeded, loginFailed, sessionChanged, syncContacts, sendFeedback; data as JSON strings).
 * App -> web app: one JSON object per call of window.connectMe.onAction(action), always carrying
 * "action" (login, takeCall / answerSession / takeChannelSessionCall, takeFmuCall, message,
 * syncContactsResult, feedbackResult) plus that action's fields.
 */
public class WebAppActivity extends AppCompatActivity implements AuthenticableInterface {

    private static final String TAG = "WebAppActivity";

    /**
     * Name under which the bridge object appears to page scripts, so the web app calls for example
     * ConnectMeAndroid.webAppReady().
     */
    public static final String JS_INTERFACE = "ConnectMeAndroid";
    public static final String ACTION_TAKE_FMU_CALL = "takeFmuCall";
    public static final String ACTION_SYNC_CONTACTS_RESULT = "syncContactsResult";
    public static final String ACTION_FEEDBACK_RESULT = "feedbackResult";
    // IncomingCallService waits for this local broadcast before it rings.
    private static final String ACTION_WEB_APP_READY = "com.calririo.connect.mobile.full.uep.action.WEB_APP_READY";
    /**
     * Request code matched in onRequestPermissionsResult to resume a contact sync once the user
     * grants access.
     */
    private static final int PERMISSION_REQUEST_READ_CONTACTS = 733;

    /**
     * Set in onCreate and cleared in onDestroy, so it also reads true briefly when onCreate leaves
     * early for a missing domain.
     */
    public static boolean isActive = false;

    private WebView mWebView;
    private ProgressBarManager mProgressBarManager;
    private IncomingCallManager mIncomingCallManager;
    private ConnectAccountManager mConnectAccountManager;
    private UserManager mUserManager;
    private String mDomain;

    /**
     * Written on the bridge thread in webAppReady and read on the UI thread by the progress
     * callback and isWebAppReady, hence volatile.
     */
    private volatile boolean mWebAppReady = false;
    /**
     * Turns true on loginSucceeded and is not reset here; until then reply messages are queued
     * rather than sent.
     */
    private boolean mLoggedIn = false;
    /**
     * Latest session snapshot from sessionChanged; null until the web app reports one.
     */
    private Session mSession;
    /**
     * Comes from the wait_call extra of an answer_call intent and lets takeCall defer answering
     * when no incoming session exists yet.
     */
    private boolean mWaitCall = false;
    /**
     * Set when takeCall had to defer; onSessionChanged retries takeCall for the next live incoming
     * session, and takeCall clears it once it answers.
     */
    private boolean mTakeCallPending = false;
    // Chat messages wait here until the web app is logged in.
    private final List<JSONObject> mPendingMessages = new ArrayList<>();

    /**
     * Kept as fields so onDestroy can unregister exactly these instances.
     */
    private BroadcastReceiver mSyncContactReceiver;
    private BroadcastReceiver mFeedbackReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_web_app);

        mUserManager = new UserManager(this);
        mConnectAccountManager = new ConnectAccountManager(this);
        mProgressBarManager = new ProgressBarManager(this);
        mIncomingCallManager = new IncomingCallManager(this);

        // Lookup order is the intent extra, then the saved user preference, then the current
        // user's domain; the first non-empty one wins.
        mDomain = getIntent().getStringExtra("uep_domain");
        if (TextUtils.isEmpty(mDomain)) {
            mDomain = getSharedPreferences(UserManager.USER_PREFERENCE, Context.MODE_PRIVATE)
                    .getString(UserManager.PREF_UEP_DOMAIN, null);
        }
        if (TextUtils.isEmpty(mDomain) && mUserManager.getCurrentUser() != null) {
            mDomain = mUserManager.getCurrentUser().getUEPDomain();
        }
        if (TextUtils.isEmpty(mDomain)) {
            // Nothing to load: the domain must be chosen first.
            startActivity(new Intent(this, UEPSelectorActivity.class));
            // Returning here leaves the WebView and receivers unset, which is why onDestroy checks
            // the receivers for null.
            finish();
            return;
        }

        mWebView = findViewById(R.id.webapp_webview);
        WebSettings settings = mWebView.getSettings();
        // JavaScript is needed for the bridge and for evaluateJavascript; DOM storage lets the web
        // app keep its local storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Page loading fills the bar up to the 80 that authentication starts at.
                if (!mWebAppReady) {
                    // Example: at page progress 50 the bar shows 50 * 80 / 100 = 40, and at 100 it
                    // reaches 80; after webAppReady the bar is left to authentication.
                    mProgressBarManager.setProgress(newProgress * 80 / 100);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Camera and microphone for the web app's calls, asked for at onboarding.
                request.grant(request.getResources());
            }
        });
        // Added before loadUrl, because an interface only becomes visible to scripts on the next
        // page load.
        mWebView.addJavascriptInterface(new WebAppBridge(), JS_INTERFACE);

        registerReceivers();

        Log.d(TAG, "load https://" + mDomain + "/");
        mWebView.loadUrl("https://" + mDomain + "/");

        // Handles the launching intent's extras, such as an incoming call or a notification reply,
        // while the page is still loading.
        handleExtras(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so handleExtras removes reply_message from
        // the current intent rather than the old one.
        setIntent(intent);
        handleExtras(intent.getExtras());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ConnectMeApplication) getApplication()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        ((ConnectMeApplication) getApplication()).setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        if (mSyncContactReceiver != null) {
            broadcastManager.unregisterReceiver(mSyncContactReceiver);
        }
        if (mFeedbackReceiver != null) {
            broadcastManager.unregisterReceiver(mFeedbackReceiver);
        }
        isActive = false;
        super.onDestroy();
    }

    private void registerReceivers() {
        mSyncContactReceiver = new SyncContactReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Forwards the contact sync result to the web app; missing extras default to
                // status false and counts of 0.
                sendAction(newAction(ACTION_SYNC_CONTACTS_RESULT,
                        "status", intent.getBooleanExtra("status", false),
                        "contact_number", intent.getIntExtra("contact_number", 0),
                        "contact_max_number", intent.getIntExtra("contact_max_number", 0)));
            }
        };
        mFeedbackReceiver = new FeedbackReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Forwards the feedback outcome; a missing status extra is reported as false.
                sendAction(newAction(ACTION_FEEDBACK_RESULT,
                        "status", intent.getBooleanExtra("status", false)));
            }
        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(mSyncContactReceiver, new IntentFilter(SyncContactReceiver.ACTION_RECV));
        broadcastManager.registerReceiver(mFeedbackReceiver, new IntentFilter(FeedbackReceiver.ACTION_RECV));
    }

    /**
     * The three checks are independent, so one intent can both raise the call overlay and open a
     * quick reply, or carry a reply to send.
     */
    private void handleExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        Log.d(TAG, "handleExtras " + extras);

        if (extras.getBoolean("answer_call", false)) {
            // Set before showIncomingCall, which calls takeCall() for take_call.
            mWaitCall = extras.getBoolean("wait_call", false);
            mIncomingCallManager.showIncomingCall(extras);
        }

        if (extras.getBoolean("reply_action", false)) {
            // All extras are passed on, so QuickReplyActivity gets the same conversation data this
            // intent carried.
            startActivity(new Intent(this, QuickReplyActivity.class).putExtras(extras));
        }

        String reply = extras.getString("reply_message");
        if (reply != null) {
            // Consumed, so a later intent carrying the same extras does not send it twice.
            getIntent().removeExtra("reply_message");
            // The conversation id comes from the data/conversationId extra; if it is missing,
            // newAction sends it as JSON null.
            ChatMessage message = new ChatMessage(extras.getString("data/conversationId"), reply, true, true, false);
            JSONObject action = newAction(ChatMessage.ACTION_MESSAGE,
                    "conversationId", message.getConversationId(),
                    "body", message.getBody(),
                    "contentType", ChatMessage.CONTENT_TYPE,
                    "timestamp", message.getTimestamp(),
                    "outgoing", message.isOutgoing(),
                    "send", message.isSend(),
                    "sent", message.isSent());
            // Before login the action is queued, and onLoginSucceeded sends the queue in arrival
            // order.
            if (mLoggedIn) {
                sendAction(action);
            } else {
                mPendingMessages.add(action);
            }
        }
    }

    /**
     * Sends the account's credentials to the web app, which answers with loginSucceeded or
     * loginFailed before the auth timer runs out.
     */
    @Override
    public void authenticate() {
        Account account = mConnectAccountManager.getAccount();
        // Without a stored account, addAccount is started and no login is sent now.
        if (account == null) {
            mConnectAccountManager.addAccount();
            return;
        }
        String realm = mConnectAccountManager.getAccountRealm();
        mProgressBarManager.setState(ProgressBarManager.STATE_AUTHENTICATING);
        sendAction(newAction(ConnectAccountManager.AUTH_ACTION_LOGIN,
                "method", ConnectAccountManager.AUTH_METHOD_BASIC,
                "username", account.name,
                "password", mConnectAccountManager.getPassword(account),
                "realm", realm,
                "remember_me", mConnectAccountManager.getAccountRememberMe()));
        // The timer starts only after the login action is posted, so its window covers the web
        // app's reply.
        mConnectAccountManager.startAuthTimer();
    }

    public boolean isWebAppReady() {
        return mWebAppReady;
    }

    /**
     * True while the web app reports a session that is not terminated.
     */
    public boolean hasSession() {
        return mSession != null && !Session.STATUS_TERMINATED.equals(mSession.getStatus());
    }

    /**
     * Answers the current incoming session; with wait_call and no session yet, the next incoming
     * session is answered when it arrives.
     */
    public void takeCall() {
        // Only a live, incoming, not yet confirmed session is answered; for example, a confirmed
        // SIP call or an outgoing session falls through to the wait branch.
        if (hasSession() && mSession.isIncoming()
                && !Session.STATUS_CONFIRMED.equals(mSession.getStatus())) {
            mTakeCallPending = false;
            String action = null;
            // Each session type has its own answer action; an unknown type leaves action null, so
            // nothing is sent, although the pending flag is already cleared.
            switch (mSession.getType()) {
                case Session.SIP_SESSION:
                    action = Session.ANSWER_SIP;
                    break;
                case Session.UEP_SESSION:
                    action = Session.ANSWER_UEP;
                    break;
                case Session.UEP_CHANNEL_SESSION:
                    action = Session.ANSWER_UEP_CHANNEL;
                    break;
            }
            if (action != null) {
                sendAction(newAction(action, "id", mSession.getId()));
            }
        } else if (mWaitCall) {
            mTakeCallPending = true;
        }
    }

    /**
     * Tells the web app that the call is taken on the phone line (FMU).
     */
    public void takeFmuCall() {
        // With no session yet, the id goes out as JSON null.
        sendAction(newAction(ACTION_TAKE_FMU_CALL, "id", mSession != null ? mSession.getId() : null));
    }

    public void hideRinger() {
        // Posted to the UI thread so callers on any thread can stop the ringer; the in-call
        // service stops before the overlay is hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIncomingCallManager.stopInCallService();
                mIncomingCallManager.hideIncomingCall();
            }
        });
    }

    /**
     * Shows the message (Utils.showError posts to the UI thread), then logs out through
     * UEPSelectorActivity.
     */
    public void logoutWithMessage(String message) {
        Utils.showError(this, getString(R.string.error), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(WebAppActivity.this, UEPSelectorActivity.class)
                        .putExtra("logout", true));
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read; each request handled here asks for a single permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == IncomingCallManager.PERMISSION_REQUEST_CALL_PHONE) {
            if (granted) {
                // With CALL_PHONE granted, the phone-line call goes ahead; a refusal hides the
                // ringer instead.
                mIncomingCallManager.fmuLightCall();
            } else {
                hideRinger();
            }
        } else if (requestCode == PERMISSION_REQUEST_READ_CONTACTS && granted) {
            // A contact sync that waited for this permission runs now; a refusal just drops it.
            new ContactManager(this, mUserManager.getCurrentUser()).syncContacts();
        }
    }

    private void onLoginSucceeded(final JSONObject response) {
        mLoggedIn = true;
        mConnectAccountManager.loginSucceed();
        // showWebApp also hides the call overlay, which stays while a call is ringing.
        if (findViewById(R.id.incoming_call).getVisibility() == View.VISIBLE) {
            mProgressBarManager.showLogin();
        } else {
            mProgressBarManager.showWebApp();
        }
        // Lets UEPSelectorActivity close behind this screen.
        setResult(RESULT_OK);
        // Queued replies go out in arrival order, and the queue is then cleared so each is sent
        // once.
        for (JSONObject action : mPendingMessages) {
            sendAction(action);
        }
        mPendingMessages.clear();

        // On a first login with no stored user, a user bound to this domain is created, so
        // UserManager.login has a user to fill.
        if (mUserManager.getCurrentUser() == null) {
            User user = new User();
            user.setUEPDomain(mDomain);
            mUserManager.setCurrentUser(user);
        }
        // UserManager.login fetches the user's vCard, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mUserManager.login(response);
                } catch (JSONException e) {
                    Log.e(TAG, "login: " + e.getMessage());
                }
                // The result is applied on the UI thread after login returns, including when login
                // threw JSONException.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String issuer = mUserManager.getCurrentUser().getoAuthPath();
                        if (issuer != null) {
                            PreferenceManager.getDefaultSharedPreferences(WebAppActivity.this).edit()
                                    .putString("oauth_host", issuer).apply();
                        }
                        // The overlay reads the user when it is built, and the user may be new.
                        mIncomingCallManager = new IncomingCallManager(WebAppActivity.this);
                    }
                });
            }
        }).start();
    }

    private void onSessionChanged(Session session) {
        Log.d(TAG, "session " + session);
        mSession = session;
        String status = session.getStatus();
        // hasSession runs after mSession is set, so it tests the new session. Example: a pending
        // take with an incoming session that arrives already terminated fails hasSession, so the
        // ringer is hidden instead.
        if (mTakeCallPending && session.isIncoming() && hasSession()) {
            takeCall();
        } else if (Session.STATUS_CONFIRMED.equals(status) || Session.STATUS_TERMINATED.equals(status)) {
            // The call is answered or over: stop ringing.
            hideRinger();
        }
    }

    private void syncContacts() {
        // Asks for the permission when it is missing; onRequestPermissionsResult then starts the
        // sync.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSION_REQUEST_READ_CONTACTS);
        } else {
            new ContactManager(this, mUserManager.getCurrentUser()).syncContacts();
        }
    }

    private void sendFeedback(String feedback) {
        // Feedback needs the current user's session and CSRF token; with no user it is dropped
        // without notice.
        User user = mUserManager.getCurrentUser();
        if (user == null) {
            return;
        }
        // The raw JSON string from the web app is passed to the service unparsed.
        startService(new Intent(this, FeedbackService.class)
                .putExtra("uep_domain", user.getUEPDomain())
                .putExtra("session", user.getSession())
                .putExtra("csrf_token", user.getCSRFToken())
                .putExtra("feedback", feedback));
    }

    /**
     * Builds {"action": action, key: value, ...} from key/value pairs; a null value is sent as null.
     */
    private static JSONObject newAction(String action, Object... fields) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            // Pairs are read two at a time, and a trailing key without a value is skipped; for
            // example, ("a", 1, "b") yields only "a".
            for (int i = 0; i + 1 < fields.length; i += 2) {
                // JSONObject.put with a null value removes the key, so null becomes
                // JSONObject.NULL and the field stays present.
                json.put((String) fields[i], fields[i + 1] != null ? fields[i + 1] : JSONObject.NULL);
            }
        } catch (JSONException e) {
            // A failed put, such as one with a NaN double, still returns the fields added so far.
            Log.e(TAG, "newAction: " + e.getMessage());
        }
        return json;
    }

    /**
     * Runs window.connectMe.onAction(action) in the web app, on the UI thread.
     */
    private void sendAction(JSONObject action) {
        // JSONObject.toString gives an object literal that is pasted into the script as is; the
        // guard skips the call while window.connectMe is undefined.
        final String script = "window.connectMe && window.connectMe.onAction(" + action + ");";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript must run on the UI thread; the null callback discards the
                // script's result.
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Called by the web app from its own thread; each call is handed to the UI thread.
     */
    public class WebAppBridge {

        @JavascriptInterface
        public void webAppReady() {
            // Set before posting, so the progress callback stops moving the bar at once.
            mWebAppReady = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(WebAppActivity.this)
                            .sendBroadcast(new Intent(ACTION_WEB_APP_READY));
                    // Logs in with the stored account, or opens account creation when there is
                    // none.
                    if (mConnectAccountManager.getAccount() != null) {
                        authenticate();
                    } else {
                        mConnectAccountManager.addAccount();
                    }
                }
            });
        }

        @JavascriptInterface
        public void loginSucceeded(final String json) {
            // Malformed JSON is logged by parse and the callback is dropped, so none of the
            // activity's state changes.
            final JSONObject response = parse(json);
            if (response != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginSucceeded(response);
                    }
                });
            }
        }

        @JavascriptInterface
        public void loginFailed(final String json) {
            final JSONObject data = parse(json);
            if (data != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectAccountManager.loginFailed(data);
                    }
                });
            }
        }

        @JavascriptInterface
        public void sessionChanged(final String json) {
            final JSONObject data = parse(json);
            if (data != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each report replaces mSession with a new Session built from the payload.
                        onSessionChanged(new Session(data));
                    }
                });
            }
        }

        @JavascriptInterface
        public void syncContacts() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Qualified with WebAppActivity.this, since a plain call would resolve to this
                    // bridge method and call itself.
                    WebAppActivity.this.syncContacts();
                }
            });
        }

        @JavascriptInterface
        public void sendFeedback(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because sendFeedback starts a service and reads the
                    // current user.
                    WebAppActivity.this.sendFeedback(json);
                }
            });
        }

        /**
         * NullPointerException is caught too, because new JSONObject(null) throws it when the page
         * passes null.
         */
        private JSONObject parse(String json) {
            try {
                return new JSONObject(json);
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, "bad JSON from the web app: " + json);
                return null;
            }
        }
    }
}
