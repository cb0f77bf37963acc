/*
 * Shows and runs the incoming-call screen that sits over the app's web view, and answers,
 * redirects or ends the call. A call reaches showIncomingCall as a Bundle: it fills the caller
 * views, shows the overlay and wakes the screen over the lock screen. The buttons then answer in
 * the web app, dial the user's IMRI number through the phone app, or hang up. mShowed stops a
 * second call from filling the views again while one is shown. stopInCallService and
 * hideIncomingCall each clear it.
 */
package com.calririo.connect.mobile.full.custom;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.R;
import com.calririo.connect.mobile.full.WebAppActivity;
import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.IncomingCallService;
import com.calririo.connect.mobile.full.ui.SpinnerButton;

public class IncomingCallManager {
    private Activity mActivity;
    /**
     * True from the moment showIncomingCall fills and shows the views until stopInCallService or
     * hideIncomingCall runs.
     */
    private Boolean mShowed = false;
    /**
     * Request code sent with the CALL_PHONE permission request, so the activity's
     * permission-result callback can tell this request from others.
     */
    public static final int PERMISSION_REQUEST_CALL_PHONE = 732;
    private TextView mCallerNameTextView;
    private TextView mCallerNumberTextView;
    private SpinnerButton mAnswerWebAppButton;
    private Button mAnswerFMULightButton;
    private Button mHangupButton;
    private LinearLayout mLinearLayout;
    private View mIncomingCallView;
    private LinearLayout mProcessingLinearLayout;
    private LinearLayout mButtonsView;
    private WebView mWebView;
    /**
     * Read once in the constructor, so a later change of user is not seen here; a null user makes
     * showIncomingCall return before showing anything.
     */
    private User mUser;

