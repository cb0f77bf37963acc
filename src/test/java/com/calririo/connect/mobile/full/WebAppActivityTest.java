package com.calririo.connect.mobile.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.gcm.RegistrationIntentService;
import com.calririo.connect.mobile.full.gcm.RegistrationReceiver;
import com.calririo.connect.mobile.full.model.ChatMessage;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.DeviceRegistrationService;
import com.calririo.connect.stub.UepStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The main screen as the app starts it, with the web app played through its bridge object
 * ("ConnectMeAndroid") and the UEP stand-in: login and device registration, the login outcomes
 * (ConnectAccountManager), quick reply. The call overlay is in custom.IncomingCallManagerTest.
 */
public class WebAppActivityTest extends AppTestCase {

    /**
     * Must equal the type LoginActivity uses, because account() and addAccount look accounts up
     * and add them under it.
     */
    private static final String ACCOUNT_TYPE = "com.calririo.connect.mobile.full.beta.account";

    private Application app;
    /**
     * controller, activity and webView are set together by start and read by the helpers; a test
     * calls start before any of them.
     */
    private ActivityController<WebAppActivity> controller;
    private WebAppActivity activity;
    private WebView webView;

    @Before
    public void seedUser() {
        app = RuntimeEnvironment.getApplication();
        // These identities and statuses come back on the stored User after logIn and are checked
        // there.
        standIn.addUser("alice", "secret");
        standIn.setIdentities("alice", "office", Map.of("office", "Office", "home", "Home"));
        standIn.setStatuses("alice", "available", Map.of("available", "Available", "busy", "Busy"));
    }

    // ---- login through the web app, then the device registration chain ----

    @Test
    public void webAppLoginStoresTheUserAndRegistersTheDeviceOnTheGateway() throws Exception {
        // The account has to exist before start, because the login action the app sends is built
        // from it.
        addAccount();
        start(new Intent());
        assertEquals("https://" + standIn.host() + "/", shadowOf(webView).getLastLoadedUrl());

        // webAppReady makes the app send the login action: basic method, no realm in the account
        // data (hence null), and remember_me taken from the user data.
        bridge().webAppReady();
        idle();
        JSONObject login = lastAction();
        assertEquals("login", login.getString("action"));
        assertEquals("basic", login.getString("method"));
        assertEquals("alice", login.getString("username"));
        assertEquals("secret", login.getString("password"));
        assertTrue(login.isNull("realm"));
        assertTrue(login.getBoolean("remember_me"));
        // The progress text shows the authentication state until the login result arrives.
        assertEquals(app.getString(R.string.progressbar_state_authentication), text(R.id.progressbar_textview));

        logIn();
        User user = new UserManager(app).getCurrentUser();
        assertEquals(standIn.userId("alice"), user.getUserId());
        assertEquals("alice", user.getFullname());
        assertEquals("office", user.getIdentity());
        assertEquals(Map.of("office", "Office", "home", "Home"), user.getAvailableIdentities());
        assertEquals("available", user.getStatus());
        assertEquals(Map.of("available", "Available", "busy", "Busy"), user.getAvailableStatuses());
        assertEquals(standIn.url("/push/"), user.getGCMGateway());
        assertEquals(List.of(standIn.url("/fmu")), user.getFMUGateways());
        assertNotNull("photo of the stand-in's me.vcf", user.getImgData());
        assertEquals("https://" + standIn.host(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("oauth_host", null));
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar_layout).getVisibility());

