/*
 * Target of the local broadcast that DeviceRegistrationService sends after each attempt; onReceive
 * ignores it.
 */
package com.calririo.connect.mobile.full.uep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceRegistrationReceiver extends BroadcastReceiver {
    public static final String ACTION_RECV = "com.calririo.connect.mobile.full.uep.action.TOKEN_REGISTERED";

    @Override
    public void onReceive(Context context, Intent data) { }
}
