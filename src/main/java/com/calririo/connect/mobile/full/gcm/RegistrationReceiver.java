/*
 * Listens for the local token broadcast and turns a successful one into a start of
 * DeviceRegistrationService that carries all of the broadcast's extras, the token included.
 */
package com.calririo.connect.mobile.full.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calririo.connect.mobile.full.uep.DeviceRegistrationService;

public class RegistrationReceiver extends BroadcastReceiver {

    public static final String ACTION_RECV = "com.calririo.connect.mobile.full.gcm.action.TOKEN_RECEIVED";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A missing status extra reads as false, so such a broadcast starts nothing.
        if (null != intent && intent.getBooleanExtra("status", false)) {
            Intent registrationIntent = new Intent(context, DeviceRegistrationService.class).putExtras(intent.getExtras());
            context.startService(registrationIntent);
        }

    }
}
