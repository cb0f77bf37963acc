package com.calririo.connect.mobile.full.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.core.app.JobIntentService;

import com.calririo.connect.mobile.full.AppTestCase;
import com.calririo.connect.mobile.full.ConnectMeApplication;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.ChatMessageNotifService;
import com.calririo.connect.mobile.full.uep.DeviceRegistrationService;
import com.calririo.connect.mobile.full.uep.IncomingCallBackgroundService;
import com.calririo.connect.mobile.full.uep.IncomingCallService;
import com.calririo.connect.mobile.full.uep.MissedCallJobIntentService;
import com.calririo.connect.mobile.full.uep.NotificationJobIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

/**
 * Pushes as Firebase delivers them to MessageListenerService, for the signed-in user, and what they
 * end in: chat and missed-call notices, the ringer, the update notice, the device registration.
 */
public class PushTest extends AppTestCase {

    /**
     * Set in signIn before every test.
     */
    private Application app;
    private NotificationManager notifications;
    private String userId;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        standIn.addUser("ann", "secret");
        standIn.setIdentities("ann", "office", Map.of("office", "Office"));
        standIn.setStatuses("ann", "available", Map.of("available", "Available"));
        // As WebAppActivity does with the web app's login result.
        UserManager userManager = new UserManager(app);
        User user = new User();
        user.setUEPDomain(standIn.host());
        userManager.setCurrentUser(user);
        userManager.login(new JSONObject(standIn.loginResult("ann", "secret")));
        userId = standIn.userId("ann");
        // Login may have started services; clearing them makes getNextStartedService return only
        // what the test's pushes start.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void pushActsOnlyForTheUserAndFlagsAnOutdatedVersion() throws Exception {
        // Addressed to someone else: neither the update notice for version "2" nor a
        // NotificationJobIntentService job may follow.
        push("category", "MSG", "recipient", "someone-else", "version", "2",
                "data/messageId", "m0", "data/title", "Eve", "data/body", "hi", "data/conversationId", "c0");
        assertNull(shadowOf(notifications).getNotification(MessageListenerService.NOTIF_UPDATE_APP));
        assertFalse(jobs().getAllPendingJobs().stream()
                .anyMatch(j -> j.getService().getClassName().equals(NotificationJobIntentService.class.getName())));

