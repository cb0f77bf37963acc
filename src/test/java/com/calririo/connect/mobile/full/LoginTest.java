/*
 * Drives the account authenticator binder and LoginActivity under Robolectric to check how
 * accounts are added, updated and signed in through AccountManager. A test binds
 * ConnectAuthenticationService with the authenticator action and records every reply in a
 * Response. It then builds LoginActivity from the returned KEY_INTENT, fills both fields with type
 * and calls the submit handler directly. Assertions read back AccountManager's accounts,
 * passwords, user data and tokens, the activity's result, and shared preferences. Each test uses
 * the fresh application and empty AccountManager that Robolectric sets up for every test.
 */
package com.calririo.connect.mobile.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.calririo.connect.mobile.full.auth.ConnectAuthenticationService;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The Android account: the authenticator, the login screen and the SSO intents it takes. */
public class LoginTest extends AppTestCase {

    /**
     * Account type that LoginActivity adds accounts under; every getAccountsByType lookup and the
     * pre-made Account in the second test need exactly this value, or they find nothing.
     */
    private static final String TYPE = "com.calririo.connect.mobile.full.beta.account";
    /**
     * The one auth token type getAuthToken accepts here; the second test shows that any other type
     * gets the "invalid authTokenType" error reply.
     */
    private static final String TOKEN_TYPE = "com.calririo.connect.mobile.full";

    /** AccountManager's side of the authenticator binder. */
    private static class Response extends IAccountAuthenticatorResponse.Stub {
        /**
         * Replies in arrival order: index 0 is the authenticator's first reply, and index 1 is the
         * next one, from a second call or handed back by the login screen's result.
         */
        final List<Bundle> results = new ArrayList<>();

        @Override
        public void onResult(Bundle result) {
            // Replies are collected rather than checked here, so a test can pick the reply it
            // wants by its position.
            results.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // Any error reply fails the test on the spot, because every path tested here is
            // expected to end in onResult.
            throw new AssertionError(code + " " + message);
        }
    }

