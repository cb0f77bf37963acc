/*
 * Home-screen widget provider that picks between a compact identity view and a big layout holding
 * a header, an avatar and a grid of statuses fed by StatusWidgetService. Taps on grid items come
 * back as CHANGE_STATUS_ACTION broadcasts. onReceive turns these, and CHANGE_IDENTITY_ACTION, into
 * an authenticated PUT of {"current": value} to the current user's profile URL. A successful PUT
 * stores the response through UserManager, and updateWidget then redraws every instance and starts
 * a background service. A 401 instead asks CredentialBroadcastReceiver for a new token. onEnabled
 * and onDisabled start and stop that receiver's alarm.
 */
package com.calririo.connect.mobile.full.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.widget.receiver.CredentialBroadcastReceiver;
import com.calririo.connect.mobile.full.widget.services.IdentityViewsFactory;
import com.calririo.connect.mobile.full.widget.services.StatusWidgetService;
import com.calririo.connect.mobile.full.widget.services.WidgetJobIntentService;
import com.calririo.connect.mobile.full.widget.services.WidgetService;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class ConnectMeAppWidgetProvider extends AppWidgetProvider {

    /**
     * Broadcast actions handled in onReceive; CHANGE_STATUS_ACTION is also the action of the
     * grid's click template built in getRemoteViews.
     */
    public static final String CHANGE_STATUS_ACTION = "CHANGE_STATUS_ACTION";
    public static final String CHANGE_IDENTITY_ACTION = "CHANGE_IDENTITY_ACTION";
    /**
     * Extra key holding the chosen status that onReceive passes to updateStatus;
     * EXTRA_ITEM_IDENTITY plays the same role for updateIdentity.
     */
    public static final String EXTRA_ITEM_STATUS = "com.calririo.connect.mobile.full.widget.EXTRA_ITEM_STATUS";
    public static final String EXTRA_ITEM_IDENTITY = "com.calririo.connect.mobile.full.widget.EXTRA_ITEM_IDENTITY";

    /**
     * Static, so it is shared across provider instances; onDisabled clears it when the last widget
     * goes away.
     */
    private static BroadcastReceiver screenOnOffReceiver;

    /**
     * Provider objects do not live across broadcasts, so this is rebuilt in onReceive and
     * onUpdate. It must be set before getRemoteViews builds the big layout.
     */
    private UserManager mUserManager;
    private static final String ME_ROUTE = "https://%s/dav/addressbooks/%s/PERSONAL/me.vcf";
    /**
     * Static span taken from resize and options broadcasts; onUpdate only logs it and chooses the
     * layout from the minimum height instead.
     */
    private static int size = 1;

    /**
     * These paths are joined directly onto the user's profile value, so that value has to carry
     * the base URL and its trailing separator.
     */
    private String PATH_IDENTITY = "v2/identity";
    private String PATH_IDENTITY_GET = "v2/identities";

    private String PATH_STATUS = "v2/pbxs/pbx/statuses";
    private String PATH_STATUS_GET= "v2/pbxs";


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("AppWidgetProvider", "*** onDeleted " + appWidgetIds.toString());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d("AppWidgetProvider", "***  onEnabled");

        // onEnabled runs when the first instance of this widget is placed, so the credential alarm
        // starts only once.
        Intent intent = new Intent(context, CredentialBroadcastReceiver.class);
        intent.setAction(CredentialBroadcastReceiver.Companion.getACTION_START_ALARM());
        context.getApplicationContext().sendBroadcast(intent);


    }

    @Override
    public void onDisabled(Context context) {
        Log.d("AppWidgetProvider", "*** onDisabled  ");
        // onDisabled runs when the last instance is removed, so the alarm is stopped here as well.
        if (screenOnOffReceiver != null) {
            Log.d("AppWidgetProvider", " *** UNregisterBroadcastReceiver Screen on/off ");
            screenOnOffReceiver = null;
        }

        Intent intent = new Intent(context, CredentialBroadcastReceiver.class);
        intent.setAction(CredentialBroadcastReceiver.Companion.getACTION_STOP_ALARM());
        context.getApplicationContext().sendBroadcast(intent);

        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before super.onReceive, because that call dispatches to onUpdate and the other
        // callbacks, which build views.
        mUserManager = new UserManager(context);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        Log.d("AppWidgetProvider", "*** onReceive " + intent.toUri(0));
        // Vendor-specific resize broadcast. Its span extra is passed straight in as the size: 1
        // gives the compact view, and any other value, including the default 0, gives the big
        // layout.
        if (intent.getAction().equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            int id = intent.getIntExtra("widgetId", 0);
            size = intent.getIntExtra("widgetspany", 0);

            mgr.updateAppWidget(id, getRemoteViews(context,
                    size, id));
        } else if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")) {
            // On the standard options broadcast, the layout is chosen from the minimum height, not
            // from the span extra.
            int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            size = intent.getIntExtra("widgetspany", 0);


            Bundle options = mgr.getAppWidgetOptions(appWidgetId);
            int minHeight = options
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int max = 1;
            // OPTION_APPWIDGET_MIN_HEIGHT is in dp. For example, 40 gives max 1 (compact identity
            // view), while 110 gives max 2 (big layout with the status grid).
            if (minHeight < 70) {
                max = 1;
            } else {
                max = 2;
            }

            mgr.updateAppWidget(appWidgetId, getRemoteViews(context,
                    max, appWidgetId));
        }

        // Separate checks from the resize branches above. Custom actions also go on to
        // super.onReceive, which ignores them.
        if (intent.getAction().equals(CHANGE_STATUS_ACTION)) {

            String action = intent.getStringExtra(EXTRA_ITEM_STATUS);
            try {

                // The checked exception can only come from building the request body in
                // updateStatus.
                updateStatus(action,context);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        if (intent.getAction().equals(CHANGE_IDENTITY_ACTION)) {

            String action = intent.getStringExtra(EXTRA_ITEM_IDENTITY);
            try {

                updateIdentity(action,context);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.d("AppWidgetProvider", "*** updateIdentity FAIL " + e.getMessage());
            }

        }
        // The base class maps the standard widget actions to onUpdate, onDeleted, onEnabled,
        // onDisabled, onAppWidgetOptionsChanged and onRestored.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);

    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them

        mUserManager = new UserManager(context);
        final int N = appWidgetIds.length;
        Log.d("AppWidgetProvider", "*** onUpdate " + N + " context: " + context);
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // Each instance is sized on its own, so instances of different heights can show
            // different layouts in one pass.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

            int minHeight = options
                    .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            Log.d("AppWidgetProvider", "*** onUpdate " + size + " context: " + minHeight);
            int max = 1;
            if (minHeight < 70) {
                max = 1;
            } else {
                max = 2;
            }

            RemoteViews views = getRemoteViews(context,
                    max, appWidgetId);
            // Tells the grid's adapter service to reload its items, so a changed status list
            // appears without the adapter being bound again.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.grid_view_status);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    // construct the RemoteViews object
    public RemoteViews getRemoteViews(Context context, int size, int id) {
        // The compact path never reads mUserManager. Every size other than 1 builds the big
        // layout, which needs it.
        if (size == 1) {
            return new IdentityViewsFactory(context).getRemoteViews();
        }

        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(),
                R.layout.status_app_widget_big);
        // The host reapplies an update to the view it has, so the header is replaced, not added.
        remoteViews.removeAllViews(R.id.topView);
        remoteViews.addView(R.id.topView, new IdentityViewsFactory(context).getRemoteViews());

        User user = mUserManager.getCurrentUser();
        // With no signed-in user, the login text stays visible and the avatar falls back to the
        // logo.
        if (user != null) {
            remoteViews.setViewVisibility(R.id.txtLogin,View.GONE);
        }
        Intent launchIntent = new Intent(context, WebAppActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 and an unchanged intent give every instance the same PendingIntent for
        // opening the web app.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        if (user != null && user.getImgData() != null) {
            Bitmap bitmap = null;
            try {
                // If decoding or cropping the stored image throws anything, the catch shows the
                // logo instead.
                bitmap = BitmapFactory.decodeByteArray(user.getImgData(), 0, user.getImgData().length);
                bitmap = Utils.getCroppedBitmap(bitmap);
                remoteViews.setImageViewBitmap(R.id.imgButton, bitmap);
            } catch (Exception e) {
                remoteViews.setInt(R.id.imgButton, "setImageResource", R.drawable.ic_logo);
            }
        } else {
            remoteViews.setInt(R.id.imgButton, "setImageResource", R.drawable.ic_logo);
        }

        remoteViews.setOnClickPendingIntent(R.id.imgButton, pi);
        Intent intent = new Intent(context, StatusWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Extras are ignored when intents are compared. Turning the intent, widget id included,
        // into its data URI makes it unique per widget, so each instance gets its own adapter
        // rather than sharing one.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteViews.setRemoteAdapter(R.id.grid_view_status, intent);

        // Template broadcast fired when a status item in the grid is clicked.
        Intent clickIntent = new Intent(context, ConnectMeAppWidgetProvider.class);
        clickIntent.setAction(CHANGE_STATUS_ACTION);
        // The widget id travels with every click broadcast built from this template.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Mutable, so that each item's fill-in intent (its status) is merged into the template.
        final PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0,
                clickIntent, PendingIntent.FLAG_MUTABLE);
        remoteViews.setPendingIntentTemplate(R.id.grid_view_status, actionPendingIntent);


        return remoteViews;
    }



    /**
     * Sends ACTION_APPWIDGET_UPDATE with every current instance id back to this provider, so
     * onUpdate rebuilds them all. It then starts the background service: on Android 8 and later
     * through a job queue, because plain background service starts are restricted there.
     */
    private void updateWidget(Context context) {
        Intent intent = new Intent(context, ConnectMeAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, ConnectMeAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WidgetJobIntentService.enqueueWork(context, new Intent());
        } else {
            context.startService(new Intent(context, WidgetService.class));
        }
    }

    /**
     * Does nothing unless there is a current user with a session and a profile. For example,
     * status "away" becomes the body {"current":"away"}, which is PUT to the profile value
     * followed by "v2/pbxs/pbx/statuses" with the user's bearer token.
     */
    private void updateStatus(String status, Context context) throws UnsupportedEncodingException {
        final UserManager userManager = new UserManager(context);
        if (userManager.getCurrentUser() != null && userManager.getCurrentUser().getSession() != null &&
                userManager.getCurrentUser().getProfile() != null) {
            Log.d("updateStatus", "  *** -----> status [ " + status + " ] ");

            final User user = userManager.getCurrentUser();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("current", status);
            // A new client is made for each call, so the Authorization header added below applies
            // only to this request.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            StringEntity entity = new StringEntity(jsonObject.toString());
            client.addHeader("Authorization", "Bearer " + user.getAccessToken());
            client.put(context, user.getProfile() + PATH_STATUS, null, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d("Sync", "  *** -----> Success [ " + statusCode + " ] " + response.toString() + " --- "+user.getProfile()+PATH_STATUS);
                    // The saved status is what the redraw started by updateWidget will show.
                    userManager.updateUserStatus(response);
                    updateWidget(context.getApplicationContext());

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    Log.d("Sync", "  *** -----> Fail [ " + statusCode + " ] " + errorResponse);
                    // A JSON or empty error body is handled as a text one: a 401 asks for a token.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), e);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.d("Sync", "  *** -----> Fail [ " + statusCode + " ] " + responseString);

                    // A 401 only asks CredentialBroadcastReceiver for a fresh token; this request
                    // is not sent again here.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Intent intent = new Intent(context, CredentialBroadcastReceiver.class);
                        intent.setAction(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
                        context.getApplicationContext().sendBroadcast(intent);
                    }

                }

            });
        }
    }

    /**
     * Same flow as updateStatus, but the value is PUT to PATH_IDENTITY, and on success the
     * response is stored with updateUserIdentity before every instance is redrawn.
     */
    private void updateIdentity(String identity, Context context) throws UnsupportedEncodingException {
        final UserManager userManager = new UserManager(context);
        if (userManager.getCurrentUser() != null && userManager.getCurrentUser().getSession() != null &&
                userManager.getCurrentUser().getProfile() != null) {
            Log.d("updateIdentity", "  *** -----> status [ " + identity + " ] ");

            final User user = userManager.getCurrentUser();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("current", identity);
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            StringEntity entity = new StringEntity(jsonObject.toString());
            client.addHeader("Authorization", "Bearer " + user.getAccessToken());
            client.put(context, user.getProfile() + PATH_IDENTITY, null, entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.d("Sync", "  *** -----> Success [ " + statusCode + " ] " + response.toString());
                    userManager.updateUserIdentity(response);
                    updateWidget(context.getApplicationContext());

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    Log.d("Sync", "  *** -----> Fail [ " + statusCode + " ] " + errorResponse);
                    // A JSON or empty error body is handled as a text one: a 401 asks for a token.
                    onFailure(statusCode, headers, String.valueOf(errorResponse), e);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Log.d("Sync", "  *** -----> Fail [ " + statusCode + " ] " + responseString);

                    // On a 401, the identity change is dropped and only a token request is
                    // broadcast; the user has to pick again once a new token arrives.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Intent intent = new Intent(context, CredentialBroadcastReceiver.class);
                        intent.setAction(CredentialBroadcastReceiver.Companion.getACTION_GET_TOKEN());
                        context.getApplicationContext().sendBroadcast(intent);
                    }

                }

            });
        }
    }


}