    /**
     * All views are looked up once from the activity's layout, so the activity's content view must
     * already be set. The answer listeners cast the activity to WebAppActivity, so the activity
     * passed in must be one.
     */
    public IncomingCallManager(Activity activity) {
        this.mActivity = activity;
        mLinearLayout = this.mActivity.findViewById(R.id.progressbar_layout);
        mIncomingCallView = this.mActivity.findViewById(R.id.incoming_call);
        mWebView = mActivity.findViewById(R.id.webapp_webview);
        mProcessingLinearLayout = mIncomingCallView.findViewById(R.id.viewProcessing);
        mButtonsView = mIncomingCallView.findViewById(R.id.viewButton);
        mCallerNameTextView = mIncomingCallView.findViewById(R.id.callerNameTextView);
        mCallerNumberTextView = mIncomingCallView.findViewById(R.id.callerNumberTextView);
        mAnswerWebAppButton = mIncomingCallView.findViewById(R.id.answerWebAppButton);
        mAnswerFMULightButton = mIncomingCallView.findViewById(R.id.answerFMULightButton);
        mHangupButton = mIncomingCallView.findViewById(R.id.hangUp);

        mAnswerWebAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swapping the buttons for the processing panel before takeCall hides them, so
                // they can't be tapped again while the call is being taken.
                toggleProcessing(true);
                ((WebAppActivity) mActivity).takeCall();
            }
        });

        mAnswerFMULightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((WebAppActivity) mActivity).takeFmuCall();
                // If the permission is held, this dials and hides the overlay. The
                // toggleProcessing that follows then leaves the processing panel visible inside
                // the hidden view; showIncomingCall or hideIncomingCall resets it.
                handleFmuLight();
                toggleProcessing(true);
            }
        });

        mHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both steps reset mShowed, so the next incoming call can be shown.
                stopInCallService();
                hideIncomingCall();
            }
        });
        mUser = new UserManager(activity).getCurrentUser();
    }

    /**
     * Without CALL_PHONE this only requests the permission under PERMISSION_REQUEST_CALL_PHONE and
     * places no call. With the permission, fmuLightCall dials at once.
     */
    public void handleFmuLight() {
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE},
                    PERMISSION_REQUEST_CALL_PHONE);
        } else {
            fmuLightCall();
        }
    }

    public void fmuLightCall(){
        // With an empty IMRI number nothing is dialed and the overlay stays up. Otherwise
        // ACTION_CALL dials the number directly, then the service is stopped and the overlay
        // hidden.
        if (!mUser.getUEPImriNumber().isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mUser.getUEPImriNumber()));
            mActivity.startActivity(callIntent);
            stopInCallService();
            hideIncomingCall();
        }
    }

    public void showSpinner(Boolean showSpinner) {
        Log.d("IncomingCallManager", " ++ +showSpinner : " + showSpinner);
        mAnswerWebAppButton.showSpinner(showSpinner);
    }

    public void stopInCallService() {
        Intent intent = new Intent(mActivity, IncomingCallService.class);
        mActivity.stopService(intent);
        // Cleared here as well, so stopping the service alone is enough to let the next
        // showIncomingCall through.
        mShowed = false;
    }

    public void showIncomingCall(final Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // The take_call flag is handled before the user and mShowed checks, so a call is taken
        // even when the overlay is already shown.
        boolean takeCall = bundle.getBoolean("take_call", false);
        if (takeCall) {
            Log.d("IncomingCallManager", " ++++ TAKE_CALL " +takeCall);
            toggleProcessing(true);
            ((WebAppActivity) mActivity).takeCall();
            Intent intent = new Intent("com.calririo.connect.mobile.full.uep.action.ACTION_STOP_CALL");
            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
        } else {
            // Without take_call the buttons come back, undoing any processing state left over from
            // an earlier call.
            toggleProcessing(false);
        }

        if (mUser == null || mShowed) {
            return;
        }

        mShowed = true;
        Log.d("IncomingCallManager", " ++++ showIncomingCall " + bundle);
        initView(bundle);
        // runOnUiThread lets callers on any thread use this method; on the UI thread the block
        // runs at once.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mIncomingCallView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.INVISIBLE);
                // These flags wake the screen and show the call over the lock screen, until
                // hideIncomingCall clears them.
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void hideIncomingCall() {
        mShowed = false;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mIncomingCallView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                // Puts the panels back to buttons-visible, ready for the next call.
                mProcessingLinearLayout.setVisibility(View.GONE);
                mButtonsView.setVisibility(View.VISIBLE);
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Posts to the UI thread like the show and hide methods: true shows the processing panel in
     * place of the buttons, false does the reverse.
     */
    public void toggleProcessing(final Boolean show) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (show) {
                    mProcessingLinearLayout.setVisibility(View.VISIBLE);
                    mButtonsView.setVisibility(View.GONE);
                }else {
                    mProcessingLinearLayout.setVisibility(View.GONE);
                    mButtonsView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The name is taken from data/callerIdName, falling back to callerName, then to an empty
     * string. The number is taken from data/callerIdNum, falling back to callerId.
     */
    private void initView(Bundle bundle) {
        String callerName = "";
        if (bundle == null) {
            callerName = "Unknown";
        } else {
            callerName = bundle.getString("data/callerIdName", "");
        }
        if (callerName.isEmpty()) {
            callerName = bundle == null ? "" : bundle.getString("callerName", "");
        }

        String callerId = "";
        if (bundle == null) {
            callerId = "####";
        } else {
            callerId = bundle.getString("data/callerIdNum", "");
        }
        if (callerId.isEmpty()) {
            callerId = bundle.getString("callerId", "");
        }

        mCallerNameTextView.setText(callerName);
        mCallerNumberTextView.setText(callerId);

        // Each call sets both buttons again, so one hidden for an earlier call comes back.
        mAnswerFMULightButton.setVisibility(mUser.getUEPImriNumber().isEmpty() ? View.GONE : View.VISIBLE);

        // Checked only when the overlay is filled; a network change while it is shown does not
        // update the button.
        mAnswerWebAppButton.setVisibility(Utils.is4GorWifiConnected(mActivity) ? View.VISIBLE : View.GONE);
    }
}