    /**
     * JUnit makes a new instance for each test, so these fields are bound to that test's
     * application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(app);

    @Test
    public void addAccountThroughTheAuthenticatorLogsInOnTheLoginScreen() throws Exception {
        Response response = new Response();
        // The arguments are the account type, the token type, no required features and empty
        // options; without a stored account the reply is an intent to the login screen, not an
        // account.
        authenticator().addAccount(response, TYPE, TOKEN_TYPE, null, new Bundle());
        Intent login = response.results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The email is padded with spaces: the account name checked below is trimmed, but the
        // preference checked at the end keeps the raw text.
        type(activity, " ann@example.org ", "secret");
        // The submit handler is called directly with no view.
        activity.onSubmitButtonClicked(null);

        Account account = accounts.getAccountsByType(TYPE)[0];
        assertEquals("ann@example.org", account.name);
        assertEquals("secret", accounts.getPassword(account));
        // User data values are strings, so the remember-me flag is stored as "true".
        assertEquals("true", accounts.getUserData(account, "remember_me"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertEquals("ann@example.org", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // The token in the activity's result must be the same one cached for TOKEN_TYPE, so the
        // two are compared with each other rather than with a fixed value.
        assertEquals(result.getString(AccountManager.KEY_AUTHTOKEN), accounts.peekAuthToken(account, TOKEN_TYPE));
        // AccountAuthenticatorActivity hands the same result back to AccountManager.
        assertEquals("ann@example.org", response.results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        // Mode 0 is MODE_PRIVATE; the stored email keeps its spaces, unlike the account name.
        assertEquals(" ann@example.org ", app.getSharedPreferences("USER_PREFERENCE", 0).getString("PREF_UEP_EMAIL", null));
    }

    @Test
    public void getAuthTokenAsksTheLoginScreenForTheAccountsNewPassword() throws Exception {
        Account account = new Account("ann@example.org", TYPE);
        // A pre-existing account with password "old" and no cached token, so getAuthToken has to
        // ask for the password.
        accounts.addAccountExplicitly(account, "old", null);
        Response response = new Response();
        // A wrong token type is answered at once with an error bundle, which becomes results[0].
        authenticator().getAuthToken(response, account, "other.type", null);
        assertEquals("invalid authTokenType", response.results.get(0).getString(AccountManager.KEY_ERROR_MESSAGE));

        authenticator().getAuthToken(response, account, TOKEN_TYPE, null);
        // The second call's reply is appended at index 1 and carries the intent to the login
        // screen.
        Intent login = response.results.get(1).getParcelable(AccountManager.KEY_INTENT);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The login screen opens with the account's email already filled in.
        assertEquals(account.name, ((EditText) activity.findViewById(R.id.email_edittext)).getText().toString());
        type(activity, account.name, "new");
        activity.onSubmitButtonClicked(null);

        // Signing in again updates the password of the existing account instead of adding a second
        // one.
        assertEquals(1, accounts.getAccountsByType(TYPE).length);
        assertEquals("new", accounts.getPassword(account));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void blankEmailOrPasswordShowsTheFieldError() {
        // Built with no intent, this is the plain login screen, not an authenticator request.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String blank = activity.getString(R.string.err_field_cannot_be_blank);
        TextInputLayout email = activity.findViewById(R.id.email_inputlayout);
        TextInputLayout password = activity.findViewById(R.id.password_inputlayout);

        // An email made only of spaces counts as blank, just like the empty password.
        type(activity, " ", "");
        activity.onSubmitButtonClicked(null);
        assertEquals(blank, email.getError().toString());
        assertEquals(blank, password.getError().toString());

        type(activity, "ann@example.org", " ");
        activity.onSubmitButtonClicked(null);
        // A valid email clears its earlier error, while a password of a single space is still
        // blank.
        assertNull(email.getError());
        assertEquals(blank, password.getError().toString());
        // With either field blank, nothing is added and the screen stays open.
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resetPasswordOpensTheOAuthResetPageOnceTheHostIsKnown() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View reset = activity.findViewById(R.id.resest_button);
        // Without oauth_host and uep_domain, resetPassword starts nothing and the reset button
        // stays hidden.
        type(activity, "ann@example.org", "");
        activity.resetPassword(reset);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, reset.getVisibility());

        // As the web app's login (oauth_host, the session's issuer) and the domain screen (uep_domain) store them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("oauth_host", "https://" + standIn.host()).commit();
        // The two values go to different stores: oauth_host to the default preferences and
        // uep_domain to USER_PREFERENCE.
        app.getSharedPreferences("USER_PREFERENCE", 0).edit().putString("uep_domain", standIn.host()).commit();
        // The button appears only after later work on the main looper, so waitFor polls up to 200
        // times at 25 ms each, about 5 s.
        waitFor(() -> reset.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reset.getVisibility());
        activity.resetPassword(reset);

        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        Uri page = tab.getData();
        // Scheme, authority and path are joined so the page is compared without its query, which
        // is checked parameter by parameter below.
        assertEquals("https://" + standIn.host() + "/accounts/reset", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals("ann@example.org", page.getQueryParameter("username"));
        // getQueryParameter returns the decoded value, so the expected "next" is written here in
        // plain, unencoded form.
        assertEquals("https://" + standIn.host() + "?next=connectme-beta://reset", page.getQueryParameter("next"));
    }

    @Test
    public void ssoLogOnIntentAddsTheAccountThatTheScreenThenSignsInWith() {
        // An SSO log-on that has a user id but no password adds no account.
        Intent noPassword = new Intent("com.calririo.connect.mobile.full.ACTION_LOG_ON").putExtra("userId", "sso-user");
        Robolectric.buildActivity(LoginActivity.class, noPassword).setup();
        assertEquals(0, accounts.getAccountsByType(TYPE).length);

        // The same intent, now with a password, makes the screen add the account and show a toast.
        Intent logOn = new Intent(noPassword).putExtra("userIdPwd", "pw");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, logOn).setup();
        assertEquals("[CM] SSO Login received", ShadowToast.getTextOfLatestToast());
        Account account = accounts.getAccountsByType(TYPE)[0];
        assertEquals("sso-user", account.name);
        assertEquals("pw", accounts.getPassword(account));

        // Coming back to the screen signs in with the stored account.
        screen.pause().stop().restart();
        assertTrue(screen.get().isFinishing());
        assertEquals("sso-user", shadowOf(screen.get()).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    private IAccountAuthenticator authenticator() {
        // AbstractAccountAuthenticator's binder checks ACCOUNT_MANAGER on each call, so the
        // permission is granted before the authenticator is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // A new service is built on each call; binding it with ACTION_AUTHENTICATOR_INTENT returns
        // the authenticator's binder, and asInterface wraps it so the calls below run in process.
        return IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(ConnectAuthenticationService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    }

    /**
     * Replaces the text of both fields, so an earlier call leaves nothing behind.
     */
    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
    }
}
