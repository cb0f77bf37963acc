package com.calririo.connect.mobile.full.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.AppTestCase;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.UEPSelectorActivity;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.gcm.MessageListenerService;
import com.calririo.connect.mobile.full.http.HTTPPostRequest;
import com.calririo.connect.mobile.full.http.HTTPRequest;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.DeviceUnregistrationService;
import com.calririo.connect.mobile.full.uep.FeedbackReceiver;
import com.calririo.connect.mobile.full.uep.FeedbackService;
import com.calririo.connect.mobile.full.uep.PUMUpdateService;
import com.calririo.connect.mobile.full.uep.SyncContactReceiver;
import com.calririo.connect.mobile.full.uep.SyncContactService;
import com.calririo.connect.stub.UepStandIn;
import com.google.firebase.messaging.RemoteMessage;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** User data, contacts upload, feedback and the FMU gateway against the UEP stand-in. */
public class UserDataTest extends AppTestCase {

    /**
     * Used as the login, as the expected full name and as the addressbook segment of every DAV
     * upload path.
     */
    private static final String LOGIN = "ann@example.com";
    /**
     * E.164 form of the local "0470 12 34 56", which the tests expect once the SIM country is
     * "be".
     */
    private static final String PHONE = "+32470123456";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginResultFillsTheUserWithSessionClaimsGatewaysAndDavPhoto() throws Exception {
        // The login result is edited before login: language, the "imri" feature and the ImriNumber
        // parameter are added to its "data" object.
        JSONObject json = loginJson();
        JSONObject data = json.getJSONObject("data");
        data.put("language", "fr_BE");
        data.put("config", new JSONObject().put("features", new JSONArray().put("imri")));
        data.put("parameters", new JSONObject().put("values", new JSONObject().put("uep.ImriNumber", "+3225550100")));
        // Seconds, taken before login; the check accepts an expiry after it and at most 3605 s
        // later, e.g. now=1000 accepts 1001 to 4605.
        long now = System.currentTimeMillis() / 1000;

        login(json);

        // storedUser reads through a fresh UserManager, so every assertion here checks what login
        // persisted, not the in-memory manager.
        User user = storedUser();
        assertEquals(standIn.userId(LOGIN), user.getUserId());
        assertEquals(LOGIN, user.getUserName());
        assertEquals(standIn.url("/profile/"), user.getProfile());
        assertEquals("https://" + standIn.host(), user.getoAuthPath());
        assertTrue(user.getSessionExp() > now && user.getSessionExp() <= now + 3600 + 5);
        assertEquals("work", user.getIdentity());
        assertEquals(Map.of("work", "Work", "home", "Home"), user.getAvailableIdentities());
        assertEquals("available", user.getStatus());
        assertEquals(Map.of("available", "Available", "busy", "Busy"), user.getAvailableStatuses());
        assertEquals(LOGIN, user.getFullname());
        // The "fr_BE" language in the result yields the language code "fr".
        assertEquals("fr", user.getLocale().getLanguage());
        assertEquals("+3225550100", user.getUEPImriNumber());
        assertEquals(standIn.url("/push/"), user.getGCMGateway());
        assertEquals(List.of(standIn.url("/fmu")), user.getFMUGateways());
        VCard me = Ezvcard.parse(standIn.vCard(LOGIN, "me")).first();
        assertArrayEquals(me.getPhotos().get(0).getData(), user.getImgData());
    }

    @Test
    public void imriNumberIsTakenOnlyWithTheImriFeature() throws Exception {
        JSONObject json = loginJson();
        json.getJSONObject("data").put("parameters",
                new JSONObject().put("values", new JSONObject().put("uep.ImriNumber", "+3225550100")));

        login(json);

        // Same parameter as the first test but no "imri" feature: the number is stored as an empty
        // string, not null.
        assertEquals("", storedUser().getUEPImriNumber());
    }

