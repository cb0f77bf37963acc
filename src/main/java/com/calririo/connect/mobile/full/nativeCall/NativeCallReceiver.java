package com.calririo.connect.mobile.full.nativeCall;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calririo.connect.mobile.full.gcm.MessageListenerService;

import java.util.Date;

/**
 * Broadcast receiver that detects native call state changes
 *
 */
public class NativeCallReceiver extends BroadcastReceiver {
    /**
     * Kept static so the previous state, start time and number survive between onReceive calls,
     * which may come to different receiver instances. Starting at IDLE makes the first RINGING or
     * OFFHOOK count as a change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;  //because the passed incoming is only valid in ringing

    public NativeCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // This broadcast comes before OFFHOOK, so the number saved here is the one
            // onOutgoingCallStarted reports.
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number   = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // A state string matching none of the three below is treated as IDLE.
            int state       = TelephonyManager.CALL_STATE_IDLE;

            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, number);
        }
    }

    private void onCallStateChanged(Context context, int state, String number) {

        // We're only interested in when the state has changed
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:  //Incoming call ringing (no calls active)
                isIncoming = true;
                // A missed call reports this ringing time as its start.
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK: //Call answered (calls active)
                //transition from ringing means incoming call answered
                if (lastState != TelephonyManager.CALL_STATE_RINGING){
                    //Unavoidable assumption that outbound call if make call screen of other screen is active
                    isIncoming = false;
                    // An OFFHOOK not preceded by RINGING is reported as outgoing, with the number
                    // from the last NEW_OUTGOING_CALL or the last ringing call.
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                else
                {
                    isIncoming = true;
                    // Reset on answer, so an answered call's start is the pickup time, not the
                    // ringing time.
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE: //No calls
                //Went to idle after ringing, then is missed call
                if (lastState == TelephonyManager.CALL_STATE_RINGING){
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after dispatch, because the branches above compare against the previous
        // state.
        lastState = state;
    }

    /**
     * Protected hooks so a subclass can react to call events. Here they only log.
     */
    protected void onIncomingCallReceived(Context context, String number, Date start) {
        Log.d("CallReceiver", "onIncomingCallReceived " + number);
    }

    protected void onIncomingCallAnswered(Context context, String number, Date start) {
        Log.d("CallReceiver", "onIncomingCallAnswered " + number);
       //Cancel any pre-call notifications on answer
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match the ones used when the pre-call notification was posted, or
        // nothing is cancelled.
        notificationManager.cancel(MessageListenerService.NOTIF_CATEGORY_PRE_CALL, MessageListenerService.NOTIF_PRE_CALL);
    }

    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.d("CallReceiver", "onIncomingCallEnded " + number);
    }

    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        Log.d("CallReceiver", "onOutgoingCallStarted " + number);
    }

    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Log.d("CallReceiver", "onOutgoingCallEnded " + number);
    }

    protected void onMissedCall(Context context, String number, Date start) {
        Log.d("CallReceiver", "onMissedCall " + number);
    }

}