        // Offline, FirebaseMessaging.getToken fails (no Play services), so the token broadcast that
        // RegistrationIntentService sends on success is sent here with the extras it was given.
        Intent registration = nextStartedService(RegistrationIntentService.class);
        assertEquals(standIn.userId("alice"), registration.getStringExtra("user_id"));
        // The service intent's extras are added after status and token, so the user id it carried
        // travels with the broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(RegistrationReceiver.ACTION_RECV)
                .putExtra("status", true).putExtra("gcm_token", "fcm-token-1").putExtras(registration.getExtras()));
        idle();
        Intent device = nextStartedService(DeviceRegistrationService.class);
        // startCommand runs onStartCommand with flags 0 and start id 1; the gateway POST finishes
        // later, so waitFor polls for it.
        Robolectric.buildService(DeviceRegistrationService.class, device).create().startCommand(0, 1);
        String key = standIn.userId("alice") + "/" + Utils.getDeviceId(app);
        waitFor(() -> standIn.registrations().containsKey(key));
        assertTrue("gateway POST: " + standIn.requests(), standIn.registrations().containsKey(key));
        assertEquals("fcm-token-1", new JSONObject(standIn.registrations().get(key)).getString("token"));
        List<UepStandIn.Recorded> requests = standIn.requests();
        // The last recorded request is the registration POST, and it must carry the CSRF token
        // from the stored user.
        assertEquals(user.getCSRFToken(), requests.get(requests.size() - 1).header("X-CSRF-Token"));

        // The success cancelled the 20 s authentication timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(account());
    }

    // ---- login outcomes ----

    @Test
    public void wrongCredentialsShowTheErrorAndOkDropsTheAccount() throws Exception {
        startReady();
        // The failure reason is a plain string code here; the realm test passes an array instead.
        bridge().loginFailed("{\"reason\":\"auth.WRONG_CREDENTIALS\"}");
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.err_invalid_username_password), message(dialog));

        // Clicking OK on the wrong-credentials dialog is what removes the account.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(account());
    }

    @Test
    public void realmListShowsThePickerAndLogsInAgainWithThePickedRealm() throws Exception {
        startReady();
        // When the reason is an array of label and realm pairs, the app shows a realm picker
        // instead of an error.
        bridge().loginFailed("{\"reason\":[{\"label\":\"Paris\",\"realm\":\"paris\"},"
                + "{\"label\":\"Lyon\",\"realm\":\"lyon\"}]}");
        idle();
        AlertDialog picker = latestDialog();
        // The picker lists the labels in array order, so position 1 is the second entry.
        assertEquals("Lyon", picker.getListView().getAdapter().getItem(1));

        // Picking position 1 stores that realm ("lyon") in the account's user data and sends a new
        // login with it.
        picker.getListView().performItemClick(null, 1, 1);
        idle();
        JSONObject login = lastAction();
        assertEquals("login", login.getString("action"));
        assertEquals("lyon", login.getString("realm"));
        assertEquals("lyon", AccountManager.get(app).getUserData(account(), "realm"));
    }

    @Test
    public void silentWebAppTimesOutAfter20sRemovingTheAccountAndClosingTheScreen() throws Exception {
        startReady();
        // 19 s is still before the 20 s timeout, so no dialog is shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(ShadowDialog.getLatestDialog());

        // Two more seconds, 21 s in all, crosses the deadline: the account is already gone when
        // the dialog shows, and OK then finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.err_authentication_timeout), message(dialog));
        assertNull(account());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alreadyLoggingInStopsTheTimeoutAndDropsTheAccountAfter10s() throws Exception {
        startReady();
        bridge().loginFailed("{\"reason\":\"auth.ALREADY_LOGGING_IN\"}");
        idle();
        // 9 s after ALREADY_LOGGING_IN the account is still there, just before its 10 s drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotNull(account());

        // At 21 s in all, both the 10 s drop and the original 20 s timeout are past: the account
        // is gone, but no timeout dialog was shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(account());
        assertNull("no authentication timeout", ShadowDialog.getLatestDialog());
    }

    @Test
    public void alreadyLoggingInTwiceThenALoginKeepsTheAccount() throws Exception {
        startReady();
        bridge().loginFailed("{\"reason\":\"auth.ALREADY_LOGGING_IN\"}");
        // Two reports in a row, then a successful login; 11 s later the account is still there,
        // past the 10 s mark.
        bridge().loginFailed("{\"reason\":\"auth.ALREADY_LOGGING_IN\"}");
        logIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotNull(account());
    }

    // ---- quick reply ----

    @Test
    public void quickReplyFromTheChatNotificationReachesTheWebAppAsAMessage() throws Exception {
        addAccount();
        Bundle chat = new Bundle();
        // The chat push data as it arrives: the MSG category and "data/"-prefixed keys for the
        // conversation, title and body.
        chat.putString("category", "MSG");
        chat.putString("data/conversationId", "conv-7");
        chat.putString("data/title", "Bob Martin");
        chat.putString("data/body", "Lunch?");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted with tag "conv-7" and id 1, which is the pair checked as
        // cancelled once the reply screen opens.
        notifications.notify("conv-7", 1, new Notification.Builder(app, "MSG")
                .setSmallIcon(android.R.drawable.sym_action_chat).build());
        // With reply_action, the activity starts QuickReplyActivity at once, before the web app is
        // ready or logged in.
        start(new Intent().putExtras(chat).putExtra("reply_action", true));
        Intent quickReply = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuickReplyActivity.class.getName(), quickReply.getComponent().getClassName());
        assertEquals("conv-7", quickReply.getStringExtra("data/conversationId"));
        bridge().webAppReady();
        logIn();

        // Opening the reply screen cancels the chat notification and shows a dialog with the
        // message body.
        QuickReplyActivity replyScreen = Robolectric.buildActivity(QuickReplyActivity.class, quickReply).setup().get();
        idle();
        assertNull("chat notification cancelled", shadowOf(notifications).getNotification("conv-7", 1));
        AlertDialog dialog = latestDialog();
        assertEquals("Lunch?", ((TextView) dialog.findViewById(R.id.body_textview)).getText().toString());
        ((TextView) dialog.findViewById(R.id.quick_reply_edit_text)).setText(" On my way ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent reply = shadowOf(replyScreen).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), reply.getComponent().getClassName());
        assertTrue(replyScreen.isFinishing());

        // newIntent hands the reply to the running activity, which turns it into a message action
        // for the web app.
        controller.newIntent(reply);
        idle();
        JSONObject message = lastAction();
        assertEquals(ChatMessage.ACTION_MESSAGE, message.getString("action"));
        assertEquals("conv-7", message.getString("conversationId"));
        assertEquals("On my way", message.getString("body"));
        assertEquals(ChatMessage.CONTENT_TYPE, message.getString("contentType"));
        assertTrue(message.getBoolean("outgoing"));
        // The timestamp is UTC in ISO-8601 form with milliseconds and a trailing Z.
        assertTrue(message.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // The reply intent must not open the reply screen a second time.
        assertNull("no second QuickReplyActivity", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recreatedQuickReplyScreenKeepsOneDialog() {
        ActivityController<QuickReplyActivity> screen = Robolectric.buildActivity(QuickReplyActivity.class,
                new Intent(app, QuickReplyActivity.class).putExtra("data/conversationId", "conv-7")).setup();
        // After recreate, only one fragment exists, so the dialog is restored and not shown twice.
        screen.recreate();
        idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void replyBeforeTheWebAppIsLoggedInWaitsForTheLogin() throws Exception {
        addAccount();
        // A reply handed over before login is held back: the first action is still login, and the
        // message is sent only after logIn.
        start(new Intent().putExtra("data/conversationId", "conv-7").putExtra("reply_message", "Soon"));
        bridge().webAppReady();
        idle();
        assertEquals("login", lastAction().getString("action"));

        logIn();
        JSONObject message = lastAction();
        assertEquals(ChatMessage.ACTION_MESSAGE, message.getString("action"));
        assertEquals("Soon", message.getString("body"));
    }

    // ---- helpers ----

    /** The account as LoginActivity adds it (remember_me). */
    private void addAccount() {
        // remember_me makes the login action request a remembered session.
        Bundle userData = new Bundle();
        userData.putString("remember_me", "true");
        AccountManager.get(app).addAccountExplicitly(new Account("alice", ACCOUNT_TYPE), "secret", userData);
    }

    private Account account() {
        Account[] accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        // Returns null when there is no account, so tests can assert that it was removed.
        return accounts.length > 0 ? accounts[0] : null;
    }

    private void start(Intent extras) {
        Intent intent = new Intent(app, WebAppActivity.class).putExtras(extras)
                .putExtra("uep_domain", standIn.host());
        // setup() brings the activity to resumed, which loads the web app's URL into the WebView.
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webapp_webview);
    }

    private void startReady() {
        addAccount();
        start(new Intent());
        bridge().webAppReady();
        idle();
    }

    /** The web app reports the stand-in's login result; waits for the user to be stored. */
    private void logIn() throws InterruptedException {
        bridge().loginSucceeded(standIn.loginResult("alice", "secret"));
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("oauth_host", null) != null);
    }

    private WebAppActivity.WebAppBridge bridge() {
        // Robolectric's WebView shadow keeps each added JavaScript interface by name, which gives
        // the test the app's own bridge object.
        return (WebAppActivity.WebAppBridge) shadowOf(webView).getJavascriptInterface("ConnectMeAndroid");
    }

    /** The JSON of the last window.connectMe.onAction(...) the app ran in the web app. */
    private JSONObject lastAction() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The JSON is the text between the first '(' and the last ')'; using the last one keeps
        // any parentheses inside the JSON.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    private Intent nextStartedService(Class<?> service) {
        // Every queued service intent is taken off the queue, including those without a component
        // or of another class, until one matches.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // Fails when the queue empties with no match.
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The latest dialog must exist and be showing; the cast fails if it is not an AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        // idle runs only what is due now; it does not move the clock, which is why the timer tests
        // use idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
