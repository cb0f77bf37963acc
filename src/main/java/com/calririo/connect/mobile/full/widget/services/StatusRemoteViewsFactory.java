/*
 * Supplies the rows of a home-screen widget list that shows the current user's available statuses.
 * updateList copies the current user's status map into statusList on creation, on each data-set
 * change and on every getCurrent call. getViewAt builds each row from one Item, highlights the row
 * whose key equals the user's current status, and sets a badge background by key. It also attaches
 * a click fill-in intent carrying the key. Any exception while building a row is printed, and the
 * row is returned as built so far.
 */
package com.calririo.connect.mobile.full.widget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.data.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    private int mAppWidgetId;
    private List<Item> statusList = new ArrayList<>();
    private UserManager userManager;

    public StatusRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        userManager = new UserManager(mContext);
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        updateList();
    }

    /**
     * Rebuilds statusList from a new UserManager before reading the status, so each call from
     * getViewAt also refreshes the list; returns null when there is no current user.
     */
    private String getCurrent(){
        updateList();
        if (userManager != null && userManager.getCurrentUser()!=null) {
            return userManager.getCurrentUser().getStatus();
        }
        return null;
    }

    /**
     * Builds one Item per map entry in the map's iteration order; with no current user the list
     * stays empty after the clear.
     */
    private void updateList(){
        userManager = new UserManager(mContext);
        statusList.clear();
        if (userManager != null && userManager.getCurrentUser()!=null) {
            for (Map.Entry<String, String> entry : userManager.getCurrentUser().getAvailableStatuses().entrySet()) {
                var item = entry.getKey();
                var name = entry.getValue();
                statusList.add(new Item(item, name));
            }
        }
    }

    @Override
    public void onDataSetChanged() {
        userManager = new UserManager(mContext);
        updateList();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // This is zero when there is no current user, and the list then shows no rows.
        return statusList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.status_widget_item);
        // The try covers the whole row, so an exception such as an out-of-range position leaves
        // only what was set before it, possibly with no text or click intent.
        try {
            // The Item is taken before getCurrent runs, so the list rebuilds that getCurrent does
            // later do not change which Item this row shows.
            var status = statusList.get(position);
            row.setTextViewText(R.id.txtStatus, status.getValue());

            //mark the current status as selected
            if (getCurrent() != null && getCurrent().equals(status.getKey())){
                // Every branch, default included, applies the same highlight; only the badge
                // varies by key. For example, with current status "Busy", only the Busy row gets
                // this background and the others get bg_item_w.
                switch (getCurrent()){
                    case "OutOfOffice" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    case "Busy" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    case "Holiday" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    case "Office" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    case "Telework" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    default:
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                }
            }else{
                row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w);
            }


            //add color background
            switch (status.getKey()){
                // Here the badge is set as the view's background, whereas the identity list sets
                // it as the image.
                case "OutOfOffice" :
                    row.setInt(R.id.imageViewColorBadge, "setBackgroundResource", R.drawable.bg_item_w_seclected_outoffice);
                    break;
                case "Busy" :
                    row.setInt(R.id.imageViewColorBadge, "setBackgroundResource", R.drawable.bg_item_w_seclected_busy);
                    break;
                case "Holiday" :
                    row.setInt(R.id.imageViewColorBadge, "setBackgroundResource", R.drawable.bg_item_w_seclected_holiday);
                    break;
                case "Office" :
                    // The Office status uses the _cal badge drawable.
                    row.setInt(R.id.imageViewColorBadge, "setBackgroundResource", R.drawable.bg_item_w_seclected_cal);
                    break;
                case "Telework" :
                    row.setInt(R.id.imageViewColorBadge, "setBackgroundResource", R.drawable.bg_item_w_seclected_telework);
                    break;
                default:
                    // Any unlisted key falls back to the out-of-office badge.
                    row.setInt(R.id.imageViewColorBadge, "setBackgroundResource", R.drawable.bg_item_w_seclected_outoffice);
                    break;
            }


            // When the row is tapped, the platform merges this intent into the collection's
            // pending-intent template, so the tap carries the status key rather than its display
            // text.
            Bundle extras = new Bundle();
            extras.putString("com.calririo.connect.mobile.full.widget.EXTRA_ITEM_STATUS", status.getKey());
            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);

            row.setOnClickFillInIntent(R.id.layoutBg, fillInIntent);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        Log.d("StatusFactory", "*** getLoadingView");
        return new RemoteViews(mContext.getPackageName(), R.layout.widget_loading);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Pairs a status key with its display text; getViewAt matches on the key and sends it on
     * click.
     */
    public class Item{
        private String key;
        private String value;

        public Item(String key, String value) {
            this.key = key;
            this.value = value;
        }
        public String getKey() {
            return key;
        }
        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