    @Test
    public void logoutUnregistersTheDeviceRemovesTheFmuNumberAndClearsTheUser() throws Exception {
        UserManager manager = login(loginJson());
        String userId = standIn.userId(LOGIN);
        // These two POSTs seed a push registration and an FMU device as another client would, so
        // logout has both to remove.
        post("/push/api/v1/users/" + userId + "/devices/" + Utils.getDeviceId(app), "{\"token\":\"t\"}");
        post("/fmu/users/" + userId + "/devices", "{\"MSISDN\":\"" + PHONE + "\"}");
        // The saved phone number matches the MSISDN seeded on the FMU gateway.
        manager.getCurrentUser().setPhoneNumber(PHONE);
        manager.save();

        // Creating UEPSelectorActivity with the logout and removePUM extras is what starts
        // DeviceUnregistrationService; the test then takes that start and runs it.
        Robolectric.buildActivity(UEPSelectorActivity.class, new Intent(app, UEPSelectorActivity.class)
                .putExtra("logout", true).putExtra("removePUM", true)).setup();
        runService(DeviceUnregistrationService.class, startedService(DeviceUnregistrationService.class));
        // The removals finish asynchronously, so both server records are polled until gone; an
        // account without FMU devices reads as "{}".
        waitFor(() -> standIn.registrations().isEmpty() && standIn.fmuDevices(userId).equals("{}"));

        assertTrue(standIn.registrations().isEmpty());
        assertEquals("{}", standIn.fmuDevices(userId));
        // Null here means the stored user was cleared.
        assertNull(storedUser());
    }

    @Test
    public void fmuGatewayUpdatePushRegistersTheSimNumberOnTheFmuGateway() throws Exception {
        login(loginJson());
        String userId = standIn.userId(LOGIN);
        // The permission plus the shadow line number and SIM country let the app read "0470 12 34
        // 56" and turn it into PHONE.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("0470 12 34 56");
        shadowOf(telephony).setSimCountryIso("be");
        Robolectric.buildActivity(WebAppActivity.class, new Intent(app, WebAppActivity.class)
                .putExtra("uep_domain", standIn.host())).setup();

        // The push as Firebase delivers it: a topic message for this user with the FMU_GW_UPDATE
        // event.
        Bundle push = new Bundle();
        push.putString("google.message_id", "m1");
        push.putString("from", "/topics/" + userId);
        push.putString("category", "MSG_TOPIC");
        push.putString("event", "FMU_GW_UPDATE");
        push.putString("recipient", userId);
        // onMessageReceived is called directly on a fresh service; PUMUpdateService is then taken
        // from the started-service queue and given start id 1.
        Robolectric.buildService(MessageListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The controller is kept so a second start command can reach the same service instance.
        ServiceController<PUMUpdateService> service = Robolectric.buildService(PUMUpdateService.class,
                startedService(PUMUpdateService.class)).create().startCommand(0, 1);
        // A stored FMU instance means the gateway round trip has finished.
        waitFor(() -> storedUser().getFmuInstance() != null);

        JSONObject devices = new JSONObject(standIn.fmuDevices(userId));
        assertEquals(1, devices.length());
        String gatewayId = devices.keys().next();
        assertEquals(PHONE, devices.getJSONObject(gatewayId).getJSONObject("data").getString("MSISDN"));
        assertEquals(gatewayId, storedUser().getFmuInstance());
        assertEquals(PHONE, storedUser().getPhoneNumber());

        // After its 5 s wait the service's worker takes the next push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A new SIM number and a second start command (start id 2) must update the stored number:
        // "0471 98 76 54" becomes "+32471987654".
        shadowOf(telephony).setLine1Number("0471 98 76 54");
        service.startCommand(0, 2);
        waitFor(() -> "+32471987654".equals(storedUser().getPhoneNumber()));
        assertEquals("+32471987654", storedUser().getPhoneNumber());
    }

    @Test
    public void updatePhoneKeepsANumberAlreadyOnTheFmuGatewayAndAdoptsItsInstance() throws Exception {
        UserManager manager = login(loginJson());
        String userId = standIn.userId(LOGIN);
        // PHONE is already on the gateway before the app asks; the 201 answer carries its
        // gatewayId.
        String gatewayId = new JSONObject(post("/fmu/users/" + userId + "/devices",
                "{\"MSISDN\":\"" + PHONE + "\"}")).getString("gatewayId");

        manager.updatePhone(new Utils.PhoneNumber(PHONE));
        waitFor(() -> storedUser().getFmuInstance() != null);

        // updatePhone adopts the existing gateway id instead of adding a device, so the account
        // still has exactly one.
        assertEquals(gatewayId, storedUser().getFmuInstance());
        assertEquals(1, new JSONObject(standIn.fmuDevices(userId)).length());
    }

    /** The GET lists this account's FMU devices: the stored instance is gone and another number holds it. */
    @Test
    public void updatePhoneLogsOutWithAccountUsedWhenTheGatewayHoldsAnotherNumber() throws Exception {
        UserManager manager = login(loginJson());
        String userId = standIn.userId(LOGIN);
        manager.getCurrentUser().setFmuInstance("instance-gone");
        manager.save();
        // The account's only FMU device holds a different number than the one the app is about to
        // register.
        post("/fmu/users/" + userId + "/devices", "{\"MSISDN\":\"+32471987654\"}");
        WebAppActivity activity = Robolectric.buildActivity(WebAppActivity.class,
                new Intent(app, WebAppActivity.class).putExtra("uep_domain", standIn.host())).setup().get();

        // Built on the activity rather than the application so the account-used dialog can be
        // shown on it.
        new UserManager(activity).updatePhone(new Utils.PhoneNumber(PHONE));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.account_used),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UEPSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
        // The other number's device is left on the gateway.
        assertEquals(1, new JSONObject(standIn.fmuDevices(userId)).length());
    }

