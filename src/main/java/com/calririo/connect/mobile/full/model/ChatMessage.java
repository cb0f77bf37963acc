/*
 * Holds one chat message: its conversation id, body, direction flag and two send flags, plus a
 * timestamp fixed when the object is created. The constants give the content type and action name
 * used with messages.
 */
package com.calririo.connect.mobile.full.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatMessage {
    /**
     * Plain text with an explicit UTF-8 charset.
     */
    public static final String CONTENT_TYPE = "text/plain;charset=UTF-8";
    public static final String ACTION_MESSAGE = "message";

    private String mConversationId;
    private String mBody;
    private boolean mOutgoing;
    private boolean mSend;
    private boolean mSent;
    /**
     * Final with no setter, so changing any other field later leaves the original creation time in
     * place.
     */
    private final String mTimestamp;

    public ChatMessage(String conversationId, String body, boolean outgoing, boolean send, boolean sent) {
        mConversationId = conversationId;
        mBody = body;
        mOutgoing = outgoing;
        mSend = send;
        mSent = sent;
        // The timestamp records creation time in UTC as an ISO-8601 string with milliseconds and a
        // literal Z suffix.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimestamp = dateFormat.format(new Date());
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String mConversationId) {
        this.mConversationId = mConversationId;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public void setOutgoing(boolean mOutgoing) {
        this.mOutgoing = mOutgoing;
    }

    public boolean isSend() {
        return mSend;
    }

    public void setSend(boolean mSend) {
        this.mSend = mSend;
    }

    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean mSent) {
        this.mSent = mSent;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
