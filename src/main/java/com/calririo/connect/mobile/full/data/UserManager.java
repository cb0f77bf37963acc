/*
 * Keeps the signed-in User in memory and in private SharedPreferences as Gson JSON, and keeps it
 * in step with server responses. The constructor loads any stored user. update() parses a login or
 * refresh response into that user, subscribes to a Firebase topic named by the user id, starts
 * device registration, saves, and then fetches the user's vCard photo. The FMU calls go through
 * EcFMUApi to the first FMU gateway; their callbacks run later, change mUser and save again.
 * logout() needs the user still set while it unsubscribes, deletes and unregisters, and only then
 * clears it; many other methods dereference mUser without a null check.
 */
package com.calririo.connect.mobile.full.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.api.EcFMUApi;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.gcm.RegistrationIntentService;
import com.calririo.connect.mobile.full.http.HTTPGetRequest;
import com.calririo.connect.mobile.full.http.HTTPRequest;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.DeviceUnregistrationService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;

import io.shipbook.shipbooksdk.Log;
import io.shipbook.shipbooksdk.ShipBook;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds its own in-memory User loaded at construction. Separate instances share only
 * the stored preference record, so a save from one is not seen by another until it is
 * reconstructed.
 */
public class UserManager {

    /**
     * Key inside the USER_PREFERENCE file holding the Gson JSON of the current User. initUser
     * reads it, save writes it and delete removes it.
     */
    public static final String PREF_CURRENT_USER = "PREF_CURRENT_USER";
    public static final String USER_PREFERENCE = "USER_PREFERENCE";


    public static final String PREF_UEP_EMAIL = "PREF_UEP_EMAIL";
    public static final String PREF_UEP_DOMAIN = "PREF_UEP_DOMAIN";

    public static final String PREF_IGNORE_BATTERY_OPTIMIZATIONS =  "PREF_IGNORE_BATTERY_OPTIMIZATIONS";

    private final Context mContext;
    private final Gson mGson;

    /**
     * Stays null until a stored user is loaded or setCurrentUser is called. update ignores
     * responses while it is null, so a User must be set before login.
     */
    private User mUser;

    /**
     * Loading happens synchronously in the constructor; with a null context the user simply stays
     * null.
     */
    public UserManager(Context ctx) {
        mContext = ctx;
        mGson = new Gson();
        initUser();
    }

    private void initUser() {
        if (mContext != null) {
            // Returns null on first run or after delete, which leaves mUser null.
            String strUser = mContext.getSharedPreferences(USER_PREFERENCE, Context.MODE_PRIVATE).getString(PREF_CURRENT_USER, null);
            if (strUser != null) {
                mUser = mGson.fromJson(strUser, User.class);
                // Tags the logging library's session with the user's id and name, so log lines
                // after this point are attributed to that user.
                ShipBook.registerUser(mUser.getUserId(),mUser.getUserName());
            }
        }
    }

    /**
     * Delegates entirely to update, so it has no effect unless mUser was already set.
     */
    public void login(JSONObject response) throws JSONException {

        update(response);
    }

    /**
     * Order matters: unsubscribe, the FMU delete and delete all read mUser, so the in-memory user
     * is cleared last. delete runs whatever the flag, so the stored record is always removed.
     */
    public void logout(boolean deletePUMFMUInstance) {

        unsubscribe();
        if (deletePUMFMUInstance){
            deletePUMFMUInstance();
        }

        delete();
        setCurrentUser(null);
    }

