/*
 * Target of the local broadcast that FeedbackService sends with a "status" extra; onReceive
 * ignores it.
 */
package com.calririo.connect.mobile.full.uep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FeedbackReceiver extends BroadcastReceiver {

    public final static String ACTION_RECV = "com.calririo.connect.mobile.full.uep.action.FEEDBACK_RECEIVED";

    @Override
    public void onReceive(Context context, Intent data) {
        //no need for anything here yet.
    }
}
