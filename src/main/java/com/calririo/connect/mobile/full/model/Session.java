/*
 * Models one call session, built empty or parsed from a JSON object, with constants for status
 * values, session type names and answer action names. The JSON constructor reads the id, type,
 * incoming flag and status, then the remote identity's display name and URI, then the contact's
 * name and photo. Every string field starts empty, so absent keys leave empty strings rather than
 * null. Only the remote URI can stay null.
 */
package com.calririo.connect.mobile.full.model;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class Session {

    public static final String STATUS_CALLING = "calling";
    public static final String STATUS_RINGING = "ringing";
    public static final String STATUS_CONFIRMED = "confirmed";
    public static final String STATUS_TERMINATED = "terminated";

    public static final String UEP_CHANNEL_SESSION = "UepChannelSession";
    public static final String SIP_SESSION = "SipSession";
    public static final String UEP_SESSION = "UepSession";

    public static final String ANSWER_SIP = "answerSession";
    public static final String ANSWER_UEP = "takeCall";
    public static final String ANSWER_UEP_CHANNEL = "takeChannelSessionCall";

    private static final String TAG = "SessionModel";

    private String mId;
    private String mType;
    private boolean mIncoming;
    private String mStatus;
    private String mRemoteName;
    private URI mRemoteUri;
    private String mContactName;
    private String mContactPhoto;

    /**
     * Starts with every string field empty, incoming false and no remote URI.
     */
    public Session() {
        initSession();
    }

    public Session(JSONObject session) {
        initSession();

        // optString and optBoolean never throw: a missing id, type or status becomes an empty
        // string and a missing incoming flag becomes false.
        mId = session.optString("id");
        mType = session.optString("type");
        mIncoming = session.optBoolean("incoming");
        mStatus = session.optString("status");

        JSONObject identity = session.optJSONObject("remoteIdentity");
        if (identity != null) {
            mRemoteName = identity.optString("displayName");
            // The uri value can come as an object of parts or as a ready string; any other type
            // leaves mRemoteUri null.
            Object uri = identity.opt("uri");
            if (uri instanceof JSONObject) {
                JSONObject values = (JSONObject) uri;
                String scheme = values.optString("scheme");
                String user = values.optString("user");
                String host = values.optString("host");
                String port = values.optString("port");
                // An empty port becomes -1, which URI treats as no port; a non-numeric port throws
                // NumberFormatException out of the constructor.
                int p = port.isEmpty() ? -1 : Integer.valueOf(port);
                if (!scheme.isEmpty() && !user.isEmpty() && !host.isEmpty()) {
                    try {
                        mRemoteUri = new URI(scheme, user, host, p, null, null, null);
                    } catch (URISyntaxException e) {
                        // The exception is logged and the URI left null, while the rest of the
                        // session is still filled in.
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            } else if (uri instanceof String) {
                // URI.create throws IllegalArgumentException for a malformed string, and that
                // escapes the constructor.
                mRemoteUri = URI.create((String)uri);
            }
        }

        JSONObject contact = session.optJSONObject("contact");
        if (contact != null) {
            mContactName = contact.optString("name");
            mContactPhoto = contact.optString("photo");
        }
    }

    /**
     * Chained assignment gives all six string fields the same empty-string start.
     */
    private void initSession() {
        mId = mType = mStatus = mRemoteName = mContactName = mContactPhoto = "";
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(boolean mIncoming) {
        this.mIncoming = mIncoming;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getRemoteName() {
        return mRemoteName;
    }

    public void setRemoteName(String mRemoteName) {
        this.mRemoteName = mRemoteName;
    }

    public URI getRemoteUri() {
        return mRemoteUri;
    }

    public void setRemoteUri(URI mRemoteUri) {
        this.mRemoteUri = mRemoteUri;
    }

    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String mContactName) {
        this.mContactName = mContactName;
    }

    public String getContactPhoto() {
        return mContactPhoto;
    }

    public void setContactPhoto(String mContactPhoto) {
        this.mContactPhoto = mContactPhoto;
    }

    @Override
    public String toString() {
        // A null URI is printed as null instead of throwing.
        String remoteUri = mRemoteUri != null ? mRemoteUri.toString() : null;
        return "Session{" +
                "mId='" + mId + '\'' +
                ", mType='" + mType + '\'' +
                ", mIncoming=" + mIncoming +
                ", mStatus='" + mStatus + '\'' +
                ", mRemoteName='" + mRemoteName + '\'' +
                ", mRemoteUri=" + remoteUri + '\'' +
                ", mContactName='" + mContactName + '\'' +
                ", mContactPhoto='" + mContactPhoto + '\'' +
                '}';
    }
}
