package com.calririo.connect.mobile.full.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.calririo.connect.mobile.full.AppTestCase;
import com.calririo.connect.mobile.full.IncomingCallActivity;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;
import com.calririo.connect.mobile.full.model.Session;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.IncomingCallService;
import com.calririo.connect.mobile.full.ui.SpinnerButton;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The call overlay of WebAppActivity as IncomingCallService opens it (its ringer intent), with the
 * web app played through the bridge object, and the full-screen IncomingCallActivity.
 */
public class IncomingCallManagerTest extends AppTestCase {

    /**
     * IMRI number put into the stored user's parameters; it is the number the FMU light answer
     * dials.
     */
    private static final String IMRI = "+33140000001";

    private Application app;
    private ActivityController<WebAppActivity> controller;
    private WebAppActivity activity;
    private WebView webView;

    @Before
    public void seedUser() {
        app = RuntimeEnvironment.getApplication();
        standIn.addUser("alice", "secret");
        // Only one identity and one status are needed here; the call flow does not use them.
        standIn.setIdentities("alice", "office", Map.of("office", "Office"));
        standIn.setStatuses("alice", "available", Map.of("available", "Available"));
    }

    @Test
    public void answerOnTheOverlayTakesTheIncomingUepSessionAndConfirmedHidesIt() throws Exception {
        // With no IMRI number, the FMU light answer button stays hidden.
        storeUser(null);
        // Wi-Fi is set before start, so the web app answer button is shown on the overlay.
        wifi();
        start(ringerIntent());
        View overlay = activity.findViewById(R.id.incoming_call);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Bob Martin", text(R.id.callerNameTextView));
        assertEquals("+33140000002", text(R.id.callerNumberTextView));
        assertEquals("no IMRI number", View.GONE, activity.findViewById(R.id.answerFMULightButton).getVisibility());

        // The click goes to the inner layout_self view, which SpinnerButton passes on to its own
        // listener.
        activity.findViewById(R.id.answerWebAppButton).findViewById(R.id.layout_self).performClick();
        idle();
        // The processing view stays up until the web app reports the session.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewProcessing).getVisibility());
        // A ringing incoming UEP session with id s-1 makes the app send ANSWER_UEP for that id.
        bridge().sessionChanged(session(Session.UEP_SESSION, "ringing"));
        idle();
        JSONObject take = lastAction();
        assertEquals(Session.ANSWER_UEP, take.getString("action"));
        assertEquals("s-1", take.getString("id"));

        // Once the session is confirmed, the overlay hides, the WebView shows and the ringer
        // service is stopped.
        bridge().sessionChanged(session(Session.UEP_SESSION, "confirmed"));
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertStopped(IncomingCallService.class);
    }

