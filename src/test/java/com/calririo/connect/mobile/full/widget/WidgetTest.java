/*
 * Drives the home-screen widget, its ongoing notification and the credential receiver under
 * Robolectric, against the standIn server inherited from AppTestCase, whose recorded requests the
 * assertions read back. Each test seeds a user with logIn, binds widget id 7 with placeWidget,
 * then acts through broadcasts, pending intents or clicks and drains the main looper with idle.
 * Replies to network calls arrive later, so tests block in waitFor before they check the recorded
 * requests or the saved user. Results are read from the shadow AppWidgetManager's rendered views,
 * the shadow alarm and notification managers, and a fresh UserManager on each read.
 */
package com.calririo.connect.mobile.full.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.calririo.connect.mobile.full.AppTestCase;
import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.UEPSelectorActivity;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.widget.receiver.CredentialBroadcastReceiver;
import com.calririo.connect.mobile.full.widget.receiver.UpdateStatusBroadcastReceiver;
import com.calririo.connect.mobile.full.widget.services.IdentityWidgetService;
import com.calririo.connect.mobile.full.widget.services.WidgetJobIntentService;
import com.calririo.connect.mobile.full.widget.services.WidgetService;
import com.calririo.connect.stub.UepStandIn.Recorded;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Jobs 19-21: the home-screen widget, its notification and the token receiver, against the stand-in. */
public class WidgetTest extends AppTestCase {

    /**
     * LOGIN and PASSWORD are registered with standIn and also stored in the account, so token
     * grant bodies can be checked for both.
     */
    private static final String LOGIN = "ann";
    private static final String PASSWORD = "secret";
    /**
     * last() and the PUT checks match this path exactly, with no query or prefix matching.
     */
    private static final String STATUSES = "/profile/v2/pbxs/pbx/statuses";

    /**
     * Set in seedServer before each test and used by every helper that reads the widget or system
     * services.
     */
    private Application app;
    private AppWidgetManager widgets;