    @Test
    public void deviceContactsReachDavAsE164VCardsAndAreReported() throws Exception {
        User user = login(loginJson()).getCurrentUser();
        // Two vCard 2.1 contacts with local Belgian numbers; contacts() also sets the SIM country
        // "be" used to convert them.
        contacts("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\nTEL;CELL:0470 12 34 56\r\nEND:VCARD\r\n",
                "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Roe;Rick;;;\r\nFN:Rick Roe\r\nTEL;HOME:0471 98 76 54\r\nEND:VCARD\r\n");
        // Registered before the sync so no report can be missed.
        List<Intent> reports = broadcasts(SyncContactReceiver.ACTION_RECV);

        // syncContacts queues SyncContactService; each runService below handles one queued start,
        // and the test waits for two reports.
        new ContactManager(app, user).syncContacts();
        runService(SyncContactService.class, startedService(SyncContactService.class));
        runService(SyncContactService.class, startedService(SyncContactService.class));
        waitFor(() -> reports.size() == 2);

        List<String> numbers = new ArrayList<>();
        // Only PUT requests are card uploads; each path must end in the card's UID with its
        // "urn:uuid:" prefix removed.
        for (UepStandIn.Recorded put : standIn.requests()) {
            if (put.method.equals("PUT")) {
                VCard card = Ezvcard.parse(put.body).first();
                String uid = card.getUid().getValue().replace("urn:uuid:", "");
                assertEquals("/dav/addressbooks/" + LOGIN + "/PERSONAL/" + uid + ".vcf", put.path);
                numbers.add(card.getTelephoneNumbers().get(0).getText());
            }
        }
        // Sorting drops any dependence on upload order; "+32470…" sorts before "+32471…".
        numbers.sort(null);
        assertEquals(List.of(PHONE, "+32471987654"), numbers);
        for (Intent report : reports) {
            assertTrue(report.getBooleanExtra("status", false));
            // Each report gives 2, the count of device contacts, as contact_max_number.
            assertEquals(2, report.getIntExtra("contact_max_number", 0));
        }
    }

    @Test
    public void noDeviceContactsGivesTheFailedBroadcast() throws Exception {
        User user = login(loginJson()).getCurrentUser();
        // No vCards: the fake provider answers with an empty cursor.
        contacts();
        List<Intent> reports = broadcasts(SyncContactReceiver.ACTION_RECV);

        new ContactManager(app, user).syncContacts();
        // No SyncContactService is run here, yet a failed report must arrive.
        waitFor(() -> !reports.isEmpty());

        assertEquals(1, reports.size());
        assertFalse(reports.get(0).getBooleanExtra("status", true));
        // The defaults are chosen so that a missing extra fails the check: true for status, -1 for
        // the count.
        assertEquals(0, reports.get(0).getIntExtra("contact_max_number", -1));
    }

    @Test
    public void feedbackIsPostedToTheDomainAndReportedAsSent() throws Exception {
        // Only the credentials are used; nothing signs in, and the service takes them from the
        // intent.
        JSONObject credentials = loginJson().getJSONObject("credentials");
        List<Intent> results = broadcasts(FeedbackReceiver.ACTION_RECV);

        runService(FeedbackService.class, feedback(credentials));
        waitFor(() -> !results.isEmpty());

        assertEquals(List.of("{\"rating\":5,\"text\":\"works\"}"), standIn.feedbacks());
        UepStandIn.Recorded request = standIn.requests().get(0);
        assertEquals("/feedback/v1/feedbacks", request.path);
        // The intent's csrf_token and session extras must come back as the X-CSRF-Token and
        // Session headers.
        assertEquals(credentials.getString("csrf"), request.header("X-CSRF-Token"));
        assertEquals(credentials.getString("session"), request.header("Session"));
        assertTrue(results.get(0).getBooleanExtra("status", false));
    }

