/*
 * Chooses the server domain the app works with and hands control to WebAppActivity. onCreate
 * restores the last saved domain into the field, applies managed restrictions, and on a logout
 * intent clears the embedded browser's storage and cookies, the account and the current user. On
 * resume, when Play Services are available and a user is stored, the form is skipped entirely.
 * Submitting normalizes the text to an https URL and checks it for '@' and a DNS lookup. If camera
 * or microphone access is missing, it detours through OnboardingActivity. It then probes the
 * domain's well-known path, saves the resulting host and starts WebAppActivity. The two broadcast
 * receivers registered in onCreate are released in onDestroy.
 */
package com.calririo.connect.mobile.full;

import android.Manifest;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.calririo.connect.mobile.full.auth.ConnectAccountManager;
import com.calririo.connect.mobile.full.beta.OnboardingActivity;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.sso.ConnectMeAuthenticationBrodcastReceiver;
import com.calririo.connect.mobile.full.widget.ConnectMeAppWidgetProvider;
import com.calririo.connect.mobile.full.widget.services.WidgetService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.client.RedirectHandler;
import cz.msebera.android.httpclient.protocol.HttpContext;

import io.shipbook.shipbooksdk.Log;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The spinner selection callbacks only write log lines.
 */
public class UEPSelectorActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    private static final String TAG = "UEPSelectorActivity";

    /**
     * Request code for the Play Services error dialog; onActivityResult has cases only for 1 and
     * PERMISSION, so this result matches neither.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1234;
    /**
     * Intent extra read by isStartedFromBackgroundActivity; when true, onCreate sends the task to
     * the back.
     */
    private static final String START_FROM_PAUSED_ACTIVITY_FLAG = "START_FROM_PAUSED_ACTIVITY_FLAG";

    /**
     * Latest managed configuration, read in onCreate and replaced each time the
     * restrictions-changed broadcast arrives.
     */
    private Bundle appRestrictions;
    private RestrictionsManager myRestrictionsMgr;
    private BroadcastReceiver restrictionsReceiver;

    private ConnectAccountManager mConnectAccountManager;

    List<RestrictionEntry> restrictionEntryList = new ArrayList<>();
    List<String> domainList = new ArrayList<>();

    private TextInputEditText mUEPEditText;
    private TextInputLayout mUEPInputLayout;

    private UserManager mUserManager;
    private boolean mLoggedOut = false;
    private boolean mGoBackground = false;

    private ConnectMeAuthenticationBrodcastReceiver connectMeAuthenticationBrodcastReceiver;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "*** >>> onResume startWebApp");

        Log.d(TAG, "***  +++  " + savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_uep);

        mUEPInputLayout = findViewById(R.id.uep_domain_inputlayout);

        mUEPEditText = findViewById(R.id.uep_domain_edittext);

        // "go_back" has the same effect as START_FROM_PAUSED_ACTIVITY_FLAG in onCreate.
        mGoBackground = getIntent().getBooleanExtra("go_back", false);

        this.mUserManager = new UserManager(this);

        // With readAgain false, defaults from the settings XML are written only the first time, so
        // later user changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        final SharedPreferences sharedPreferences = getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
        // startWebApp's onFinish writes the resolved host under this key, so the field shows the
        // host used on the previous run.
        mUEPEditText.setText(sharedPreferences.getString("PREF_UEP_DOMAIN", ""));

        mLoggedOut = getIntent().getBooleanExtra("logout", false);

        boolean removePUM = getIntent().getBooleanExtra("removePUM", false);

        // Restrictions are resolved here, before the receivers are registered; a domain_url
        // restriction therefore submits the form during onCreate.
        myRestrictionsMgr = (RestrictionsManager) this.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (myRestrictionsMgr != null) {
            appRestrictions = myRestrictionsMgr.getApplicationRestrictions();

            restrictionEntryList = myRestrictionsMgr.getManifestRestrictions(getApplicationContext().getPackageName());

            resolveRestrictions();
        }

        Bundle params = new Bundle();
        // The boolean is logged as the text "true" or "false".
        params.putString("mLoggedOut", String.valueOf(mLoggedOut));

        if(mLoggedOut){

            // User name and instance are read before logout below clears the current user.
            if( mUserManager!=null && mUserManager.getCurrentUser()!=null) {
                Log.d(TAG, "*** +++ mLoggedOut user " + mUserManager.getCurrentUser().getUserName());
                params.putString("userName", mUserManager.getCurrentUser().getUserName());
                params.putString("FMUInstance", mUserManager.getCurrentUser().getFmuInstance());
            }

            // Erase all web storage of the embedded browser
            WebStorage.getInstance().deleteAllData();

            // Any exception from the cookie manager is caught and dropped, so the logout steps
            // that follow still run.
            try {
                // Erase all cookies of the embedded browser
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(null);
                }else {
                    CookieManager.getInstance().removeAllCookie();
                }
            }catch (Exception e){}

            mFirebaseAnalytics.logEvent("uep_SECTOR_LOGOUT", params);

            // The account is removed before the user data, and the removePUM extra is passed
            // through to logout.
            mConnectAccountManager = new ConnectAccountManager(this);
            mConnectAccountManager.removeAccount();
            mUserManager.logout(removePUM);
        }

        if (isStartedFromBackgroundActivity() || mGoBackground) {
            Log.d(TAG, "*** +++ isStartedFromBackgroundActivity");

            // The activity is hidden but not finished, so the receiver registration below still
            // happens.
            moveTaskToBack(true);
        }

        registerChangeRestrictions();
        registerAuthLogin();
    }

    /**
     * A domain_url restriction puts its value in the field, locks the field against editing and
     * submits at once with a null view. Without that key the field is unlocked again. Null
     * restrictions leave the field untouched.
     */
    private void resolveRestrictions(){
        if(appRestrictions != null) {
            if (appRestrictions.containsKey("domain_url")) {
                String url = appRestrictions.getString("domain_url");
                mUEPEditText.setText(url);
                mUEPEditText.setEnabled(false);
                mUEPEditText.setFocusable(false);
                mUEPEditText.setClickable(false);
                mUEPEditText.setCursorVisible(false);

                onSubmitButtonClicked(null);
            } else {
                mUEPEditText.setEnabled(true);
                mUEPEditText.setFocusable(true);
                mUEPEditText.setClickable(true);
                mUEPEditText.setCursorVisible(true);
            }
        }
    }

    /**
     * Listens for log-on and log-off actions for as long as the activity exists.
     */
    private void registerAuthLogin() {
        IntentFilter intentFilter = new IntentFilter("com.calririo.connect.mobile.full.ACTION_LOG_ON");
        intentFilter.addAction("com.calririo.connect.mobile.full.ACTION_LOG_OFF");
        connectMeAuthenticationBrodcastReceiver =  new ConnectMeAuthenticationBrodcastReceiver();
        registerReceiver(connectMeAuthenticationBrodcastReceiver, intentFilter);
    }

    private void registerChangeRestrictions() {
        IntentFilter restriFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Re-reads restrictions on each change, so a pushed domain_url locks the field and
        // submits, and a removed one unlocks the field.
        restrictionsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                appRestrictions = myRestrictionsMgr.getApplicationRestrictions();

                resolveRestrictions();
            }
        };
        registerReceiver(restrictionsReceiver, restriFilter);
    }

    @Override
    protected void onDestroy() {
        // Releases both receivers registered in onCreate.
        unregisterReceiver(restrictionsReceiver);
        unregisterReceiver(connectMeAuthenticationBrodcastReceiver);
        super.onDestroy();
    }

    private boolean isStartedFromBackgroundActivity() {
        return getIntent().getBooleanExtra(START_FROM_PAUSED_ACTIVITY_FLAG, false);
    }

    /**
     * Broadcasts an update for every widget id of the provider, then starts WidgetService: as a
     * foreground service from Oreo on, as a plain service before that.
     */
    private void updateWidget() {

        Intent updateIntent = new Intent(this, ConnectMeAppWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getApplication(), ConnectMeAppWidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(updateIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent service = new Intent(this, WidgetService.class);
            startForegroundService(service);

        }else {
            Intent widgetService = new Intent(UEPSelectorActivity.this, WidgetService.class);
            startService(widgetService);
        }
    }

    /**
     * Camera and microphone; if any of these is not granted, submit goes through
     * OnboardingActivity first.
     */
    String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array all give true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        crashlytics.setCustomKey("last_UI", "UEPSelectorActivity Activity");
        Log.d(TAG, "*** >>> onResume startWebApp");

        // Without Play Services the stored user is not forwarded and the form stays on screen.
        if (checkPlayServices()) {

            User user  =  mUserManager.getCurrentUser();
            if(user!= null){
                Log.d(TAG, "*** >>> onResume startWebApp");
                // With isLoggedIn true, startWebApp ignores the domain and opens WebAppActivity
                // directly with this intent's extras.
                startWebApp(true, user.getUEPDomain());
            }
        }

        // Puts the cursor after the last character of the restored domain.
        mUEPEditText.setSelection(mUEPEditText.getText().length());
    }

    /**
     * Check for Google Play Services
     *
     * @return true if Google Play Services are available
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog errorDialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                errorDialog.show();
            }
            return false;
        }
        return true;
    }

    public void onSubmitButtonClicked(View view) {
        Log.d(TAG, "  ***+++ -----> onSubmitButtonClicked ");

        String domainUrl = StringUtils.stripEnd(mUEPEditText.getText().toString().toLowerCase().trim(), "/");
        boolean https = domainUrl.startsWith("https://");

        if (!https) {
            domainUrl = "https://" + domainUrl;
        }
        Log.d(TAG, "  ***+++ -----> onSubmitButtonClicked " + domainUrl);
        // Validation performs a DNS lookup and sets or clears the error text on the input layout.
        if (isFormValidated(domainUrl)) {
            crashlytics.setCustomKey("domain", domainUrl);

            if (!hasPermissions(this, PERMISSIONS)) {
                Intent intent = new Intent(this, OnboardingActivity.class);
                startActivityForResult(intent, PERMISSION);
            }else {
                goToLogin();
            }
        }
    }

    /**
     * Request code for OnboardingActivity; its result leads back to goToLogin.
     */
    private static final int PERMISSION = 44;

    private void goToLogin() {
        // Reads and normalizes the field again, because it is also reached from onActivityResult
        // after onboarding.
        String domainUrl = StringUtils.stripEnd(mUEPEditText.getText().toString().toLowerCase().trim(), "/");
        boolean https = domainUrl.startsWith("https://");

        if (!https) {
            domainUrl = "https://" + domainUrl;
        }

        // Stored in the default preferences file, separate from the USER_PREFERENCE file used
        // elsewhere in this class.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.edit().putString("uep_domain", domainUrl).apply();


        // Validates again, which means a second DNS lookup on this path.
        if (isFormValidated(domainUrl)) {
            startWebApp(false, domainUrl);
        }
    }

    private boolean isFormValidated(String domainUrl) {
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(domainUrl);
        // The URL pattern result is not used; only the '@' check and the DNS lookup decide
        matcher.matches();
        boolean isLoginDomainValid = !(domainUrl.contains("@"));
        boolean isLoginDomainAlive = isServerAlive(domainUrl);

        if (isLoginDomainValid && isLoginDomainAlive) {
            mUEPInputLayout.setError(null);
            return true;
        } else {
            mUEPInputLayout.setError(getString(R.string.err_invalid_uep_domain));
            return false;
        }
    }

    /**
     * Parses the URL and resolves its host; any exception, such as a malformed URL or an unknown
     * host, gives false. The lookup blocks the calling thread, and on the submit path that is the
     * main thread. The finally block restores the old policy on both the true and false returns.
     */
    public boolean isServerAlive(String domainUrl) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        try {
            URL myUrl = new URL(domainUrl);
            // StrictMode is relaxed so the main-thread lookup below does not raise; the previous
            // policy is restored afterwards.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
            String domainName = myUrl.getHost();
            InetAddress.getByName(domainName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    private void startWebApp(boolean isLoggedIn, String url) {
        Log.d(TAG, "  ***+++ -----> domainCoven " + isLoggedIn + " - " + url);

        // Every extra of the intent that started this activity is carried over to WebAppActivity.
        Bundle extras = getIntent().getExtras();
        final Intent intent = new Intent(this, WebAppActivity.class);
        if (extras != null)
            intent.putExtras(extras);

        // A logged-in user or a null url skips the probe: WebAppActivity starts and this activity
        // finishes at once.
        if (isLoggedIn || url == null) {
            startActivityForResult(intent, 1);
            finish();
            return;
        }

        if (url.startsWith("http://")) {
            url = url.replace("http://", "");
        }

        if (url.startsWith("https://")) {
            url = url.replace("https://", "");
        }

        final String coven = "https://" + url + "/.well-known/coven";

        Log.d(TAG, "  ***+++ -----> domainCoven " + coven);

        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // One-element arrays let the anonymous callbacks below write values that onFinish later
        // reads.
        final String[] finalDomain = {url};
        final String[] redirectDomain = {null};

        client.setEnableRedirects(true);
        client.setRedirectHandler(new RedirectHandler() {

            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                // Only 301 and 302 responses are treated as redirects by this handler.
                return response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_PERM || response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP;
            }

            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                Header[] headers =  response.getHeaders("Location");
                String  entry =  headers[0].getValue();
                URI uri = null;
                try {
                    uri = new URI(entry);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Records the host of the Location header; across chained redirects the last one
                // wins.
                redirectDomain[0] = uri.getHost();
                return uri;
            }
        });

        client.get(coven, new AsyncHttpResponseHandler() {

            // Set only by onSuccess; a failed probe leaves it false.
            boolean isCoven = false;

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                Log.d(TAG, "  ***+++ -----> Success [ " + statusCode + " ] " + new String(response));
                isCoven = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.d(TAG, "  *** -----> Fail [ " + statusCode + " ] " + errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                Log.d(TAG, "***+++  isCoven " + isCoven);
                final SharedPreferences sharedPreferences = getSharedPreferences("USER_PREFERENCE", Context.MODE_PRIVATE);
                String selectedDomain = finalDomain[0];
                if(redirectDomain[0] != null){
                    selectedDomain = redirectDomain[0];
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("PREF_UEP_DOMAIN", selectedDomain);

                editor.putString("uep_domain", selectedDomain);
                editor.putBoolean("is_coven_domain", isCoven);
                editor.apply();
                Log.d(TAG, "+++++"+selectedDomain);
                // Overrides any "uep_domain" extra copied earlier from this activity's intent.
                intent.putExtra("uep_domain", selectedDomain);
                // This activity stays open here; onActivityResult finishes it when request 1
                // returns RESULT_OK.
                startActivityForResult(intent, 1);
            }

            @Override
            public void onRetry(int retryNo) {
                Log.d(TAG, "***+++  START" + retryNo);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            // goToLogin runs whatever result onboarding returns; it does not re-check permissions.
            case PERMISSION:
                goToLogin();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemSelected : " + position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d(TAG, "onNothingSelected");
    }

    /**
     * Same key text as the managed restriction read in resolveRestrictions.
     */
    private static final String KEY_DOMAIN_URL = "domain_url";
    private static final String KEY_DOMAIN_URL_LIST = "domain_url_list";

}
