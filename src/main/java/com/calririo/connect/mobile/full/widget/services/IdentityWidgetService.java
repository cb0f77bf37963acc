/*
 * Android service that gives the widget host an IdentityRemoteViewsFactory for each list request,
 * built with the application context and the request intent.
 */
package com.calririo.connect.mobile.full.widget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class IdentityWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new IdentityRemoteViewsFactory(this.getApplicationContext(),
                intent));
    }


}
