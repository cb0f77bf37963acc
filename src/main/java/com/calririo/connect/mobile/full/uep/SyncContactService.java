/*
 * Uploads one contact vCard with an HTTP PUT for each intent and reports the result by local
 * broadcast. onHandleIntent reads session, user and contact values from the extras. It builds the
 * target URL from either the address-book template or a given directory prefix, then sends the
 * card with session cookies and tokens. Finally it broadcasts ACTION_RECV with a success flag and
 * the caller's contact counters.
 */
package com.calririo.connect.mobile.full.uep;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.http.HTTPPutRequest;
import com.calririo.connect.mobile.full.http.HTTPRequest;

import java.net.HttpURLConnection;
import java.net.URL;

public class SyncContactService extends IntentService {

    private static final String TAG = "SyncContactService";
    private static final String SYNC_CONTACT_ROUTE = "https://%s/dav/addressbooks/%s/PERSONAL/%s.vcf";
    private static final String ME_ROUTE = "https://%s/dav/addressbooks/%s/PERSONAL/me.vcf";


    public SyncContactService() {
        super("SyncContactService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // get the parameters
        if (intent == null) {
            Log.e(TAG, "Intent was not defined (null)");
            return;
        }

        Bundle bundle = intent.getExtras();
        if(bundle == null) {
            Log.e(TAG, "Intent.getExtras() was not defined (null)");
            return;
        }

        // Missing string extras default to empty, which the check below treats as absent. The
        // directory URL is the only one of these strings allowed to stay empty.
        String csrfToken = bundle.getString("csrf_token", "");
        String session = bundle.getString("session", "");
        String userName = bundle.getString("user_name", "");
        String userId = bundle.getString("user_id", "");
        String uepDomain = bundle.getString("uep_domain", "");
        String contactUid = bundle.getString("contact_uid", "");
        String contactVCard = bundle.getString("contact_vcard", "");
        String userDirectoryURL = bundle.getString("user_directory_url", "");
        // getInt yields 0 when a counter is missing. Neither counter is used here; both go back
        // unchanged in the broadcast.
        int contactNumber = bundle.getInt("contact_number");
        int contactMaxNumber = bundle.getInt("contact_max_number");

        // When any required value is empty, nothing is sent and no broadcast goes out, so a
        // listener waiting for this contact hears nothing.
        if(!csrfToken.isEmpty() && !session.isEmpty() && !userName.isEmpty() && !userId.isEmpty() && !uepDomain.isEmpty() && !contactUid.isEmpty() && !contactVCard.isEmpty()) {
            boolean status = false;
            try {
                String route;

                if (userDirectoryURL.isEmpty()) {
                    // Fills the domain, user name and uid into the template's three slots, so uid
                    // 42 ends the path in PERSONAL/42.vcf.
                    route = String.format(SYNC_CONTACT_ROUTE, uepDomain, userName, contactUid);
                } else {
                    // The directory URL is a prefix, so it must end in a separator.
                    route = String.format("%s%s.vcf", userDirectoryURL, contactUid);
                }
                URL url = new URL(route);
                HTTPRequest request = new HTTPPutRequest(url);
                request.setHeader("Cookie", "csrf-token="+csrfToken+"; session="+session);
                request.setHeader("Session", session);
                request.setHeader("Authorization", "Bearer "+ session);
                request.setHeader("X-CSRF-Token", csrfToken);
                request.setContentType("text/vcard");
                request.setInput(contactVCard);

                int response = request.getResponseCode();

                // 200, 201 and 204 count as success: an updated card, a newly created card and an
                // empty reply.
                if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_NO_CONTENT) {
                    status = true;
                }
                else {
                    Log.d("Sync", " -----> FAIll [ "+ response + " ] " + request.getOutput());
                }
                Log.d(TAG, "Response: [" + response + "]" + request.getOutput());
            }
            catch (Exception e) {
                // A malformed URL or failed connection leaves status false, and the broadcast
                // below still reports the failure.
                Log.e(TAG, e.getMessage(), e);
            }

            Intent responseIntent = new Intent(SyncContactReceiver.ACTION_RECV)
                    .putExtra("status", status)
                    .putExtra("contact_number", contactNumber)
                    .putExtra("contact_max_number", contactMaxNumber);
            // Local broadcasts stay inside this app's process and reach receivers registered for
            // ACTION_RECV.
            LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
        }

    }

}
