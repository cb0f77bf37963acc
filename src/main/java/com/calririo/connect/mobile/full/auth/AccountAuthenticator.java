/*
 * Answers the system account framework for this app's accounts by pointing it at the login screen
 * instead of handling credentials itself. Adding an account and requesting a token both return a
 * bundle whose KEY_INTENT opens LoginActivity. That intent carries the framework's response object
 * so the login screen can report its result back. Token requests are accepted only for the type
 * "com.calririo.connect.mobile.full", the same type ConnectAccountManager passes when it adds an
 * account. The remaining callbacks report no feature support or return null.
 */
package com.calririo.connect.mobile.full.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calririo.connect.mobile.full.LoginActivity;

import io.shipbook.shipbooksdk.Log;

/**
 * Implementation of AbstractAccountAuthenticator that sends the user to the login screen
 * to add an account or obtain an auth token.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used to build the login intents and to reach the AccountManager.
     */
    private Context mContext;
    private static final String TAG = "Authenticator";

    public AccountAuthenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) throws NetworkErrorException {
        // Returning an intent rather than an account result hands the work to the login screen,
        // which the framework then starts or passes to the caller.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Log.v(TAG, "getAuthTokenLabel()");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
            throws NetworkErrorException {
        Log.v(TAG, "updateCredentials()");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) throws NetworkErrorException {

        Log.v(TAG, "hasFeatures()");

        final Bundle result = new Bundle();

        // Every feature query gets false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
            Account account, String tokenType, Bundle options) throws NetworkErrorException {

        // tokenType must be non-null here, since the check below calls equals on it.
        Log.d(TAG, "getAuthToken() + tokenType : " + tokenType);

        // Check if tokenType is valid
        if (!tokenType.equals("com.calririo.connect.mobile.full")) {
            // Any token type other than the app's own ends here with only an error message, and no
            // login screen is offered.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        final AccountManager am = AccountManager.get(mContext);
        am.getPassword(account);

        Log.d(TAG, "getAuthToken() + SHOW LOGIN : ");

        // Re-prompt the user for credentials through the login screen.
        final Intent intent = new Intent(mContext, LoginActivity.class);
        // Unlike addAccount, this intent carries the existing account name and the token type
        // under plain string keys. No token is returned directly, so every accepted request goes
        // through the login screen.
        intent.putExtra("username", account.name);
        intent.putExtra("authtokenType", tokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