    /**
     * The user id is always overwritten; optString yields an empty string when the key is missing.
     * All other fields change only when both "credentials" and "data" are present. save and
     * updateImage run in every case while a user is set. A JSONException from getJSONObject or
     * getString leaves update before save.
     */
    public void update(JSONObject response) throws JSONException {
        if (mUser != null) {
            mUser.setUserId(response.optString("userid"));
            // Uses the freshly set id as the topic name. Subscription completes asynchronously and
            // its outcome is only logged.
            subscribe();
            // credentials
            if (response.has("credentials") && response.has("data")) {

                JSONObject credentials = response.getJSONObject("credentials");
                mUser.setUserName(credentials.optString("username"));
                mUser.setCSRFToken(credentials.optString("csrf"));
                mUser.setSession(credentials.optString("session"));
                // Decoded right after the new session is stored, so profile, issuer and expiry
                // describe the current token.
                decodeSession(mUser.getSession());
                //data
                JSONObject data = response.getJSONObject("data");

                Log.d("Usermagner", "*** " + data.toString());
                // identity
                if (data.has("identities")) {
                    JSONObject identities = data.getJSONObject("identities");
                    // An empty or missing "current" keeps the previously stored identity rather
                    // than clearing it.
                    String identity = identities.optString("current", "");
                    if (!identity.isEmpty()) {
                        mUser.setIdentity(identity);
                    }
                    // A missing "available" object leaves the old map; a present one replaces it
                    // entirely.
                    JSONObject availableIdentitiesJSON = identities.optJSONObject("available");
                    if (availableIdentitiesJSON != null) {
                        Log.d("Usermagner", "*** " + availableIdentitiesJSON.names().toString());
                        Iterator<String> iter = availableIdentitiesJSON.keys();
                        // A LinkedHashMap keeps the keys in the order the JSON iterator returned
                        // them, so callers listing identities see that order.
                        LinkedHashMap<String, String> availableIdentities = new LinkedHashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = availableIdentitiesJSON.getString(key);

                            availableIdentities.put(key, value);
                        }

                        mUser.setAvailableIdentities(availableIdentities);
                    }

                }

                // Copies the PBX status fields; see updateStatusPbx for the expected nesting.
                if (data.has("pbxs")) {
                    updateStatusPbx(data);
                }

                if (data.has("fullname")) {

                    String fullname = data.getString("fullname");
                    mUser.setFullname(fullname);
                }


                if (data.has("language")) {
                    String language = data.getString("language");
                    mUser.setLanguage(language);
                }


                // The Imri number is read only when config.features contains "imri". A missing
                // "uep.ImriNumber" key stores an empty string over any earlier value.
                if (hasImriFeature(data)) {
                    if (data.has("parameters")) {
                        JSONObject parameters = data.getJSONObject("parameters");
                        if (parameters.has("values")) {
                            JSONObject values = parameters.getJSONObject("values");
                            mUser.setUEPImriNumber(values.optString("uep.ImriNumber"));
                        }
                    }
                }
                // gateways
                if (data.has("gateways")) {
                    JSONObject gateways = data.getJSONObject("gateways");
                    if (gateways.has("available")) {
                        // Both gateway setters receive the same "available" object; each
                        // conversion is left to User.
                        mUser.setGCMGateways(gateways.getJSONObject("available"));
                        mUser.setFMUGateways(gateways.getJSONObject("available"));
                    }
                    if (gateways.has("instances")) {
                        JSONObject instances = gateways.getJSONObject("instances");
                        // Runs only when the response carries gateway instances; its preference
                        // side effect happens once per install (see shouldUpdateFMUSetting).
                        shouldUpdateFMUSetting(instances, mUser.getFMUGateways());
                    }

                    // A registration error is printed and swallowed, so save and the image fetch
                    // still run.
                    try {
                        registerDevice();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            save();
            updateImage();
        }
    }

    /**
     * Requires mUser to be set, unlike unsubscribe. The completion listener runs later and only
     * logs which result string applies.
     */
    public void subscribe(){
        FirebaseMessaging.getInstance().subscribeToTopic(mUser.getUserId())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = mContext.getString(R.string.msg_subscribed);
                        if (!task.isSuccessful()) {
                            msg = mContext.getString(R.string.msg_subscribe_failed);
                        }
                        Log.d("UMANAGER", msg);

                    }
                });
    }
    /**
     * Safe to call with no user; it only logs in that case.
     */
    public void unsubscribe(){
        Log.d("UMANAGER un", String.valueOf(mUser));
        if (mUser!=null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(mUser.getUserId())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            String msg = mContext.getString(R.string.msg_subscribed);
                            if (!task.isSuccessful()) {
                                msg = mContext.getString(R.string.msg_subscribe_failed);
                            }
                            Log.d("UMANAGER un", msg);
                        }
                    });
        }
    }

    /**
     * Stores the phone in E.164 form and saves it before any network call. It then reads the
     * remote FMU instances to choose one of four outcomes: keep the current instance, restore a
     * lost local instance id, log the user out, or register a new instance. A null phone does
     * nothing.
     */
    public void updatePhone(Utils.PhoneNumber phone){
        Log.d("UMANAGER", " ++++++++++ updatePhone :" + phone);
        if (phone != null) {

            Log.d("UMANAGER", " ++++++++++ updatePhone :" + phone.getE164Text());
            mUser.setPhoneNumber(phone.getE164Text());
            Log.d("UMANAGER", " ++++++++++ updatePhone :" + mUser.toString());
            save();

            // The success response is a JSON object keyed by gateway instance id. On failure the
            // handler gets null and a message, which is only logged below.
            getPUMFMUInstance(new EcFMUApi.FMUAPIHandler() {
                @Override
                public void onResponse(JSONObject jsonObject, String message) {

                    if (jsonObject != null ) {

                        // check if ec is the same
                        Iterator<String> iterator = jsonObject.keys();
                        List<String> remoteGWs = new ArrayList<String>();
                        while (iterator.hasNext()) {
                            remoteGWs.add(iterator.next());
                        }
                        Log.d("UMANAGER", " ++++++++++ updatePhone - REMOTE GW :" + remoteGWs);
                        Log.d("UMANAGER", " ++++++++++ updatePhone - local GW :" + mUser.getFmuInstance());


                        // These three flags feed the decision below: whether a local instance id
                        // is stored, whether that id is among the remote keys, and whether the
                        // server returned any instance at all.
                        boolean hasExistingGW = (mUser.getFmuInstance() != null );

                        boolean hasGW = remoteGWs.contains(mUser.getFmuInstance());

                        boolean hasValidRemoteGW = !remoteGWs.isEmpty();

                        String otherGW = null;
                        // check per msisdn
                        boolean hasPhoneRegisteredOnRemoteGW = false;
                        // Scans instances for one whose data.MSISDN equals the stored phone. The
                        // first match wins and its key is kept in otherGW.
                        for (String remoteGW : remoteGWs) {
                            JSONObject gw = jsonObject.optJSONObject(remoteGW);
                            if (gw != null) {
                                JSONObject data = gw.optJSONObject("data");
                                if (data != null) {
                                    String msisdn= data.optString("MSISDN");
                                    if (msisdn != null && msisdn.equals(mUser.getPhoneNumber())){
                                        hasPhoneRegisteredOnRemoteGW = true;
                                        otherGW = remoteGW;
                                        break;
                                    }
                                }
                            }
                        }

                        // A phone match counts as holding a matching instance even when the local
                        // id differs or is missing.
                        if ((!hasGW) && (!hasPhoneRegisteredOnRemoteGW)){
                            hasGW = false;
                        } else {
                            hasGW = true;
                        }

                        // A phone match also counts as having an existing instance. Example: no
                        // local id, remote {"B": MSISDN equal to the phone} gives hasExistingGW
                        // and hasGW true, so nothing is posted and B is stored below.
                        if ((!hasExistingGW) && (!hasPhoneRegisteredOnRemoteGW)){
                            hasExistingGW = false;
                        } else {
                            hasExistingGW = true;
                        }
                        // Example: local "A" and remote {"B"} with another MSISDN leaves hasGW
                        // false, so the user is logged out. If the remote set is empty, or there
                        // is no local id and no phone match, a new instance is registered instead.
                        if (hasExistingGW && hasValidRemoteGW){
                            if (hasGW){
                                Log.d("UMANAGER", " ++++++++++ updatePhone - Nothing to do. Already has GW");
                                // if local fmuinstance is null, update it
                                if (otherGW != null && mUser.getFmuInstance() == null) {
                                    Log.d("UMANAGER", " ++++++++++ updatePhone - FmuInstance lost!");
                                    mUser.setFmuInstance(otherGW);
                                    save();
                                }
                                return;
                            }
                            Log.d("UMANAGER", " ++++++++++ updatePhone -LOGOUT");
                            // The logout message can be shown only when the context is the
                            // WebAppActivity; otherwise the conflict is logged and the method
                            // returns.
                            if (mContext instanceof WebAppActivity){
                                Log.d("UMANAGER", " ++++++++++ updatePhone -LOGOUT " + mContext.toString());
                                ((WebAppActivity)mContext).logoutWithMessage(mContext.getText(R.string.account_used).toString());
                            }
                            return;
                        } else {
                            // reregister
                            try {
                                // With a null handler the new instance id is only stored and
                                // saved; nobody is notified.
                                updatePUMFMUInstance(null);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                    else {
                        Log.e("UMANAGER", " ++++++++++ updatePhone " + message);
                    }
                }
            });
        }
    }

    /**
     * Posts the user id, phone and session to the first FMU gateway; nothing is sent, and no
     * callback runs, when the list is empty. On success it stores the returned "gatewayId" and
     * saves. A success response without that id calls neither save nor the handler, and the
     * handler is optional.
     */
    public void updatePUMFMUInstance(final EcFMUApi.FMUAPIHandler handler) throws UnsupportedEncodingException {
        if (mUser.getFMUGateways().size()>0) {
            EcFMUApi.post(mUser.getFMUGateways().get(0), mUser.getUserId(), mUser.getPhoneNumber(), mUser.getSession(), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d("UMANAGER", "  updatePUMFMUInstance *** -----> Success [ " + statusCode + " ] " + response.toString());
                    String id = response.optString("gatewayId");
                    if (!id.isEmpty()) {
                        mUser.setFmuInstance(id);
                        save();
                        if (handler!=null) {
                            handler.onResponse(response,null);
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // throwable.getMessage() may be null, so handlers can receive a null message
                    // on failure.
                    Log.d("UMANAGER", "  updatePUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + throwable.getMessage());

                    if (handler!=null) {
                        handler.onResponse(null, throwable.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.d("UMANAGER", "  updatePUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + responseString);

                    if (handler!=null) {
                        handler.onResponse(null, responseString);
                    }
                }
            });
        }
    }


    /**
     * The handler receives the raw response, or null plus a message on failure. It is called
     * without a null check, so callers must pass one. With no FMU gateways, no request is made and
     * the handler is never called.
     */
    public void getPUMFMUInstance(final EcFMUApi.FMUAPIHandler handler) {
        Log.d("UMANAGER", " ++++++++++ getPUMFMUInstance :");
        if (!mUser.getFMUGateways().isEmpty()) {
            EcFMUApi.get(mUser.getFMUGateways().get(0), mUser.getUserId(), mUser.getSession(), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d("UMANAGER", "  getPUMFMUInstance *** -----> Success [ " + statusCode + " ] " + response.toString());
                    handler.onResponse(response,null);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.d("UMANAGER", "  getPUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + throwable.getMessage());
                    handler.onResponse(null, throwable.getMessage());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.d("UMANAGER", "  getPUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + responseString);
                    handler.onResponse(null, responseString);
                }
            });
        }
    }


    /**
     * Fire-and-forget removal of the current user's instance on the first FMU gateway, using the
     * stored phone and session; results are only logged. It does nothing without a user or
     * gateways.
     */
    public void deletePUMFMUInstance() {
        Log.d("UMANAGER", " ++++++++++ deletePUMFMUInstance :");
        if (mUser!=null && !mUser.getFMUGateways().isEmpty()){
            AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
            String bearerString = "Bearer " + mUser.getAccessToken();
            client.addHeader("Authorization", bearerString);
            String endpoint = mUser.getFMUGateways().get(0);

            try {
                // A synchronous exception while building the request is printed and swallowed, so
                // logout continues.
                EcFMUApi.delete(endpoint, mUser.getUserId(), mUser.getPhoneNumber(), mUser.getSession(), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("UMANAGER"," deletePUMFMUInstance  *** -----> Success [ " + statusCode + " ] " + response.toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.d("UMANAGER", "  deletePUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + throwable.getMessage());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.d("UMANAGER", "  deletePUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + responseString);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same removal for an explicit phone and user id, still authenticated with the current user's
     * session. The handler is called on success and on both failure paths and must not be null.
     */
    public void deletePUMFMUInstance(String phoneNumber,String userId, final EcFMUApi.FMUAPIHandler handler) {
        Log.d("UMANAGER", " ++++++++++ deletePUMFMUInstance :");
        if (mUser!=null && !mUser.getFMUGateways().isEmpty()){
            AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
            String bearerString = "Bearer " + mUser.getAccessToken();
            client.addHeader("Authorization", bearerString);
            String endpoint = mUser.getFMUGateways().get(0);

            try {
                EcFMUApi.delete(endpoint, userId, phoneNumber, mUser.getSession(), new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("UMANAGER", "  deletePUMFMUInstance *** -----> Success [ " + statusCode + " ] " + response.toString());
                        handler.onResponse(response,null);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.d("UMANAGER", "  deletePUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + throwable.getMessage());
                        handler.onResponse(null, throwable.getMessage());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.d("UMANAGER", "  deletePUMFMUInstance *** -----> Fail [ " + statusCode + " ] " + responseString);
                        handler.onResponse(null, throwable.getMessage());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits the session on dots and decodes the second segment as unpadded URL-safe Base64 UTF-8
     * JSON. Example: "x.y.z" decodes "y". Only "profile", "iss" and "exp" are copied, each when
     * present. A token with fewer than two segments changes nothing, and JSON errors are logged
     * and ignored.
     */
    private void decodeSession(String session) {
        String parts[] = session.split("\\.");

        if (parts.length >= 2) {

            try {

                JSONObject credentials = new JSONObject(base64Decode(parts[1]));
                if (credentials.has("profile")) {
                    String profile = credentials.getString("profile");
                    mUser.setProfile(profile);
                }
                if (credentials.has("iss")) {
                    String iss = credentials.getString("iss");
                    mUser.setoAuthPath(iss);
                }
                if (credentials.has("exp")) {
                    Long exp = credentials.getLong("exp");
                    mUser.setSessionExp(exp);
                }

            } catch (JSONException e) {
                Log.d("decodeSession", "  *** -----> faill [ " + e.getMessage() + " ] ");
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                Log.d("decodeSession", "  *** -----> fail [ " + e.getMessage() + " ] ");
            }

        }
    }



    /**
     * URL_SAFE accepts '-' and '_', NO_PADDING accepts segments without trailing '=', and NO_WRAP
     * expects no line breaks.
     */
    private String base64Decode(final String s) throws UnsupportedEncodingException {
        return new String(Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
    }

    /**
     * Builds the vCard URL from the directory URL when it is set; it appends "me.vcf" directly, so
     * that URL must end with a separator. Otherwise it uses the default DAV path from the domain
     * and user name. Status 200, 201 or 204 is treated as success. Any exception, including parse
     * failures, is printed and swallowed, so the stored image stays as it was.
     */
    public void updateImage() {
        String urlString = null;
        if (mUser.getDirectoryUrl() != null) {
            urlString = String.format("%sme.vcf", mUser.getDirectoryUrl());

        } else {

            urlString = String.format("https://%s/dav/addressbooks/%s/PERSONAL/me.vcf", mUser.getUEPDomain(), mUser.getUserName());
        }
        Log.d("USERMANAGER", " *** url: [" + urlString + "]");

        // fetch the vCard and store its photo

        try {
            URL url = new URL(urlString);

            HTTPRequest request = new HTTPGetRequest(url);

            // Cookie and CSRF headers are sent only when a CSRF token is set; the session is
            // always sent both as a header and as a bearer token.
            if (mUser.getCSRFToken() != null) {
                request.setHeader("Cookie", "csrf-token=" + mUser.getCSRFToken() + "; session=" + mUser.getSession());
                request.setHeader("X-CSRF-Token", mUser.getCSRFToken());
            }
            request.setHeader("Session", mUser.getSession());

            request.setHeader("Authorization", "Bearer "+ mUser.getSession());
            request.setContentType("text/vcard");
            int responseCode = request.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                VCard card = Ezvcard.parse(request.getOutput()).first();
                List<Photo> photos = card.getPhotos();
                // Only the first photo is stored, and save runs only when one exists.
                if (photos.size() > 0) {
                    Photo photo = photos.get(0);
                    mUser.setImgData(photo.getData());
                    save();
                }
            } else {
                Log.d("Sync", "  *** -----> FAIll [ " + responseCode + " ] " + request.getOutput());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An empty or missing "current" keeps the old status, but the user is saved either way.
     */
    public void updateUserStatus(JSONObject data) {
        String status = data.optString("current", "");
        if (!status.isEmpty()) {
            mUser.setStatus(status);
        }
        save();
    }

    /**
     * Only the keys present overwrite token fields. A non-numeric "expires_in" throws before save,
     * so the earlier token values set in memory stay unsaved.
     */
    public void updateUserToken(JSONObject response) throws JSONException {
        if (response.has("refresh_token")) {
            String refreshToken = response.getString("refresh_token");
            mUser.setRefreshToken(refreshToken);
        }
        if (response.has("access_token")) {
            String accessToken = response.getString("access_token");
            mUser.setAccessToken(accessToken);
        }
        if (response.has("expires_in")) {
            int expiresIn = response.getInt("expires_in");
            mUser.setExpiresIn(expiresIn);
        }

        save();
    }


    /**
     * Same identity handling as in update, but a JSONException is caught here; it skips save,
     * although earlier in-memory changes remain.
     */
    public void updateUserIdentity(JSONObject identities) {
        try {
            String identity = identities.optString("current", "");
            if (!identity.isEmpty()) {
                mUser.setIdentity(identity);
            }
            JSONObject availableIdentitiesJSON = identities.optJSONObject("available");
            if (availableIdentitiesJSON != null) {
                Log.d("Usermagner", "*** " + availableIdentitiesJSON.names().toString());
                Iterator<String> iter = availableIdentitiesJSON.keys();
                LinkedHashMap<String, String> availableIdentities = new LinkedHashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = availableIdentitiesJSON.getString(key);

                    availableIdentities.put(key, value);
                }

                mUser.setAvailableIdentities(availableIdentities);
            }

            save();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects data.pbxs.pbx.statuses. The current status is overwritten only when it is non-empty.
     * The available statuses replace the old map, keeping iteration order; a value that cannot be
     * read as a string is stored as an empty string. It does not save; callers do.
     */
    private void updateStatusPbx(JSONObject data) {

        if (data.has("pbxs")) {
            JSONObject pbxs = data.optJSONObject("pbxs");
            Log.d("Usermagner", "*** pbxs" + pbxs.toString());
            if (pbxs.has("pbx")) {
                JSONObject pbx = pbxs.optJSONObject("pbx");
                JSONObject statuses = pbx.optJSONObject("statuses");
                if (statuses != null) {
                    Log.d("Usermagner", "*** statuses" + statuses.toString());
                    String status = statuses.optString("current", "");
                    if (!status.isEmpty()) {
                        mUser.setStatus(status);
                    }

                    JSONObject availableStatusesJSON = statuses.optJSONObject("available");
                    if (availableStatusesJSON != null) {
                        Log.d("Usermagner", "*** " + availableStatusesJSON.names().toString());
                        Iterator<String> iter = availableStatusesJSON.keys();
                        LinkedHashMap<String, String> availableStatuses = new LinkedHashMap<>();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = "";
                            try {
                                value = availableStatusesJSON.getString(key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            availableStatuses.put(key, value);
                        }

                        mUser.setAvailableStatuses(availableStatuses);
                    }

                }

            }
        }
    }

    /**
     * Whatever the loop finds, the first call on an install sets "pref_ringer" to false and
     * records "hasChange". Later calls see the flag and leave the ringer setting as the user last
     * set it.
     */
    private void shouldUpdateFMUSetting(JSONObject instances, List<String> gateways) {
        Log.d("shouldUpdateFMUSetting", String.valueOf(instances));
        if (gateways.isEmpty()){

        }

        Iterator<String> iterator = instances.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object obj = instances.get(key);
                if (obj instanceof JSONObject) {
                    JSONObject gw = (JSONObject) obj;
                    if (gw.getString("type").equals("FMU")) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Uses the default preferences file, not USER_PREFERENCE, so logout's delete does not
        // reset this flag.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean hasChange = prefs.getBoolean("hasChange", false);
        if (!hasChange) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_ringer", false);
            editor.putBoolean("hasChange", true);
            editor.apply();
        }

    }


    /**
     * commit writes synchronously and returns whether the write succeeded. Callbacks from network
     * responses depend on this to persist their changes.
     */
    public boolean save() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(USER_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_CURRENT_USER, mGson.toJson(mUser));

        return editor.commit();
    }

    /**
     * Removes the stored record first, then starts DeviceUnregistrationService only when the user
     * id, session, CSRF token and GCM gateway are all non-empty. The in-memory user is left as it
     * was; logout clears it afterwards.
     */
    public void delete() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(USER_PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.remove(PREF_CURRENT_USER);
        editor.commit();
        // UNREGISTER
        if (mUser != null && !mUser.getUserId().isEmpty() && !mUser.getSession().isEmpty() && !mUser.getCSRFToken().isEmpty() && !mUser.getGCMGateway().isEmpty()) {
            Intent intentUnregistration = new Intent(mContext, DeviceUnregistrationService.class)
                    .putExtra("user_id", mUser.getUserId())
                    .putExtra("gateway", mUser.getGCMGateway())
                    .putExtra("session", mUser.getSession())
                    .putExtra("csrf_token", mUser.getCSRFToken());

            mContext.startService(intentUnregistration);

        }
    }

    public User getCurrentUser() {
        return mUser;
    }

    /**
     * Replaces the in-memory user only. Nothing is written until save is called.
     */
    public void setCurrentUser(User user) {
        mUser = user;
    }

    /**
     * Matches "imri" exactly and case-sensitively. A "features" value that is not an array throws
     * JSONException, which leaves update.
     */
    private boolean hasImriFeature(JSONObject data) throws JSONException {
        if (data.has("config")) {
            JSONObject config = data.getJSONObject("config");
            if (config.has("features")) {
                JSONArray features = config.getJSONArray("features");
                for (int i = 0; i < features.length(); i++) {
                    if (features.getString(i).equals("imri")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same guard as delete. It passes both the single GCM gateway and the gateway list to
     * RegistrationIntentService.
     */
    public void registerDevice() {
        if (mUser != null && !mUser.getUserId().isEmpty() && !mUser.getSession().isEmpty() && !mUser.getCSRFToken().isEmpty() && !mUser.getGCMGateway().isEmpty()) {
            Intent intentRegistration = new Intent(mContext, RegistrationIntentService.class);
            intentRegistration.putExtra("user_id", mUser.getUserId())
                    .putExtra("gateway", mUser.getGCMGateway())
                    .putExtra("gateways", mUser.getGCMGateways())
                    .putExtra("session", mUser.getSession())
                    .putExtra("csrf_token", mUser.getCSRFToken());
            mContext.startService(intentRegistration);

        }
    }

    /**
     * Instead of starting a service, it sends a local broadcast with the given token and status
     * true. Only receivers registered in this process through LocalBroadcastManager get it, and
     * nothing is sent while the guard fails.
     */
    public void registerDevice(String token) {
        if (mUser != null && !mUser.getUserId().isEmpty() && !mUser.getSession().isEmpty() && !mUser.getCSRFToken().isEmpty() && !mUser.getGCMGateway().isEmpty()) {
            Intent intentRegistration = new Intent("com.calririo.connect.mobile.full.gcm.action.TOKEN_RECEIVED");
            intentRegistration.putExtra("user_id", mUser.getUserId())
                    .putExtra("gateway", mUser.getGCMGateway())
                    .putExtra("gateways", mUser.getGCMGateways())
                    .putExtra("session", mUser.getSession())
                    .putExtra("csrf_token", mUser.getCSRFToken())
                    .putExtra("status", true)
                    .putExtra("gcm_token",token);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentRegistration);
        }
    }

    /**
     * Overwrites the identity only when the key is present, refreshes PBX statuses, re-decodes the
     * current session and saves. A JSONException from reading "identity" skips the rest, including
     * save.
     */
    public void updateStatus(JSONObject response) {
        try {
            if (response.has("identity")) {
                String identity = response.getString("identity");
                mUser.setIdentity(identity);
            }
            Log.d("Usermagner", "*** " + mUser.toString());
            updateStatusPbx(response);
            decodeSession(mUser.getSession());
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



}
