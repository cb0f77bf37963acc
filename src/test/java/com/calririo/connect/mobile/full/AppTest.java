/*
 * Robolectric tests that drive the real application, its activities, services and receivers
 * through shadows, while standIn answers the domain probes and records each request. setUp and
 * tearDown reset the static WebAppActivity.isActive; several paths read it, and without the reset
 * it would carry over between tests. Timed behaviour is checked by advancing the main looper's
 * clock with idle and idleFor instead of sleeping, and steps that need network replies are awaited
 * with waitFor. Users, accounts, cookies, preferences and restrictions are set before a screen is
 * built wherever the screen reads them as it starts.
 */
package com.calririo.connect.mobile.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.beta.OnboardingActivity;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.gcm.RegistrationReceiver;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.BackgroundJobIntentService;
import com.calririo.connect.mobile.full.uep.BackgroundService;
import com.calririo.connect.mobile.full.uep.DeviceRegistrationService;
import com.calririo.connect.mobile.full.uep.IncomingCallBackgroundService;
import com.calririo.connect.mobile.full.widget.receiver.CredentialBroadcastReceiver;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** App start, the domain screen's branches, fast boot, settings and the small screens. */
public class AppTest extends AppTestCase {

    /**
     * Account type that the login, logout and SSO paths add accounts under and remove them from.
     */
    private static final String ACCOUNT_TYPE = "com.calririo.connect.mobile.full.beta.account";
    /**
     * Prefix of the SSO actions; tests append LOG_ON or LOG_OFF.
     */
    private static final String SSO = "com.calririo.connect.mobile.full.ACTION_";

    private ConnectMeApplication app;

    @Before
    public void setUp() {
        app = (ConnectMeApplication) RuntimeEnvironment.getApplication();
        // The flag is static, so a test that sets it and then fails would otherwise leave it set
        // for the next test.
        WebAppActivity.isActive = false;
    }

    @After
    public void tearDown() {
        WebAppActivity.isActive = false;
    }

    // ---- app start ----

    @Test
    public void appStartCreatesTheChannelsFollowsActivitiesAndAsksForAToken() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Application onCreate has already run before the test body, so the channels must exist
        // without any activity.
        for (String channel : new String[]{"MSG", "MSG_SILENT", "RINGER", "CHANNEL_WIDGET"}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        assertNull(nm.getNotificationChannel("MSG_SILENT").getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("CHANNEL_WIDGET").getImportance());
        // The Kotlin companion val is reached from Java through its generated getter; the check
        // passes if any broadcast sent at start carried GET_TOKEN.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN().equals(i.getAction())));

        ActivityController<CovenActivity> screen = Robolectric.buildActivity(CovenActivity.class).setup();
        // setup takes the screen through start and resume, which the lifecycle listener turns into
        // an opened state.
        assertTrue(ConnectMeApplication.applicationOpened);
        screen.pause().stop();
        // After stop the flag is false again, so the last forwarded event decides it.
        assertFalse(ConnectMeApplication.applicationOpened);
    }