    @Test
    public void feedbackToAnUnreachableServerReportsFailure() throws Exception {
        Intent intent = feedback(loginJson().getJSONObject("credentials"));
        standIn.stop();
        List<Intent> results = broadcasts(FeedbackReceiver.ACTION_RECV);

        runService(FeedbackService.class, intent);
        waitFor(() -> !results.isEmpty());

        assertFalse(results.get(0).getBooleanExtra("status", true));
    }

    // ---- helpers ----

    private JSONObject loginJson() throws Exception {
        // Creates the account with its identity and status choices, which the first test later
        // expects on the user.
        standIn.addUser(LOGIN, "secret");
        standIn.setIdentities(LOGIN, "work", Map.of("work", "Work", "home", "Home"));
        standIn.setStatuses(LOGIN, "available", Map.of("available", "Available", "busy", "Busy"));
        return new JSONObject(standIn.loginResult(LOGIN, "secret"));
    }

    /** As WebAppActivity joins it: a user with the domain, then login with the web app's result. */
    private UserManager login(JSONObject json) throws Exception {
        // The domain must be on the current user before login is called, as the web app's flow has
        // it.
        UserManager manager = new UserManager(app);
        User user = new User();
        user.setUEPDomain(standIn.host());
        manager.setCurrentUser(user);
        manager.login(json);
        return manager;
    }

    private User storedUser() {
        // A fresh UserManager each call re-reads storage; after logout the result is null.
        return new UserManager(app).getCurrentUser();
    }

    /** The extras WebAppActivity.sendFeedback puts. */
    private Intent feedback(JSONObject credentials) throws Exception {
        return new Intent(app, FeedbackService.class)
                .putExtra("uep_domain", standIn.host())
                .putExtra("session", credentials.getString("session"))
                .putExtra("csrf_token", credentials.getString("csrf"))
                .putExtra("feedback", "{\"rating\":5,\"text\":\"works\"}");
    }

    /** Seeds the stand-in as another device would. */
    /** A POST through the app's HTTPRequest; the FMU gateway answers a new device with 201 and its body. */
    private String post(String path, String json) throws Exception {
        HTTPRequest request = new HTTPPostRequest(new URL(standIn.url(path)));
        request.setInput(json);
        return request.getOutput();
    }

    private Intent startedService(Class<? extends Service> service) throws InterruptedException {
        // One-element array so the polling lambda can hand back the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the started-service queue until a match turns up; intents for other services
            // taken along the way are discarded, and the loop stops at the first match.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(service.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        // Fails with the service's name if none started before waitFor gave up.
        assertNotNull(service.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private static void runService(Class<? extends Service> service, Intent intent) {
        // One create and one start command with start id 1, the way the system would start it
        // once.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        // Registered with LocalBroadcastManager, so only local broadcasts of this action land in
        // the returned list, which tests poll.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Device contacts: the contacts provider lists one lookup key a card, each read as_vcard. */
    private void contacts(String... vCards) {
        // The key list is static, so entries left by an earlier test are cleared first.
        ContactsProvider.keys.clear();
        for (int i = 0; i < vCards.length; i++) {
            String key = "key" + i;
            ContactsProvider.keys.add(key);
            // Each key maps to its card's bytes at the as_vcard URI, so opening that URI through
            // the resolver reads that card.
            shadowOf(app.getContentResolver()).registerInputStream(
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key),
                    new ByteArrayInputStream(vCards[i].getBytes(StandardCharsets.UTF_8)));
        }
        // Registers the fake provider under the contacts authority so contact queries reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("be");
    }

    public static class ContactsProvider extends ContentProvider {
        /**
         * Static so contacts() can fill it before Robolectric creates the provider.
         */
        static final List<String> keys = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any query, whatever its URI, projection or selection, gets one LOOKUP_KEY column
            // with a row per key; no keys gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY});
            for (String key : keys) {
                cursor.addRow(new Object[]{key});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