        // The same version for the user does post the update notice, whose content intent opens
        // the Play Store page for this package.
        push("recipient", userId, "version", "2");
        Notification update = shadowOf(notifications).getNotification(MessageListenerService.NOTIF_UPDATE_APP);
        assertEquals(app.getString(R.string.update_available), title(update));
        assertEquals(app.getString(R.string.new_update_available), text(update));
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(update.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void ringerWithFastBootAndNoActivityStartsTheBackgroundRelaunch() throws Exception {
        // With fast boot on and no activity running, the push must start the background relaunch
        // first, carrying background_wait_call and the push's data, then IncomingCallService.
        ringerPrefs().putBoolean("pref_fast_boot", true).commit();
        push("category", "RINGER", "recipient", userId, "data/callId", "call-1");

        Intent background = shadowOf(app).getNextStartedService();
        assertComponent(IncomingCallBackgroundService.class, background);
        assertTrue(background.getBooleanExtra("background_wait_call", false));
        assertEquals("call-1", background.getStringExtra("data/callId"));
        assertComponent(IncomingCallService.class, shadowOf(app).getNextStartedService());
    }

    @Test
    public void newTokenRegistersTheDeviceOnThePushGateway() throws Exception {
        // onNewToken is called directly; idling delivers the local TOKEN_RECEIVED broadcast.
        Robolectric.buildService(MessageListenerService.class).create().get().onNewToken("token-2");
        shadowOf(Looper.getMainLooper()).idle();

        // RegistrationReceiver got the local TOKEN_RECEIVED broadcast and started the registration.
        Intent registration = shadowOf(app).getNextStartedService();
        assertComponent(DeviceRegistrationService.class, registration);
        Robolectric.buildService(DeviceRegistrationService.class, registration).create().startCommand(0, 1);
        waitFor(() -> !standIn.registrations().isEmpty());

        String deviceId = Utils.getDeviceId(app);
        assertEquals("token-2", new JSONObject(standIn.registrations().get(userId + "/" + deviceId)).getString("token"));
        assertTrue(standIn.requests().stream().anyMatch(r -> r.method.equals("POST")
                && r.path.equals("/push/api/v1/users/" + userId + "/devices/" + deviceId)));
    }

    @Test
    public void chatPushPostsTheEmojifiedMessageAndMutesARepeatWithin30s() throws Exception {
        // The app is in the background: no activity of this process is resumed.
        ConnectMeApplication.applicationOpened = false;
        Bundle first = push("category", "MSG", "recipient", userId, "data/messageId", "m1",
                "data/title", "Bob (chat)", "data/body", "Hi :smile:", "data/conversationId", "conv-1");
        runJob(NotificationJobIntentService.class, first);
        // Chat notices are tagged with the conversation id and use id 1.
        Notification shown = shadowOf(notifications).getNotification("conv-1", 1);
        assertEquals("Bob (chat)", title(shown));
        assertEquals("Hi \uD83D\uDE04", text(shown));
        assertEquals("MSG", shown.getChannelId());
        assertEquals(app.getString(R.string.reply), shown.actions[0].title.toString());

        // A second message in the same conversation, sent at once and so within 30 s, replaces the
        // notice on the MSG_SILENT channel.
        Bundle second = push("category", "MSG", "recipient", userId, "data/messageId", "m2",
                "data/title", "Bob (chat)", "data/body", "Again", "data/conversationId", "conv-1");
        runJob(NotificationJobIntentService.class, second);
        Notification repeat = shadowOf(notifications).getNotification("conv-1", 1);
        assertEquals("Again", text(repeat));
        assertEquals("MSG_SILENT", repeat.getChannelId());
    }

    @Test
    public void chatServiceWaitsTheDisplayTimeoutAndASeenAckCancelsIt() {
        // The started service MessageListenerService uses below Android O, with the intents it sends.
        ServiceController<ChatMessageNotifService> chat = Robolectric.buildService(ChatMessageNotifService.class).create();
        chat.withIntent(chatIntent("MSG", "m1", "conv-seen")).startCommand(0, 1);
        // A SEEN acknowledgement for m1 arrives before m1's 5 s display timeout.
        chat.withIntent(chatIntent("MSG_ACK", "m1", "conv-seen").putExtra("data/messageState", "SEEN")).startCommand(0, 2);
        chat.withIntent(chatIntent("MSG", "m2", "conv-unseen")).startCommand(0, 3);

        // At 4 s neither notice is shown; at 6 s the unseen one is, titled "Carl" as chatIntent
        // sets it, while the acknowledged one never appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(notifications).getNotification("conv-unseen", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(notifications).getNotification("conv-seen", 1));
        assertEquals("Carl", title(shadowOf(notifications).getNotification("conv-unseen", 1)));
    }

    @Test
    public void chatServiceStopsOnlyOnceNoMessageWaits() {
        ServiceController<ChatMessageNotifService> chat = Robolectric.buildService(ChatMessageNotifService.class).create();
        chat.withIntent(chatIntent("MSG", "m1", "conv-long")).startCommand(0, 1);
        // m1 keeps the 5 s timeout from chatIntent; m2 is given 1 s.
        chat.withIntent(chatIntent("MSG", "m2", "conv-short").putExtra("data/displayTimeout", "1")).startCommand(0, 2);
        // After 2 s only m2 has been shown, and the service keeps running because m1 still waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(notifications).getNotification("conv-short", 1));
        assertFalse("m1 waits", shadowOf(chat.get()).isStoppedBySelf());
        // Acknowledging the already-shown m2 must not stop the service either.
        chat.withIntent(chatIntent("MSG_ACK", "m2", "conv-short").putExtra("data/messageState", "SEEN")).startCommand(0, 3);
        assertFalse("m1 waits", shadowOf(chat.get()).isStoppedBySelf());

        // By 6 s m1 is shown and nothing waits, so the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(shadowOf(notifications).getNotification("conv-long", 1));
        assertTrue(shadowOf(chat.get()).isStoppedBySelf());
    }

    @Test
    public void missedCallPushShowsTheCountAndZeroClearsIt() throws Exception {
        // "3" gives the plural text, "1" the singular string and "0" removes the notice, so
        // missedCalls returns null.
        Notification missed = missedCalls("3");
        assertEquals(app.getString(R.string.missed_calls), title(missed));
        assertEquals("3 missed calls", text(missed));
        assertEquals(app.getString(R.string.missed_calls_singular), text(missedCalls("1")));
        assertNull(missedCalls("0"));
    }

    @Test
    public void ringerRingsInTheForegroundOpensTheCallScreenAndHangupStopsIt() throws Exception {
        // The device's default ringtone, as its media player finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        IncomingCallService ringer = startRinger(true);
        // The foreground notice lists Decline first and Answer second; declineActionStopsTheRinger
        // relies on that order.
        Notification call = shadowOf(ringer).getLastForegroundNotification();
        assertEquals("RINGER", call.getChannelId());
        assertEquals(app.getString(R.string.incoming_call), title(call));
        assertEquals("From Bob", text(call));
        assertEquals("Decline", call.actions[0].title.toString());
        assertEquals("Answer", call.actions[1].title.toString());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Kept to check that the same request object is later abandoned.
        AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        // Two seconds after the start the next started activity must be WebAppActivity with
        // answer_call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertComponent(WebAppActivity.class, screen);
        assertTrue(screen.getBooleanExtra("answer_call", false));

        // A HANGUP for the same call id must stop IncomingCallService.
        push("category", "HANGUP", "recipient", userId, "data/callId", "call-7");
        assertComponent(IncomingCallService.class, shadowOf(app).getNextStoppedService());
        ringer.onDestroy(); // as the system does with the stopped service
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void declineActionStopsTheRinger() throws Exception {
        IncomingCallService ringer = startRinger(true);
        Notification.Action decline = shadowOf(ringer).getLastForegroundNotification().actions[0];
        assertEquals("Decline", decline.title.toString());
        // Sending the action's PendingIntent and idling the main looper delivers it, which must
        // stop the service.
        decline.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertComponent(IncomingCallService.class, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void ringerWithoutImriOrNetworkPostsTheMissedForNetworkNotice() throws Exception {
        // No active network: the service must stop itself without going foreground and post the
        // missed-call notice instead.
        IncomingCallService ringer = startRinger(false);
        assertNull(shadowOf(ringer).getLastForegroundNotification());
        assertTrue(shadowOf(ringer).isStoppedBySelf());
        Notification missed = shadowOf(notifications).getNotification(userId, MessageListenerService.NOTIF_BAD_CONNECTIVITY);
        assertEquals("Missed call from Bob", title(missed));
        assertEquals(app.getString(R.string.err_missed_call_network_limitation), text(missed));
    }

    @Test
    public void answeringANativeCallClearsThePreCallNotice() throws Exception {
        // With pref_fast_call on, a ringer push posts the pre-call notice tagged "PRE_CALL".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_fast_call", true).commit();
        push("category", "RINGER", "recipient", userId, "data/callId", "call-9", "data/callerIdName", "Bob");
        Notification preCall = shadowOf(notifications).getNotification("PRE_CALL", MessageListenerService.NOTIF_PRE_CALL);
        assertEquals("From Bob", text(preCall));

        // A ringing phone keeps the notice; going off-hook clears it; idle is sent last.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNotNull(shadowOf(notifications).getNotification("PRE_CALL", MessageListenerService.NOTIF_PRE_CALL));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(shadowOf(notifications).getNotification("PRE_CALL", MessageListenerService.NOTIF_PRE_CALL));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /** Delivers a push as Firebase does; returns its data as MessageListenerService hands it on. */
    private Bundle push(String... keyValues) {
        // message gets Firebase's own fields plus the pairs; data gets only the pairs and is what
        // runJob hands to the job.
        Bundle message = new Bundle();
        Bundle data = new Bundle();
        // A fresh message id on each call, from System.nanoTime().
        message.putString("google.message_id", "0:" + System.nanoTime());
        message.putString("from", "1234567890");
        // Arguments are read as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putString(keyValues[i], keyValues[i + 1]);
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // Each push goes to a newly created service instance.
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(message));
        return data;
    }

    /**
     * Runs the job MessageListenerService enqueued as the job scheduler would: the pending job names
     * the service, which then handles the enqueued work (its data; Robolectric's scheduler keeps no
     * work items) and finishes.
     */
    private void runJob(Class<? extends JobIntentService> service, Bundle work) throws Exception {
        // The first pending job naming the service, or null, which the next line turns into a
        // failure.
        JobInfo job = jobs().getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(service.getName())).findFirst().orElse(null);
        assertNotNull(service.getSimpleName() + " not enqueued", job);
        JobIntentService instance = Robolectric.buildService(service).create().get();
        // onHandleWork is protected in JobIntentService, so it is called by reflection with the
        // push data as extras.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(instance, new Intent().putExtras(work));
        // Cancelling the handled job keeps later runJob calls for the same service from finding it
        // again.
        jobs().cancel(job.getId());
    }

    /** A MISSED_CALL push for the user, its job run; the missed-call notice it leaves. */
    private Notification missedCalls(String amount) throws Exception {
        runJob(MissedCallJobIntentService.class, push("category", "MISSED_CALL", "recipient", userId, "data/amount", amount));
        // The missed-call notice is tagged "MISSED_CALL" with id 5; null if none is posted.
        return shadowOf(notifications).getNotification("MISSED_CALL", 5);
    }

    /** A RINGER push for the user, with the ringer on; runs the IncomingCallService it starts. */
    private IncomingCallService startRinger(boolean wifi) throws Exception {
        // Commits pref_ringer true and pref_show_ringer "Always" before the push arrives.
        ringerPrefs().commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (wifi) {
            // Wi-Fi is set as a transport of the active network; otherwise the active network info
            // is cleared.
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        } else {
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        push("category", "RINGER", "recipient", userId, "data/callId", "call-7", "data/callerIdName", "Bob");
        // The first service the push starts must be IncomingCallService; it is created, given
        // start id 1 and returned.
        Intent start = shadowOf(app).getNextStartedService();
        assertComponent(IncomingCallService.class, start);
        return Robolectric.buildService(IncomingCallService.class, start).create().startCommand(0, 1).get();
    }

    private SharedPreferences.Editor ringerPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_ringer", true).putString("pref_show_ringer", "Always");
    }

    private Intent chatIntent(String category, String messageId, String conversationId) {
        // displayTimeout is in seconds: with "5" a notice is missing at 4 s and present at 6 s,
        // and with "1" it is present by 2 s.
        return new Intent(app, ChatMessageNotifService.class).putExtra("category", category)
                .putExtra("recipient", userId).putExtra("data/messageId", messageId)
                .putExtra("data/displayTimeout", "5").putExtra("data/title", "Carl")
                .putExtra("data/body", "Hello").putExtra("data/conversationId", conversationId);
    }

    private void phoneState(String state) {
        // A system phone-state broadcast with an incoming number; idling the main looper delivers
        // it to the registered receivers.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15551234567"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertComponent(Class<?> component, Intent intent) {
        assertEquals(component.getName(), intent.getComponent().getClassName());
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification has no title extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        // Throws NullPointerException if the notification has no text extra.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
