/*
 * Receiver with no behaviour of its own; ACTION_RECV names the local broadcast SyncContactService
 * sends with the sync status and contact counts.
 */
package com.calririo.connect.mobile.full.uep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncContactReceiver extends BroadcastReceiver {

    public static final String ACTION_RECV = "com.calririo.connect.mobile.full.uep.action.CONTACT_RECEIVED";

    public SyncContactReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
