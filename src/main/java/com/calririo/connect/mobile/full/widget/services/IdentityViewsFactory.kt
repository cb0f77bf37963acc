/*
 * Builds the RemoteViews for the status notification layout from the current user stored by
 * UserManager: a profile button, a status badge and one clickable row per available identity.
 * Reading the remoteViews property drives everything. It refills identityList, sets visibility and
 * click targets for the logged-in or logged-out case, then adds the identity rows and colours the
 * status badge. Each row click sends CHANGE_IDENTITY_ACTION with the identity key to
 * ConnectMeAppWidgetProvider. UserManager is created anew on each read, so every build reflects
 * what is stored at that moment.
 */
package com.calririo.connect.mobile.full.widget.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.calririo.connect.mobile.full.R
import com.calririo.connect.mobile.full.UEPSelectorActivity
import com.calririo.connect.mobile.full.WebAppActivity
import com.calririo.connect.mobile.full.common.Utils
import com.calririo.connect.mobile.full.data.UserManager
import com.calririo.connect.mobile.full.widget.ConnectMeAppWidgetProvider
import java.util.UUID

/**
 * Class to create a RemoteViews
 * In which it constructs the hierarchy of its child RemoteViews based on identity list
 */

class IdentityViewsFactory(context: Context) {

    /**
     * Rows to draw, refilled by updateList on every remoteViews read. getViewAt indexes into this
     * list, so it must be filled first.
     */
    private val identityList = ArrayList<IdentityRemoteViewsFactory.Item>()
    lateinit var context: Context

    init {
        this.context = context
    }

    companion object {
        private const val TAG = "IdentityViewsFactory"
    }

    /**
     * Key of the user's selected identity, or null without a user; it queries UserManager again on
     * each access.
     */
    private val current: String?
        get() {
            val manager = UserManager(context)
            val user = manager.currentUser
            return user?.identity
        }

    /**
     * Rows are added in identityList order; getViewAt relies on that order to give the last row its
     * own background.
     */
    private fun setupIdentity(rv: RemoteViews): RemoteViews {
        for (i in 0 until identityList.size) {
            rv.addView(R.id.group_identity, getViewAt(i))
        }
        return rv
    }

    /**
     * Maps the stored status string to a badge background: "Office", "Holiday", "Telework", "Busy"
     * and "OutOfOffice" each get their own drawable. A null status, no user, or any other string
     * such as "Away" falls through to the out-of-office background. Matching is exact and
     * case-sensitive.
     */
    private fun setupStatus(rv: RemoteViews): RemoteViews {
        val manager = UserManager(context)
        val user = manager.currentUser
        val status = user?.status
        if (status != null) {

            when (status) {
                "Office" -> {
                    rv.setInt(
                        R.id.imageViewStatusColorBadge,
                        "setBackgroundResource",
                        R.drawable.bg_item_w_office
                    )
                    return rv
                }
                "Holiday" -> {
                    rv.setInt(
                        R.id.imageViewStatusColorBadge,
                        "setBackgroundResource",
                        R.drawable.bg_item_w_holiday
                    )
                    return rv
                }
                "Telework" -> {
                    rv.setInt(
                        R.id.imageViewStatusColorBadge,
                        "setBackgroundResource",
                        R.drawable.bg_item_w_telework
                    )
                    return rv
                }
                "Busy" -> {
                    rv.setInt(
                        R.id.imageViewStatusColorBadge,
                        "setBackgroundResource",
                        R.drawable.bg_item_w_busy
                    )
                    return rv
                }
                "OutOfOffice" -> {
                    rv.setInt(
                        R.id.imageViewStatusColorBadge,
                        "setBackgroundResource",
                        R.drawable.bg_item_w_outoffice
                    )
                    return rv
                }
                else -> {}
            }
        }
        rv.setInt(R.id.imageViewStatusColorBadge, "setBackgroundResource", R.drawable.bg_item_w_outoffice)

        return rv
    }

    /**
     * Rebuilds the list from the current user's availableIdentities map, one Item per entry in the
     * map's iteration order, which becomes the on-screen row order.
     */
    private fun updateList() {
        val manager = UserManager(context)
        val user = manager.currentUser
        if (user != null) {
            identityList.clear()
            val map = user.availableIdentities
            for ((key, value) in map) {
                identityList.add(IdentityRemoteViewsFactory.Item(key, value))
            }
        }
    }

