/*
 * Android service that gives the widget host a StatusRemoteViewsFactory for each list request,
 * built with the application context and the request intent.
 */
package com.calririo.connect.mobile.full.widget.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class StatusWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new StatusRemoteViewsFactory(this.getApplicationContext(),
                intent));
    }


}
