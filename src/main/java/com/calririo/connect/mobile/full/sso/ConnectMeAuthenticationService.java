/*
 * Service whose onBind returns null, so no client can bind to it.
 */
package com.calririo.connect.mobile.full.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

class ConnectMeAuthenticationService extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