    @Test
    public void hiddenOverlayReleasesTheLockScreenAndTheNextCallOffersTheAnswerAgain() throws Exception {
        storeUser(null);
        start(ringerIntent());
        View answer = activity.findViewById(R.id.answerWebAppButton);
        // No network capabilities are set, so the web app answer button is hidden.
        assertEquals("no 4G or Wi-Fi", View.GONE, answer.getVisibility());
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The mask keeps only the two lock-screen flags, so other window flags do not affect the
        // check.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);

        activity.findViewById(R.id.hangUp).performClick();
        idle();
        // Hanging up clears both flags, so the screen no longer shows over the lock screen or
        // stays on.
        assertEquals(0, activity.getWindow().getAttributes().flags & flags);

        wifi();
        // The same activity gets a new ringer by newIntent; now on Wi-Fi, the same answer view
        // must show again.
        controller.newIntent(new Intent(app, WebAppActivity.class).putExtras(ringerIntent()));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incoming_call).getVisibility());
        assertEquals(View.VISIBLE, answer.getVisibility());
    }

    @Test
    public void notificationAnswerTakesTheLiveSipSessionAtOnce() throws Exception {
        storeUser(null);
        start(new Intent());
        // The SIP session is reported as ringing before the ringer intent arrives.
        bridge().sessionChanged(session(Session.SIP_SESSION, "ringing"));
        idle();

        // With take_call, the app answers the live SIP session at once, with no click on the
        // overlay.
        controller.newIntent(new Intent(app, WebAppActivity.class).putExtras(ringerIntent()).putExtra("take_call", true));
        idle();
        JSONObject take = lastAction();
        assertEquals(Session.ANSWER_SIP, take.getString("action"));
        assertEquals("s-1", take.getString("id"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewProcessing).getVisibility());
    }

    @Test
    public void fmuLightAnswerDialsTheImriNumberAndTellsTheWebApp() throws Exception {
        storeUser(IMRI);
        // CALL_PHONE is already granted, so the click dials straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        start(ringerIntent());
        activity.findViewById(R.id.answerFMULightButton).performClick();
        idle();

        assertEquals(WebAppActivity.ACTION_TAKE_FMU_CALL, lastAction().getString("action"));
        // The call is an ACTION_CALL to "tel:" plus the stored IMRI number.
        assertEquals("tel:" + IMRI, nextCall().getDataString());
        assertEquals(View.GONE, activity.findViewById(R.id.incoming_call).getVisibility());
        assertStopped(IncomingCallService.class);
    }

    @Test
    public void fmuLightAnswerWithoutCallPhoneAsksAndADenialEndsTheRinger() throws Exception {
        storeUser(IMRI);
        start(ringerIntent());
        activity.findViewById(R.id.answerFMULightButton).performClick();
        idle();
        // Without the permission, the click asks for CALL_PHONE; nextCall skips the prompt
        // activity and finds no call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("no call before the permission", nextCall());

        // A denial still ends the call: no dialing, the overlay hides and the ringer service
        // stops.
        activity.onRequestPermissionsResult(IncomingCallManager.PERMISSION_REQUEST_CALL_PHONE,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(nextCall());
        assertEquals(View.GONE, activity.findViewById(R.id.incoming_call).getVisibility());
        assertStopped(IncomingCallService.class);
    }

    @Test
    public void missedCallPushHidesTheOverlayOfTheResumedScreen() throws Exception {
        storeUser(null);
        start(ringerIntent());
        Bundle push = new Bundle();
        // A MISSED_CALL push for the stored user's id is built as a RemoteMessage and handed
        // straight to onMessageReceived.
        push.putString("from", "sender");
        push.putString("google.message_id", "m-1");
        push.putString("category", "MISSED_CALL");
        push.putString("recipient", standIn.userId("alice"));
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        idle();
        // The missed call hides the overlay of the screen that is already open.
        assertEquals(View.GONE, activity.findViewById(R.id.incoming_call).getVisibility());
        assertStopped(IncomingCallService.class);
    }

    @Test
    public void fullScreenCallDeclineStopsTheRinger() {
        // No user is stored in this test, so there is no IMRI number and the FMU light button is
        // hidden.
        IncomingCallActivity screen = startFullScreen();
        assertEquals("Bob Martin", ((TextView) screen.findViewById(R.id.callerNameTextView)).getText().toString());
        assertEquals("no stored user", View.GONE, screen.findViewById(R.id.answerFMULightButton).getVisibility());

        // Declining stops the ringer service and finishes the screen.
        screen.findViewById(R.id.hangUp).performClick();
        assertStopped(IncomingCallService.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullScreenCallAnswerOpensTheWebAppWithTheCallExtras() {
        IncomingCallActivity screen = startFullScreen();
        // Answering opens WebAppActivity with answer_call and the push's call extras, then stops
        // the ringer and finishes.
        screen.findViewById(R.id.answerWebAppButton).findViewById(R.id.layout_self).performClick();

        Intent webApp = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), webApp.getComponent().getClassName());
        assertTrue(webApp.getBooleanExtra("answer_call", false));
        assertEquals("call-1", webApp.getStringExtra("data/callId"));
        assertStopped(IncomingCallService.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void spinnerButtonMadeInCodeHandsOnTheClickOfItsLayout() {
        IncomingCallActivity screen = startFullScreen();
        // Each of the two constructors is checked; a click on the inner layout must reach the
        // listener exactly once.
        for (SpinnerButton button : new SpinnerButton[]{new SpinnerButton(screen), new SpinnerButton(screen, null, 0)}) {
            List<View> clicked = new ArrayList<>();
            button.setOnClickListener(clicked::add);
            button.findViewById(R.id.layout_self).performClick();
            assertEquals(1, clicked.size());
        }
    }

    /** A user stored by an earlier login (UserManager.login from the web app's login JSON). */
    private void storeUser(String imri) throws Exception {
        // When an IMRI number is given, the login data gains the "imri" feature and the
        // uep.ImriNumber parameter before it is stored.
        JSONObject result = new JSONObject(standIn.loginResult("alice", "secret"));
        if (imri != null) {
            JSONObject data = result.getJSONObject("data");
            data.put("config", new JSONObject().put("features", new JSONArray().put("imri")));
            data.put("parameters", new JSONObject().put("values", new JSONObject().put("uep.ImriNumber", imri)));
        }
        UserManager userManager = new UserManager(app);
        User user = new User();
        user.setUEPDomain(standIn.host());
        userManager.setCurrentUser(user);
        userManager.login(result);
    }

    private void start(Intent extras) {
        controller = Robolectric.buildActivity(WebAppActivity.class, new Intent(app, WebAppActivity.class)
                .putExtras(extras).putExtra("uep_domain", standIn.host())).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webapp_webview);
    }

    private IncomingCallActivity startFullScreen() {
        // The full-screen activity gets only the push data, without the ringer flags.
        return Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(app, IncomingCallActivity.class).putExtras(callData())).setup().get();
    }

    private WebAppActivity.WebAppBridge bridge() {
        return (WebAppActivity.WebAppBridge) shadowOf(webView).getJavascriptInterface("ConnectMeAndroid");
    }

    /** The JSON of the last window.connectMe.onAction(...) the app ran in the web app. */
    private JSONObject lastAction() throws Exception {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** The RINGER push data that IncomingCallService keeps and puts on its intents. */
    private Bundle callData() {
        // RINGER push data addressed to the stored user, with the call id and caller name and
        // number under "data/" keys.
        Bundle data = new Bundle();
        data.putString("category", "RINGER");
        data.putString("recipient", standIn.userId("alice"));
        data.putString("data/callId", "call-1");
        data.putString("data/callerIdName", "Bob Martin");
        data.putString("data/callerIdNum", "+33140000002");
        return data;
    }

    /** The extras of IncomingCallService's ringer intent. */
    private Intent ringerIntent() {
        // This reads the current user's IMRI number, so storeUser must run first; without an IMRI
        // number the extra is null.
        return new Intent().putExtras(callData()).putExtra("answer_call", true).putExtra("wait_call", true)
                .putExtra("imri_number", new UserManager(app).getCurrentUser().getUEPImriNumber());
    }

    private static String session(String type, String status) {
        // Incoming session JSON with the fixed id s-1 that the take actions are checked against.
        return "{\"id\":\"s-1\",\"type\":\"" + type + "\",\"incoming\":true,\"status\":\"" + status + "\"}";
    }

    private void wifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A capabilities object with only the Wi-Fi transport is attached to the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The next ACTION_CALL started (the permission prompt is started as an activity too). */
    private Intent nextCall() {
        // Started activities are drained until an ACTION_CALL turns up, skipping others such as
        // the permission prompt; returns null when there is none.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void assertStopped(Class<?> service) {
        // Stopped services are drained until this class turns up; everything before it is
        // consumed.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not stopped");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only the tasks that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