    /**
     * Every read builds a new RemoteViews and queries UserManager again several times.
     */
    val remoteViews: RemoteViews get() {
        updateList()

        val views = RemoteViews(context.packageName, R.layout.status_app_notification)
        // Clears any children the layout itself places in group_identity, so the group holds only
        // the rows that setupIdentity adds.
        views.removeAllViews(R.id.group_identity)

        val manager = UserManager(context)
        val user = manager.currentUser

        // When logged in, the login text is hidden and the badge shown. When logged out, only the
        // badge is hidden, and txtLogin keeps the visibility set in the layout.
        if (user != null) {
            views.setViewVisibility(R.id.txtLogin, View.GONE)
            views.setViewVisibility(R.id.imageViewStatusColorBadge, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.imageViewStatusColorBadge, View.GONE)
        }

        val intent = Intent(context, WebAppActivity::class.java)
        var pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // Both activity PendingIntents use request code 0 but target different activities, so
        // neither replaces the other. Without a user, the profile button also opens the login
        // screen.
        val loginIntent = Intent(context, UEPSelectorActivity::class.java)
        val loginPendingIntent = PendingIntent.getActivity(
            context,
            0,
            loginIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        if (user == null) pendingIntent = loginPendingIntent

        val imgData = user?.imgData

        // The stored bytes are decoded and then cropped by Utils.getCroppedBitmap. A missing
        // image, no user, or any exception while decoding or cropping leaves the default ic_notif
        // icon.
        if (user == null || imgData == null) {
            views.setInt(R.id.imgButton, "setImageResource", R.drawable.ic_notif)
        } else
            try {
                val bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.size)
                views.setImageViewBitmap(R.id.imgButton, Utils.getCroppedBitmap(bitmap))
                views.setViewVisibility(R.id.imgButton, View.VISIBLE)

            } catch (e: Exception) {
                views.setInt(R.id.imgButton, "setImageResource", R.drawable.ic_notif)
            }

        views.setOnClickPendingIntent(R.id.imgButton, pendingIntent)
        views.setOnClickPendingIntent(R.id.txtLogin, loginPendingIntent)

        // setup for showing identity list
        // Update for status Image
        setupIdentity(views)
        setupStatus(views)

        return views
    }

    /**
     * Builds one row: the identity's value as text, a selected or normal background, a colour
     * badge chosen by key, and a click that broadcasts the key. The last index gets the "_last"
     * variants; with three identities, only position 2 uses bg_item_w_last or
     * bg_item_w_seclected_last.
     */
    private fun getViewAt(position: Int): RemoteViews {
        val view = RemoteViews(context.packageName, R.layout.status_notif_item)
        val model = identityList[position]
        view.setTextViewText(R.id.txtStatus, model.value)
        /* diff BG*/
        val bgSelected = if (position == identityList.lastIndex) R.drawable.bg_item_w_seclected_last else R.drawable.bg_item_w_seclected
        val bgNormal = if (position == identityList.lastIndex) R.drawable.bg_item_w_last else R.drawable.bg_item_w_notif

        Log.d(TAG, "*** getViewAt $position Current : $current status : $model")

        // A row counts as selected when its key equals the user's current identity, and then every
        // key gets bgSelected; all other rows get bgNormal.
        if(current != null && current == model.key) {

            when (current) {
                "Private" -> {
                    view.setInt(R.id.layoutBg, "setBackgroundResource", bgSelected)
                }
                "Calendar" -> {
                    view.setInt(R.id.layoutBg, "setBackgroundResource", bgSelected)
                }
                "Corporate" -> {
                    view.setInt(R.id.layoutBg, "setBackgroundResource", bgSelected)
                }
                else -> view.setInt(R.id.layoutBg, "setBackgroundResource", bgSelected)
            }

        }
        else view.setInt(R.id.layoutBg, "setBackgroundResource", bgNormal)

        // "Private", "Calendar" and "Corporate" get their own badges, and any other key shows the
        // private badge.
        when(model.key) {
            "Private" -> {
                view.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_private)
            }
            "Calendar" -> {
                view.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_cal)
            }

            "Corporate" -> {
                view.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_pro)
            }
            else -> view.setInt(R.id.imageViewColorBadge, "setImageResource", R.drawable.bg_item_w_seclected_private)
        }

        val extras = Bundle()
        extras.putString(
            "com.calririo.connect.mobile.full.widget.EXTRA_ITEM_IDENTITY",
            model.key
        )
        val fillInIntent = Intent(context, ConnectMeAppWidgetProvider::class.java)
        fillInIntent.putExtras(extras)
        fillInIntent.action = "CHANGE_IDENTITY_ACTION"
        // A random request code keeps each row's PendingIntent distinct. Intents that differ only
        // in extras count as equal, so with a fixed code every row would reuse the first row's
        // PendingIntent and send its identity key.
        val pendingIntent = PendingIntent.getBroadcast(
            context, UUID.randomUUID().hashCode(),
            fillInIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // Make it possible to distinguish the individual on-click
        // action of a given item
        view.setOnClickPendingIntent(R.id.layoutBg, pendingIntent)
        return view
    }

}
