/*
 * Collects an email and password, stores them as an Android account of the beta account type, and
 * returns that account to the authenticator. onCreate prefills the email from saved preferences or
 * from the username extra, whose absence marks a new account. On submit both fields are validated
 * and a token is obtained; for a non-empty token, finishLogin adds or updates the account, tags
 * analytics and crash reports, copies per-user settings in loadConfig and finishes with the
 * result. A timer polls for an OAuth host to reveal the reset-password link, which opens in a
 * Custom Tab. onRestart resubmits with the first stored account, and onStart adds an account
 * directly from an SSO log-on intent.
 */
package com.calririo.connect.mobile.full;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.shipbook.shipbooksdk.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

    private static final String TAG = "LoginActivity";

    public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public final static String PARAM_USERNAME = "username";
    public final static String PARAM_PASSWORD = "password";

    private AccountManager mAccountManager;
    /**
     * Username (UEP email) used for the account.
     */
    private String mUsername;
    /**
     * Password used for the account.
     */
    private String mPassword;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * EditText used for the UEP Email field.
     */
    private TextInputEditText mEmailEditText;

    private TextInputLayout mEmailInputLayout;

    /**
     * EditText used for the Password Field.
     */
    private TextInputEditText mPasswordEditText;

    private TextInputLayout mPasswordInputLayout;

    private TextView mResetPassword;

    /**
     * True when no username extra arrived; finishLogin then adds a new account instead of only
     * updating the password.
     */
    protected boolean mRequestNewAccount = false;

    /**
     * Countdown for the host-polling timer; starting at 6 with one tick per second, ticks run at 0
     * through 6 seconds and the seventh tick sees 0 and cancels.
     */
    private int time = 6;

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            mAccountManager = AccountManager.get(this);

            final Intent intent = getIntent();

            mUsername = intent.getStringExtra(PARAM_USERNAME);

            mRequestNewAccount = (mUsername == null);

            setContentView(R.layout.activity_login);





            mEmailInputLayout = findViewById(R.id.email_inputlayout);

            mEmailEditText = findViewById(R.id.email_edittext);

            mPasswordInputLayout = findViewById(R.id.password_inputlayout);

            mPasswordEditText = findViewById(R.id.password_edittext);

            mResetPassword = findViewById(R.id.resest_button);

            SharedPreferences preferenceSettings = getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
            String email = preferenceSettings.getString("PREF_UEP_EMAIL", "");

            // The saved email is filled in first, so a non-empty username extra below overrides
            // it.
            mEmailEditText.setText(email);

            //For SSO prefill with account UserId
            if (!TextUtils.isEmpty(mUsername)) {
                mEmailEditText.setText(mUsername);
            }

            mPasswordEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 holds the end (right) drawable; a tap whose raw x falls within
                        // that drawable's width of the field's right edge counts as a tap on the
                        // icon.
                        if (mPasswordEditText.getCompoundDrawables()[2] != null) {
                            if (event.getRawX() >= (mPasswordEditText.getRight() - mPasswordEditText.getCompoundDrawables()[2].getBounds().width())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        togglePassword();
                                    }
                                });

                            }
                        }
                    }
                    // Returning false lets the field's normal touch handling, such as focus and
                    // cursor placement, still run.
                    return false;
                }
            });

            crashlytics.setCustomKey("last_UI", "LoginActivity");




            // Poll for the OAuth host for a few seconds and show the reset button once it is known
            final Timer timer = new Timer();
            // TimerTask runs on a background thread, so the view change is posted with
            // runOnUiThread; the task stops on the first tick that finds a host, or when the
            // countdown reaches zero.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    SharedPreferences prefBeta = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String host = prefBeta.getString("oauth_host", "");
                    if (!host.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mResetPassword.setVisibility(View.VISIBLE);
                            }
                        });
                        timer.cancel();
                    }

                    if (time == 0) {
                        timer.cancel();
                    }
                    time--;
                }
            }, 0, 1000);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("LoginActivity", " ++++ onNewIntent " + intent);


            if (intent.getAction() != null) {
                if (intent.getAction().equals("Logout")) {


                }
            }

    }

    /**
     * Starts false, matching the field's initially masked password.
     */
    private boolean showPassword = false;

    /**
     * Masking and unmasking swap the transformation method and the end icon together, so the icon
     * always offers the opposite state of what is shown.
     */
    private void togglePassword() {
        if (showPassword) {
            mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());


            Drawable img = getResources().getDrawable(R.drawable.ic_visibility);
            mPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        } else {
            mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            Drawable img = getResources().getDrawable(R.drawable.ic_visibility_off);
            mPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        }

        //Toggle the variable
        showPassword = !showPassword;
    }

    public void onSubmitButtonClicked(View view) {
        if (isFormValid()) {

            SharedPreferences.Editor editor = this.getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE).edit();

            // The email is saved as typed, while mUsername below is trimmed before being used as
            // the account name.
            editor.putString("PREF_UEP_EMAIL", mEmailEditText.getText().toString());
            editor.apply();

            mUsername = mEmailEditText.getText().toString().trim();

            mPassword = mPasswordEditText.getText().toString();

            //Trigger authentication
            String token = getToken();
            onAuthenticationResult(token);


        }
    }

    public void resetPassword(View view) {
        SharedPreferences prefBeta = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String host = prefBeta.getString("oauth_host", "");
        String uepDomain = getSharedPreferences("USER_PREFERENCE", MODE_PRIVATE).getString("uep_domain", "");
        Log.d("LoginActivity", "+++++ pl " + host);
        if (!host.isEmpty()) {
            String username = this.mEmailEditText.getText().toString().trim();
            if (username == null) {
                username = "";
            }

            try {
                String url = host + "/accounts/reset?username=" + URLEncoder.encode(username, "UTF-8") + "&next=" + URLEncoder.encode("https://" + uepDomain + "?next=connectme-beta://reset", "UTF-8")
                        + "&next_label=Connect Me";

                startOpenWebPage(url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


        }
    }

    public boolean startOpenWebPage(String url) {
        if (url.startsWith("http://")) {
            url = url.replace("http://", "https://");
        }

        if (!url.startsWith("https://")) {
            url = "https://" + url;
        }


        int toolbarColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbarColor = getColor(R.color.colorCorporate);
        }else{
            toolbarColor = getResources().getColor(R.color.colorCorporate);
        }

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(toolbarColor)
                .build();


        //Add referrer pointing to this app
        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                Uri.parse("android-app://"
                        + getPackageName()));

        Log.d(TAG, "URL" + url);

        customTabsIntent.launchUrl(this, Uri.parse(url));


        return false;

    }



    private String getToken(){

        return "fakeToken";

    }

    /**
     * Called when the authentication completes. Finishes the login if a
     * token was obtained.
     *
     * @param token the authentication token
     */
    public void onAuthenticationResult(final String token) {

        // A null or empty token ends the flow silently, with no account stored and no error shown.
        boolean success = ((token != null) && !token.isEmpty());

        if (success) {
            finishLogin(token);

        }




    }

    /**
     * Finishes the login process by storing the account and returning the
     * result to the authenticator.
     *
     * @param token The authentication token
     */
    private void finishLogin(String token) {


        Log.i(TAG, " +++ finishLogin()");

        final Account account = new Account(mUsername,  "com.calririo.connect.mobile.full.beta.account");

          /*
        * ADD USER DETAILS TO CRASHLYTICS
        * */
        crashlytics.log("Finish Login");
        crashlytics.setUserId(mUsername);

        mFirebaseAnalytics.setUserId(mUsername);

        SharedPreferences preferenceSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The domain here comes from the default preferences and is only set as an analytics
        // property when present.
        String domain = preferenceSettings.getString("uep_domain", "");
        if(!domain.isEmpty()){
            mFirebaseAnalytics.setUserProperty("domain", domain);

        }


        // A new account gets its password, remember_me user data and the token; an existing
        // account only has its password replaced, and the token reaches the caller through the
        // result below.
        if (mRequestNewAccount) {
            Bundle userData = new Bundle();
            userData.putString("remember_me", "true");

            mAccountManager.addAccountExplicitly(account, mPassword,
                    userData);

            mAccountManager.setAuthToken(
                    account,
                    "com.calririo.connect.mobile.full",
                    token);


        } else {
            mAccountManager.setPassword(account, mPassword);
        }

        //Log App Analytics
        Bundle data = new Bundle();
        data.putString("method", "login/password");
        mFirebaseAnalytics.logEvent("login", data);

        // Per-user settings are copied before the result is returned, so they are in place once
        // login finishes.
        loadConfig(mUsername);



        Intent res = new Intent();
        res.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        res.putExtra(AccountManager.KEY_ACCOUNT_TYPE,  "com.calririo.connect.mobile.full.beta.account");
        res.putExtra(AccountManager.KEY_AUTHTOKEN, token);


        // Hands the bundle to the authenticator response that is delivered when the activity
        // finishes; setResult covers callers that started it for a result.
        this.setAccountAuthenticatorResult(res.getExtras());
        this.setResult(RESULT_OK, res);
        finish();

    }

    /**
     * Each entry in the username's string set is "key#value". The values true and false are stored
     * as booleans, anything else as a string: "sound#true" sets boolean sound and "theme#dark"
     * sets string theme. Text after a second # is ignored, and an entry with no # throws
     * ArrayIndexOutOfBoundsException.
     */
    private void loadConfig(String username){

        // Load extra settings
        SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Set<String> stringSet = prefsManager.getStringSet(username, null);
        if(stringSet!=null) {
            Log.d(TAG, " **** " + stringSet.toString());
            String[] vitem;
            for (String item : stringSet) {
                vitem = item.split("#");
                if (vitem[1].equals("true") || vitem[1].equals("false")) {
                    prefsManager.edit().putBoolean(vitem[0], Boolean.parseBoolean(vitem[1])).apply();
                } else {
                    prefsManager.edit().putString(vitem[0], vitem[1]).apply();
                }
            }
        }
    }


    /**
     * Checks if there are input errors.
     *
     * @return true if the form is valid, false otherwise
     */
    private boolean isFormValid() {

        /*
        * Clean previous errors
        * */
        cleanErrors();

        //valid email field
        boolean isEmailValid = isFieldValid(mEmailEditText, mEmailInputLayout);

        //valid password field
        boolean isPasswordValid = isFieldValid(mPasswordEditText, mPasswordInputLayout);

        return (isEmailValid && isPasswordValid);
    }

    /**
     * Checks if EditText is valid (only if input is empty)
     */
    private boolean isFieldValid(EditText editText, TextInputLayout fieldLayout){
        // Whitespace-only input counts as empty, although the submitted password itself is not
        // trimmed.
        String value = editText.getText().toString().trim();

        boolean isValid = true;

        if(value.isEmpty()){
            isValid = false;

            fieldLayout.setError(getString(R.string.err_field_cannot_be_blank));
        }

        return isValid;
    }

    /**
     * Removes the error message from the field layouts if any
     */
    private void cleanErrors(){
        mEmailInputLayout.setError(null);

        mPasswordInputLayout.setError(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Restores the first stored account of the beta type into the form and submits it; the
        // null view is accepted because onSubmitButtonClicked does not read it.
        AccountManager accountManager = AccountManager.get(this);

        Account[] accounts = accountManager.getAccountsByType("com.calririo.connect.mobile.full.beta.account");

        if(accounts.length >0){
            Account account = accounts[0];
            mUsername = account.name;
            mPassword = accountManager.getPassword(account);

            mEmailEditText.setText(mUsername);
            mPasswordEditText.setText(mPassword);

            onSubmitButtonClicked(null);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("LoginActivity", "+++ onStart" + getIntent().getAction());
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals("com.calririo.connect.mobile.full.ACTION_LOG_ON")) {
                Log.d("LoginActivity", " ++++** sso login ");
                Toast.makeText(this, "[CM] SSO Login received", Toast.LENGTH_LONG).show();

                String userid = getIntent().getStringExtra("userId");
                String pwd = getIntent().getStringExtra("userIdPwd");

                // SSO log-on needs both extras; the account is added with no user data, and this
                // activity neither finishes nor sets a result here.
                if(userid!=null && pwd!=null) {
                    AccountManager accmgr = AccountManager.get(this);
                    final Account account = new Account(userid, "com.calririo.connect.mobile.full.beta.account");
                    accmgr.addAccountExplicitly(account, pwd, null);
                }
            }else if (getIntent().getAction().equals("com.calririo.connect.mobile.full.ACTION_LOG_OFF")){
                Log.d("LoginActivity", " ++++** sso logout ");
            }
        }
    }

}
