/*
 * Handles two single sign-on broadcasts. The log-on action registers an Android account from the
 * userId and userIdPwd extras. The log-off action wipes WebView storage and cookies, then removes
 * the account through ConnectAccountManager and logs the user out through UserManager. Any other
 * action does nothing beyond logging.
 */
package com.calririo.connect.mobile.full.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.calririo.connect.mobile.full.auth.ConnectAccountManager;
import com.calririo.connect.mobile.full.data.UserManager;

import io.shipbook.shipbooksdk.Log;

public class ConnectMeAuthenticationBrodcastReceiver extends BroadcastReceiver {
    public ConnectMeAuthenticationBrodcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ConnectMeAuthentication","ConnectMeAuthenticationBrodcastReceiver");
        Log.d("ConnectMeAuthentication",intent.getAction());
        Log.d("ConnectMeAuthentication",intent.toString());

        // Actions are matched as exact strings with equals, so any other broadcast delivered to
        // this receiver falls through both branches.
        if (intent != null && intent.getAction() != null ){
            if( intent.getAction().equals("com.calririo.connect.mobile.full.ACTION_LOG_ON") ) {

                Log.d("ConnectMeAuthentication"," ++++** sso login ");
                String userId = intent.getStringExtra("userId");
                String userIdPwd = intent.getStringExtra("userIdPwd");
                // Both extras must be present; if either is missing, the log-on is skipped without
                // creating an account.
                if(userId != null && userIdPwd != null) {
                    AccountManager accountManager = AccountManager.get(context);
                    Account account = new Account(userId, "com.calririo.connect.mobile.full.beta.account");
                    // userIdPwd becomes the account password; addAccountExplicitly returns false
                    // when an account with this name and type already exists, and that result is
                    // ignored here.
                    accountManager.addAccountExplicitly(account, userIdPwd, null);
                }
            }else if(intent.getAction().equals("com.calririo.connect.mobile.full.ACTION_LOG_OFF")){
                Log.d("ConnectMeAuthentication"," ++++** sso logout ");
                // Web data is cleared before the account and user session are removed, so the next
                // WebView session starts without the previous user's storage or cookies.
                WebStorage.getInstance().deleteAllData();
                try {
                    // removeAllCookies exists from API 21; older releases use the synchronous
                    // removeAllCookie instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().removeAllCookies(null);
                    } else {
                        CookieManager.getInstance().removeAllCookie();
                    }
                } catch (Exception e) {

                }
                new ConnectAccountManager(context).removeAccount();
                new UserManager(context).logout(true);
            }
        }

    }
}