    @Test
    public void tokenBroadcastStartsDeviceRegistrationOnlyWhenMarkedSuccessful() {
        // Without a status extra the receiver must not start registration, even with a user id and
        // token present.
        Intent token = new Intent(RegistrationReceiver.ACTION_RECV).putExtra("user_id", "u1").putExtra("gcm_token", "t1");
        LocalBroadcastManager.getInstance(app).sendBroadcast(token);
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        // putExtra changes the same intent and returns it, so this second broadcast carries the
        // earlier extras plus status true.
        LocalBroadcastManager.getInstance(app).sendBroadcast(token.putExtra("status", true));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceRegistrationService.class.getName(), started.getComponent().getClassName());
        // The token is passed on from the broadcast to the started service.
        assertEquals("t1", started.getStringExtra("gcm_token"));
    }

    @Test
    public void startQueuesTheWidgetJobAndWithFastBootTheRelaunchJob() throws Exception {
        // Only the job with id 584578 is pending after the normal start, because fast boot is off
        // by default.
        assertNotNull(jobs().getPendingJob(584578));
        assertNull(jobs().getPendingJob(2346));

        fastBoot(true);
        // onCreate is called again by hand, because the application was created before the
        // preference was set.
        app.onCreate();
        assertEquals(BackgroundJobIntentService.class.getName(),
                jobs().getPendingJob(2346).getService().getClassName());

        // The job's work as the scheduler runs it: on a worker thread, with the enqueued intent.
        WebAppActivity.isActive = true;
        // Three runs that must not relaunch: with the web app active, with fast boot off, and then
        // six seconds of idling, which is longer than the relaunch delay.
        runRelaunchJob();
        WebAppActivity.isActive = false;
        fastBoot(false);
        runRelaunchJob();
        fastBoot(true);
        idleFor(6);
        assertNull(shadowOf(app).peekNextStartedActivity());

        // With fast boot on and the web app inactive, the job schedules the relaunch.
        runRelaunchJob();
        assertRelaunchAfterFiveSeconds();
    }

    // ---- the domain screen ----

    @Test
    public void atSignOrUnresolvableHostShowsTheDomainError() {
        grantCameraAndMicrophone();
        // A network-detecting policy on the main thread; the selector must put back exactly this
        // policy after its host lookup.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build());
        String policy = StrictMode.getThreadPolicy().toString();
        UEPSelectorActivity activity = Robolectric.buildActivity(UEPSelectorActivity.class).setup().get();
        TextInputLayout layout = activity.findViewById(R.id.uep_domain_inputlayout);
        // An at sign fails before any lookup, and the .invalid name is reserved so it never
        // resolves; in both cases the same field error appears.
        for (String domain : new String[]{"a@" + standIn.host(), "no-such-host.invalid"}) {
            ((EditText) activity.findViewById(R.id.uep_domain_edittext)).setText(domain);
            activity.onSubmitButtonClicked(null);
            assertEquals(domain, activity.getString(R.string.err_invalid_uep_domain), layout.getError().toString());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither domain reaches the probe, so standIn records no requests.
        assertTrue(standIn.requests().isEmpty());
        // The host lookup relaxed the main thread's policy only while it ran.
        assertEquals(policy, StrictMode.getThreadPolicy().toString());
        // Resets the thread policy so the detecting policy does not leak into later tests on the
        // same thread.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    }

    @Test
    public void covenRedirectStoresTheRedirectedHost() throws Exception {
        grantCameraAndMicrophone();
        // The coven reply redirects to standIn's own port, so both hops reach it, which is why two
        // requests are recorded.
        standIn.redirectCovenTo("127.0.0.1:" + standIn.port());
        UEPSelectorActivity activity = submit(Robolectric.buildActivity(UEPSelectorActivity.class).setup().get());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Only uri.getHost() is kept: the redirect's port is dropped.
        assertEquals("127.0.0.1", shadowOf(activity).getNextStartedActivity().getStringExtra("uep_domain"));
        assertEquals("127.0.0.1", userPrefs().getString("PREF_UEP_DOMAIN", null));
        assertTrue(userPrefs().getBoolean("is_coven_domain", false));
        assertEquals(2, standIn.requests().size());
    }

    @Test
    public void withoutCameraAndMicrophoneOnboardingComesFirstThenTheWebApp() throws Exception {
        // No permissions are granted here, so submitting starts onboarding for a result instead of
        // probing.
        UEPSelectorActivity activity = submit(Robolectric.buildActivity(UEPSelectorActivity.class).setup().get());
        ShadowActivity.IntentForResult onboarding = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(standIn.requests().isEmpty());

        // A cancelled onboarding still continues to the probe and the web app; declining the
        // permissions does not stop the flow.
        shadowOf(activity).receiveResult(onboarding.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WebAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://" + standIn.host(),
                PreferenceManager.getDefaultSharedPreferences(app).getString("uep_domain", null));
    }

    @Test
    public void storedUserOpensTheWebAppAtOnce() {
        // A saved current user lets the selector skip the field and the probe entirely.
        storeUser();
        UEPSelectorActivity activity = Robolectric.buildActivity(UEPSelectorActivity.class).setup().get();
        assertEquals(WebAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(standIn.requests().isEmpty());
    }

    @Test
    public void logoutExtraClearsCookiesAccountAndUser() {
        storeUser();
        // An account and a cookie for the same host, both of which the logout extra must remove.
        AccountManager.get(app).addAccountExplicitly(new Account("ann@" + standIn.host(), ACCOUNT_TYPE), "pw", null);
        CookieManager.getInstance().setCookie("https://" + standIn.host(), "sid=1");

        UEPSelectorActivity activity = Robolectric.buildActivity(UEPSelectorActivity.class,
                new Intent(app, UEPSelectorActivity.class).putExtra("logout", true)).setup().get();

        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);
        assertNull(userPrefs().getString(UserManager.PREF_CURRENT_USER, null));
        assertNull(CookieManager.getInstance().getCookie("https://" + standIn.host()));
        // After a logout the screen stays open and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void managedDomainRestrictionLocksTheFieldAndSubmits() throws Exception {
        grantCameraAndMicrophone();
        // A managed restriction under domain_url fills the field, disables it and submits without
        // a click; the permissions are granted so that onboarding does not come first.
        Bundle restrictions = new Bundle();
        restrictions.putString("domain_url", standIn.host());
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        UEPSelectorActivity activity = Robolectric.buildActivity(UEPSelectorActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.uep_domain_edittext);
        assertEquals(standIn.host(), field.getText().toString());
        assertFalse(field.isEnabled());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(standIn.host(), shadowOf(activity).getNextStartedActivity().getStringExtra("uep_domain"));
    }

    @Test
    public void ssoBroadcastsWhileTheDomainScreenIsUpAddAndRemoveTheAccount() {
        ActivityController<UEPSelectorActivity> screen = Robolectric.buildActivity(UEPSelectorActivity.class).setup();
        UEPSelectorActivity activity = screen.get();
        // LOG_ON carries the user and the password under userId and userIdPwd; the account is
        // added under ACCOUNT_TYPE.
        activity.sendBroadcast(new Intent(SSO + "LOG_ON").putExtra("userId", "ann").putExtra("userIdPwd", "pw"));
        idle();
        Account[] accounts = AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("pw", AccountManager.get(app).getPassword(accounts[0]));

        // LOG_OFF needs no extras and removes the account.
        activity.sendBroadcast(new Intent(SSO + "LOG_OFF"));
        idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType(ACCOUNT_TYPE).length);

        // The screen's own receivers go with it; the manifest's SSO receiver stays.
        screen.pause().stop().destroy();
        // Exactly one receiver for LOG_ON remains after the screen is destroyed.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(SSO + "LOG_ON")).size());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)));
    }

    // ---- fast boot ----

    @Test
    public void restartedBackgroundServiceRelaunchesTheAppAfterFiveSeconds() {
        fastBoot(true);
        // A null intent is what the system passes when it restarts a service with no pending
        // start, and that case is the one that triggers the relaunch.
        Robolectric.buildService(BackgroundService.class).create().get().onStartCommand(null, 0, 1);
        assertRelaunchAfterFiveSeconds();
    }

    @Test
    public void backgroundServiceStaysQuietWithBluetoothAudioLowMemoryTheWebAppOrAStartIntent() {
        fastBoot(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each of the four runs below isolates one condition: A2DP audio, an active web app, a
        // real start intent from startCommand, and low memory.
        audio.setBluetoothA2dpOn(true);
        Robolectric.buildService(BackgroundService.class).create().get().onStartCommand(null, 0, 1);
        audio.setBluetoothA2dpOn(false);

        WebAppActivity.isActive = true;
        Robolectric.buildService(BackgroundService.class).create().get().onStartCommand(null, 0, 1);
        WebAppActivity.isActive = false;

        // startCommand passes the controller's intent, which is non-null, unlike the null intent
        // in the other runs.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);

        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        low.lowMemory = true;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        Robolectric.buildService(BackgroundService.class).create().get().onStartCommand(null, 0, 1);

        // Six seconds covers the five-second relaunch delay of every run above.
        idleFor(6);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callBackgroundServiceOpensTheAppWithTheCallDataUnlessTheWebAppIsUp() {
        Intent call = new Intent(app, IncomingCallBackgroundService.class).putExtra("callId", "c1");
        WebAppActivity.isActive = true;
        // With the web app active the service opens nothing, even after its delay has passed.
        Robolectric.buildService(IncomingCallBackgroundService.class, call).create().startCommand(0, 1).destroy();
        idleFor(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        WebAppActivity.isActive = false;
        ServiceController<IncomingCallBackgroundService> service =
                Robolectric.buildService(IncomingCallBackgroundService.class, call).create().startCommand(0, 1);
        idleFor(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The call id reaches InvisibleActivity from the service's start intent.
        assertEquals(InvisibleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c1", opened.getStringExtra("callId"));

        // Its screen receiver goes with the service.
        service.destroy();
        // Matching by class name prefix also catches nested and anonymous receiver classes, whose
        // names begin with the service's name.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r ->
                r.getBroadcastReceiver().getClass().getName().startsWith(IncomingCallBackgroundService.class.getName())));
    }

    // ---- settings ----

    @Test
    public void fastBootSwitchStartsAndStopsTheBackgroundService() {
        // The system's app settings entry opens this screen.
        Intent open = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        // Checks the manifest filter: the system's app-preferences action for this package
        // resolves to ECPreferenceActivity.
        assertEquals(ECPreferenceActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ECPreferenceActivity activity = Robolectric.buildActivity(ECPreferenceActivity.class, open).setup().get();
        SwitchPreference fastBoot = (SwitchPreference) settings(activity).findPreference("pref_fast_boot");
        fastBoot.setChecked(true);
        // Idling lets the work posted after the change run before the started service is read.
        idle();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        fastBoot.setChecked(false);
        idle();
        // Turning the switch off stops the same service that turning it on started.
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void leavingSettingsWithAnotherRingerValueSetsHasChange() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A visit that changes nothing must leave hasChange unset.
        Robolectric.buildActivity(ECPreferenceActivity.class).setup().destroy();
        assertFalse(prefs.getBoolean("hasChange", false));

        ActivityController<ECPreferenceActivity> screen = Robolectric.buildActivity(ECPreferenceActivity.class).setup();
        ((SwitchPreference) settings(screen.get()).findPreference("pref_ringer")).setChecked(true);
        screen.destroy();
        assertTrue(prefs.getBoolean("hasChange", false));
    }

    // ---- the other screens ----

    @Test
    public void invisibleActivityOpensTheDomainScreenWithItsExtrasAndCloses() {
        Activity invisible = Robolectric.buildActivity(InvisibleActivity.class,
                new Intent(app, InvisibleActivity.class).putExtra("callId", "c1")).setup().get();
        Intent opened = shadowOf(invisible).getNextStartedActivity();
        assertEquals(UEPSelectorActivity.class.getName(), opened.getComponent().getClassName());
        // The extras are forwarded and the flag is added, so the selector can tell it was opened
        // from here.
        assertTrue(opened.getBooleanExtra("START_FROM_PAUSED_ACTIVITY_FLAG", false));
        assertEquals("c1", opened.getStringExtra("callId"));
        assertTrue(invisible.isFinishing());

        WebAppActivity.isActive = true;
        // With the web app active, InvisibleActivity only finishes and opens nothing.
        invisible = Robolectric.buildActivity(InvisibleActivity.class).setup().get();
        assertNull(shadowOf(invisible).getNextStartedActivity());
        assertTrue(invisible.isFinishing());
    }

    @Test
    public void onboardingAsksForCameraAndMicrophoneAndFinishesWithTheAnswer() {
        // Both answers run through the same steps; only a grant gives RESULT_OK.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
            onboarding.findViewById(R.id.onboarding_button).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(onboarding).getLastRequestedPermission();
            // The two permissions are camera and microphone, requested together.
            assertEquals(2, request.requestedPermissions.length);
            onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
            assertTrue(onboarding.isFinishing());
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(onboarding).getResultCode());
        }
    }

    @Test
    public void covenScreenShowsTheLogo() {
        CovenActivity coven = Robolectric.buildActivity(CovenActivity.class).setup().get();
        ViewGroup content = coven.findViewById(android.R.id.content);
        // The logo is the first child of the layout placed in the content frame.
        ImageView logo = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.ic_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    // ---- helpers ----

    private UEPSelectorActivity submit(UEPSelectorActivity activity) {
        ((EditText) activity.findViewById(R.id.uep_domain_edittext)).setText(standIn.host());
        // The view argument is unused by the submit path, so null is passed.
        activity.onSubmitButtonClicked(null);
        return activity;
    }

    private void storeUser() {
        // A user with only a domain is enough for the selector to treat someone as logged in.
        UserManager users = new UserManager(app);
        User user = new User();
        user.setUEPDomain(standIn.host());
        users.setCurrentUser(user);
        users.save();
    }

    private void assertRelaunchAfterFiveSeconds() {
        // Nothing is started at four seconds, and the relaunch appears by five, which pins the
        // delay between the two.
        idleFor(4);
        assertNull(shadowOf(app).peekNextStartedActivity());
        idleFor(1);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(InvisibleActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void runRelaunchJob() throws Exception {
        // The job service's work method is called directly, without going through the scheduler.
        BackgroundJobIntentService job = Robolectric.buildService(BackgroundJobIntentService.class).create().get();
        // getDeclaredMethod finds only methods declared on that class itself, and setAccessible
        // lets the test call it whatever its access.
        Method onHandleWork = BackgroundJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // get() blocks until the work is done and rethrows any failure from the worker, wrapped in
        // an ExecutionException.
        worker.submit(() -> onHandleWork.invoke(job, new Intent(app, BackgroundService.class))).get();
        worker.shutdown();
    }

    private void grantCameraAndMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private void fastBoot(boolean on) {
        // commit writes synchronously, so the new value is visible before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_fast_boot", on).commit();
    }

    private SharedPreferences userPrefs() {
        return app.getSharedPreferences(UserManager.USER_PREFERENCE, Context.MODE_PRIVATE);
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static PreferenceFragment settings(Activity activity) {
        // The settings screen puts its preference fragment into the content frame.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle() {
        // Runs every main-looper task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the main looper's clock forward and runs whatever falls due in that span, which is
        // how the delayed relaunches are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
