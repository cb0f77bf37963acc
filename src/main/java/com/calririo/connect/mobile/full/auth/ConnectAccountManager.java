/*
 * Wraps AccountManager around one account of type "com.calririo.connect.mobile.full.beta.account"
 * and drives the login flow around it. A caller starts the authentication timer, then reports the
 * server's answer through loginSucceed or loginFailed. Success cancels both timers, while a
 * failure reason chooses between waiting, showing an error, re-adding the account or asking the
 * user to pick a realm. Re-adding goes through AccountAuthenticator to the login screen, and on
 * success the activity is told to authenticate again. The dialogs and callbacks use the activity,
 * which must implement AuthenticableInterface; the Context constructor leaves it null, so the
 * error and realm paths need the activity constructor.
 */
package com.calririo.connect.mobile.full.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.common.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectAccountManager {

    private static final String TAG = "ConnectAccountManager";

    /**
     * AUTH_REALM and AUTH_REMEMBER_ME are keys in the account's user data. The auth.* values are
     * the failure reasons that loginFailed compares against the server's "reason" string.
     */
    public static final String AUTH_REALM = "realm";
    public static final String AUTH_REMEMBER_ME = "remember_me";
    public static final String AUTH_METHOD_BASIC = "basic";
    public static final String AUTH_ACTION_LOGIN = "login";
    public static final String AUTH_ALREADY_LOGGING_IN = "auth.ALREADY_LOGGING_IN";
    public static final String AUTH_ALREADY_LOGGED_IN = "auth.ALREADY_LOGGED_IN";
    public static final String AUTH_OFFLINE = "auth.OFFLINE";
    public static final String AUTH_WRONG_CREDENTIALS = "auth.WRONG_CREDENTIALS";
    public static final String AUTH_UNKNOWN_ERROR = "auth.UNKNOWN_ERROR";
    public static final String AUTH_SERVER_ERROR = "auth.SERVER_ERROR";
    public static final String AUTH_SESSION_INVALID = "auth.SESSION_INVALID";
    public static final String AUTH_NO_UEP_EXTENSION = "auth.NO_UEP_EXTENSION";

    /**
     * In milliseconds: 10 s before an already-running login is abandoned and the account re-added,
     * and 20 s for a whole authentication attempt to succeed.
     */
    private final int ALREADY_LOGGING_IN_TIMEOUT = 10000;
    private final int AUTHENTICATION_TIMEOUT = 20000;
    /**
     * Set by loginSucceed; the authentication timer checks it when it ends to decide whether to
     * report a timeout.
     */
    private boolean mLoggedIn;
    private AccountManager mAccountManager;
    private CountDownTimer mLoginTimer;
    private CountDownTimer mAuthenticationTimer;
    /**
     * Null when the instance was built from a plain Context.
     */
    private AppCompatActivity mActivity;

    public ConnectAccountManager(AppCompatActivity activity) {
        mActivity = activity;
        mAccountManager = AccountManager.get(activity);
    }

    public ConnectAccountManager(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    public void addOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        // A null handler delivers updates on the main thread, and true makes the listener run at
        // once with the current accounts.
        mAccountManager.addOnAccountsUpdatedListener(listener, null, true);
    }

    public void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        mAccountManager.removeOnAccountsUpdatedListener(listener);
    }

    public Account getAccount() {
        // With several accounts of this type the first one returned is used; with none the result
        // is null.
        Account[] accounts = mAccountManager.getAccountsByType("com.calririo.connect.mobile.full.beta.account");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public AccountManagerFuture<Bundle> addAccount() {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // getResult throws if the user cancels or adding fails, and the catch then
                    // finishes the activity; on success the activity authenticates again.
                    future.getResult();
                    if (mActivity != null) {
                        ((AuthenticableInterface) mActivity).authenticate();
                    }
                } catch (Exception e) {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                }
            }
        };

        // The token type matches the only one AccountAuthenticator accepts, and passing the
        // activity lets the framework start the login screen itself.
        return mAccountManager.addAccount("com.calririo.connect.mobile.full.beta.account",
                "com.calririo.connect.mobile.full", null, null, mActivity, callback, null);
    }

    public void removeAccount() {
        if (getAccount() != null) {
            // The three-argument removeAccount is the form used before Android M, and the
            // four-argument form from M on. Each call looks the account up again, and nothing
            // happens when there is none.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mAccountManager.removeAccount(getAccount(), null, null);
            } else {
                mAccountManager.removeAccount(getAccount(), null, null, null);
            }
        }
    }

    public String getPassword(Account account) {
        return mAccountManager.getPassword(account);
    }

    public String getAccountRealm() {
        Account account = getAccount();
        return account != null ? mAccountManager.getUserData(account, AUTH_REALM) : null;
    }

    private void setAccountRealm(String realm) {
        Account account = getAccount();
        if (account != null) {
            mAccountManager.setUserData(account, AUTH_REALM, realm);
        }
    }

    public boolean getAccountRememberMe() {
        Account account = getAccount();
        // No account counts as remember-me on. Otherwise the stored text is parsed
        // case-insensitively, so "TRUE" gives true and a missing value gives false.
        return account == null || Boolean.valueOf(mAccountManager.getUserData(account,
                AUTH_REMEMBER_ME));
    }

    public void loginSucceed() {
        mLoggedIn = true;
        cancelAuthTimer();
        cancelLoginTimer();
    }

    public void loginFailed(JSONObject data) {
        Object reason = data.opt("reason");
        // Without a reason nothing happens and the authentication timer keeps running. A reason of
        // any type other than String or JSONArray only cancels that timer.
        if (reason != null) {
            cancelAuthTimer();
            if (reason instanceof String) {
                String reasonString = (String) reason;
                Log.d(TAG, reasonString);

                // Reason strings not listed here are logged and otherwise ignored.
                switch (reasonString) {
                    case AUTH_ALREADY_LOGGING_IN:
                        // Another login is in progress, so wait 10 s. After that the account is
                        // removed and added again, unless loginSucceed cancels the timer first.
                        startLoginTimer();
                        break;
                    case AUTH_ALREADY_LOGGED_IN:
                        // Nothing beyond cancelling the authentication timer above.
                        break;
                    // Offline, wrong credentials and server error all show a dialog whose button
                    // removes the account and adds it again, sending the user back to the login
                    // screen.
                    case AUTH_OFFLINE:
                        // display message and clear account
                        Utils.showError(mActivity, mActivity.getString(R.string.error),
                                mActivity.getString(R.string.err_error_occurred_try_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeAccount();
                                        addAccount();
                                    }
                                });
                        break;
                    case AUTH_WRONG_CREDENTIALS:
                        // wrong username / password, remove it
                        Utils.showError(mActivity, mActivity.getString(R.string.error),
                                mActivity.getString(R.string.err_invalid_username_password), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeAccount();
                                        addAccount();
                                    }
                                });
                        break;
                    case AUTH_UNKNOWN_ERROR:
                        // Shows the generic retry message but keeps the account.
                        showError(mActivity.getString(R.string.err_error_occurred_try_again));
                        break;
                    case AUTH_SERVER_ERROR:
                        // display message and clear account
                        Utils.showError(mActivity, mActivity.getString(R.string.error),
                                mActivity.getString(R.string.err_error_occurred_try_again), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeAccount();
                                        addAccount();
                                    }
                                });

                        break;
                    case AUTH_NO_UEP_EXTENSION:
                        // A null message makes showError fall back to the contact-support text;
                        // the session-invalid case below does the same.
                        showError(null);
                        break;
                    case AUTH_SESSION_INVALID:
                        showError(null);
                        break;
                }
            } else if (reason instanceof JSONArray) {
                // An array reason lists the realms the user must choose from before logging in.
                pickRealm((JSONArray) reason);
            }
        }
    }

    /**
     * Builds parallel label and realm arrays by index, so the tapped row selects the matching
     * realm; entries that are not JSON objects stay null in both. For
     * [{"label":"A","realm":"r1"},{"label":"B","realm":"r2"}], tapping row 1 stores "r2".
     */
    private void pickRealm(JSONArray array) {
        int length = array.length();
        final String[] labels = new String[length];
        final String[] realms = new String[length];

        for (int i = 0; i < length; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                labels[i] = object.optString("label");
                realms[i] = object.optString("realm");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Not cancelable, so the dialog closes only by choosing a realm.
        builder.setCancelable(false);
        builder.setTitle(mActivity.getText(R.string.choose_server_to_log_in));
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The realm is stored before authenticate runs, so the new attempt finds it
                // through getAccountRealm; with no account, nothing is stored.
                setAccountRealm(realms[which]);
                ((AuthenticableInterface) mActivity).authenticate();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showError(String message) {
        // Both null and empty text fall back to the contact-support message.
        String error = TextUtils.isEmpty(message) ?
                mActivity.getString(R.string.err_server_error_contact_support) : message;
        Utils.showError(mActivity, mActivity.getString(R.string.error),
                error, false, null);
    }

    private void startLoginTimer() {
        // Cancelling first ensures that only one login timer is running at a time.
        cancelLoginTimer();
        // The 1000 ms tick does nothing; only onFinish after 10000 ms matters.
        mLoginTimer = new CountDownTimer(ALREADY_LOGGING_IN_TIMEOUT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            @Override
            public void onFinish() {
                // remove account then add it again
                removeAccount();
                addAccount();
            }
        };
        mLoginTimer.start();
    }

    public void startAuthTimer() {
        // Cancels any earlier authentication timer first, so at most one is counting.
        cancelAuthTimer();
        mAuthenticationTimer = new CountDownTimer(AUTHENTICATION_TIMEOUT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // do nothing
            }

            @Override
            public void onFinish() {
                // A timeout is reported only if loginSucceed has not run. The account is removed
                // first, so the next attempt starts by adding it again.
                if (!mLoggedIn) {
                    removeAccount();
                    Utils.showError(mActivity, mActivity.getString(R.string.error),
                            mActivity.getString(R.string.err_authentication_timeout), true, null);
                }
            }
        };
        mAuthenticationTimer.start();
    }

    private void cancelAuthTimer() {
        // The timer stays null until it is first started.
        if (mAuthenticationTimer != null) {
            mAuthenticationTimer.cancel();
        }
    }

    private void cancelLoginTimer() {
        if (mLoginTimer != null) {
            mLoginTimer.cancel();
        }
    }
}