    /**
     * Seeds three identities and three statuses, with Corporate and Office current; map keeps
     * insertion order, so rows come out as Work, Personal, Agenda and In the office, Busy, On
     * holiday.
     */
    @Before
    public void seedServer() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
        standIn.addUser(LOGIN, PASSWORD);
        standIn.setIdentities(LOGIN, "Corporate", map("Corporate", "Work", "Private", "Personal", "Calendar", "Agenda"));
        standIn.setStatuses(LOGIN, "Office", map("Office", "In the office", "Busy", "Busy", "Holiday", "On holiday"));
        idle(); // the app's start-up GET_TOKEN, while there is no user yet
    }

    // ---- the widget ----

    @Test
    public void placedWidgetShowsTheUsersIdentitiesAndStatusGrid() throws Exception {
        // No account is needed here: the widget is drawn from the login result that logIn saves in
        // UserManager.
        logIn(false);
        // A height of 110 is tall enough for the status grid, unlike the 40 used in the low-widget
        // test.
        int id = placeWidget(110);

        // The log-in link is hidden because a current user exists.
        assertEquals(View.GONE, widget(id).findViewById(R.id.txtLogin).getVisibility());
        assertEquals(List.of("Work", "Personal", "Agenda"), texts(identityRows(id)));
        assertEquals("Work", selected(identityRows(id)));
        assertEquals(List.of("In the office", "Busy", "On holiday"), texts(statusRows(id)));
        assertEquals("In the office", selected(statusRows(id)));
    }

    @Test
    public void tappedStatusGets401ThenIsPutAfterTheTokenRequest() throws Exception {
        // The account is needed so GET_TOKEN can make a password grant after the first PUT is
        // refused.
        logIn(true);
        int id = placeWidget(110);

        tapStatus(id, "Busy");
        waitFor(() -> user().getAccessToken() != null);
        assertEquals(401, last("PUT", STATUSES).status);
        assertTrue(last("POST", "/oauth/token").body.contains("grant_type=password"));
        // The refused PUT leaves the server's status at Office.
        assertEquals("Office", standIn.currentStatus(LOGIN));
        // The new token's refresh: both replies redraw the widget and queue its job.
        waitFor(() -> widgetUpdates() == 3);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Clearing the jobs queued so far lets the later getPendingJob check prove that the second
        // tap queued its own job.
        jobs.cancelAll();

        tapStatus(id, "Busy");
        waitFor(() -> "Busy".equals(user().getStatus()));
        assertNotNull(jobs.getPendingJob(WidgetJobIntentService.JOB_ID));
        // The update goes through the job and does not start WidgetService.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent().getClassName().equals(WidgetService.class.getName())));
        assertEquals("{\"current\":\"Busy\"}", last("PUT", STATUSES).body);
        // The second PUT carries the token obtained after the 401.
        assertEquals("Bearer " + user().getAccessToken(), last("PUT", STATUSES).header("Authorization"));
        assertEquals("Busy", standIn.currentStatus(LOGIN));
        assertEquals("Busy", selected(statusRows(id)));
    }

    @Test
    public void clickedIdentityRowIsPutAndTheRefreshedWidgetShowsIt() throws Exception {
        logIn(true);
        int id = placeWidget(110);
        // Without a token the PUT gets 401, which asks for one.
        clickIdentity(id, "Personal");
        waitFor(() -> user().getAccessToken() != null);
        assertEquals(401, last("PUT", "/profile/v2/identity").status);
        // Three updates: placeWidget's own broadcast plus the two replies of the new token's
        // refresh.
        waitFor(() -> widgetUpdates() == 3);

        clickIdentity(id, "Personal");
        // Both conditions are awaited because the saved identity and the redrawn selection change
        // at different moments.
        waitFor(() -> "Private".equals(user().getIdentity()) && "Personal".equals(selected(identityRows(id))));

        assertEquals("Bearer " + user().getAccessToken(), last("PUT", "/profile/v2/identity").header("Authorization"));
        assertEquals("Private", standIn.currentIdentity(LOGIN));
        assertEquals("Private", user().getIdentity());
        // Checks that the redraw leaves a single child in topView and does not add a second one.
        assertEquals(1, ((ViewGroup) widget(id).findViewById(R.id.topView)).getChildCount());
        assertEquals("Personal", selected(identityRows(id)));
    }

    @Test
    public void identityListOfTheWidgetServiceEmptiesWhenTheUserSignsOut() {
        logIn(false);
        // The factory is built straight from the service for widget id 7, outside any host, and
        // onCreate loads the three identities.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(IdentityWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        rows.onCreate();
        assertEquals(3, rows.getCount());

        // The logout extra on UEPSelectorActivity signs the user out; onDataSetChanged then
        // reloads and finds no rows.
        Robolectric.buildActivity(UEPSelectorActivity.class,
                new Intent(app, UEPSelectorActivity.class).putExtra("logout", true)).setup();
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());
    }

    @Test
    public void lowWidgetShowsIdentitiesOnlyAndGetsTheGridWhenResizedTaller() {
        logIn(false);
        int id = placeWidget(40);
        // At 40 the layout has no status grid at all, so findViewById returns null.
        assertNull(widget(id).findViewById(R.id.grid_view_status));
        assertEquals(List.of("Work", "Personal", "Agenda"), texts(identityRows(id)));

        // Resizing is done as a host would do it: store the new options, then send OPTIONS_CHANGED
        // straight to the provider with the same bundle.
        Bundle taller = new Bundle();
        taller.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        widgets.updateAppWidgetOptions(id, taller);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, taller));
        idle();
        assertEquals(List.of("In the office", "Busy", "On holiday"), texts(statusRows(id)));
    }

    @Test
    public void withoutUserTheWidgetOffersLogInAndNoStatuses() {
        // No logIn here, so the widget is drawn with no current user.
        int id = placeWidget(110);
        View login = widget(id).findViewById(R.id.txtLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertTrue(statusRows(id).isEmpty());

        // The click on the log-in link starts UEPSelectorActivity.
        login.performClick();
        assertEquals(UEPSelectorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- widget notification and refresh ----

    @Test
    public void widgetNotificationFollowsThePreferenceWithTheTokenAlarm() {
        logIn(false);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Started with flags 0 and start id 1; with the preference unset, no notification is
        // posted.
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification("CHANNEL_WIDGET", WidgetService.NOTIF_WIDGET_ID));

        // Turning the preference on posts an ongoing notification on CHANNEL_WIDGET and schedules
        // exactly one alarm; turning it off removes both.
        setShowNotification(true);
        Notification shown = shadowOf(notifications).getNotification("CHANNEL_WIDGET", WidgetService.NOTIF_WIDGET_ID);
        assertEquals("CHANNEL_WIDGET", shown.getChannelId());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, alarms().size());

        setShowNotification(false);
        assertNull(shadowOf(notifications).getNotification("CHANNEL_WIDGET", WidgetService.NOTIF_WIDGET_ID));
        assertTrue(alarms().isEmpty());
        service.destroy();
    }

    @Test
    public void screenOnWithAPlacedWidgetFetchesIdentitiesAndStatuses() throws Exception {
        logIn(true);
        placeWidget(110);
        obtainToken();
        // The new token's own refresh is answered before the server's values change.
        waitFor(() -> count("/profile/v2/identities", 200) == 1 && count("/profile/v2/pbxs", 200) == 1);
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        // The server's values change after the first refresh, so the screen-on fetch can be told
        // apart: Holiday and Private replace Office and Corporate, and Busy is dropped.
        standIn.setStatuses(LOGIN, "Holiday", map("Office", "In the office", "Holiday", "On holiday"));
        standIn.setIdentities(LOGIN, "Private", map("Corporate", "Work", "Private", "Personal"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> "Holiday".equals(user().getStatus()) && "Private".equals(user().getIdentity()));

        assertEquals("Holiday", user().getStatus());
        // Office comes before Holiday because map keeps insertion order.
        assertEquals(List.of("Office", "Holiday"), new ArrayList<>(user().getAvailableStatuses().keySet()));
        assertEquals("Private", user().getIdentity());
        assertEquals("Bearer " + user().getAccessToken(), last("GET", "/profile/v2/pbxs").header("Authorization"));

        // A logout while both replies are held by the server: they come after it and change nothing.
        synchronized (standIn) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle();
            Robolectric.buildActivity(UEPSelectorActivity.class,
                    new Intent(app, UEPSelectorActivity.class).putExtra("logout", true)).setup();
            assertNull(user());
        }
        // Three successful replies of each kind: the token refresh, the first screen-on and the
        // one that was held back.
        waitFor(() -> count("/profile/v2/identities", 200) == 3 && count("/profile/v2/pbxs", 200) == 3);
        Thread.sleep(500); // the clients' callbacks reach the main looper just after the answers
        idle();
        // The late replies did not bring back a saved user.
        assertNull(user());
        service.destroy();
    }

    @Test
    public void screenOnRefreshWithoutATokenGets401AndAsksForOne() throws Exception {
        // No obtainToken here, so the screen-on fetch of statuses is sent without a token.
        logIn(true);
        placeWidget(110);
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> user().getAccessToken() != null);
        // Exactly one 401 on the statuses fetch, and it leads to a token request.
        assertEquals(1, count("/profile/v2/pbxs", 401));
        assertNotNull(user().getAccessToken());
        service.destroy();
    }

    @Test
    public void screenOnWithoutWidgetOrNotificationRefreshesNothing() {
        // No widget is placed and the notification preference is left unset.
        logIn(false);
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // UpdateStatusBroadcastReceiver gets no explicit broadcast, so nothing is refreshed.
        assertFalse(sentTo(UpdateStatusBroadcastReceiver.class));
        service.destroy();
    }

    // ---- token and alarm ----

    @Test
    public void getTokenUsesTheAccountPasswordStoresTheReplyAndRefreshesTheWidget() throws Exception {
        logIn(true);
        obtainToken();
        String grant = last("POST", "/oauth/token").body;
        // The password grant takes username and password from the account that logIn(true) added.
        assertTrue(grant.contains("grant_type=password") && grant.contains("username=" + LOGIN)
                && grant.contains("password=" + PASSWORD));
        assertNotNull(user().getRefreshToken());
        assertTrue(user().getExpiresIn() > 0);

        // The stored token triggers one fetch of identities and one of statuses.
        waitFor(() -> count("/profile/v2/identities", 200) == 1 && count("/profile/v2/pbxs", 200) == 1);
        assertEquals(1, count("/profile/v2/identities", 200));
        assertEquals(1, count("/profile/v2/pbxs", 200));
    }

    @Test
    public void getTokenWithARefreshTokenUsesItAndARejectedGrantKeepsTheToken() throws Exception {
        logIn(true);
        // The tokens are saved so that the receiver's own UserManager reads them.
        UserManager manager = new UserManager(app);
        manager.getCurrentUser().setRefreshToken("revoked");
        manager.getCurrentUser().setAccessToken("kept");
        manager.save();

        sendToReceiver(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
        // standIn answers the refresh grant with 400.
        waitFor(() -> count("/oauth/token", 400) == 1);
        // Lets the app's callback for the 400 run before the checks.
        idle();

        String grant = last("POST", "/oauth/token").body;
        assertTrue(grant.contains("grant_type=refresh_token") && grant.contains("refresh_token=revoked"));
        // A refused refresh grant does not fall back to the password, and the saved tokens are
        // left as they were.
        assertFalse(grant.contains("password="));
        assertEquals("kept", user().getAccessToken());
        assertEquals("revoked", user().getRefreshToken());
        assertFalse(sentTo(UpdateStatusBroadcastReceiver.class));
    }

    @Test
    public void firstWidgetStartsTheRepeatingTokenAlarmAndLastOneStopsIt() {
        logIn(false);
        // Enabling the first widget schedules a half-hour repeating alarm whose intent is an
        // explicit GET_TOKEN for CredentialBroadcastReceiver.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider()));
        idle();

        List<ScheduledAlarm> scheduled = alarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, scheduled.get(0).getIntervalMs());
        Intent fires = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN(), fires.getAction());
        assertEquals(CredentialBroadcastReceiver.class.getName(), fires.getComponent().getClassName());

        // Disabling the last widget cancels that alarm.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider()));
        idle();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void withoutUserTheReceiverSetsNoAlarmAndAsksNoToken() throws Exception {
        // With no logIn, neither action schedules an alarm.
        sendToReceiver(CredentialBroadcastReceiver.Companion.getACTION_START_ALARM());
        sendToReceiver(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
        assertTrue(alarms().isEmpty());
        waitFor(() -> !standIn.requests().isEmpty());
        assertTrue(standIn.requests().isEmpty());
    }

    // ---- helpers ----

    /** The web app's login result taken into UserManager; optionally the account with the password. */
    private void logIn(boolean withAccount) {
        // A User with standIn's host as its domain is made current, then filled from the JSON
        // login result; any failure becomes an AssertionError, so callers need no throws clause.
        try {
            UserManager manager = new UserManager(app);
            User user = new User();
            user.setUEPDomain(standIn.host());
            manager.setCurrentUser(user);
            manager.update(new JSONObject(standIn.loginResult(LOGIN, PASSWORD)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The account is added only on request, and its password is what GET_TOKEN's password
        // grant reads.
        if (withAccount) {
            AccountManager.get(app).addAccountExplicitly(
                    new Account(LOGIN, "com.calririo.connect.mobile.full.beta.account"), PASSWORD, null);
        }
    }

    /**
     * Sends GET_TOKEN and waits until an access token is saved.
     */
    private void obtainToken() throws InterruptedException {
        sendToReceiver(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
        waitFor(() -> user().getAccessToken() != null);
        assertNotNull(user().getAccessToken());
    }

    /** Binds a widget of the given height and sends the update the host sends for it. */
    private int placeWidget(int minHeightDp) {
        // The id is fixed at 7, so a test has at most one widget.
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp);
        int id = 7;
        // Fails if the shadow refuses the bind.
        assertTrue(widgets.bindAppWidgetIdIfAllowed(id, provider(), options));
        // Sends the same update broadcast a host sends for a newly bound id, then drains the
        // looper so the provider draws it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        idle();
        return id;
    }

    /** A status tap as the host makes it: the grid's template sent with the row's fill-in intent. */
    private void tapStatus(int id, String status) throws Exception {
        // The grid's tag holds its pending intent template; the fill-in intent adds
        // EXTRA_ITEM_STATUS, and idle runs what the send delivers.
        GridView grid = widget(id).findViewById(R.id.grid_view_status);
        ((PendingIntent) grid.getTag()).send(app, 0,
                new Intent().putExtra(ConnectMeAppWidgetProvider.EXTRA_ITEM_STATUS, status));
        idle();
    }

    private void clickIdentity(int id, String name) {
        // Finds the row by its shown text, such as Personal for the Private identity; get() throws
        // if no row matches. There is no idle here, so callers wait for the result.
        identityRows(id).stream().filter(row -> text(row).equals(name)).findFirst().get().performClick();
    }

    private void sendToReceiver(String action) {
        // The explicit component means only CredentialBroadcastReceiver gets the action.
        app.sendBroadcast(new Intent(app, CredentialBroadcastReceiver.class).setAction(action));
        idle();
    }

    private void setShowNotification(boolean show) {
        // commit writes the value at once, before idle drains the looper.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_show_widget_notification", show).commit();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper; work on other threads is waited
        // for with waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ComponentName provider() {
        return new ComponentName(app, ConnectMeAppWidgetProvider.class);
    }

    private View widget(int id) {
        // The view the shadow keeps for the id, as of the last update of the widget.
        return shadowOf(widgets).getViewFor(id);
    }

    private User user() {
        // A new UserManager on each call reads what is saved, which is null after a logout.
        return new UserManager(app).getCurrentUser();
    }

    private long widgetUpdates() {
        // Counts every update broadcast since the test began, placeWidget's own included.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).count();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private boolean sentTo(Class<?> receiver) {
        // Only intents with an explicit component can match.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(receiver.getName()));
    }

    private Recorded last(String method, String path) {
        // The most recent request with that method and path; fails with a message naming them if
        // there is none.
        List<Recorded> found = standIn.requests().stream()
                .filter(r -> r.method.equals(method) && r.path.equals(path)).collect(Collectors.toList());
        assertFalse(method + " " + path + " not received", found.isEmpty());
        return found.get(found.size() - 1);
    }

    private long count(String path, int status) {
        // Matches path and status code with any method.
        return standIn.requests().stream().filter(r -> r.path.equals(path) && r.status == status).count();
    }

    private List<View> identityRows(int id) {
        // Identity rows are the direct children of group_identity, in drawn order.
        ViewGroup group = widget(id).findViewById(R.id.group_identity);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            rows.add(group.getChildAt(i));
        }
        return rows;
    }

    /** The grid's rows as the host's adapter (StatusWidgetService's factory) builds them. */
    private List<View> statusRows(int id) {
        GridView grid = widget(id).findViewById(R.id.grid_view_status);
        List<View> rows = new ArrayList<>();
        // Each row is built fresh by the grid's adapter, with no view to reuse.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            rows.add(grid.getAdapter().getView(i, null, grid));
        }
        return rows;
    }

    private List<String> texts(List<View> rows) {
        return rows.stream().map(this::text).collect(Collectors.toList());
    }

    /** The text of the one row drawn selected (bg_item_w_seclected, or _last for a last row). */
    private String selected(List<View> rows) {
        // Drawables loaded from one resource share a constant state, so comparing by identity
        // tells whether a row uses either selected background.
        Object selected = app.getDrawable(R.drawable.bg_item_w_seclected).getConstantState();
        Object selectedLast = app.getDrawable(R.drawable.bg_item_w_seclected_last).getConstantState();
        List<String> texts = rows.stream().filter(row -> {
            Object state = row.findViewById(R.id.layoutBg).getBackground().getConstantState();
            return state == selected || state == selectedLast;
        }).map(this::text).collect(Collectors.toList());
        // With zero or several matches it returns the list text, such as "[]" or "[Work,
        // Personal]", so a failed assertEquals shows what was found.
        return texts.size() == 1 ? texts.get(0) : texts.toString();
    }

    private String text(View row) {
        // Identity and status rows both keep their label in txtStatus.
        return ((TextView) row.findViewById(R.id.txtStatus)).getText().toString();
    }

    /**
     * Reads the arguments as key, value pairs, so map("Office", "In the office", "Busy", "Busy")
     * keeps Office first; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
