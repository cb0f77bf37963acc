/*
 * Supplies the rows of a home-screen widget list that shows the current user's available
 * identities. updateList copies the current user's identity map into identityList when the factory
 * is created and on each data-set change. The row methods read that list by position. getViewAt
 * builds each row from one Item, highlights the row whose key matches the user's current identity,
 * picks a badge by key, and attaches a click fill-in intent that carries the key.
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

public class IdentityRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    private int mAppWidgetId;
    /**
     * Rows are read from this list by index, so its order is the row order.
     */
    private List<Item> identityList = new ArrayList<>();
    private UserManager userManager;

    public IdentityRemoteViewsFactory(Context context, Intent intent) {
        Log.d("ViewsFactory", "*** StatusRemoteViewsFactory");
        mContext = context;
        userManager = new UserManager(mContext);
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        Log.d("ViewsFactory", "*** onCreate");
        updateList();
    }

    /**
     * Builds one Item per map entry, in the map's iteration order, with the entry key as the Item
     * key and the entry value as the display text.
     */
    private void updateList(){
        userManager = new UserManager(mContext);
        // With no current user, the list is left empty, so no rows of a previous user stay.
        identityList.clear();
        if (userManager.getCurrentUser()!=null){
            for (Map.Entry<String, String> entry : userManager.getCurrentUser().getAvailableIdentities().entrySet()) {
                var item = entry.getKey();
                var name = entry.getValue();
                identityList.add(new Item(item, name));
            }
        }
    }

    /**
     * Returns null when there is no current user, so in that case no row is highlighted.
     */
    private String getCurrent(){
        if (userManager != null && userManager.getCurrentUser()!=null) {
            return userManager.getCurrentUser().getIdentity();
        }
        return null;
    }

    /**
     * The host calls this when the widget's data is marked changed, so the rows follow a change of
     * user or of the available identities.
     */
    @Override
    public void onDataSetChanged() {
        Log.d("ViewsFactory", "*** onDataSetChanged");
        userManager = new UserManager(mContext);
        updateList();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // This is zero when there is no current user, and the list then shows no rows.
        return identityList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.status_widget_item);
        var identity = identityList.get(position);
        row.setTextViewText(R.id.txtStatus, identity.getValue());
        Log.d("ViewsFactory", "*** getViewAt "+position + " Current : "+getCurrent() + " status : "+ identity);

        //mark the current identity as selected
        if (getCurrent()!=null && getCurrent().equals(identity.getKey())){
            // Every branch, default included, applies the same highlight; only the badge set below
            // varies by key. For example, with current identity "Private", only the Private row
            // gets this background and the others get bg_item_w.
            switch (getCurrent()){
                    case "Corporate" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    case "Private" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                    case "Calendar" :
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                default:
                        row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w_seclected);
                        break;
                }
        }else{
            row.setInt(R.id.layoutBg, "setBackgroundResource", R.drawable.bg_item_w);
        }


        //add color badge
        switch (identity.getKey()){
            case "Corporate" :
                row.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_pro);
                break;
            case "Private" :
                row.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_private);
                break;
            case "Calendar" :
                row.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_cal);
                break;
            // Any key other than Corporate, Private or Calendar gets the generic drawable as its
            // badge image.
            default:
                row.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected);
        }


        // When the row is tapped, the platform merges this intent into the collection's
        // pending-intent template, so the tap carries the identity key rather than its display
        // text.
        Bundle extras = new Bundle();
        extras.putString("com.calririo.connect.mobile.full.widget.EXTRA_ITEM_IDENTITY", identity.getKey());
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        row.setOnClickFillInIntent(R.id.layoutBg, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        Log.d("ViewsFactory", "*** getLoadingView");
        return new RemoteViews(mContext.getPackageName(), R.layout.widget_loading);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Ids equal positions, so with stable ids the host treats the row at a given index as the same
     * item across refreshes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Pairs an identity key with its display text; getViewAt matches on the key and sends it on
     * click.
     */
    public static class Item{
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
