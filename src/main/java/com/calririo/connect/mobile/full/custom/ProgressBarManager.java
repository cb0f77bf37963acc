/*
 * Runs the loading overlay shown before the web app: each state constant sets a label and a
 * progress value, and the show methods swap which of the progress layout, incoming-call view and
 * web view is visible. Nothing here posts to the UI thread, so callers must already be on it.
 */
package com.calririo.connect.mobile.full.custom;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calririo.connect.mobile.full.R;

public class ProgressBarManager {
    public static final int STATE_INITIALIZING = 1;
    public static final int STATE_AUTHENTICATING = 2;

    private Activity mActivity;
    private TextView mProgressBarTextView;
    private TextView mProgressBarCaptionTextView;
    private ProgressBar mProgressBar;
    private LinearLayout mLinearLayout;
    private View mIncomingCallView;
    private WebView mWebView;

    public ProgressBarManager(Activity activity) {
        this.mActivity = activity;
        mLinearLayout = this.mActivity.findViewById(R.id.progressbar_layout);
        mIncomingCallView = this.mActivity.findViewById(R.id.incoming_call);
        mProgressBarTextView  = this.mActivity.findViewById(R.id.progressbar_textview);
        mProgressBarCaptionTextView = this.mActivity.findViewById(R.id.progressbar_caption_textview);
        mProgressBar = this.mActivity.findViewById(R.id.webapp_progressbar);
        mWebView = this.mActivity.findViewById(R.id.webapp_webview);

        // Each instance starts at the initialization label with an empty bar.
        setState(STATE_INITIALIZING);
    }

    /**
     * A value other than the two constants leaves text and bar as they were. The progress numbers
     * use the bar's max, which is 100 unless the layout sets another.
     */
    public void setState(int state) {
        switch(state) {
            case STATE_INITIALIZING:
                setText(R.string.progressbar_state_initialization);
                setProgress(0);
                break;

            case STATE_AUTHENTICATING:
                setText(R.string.progressbar_state_authentication);
                setProgress(80);
                break;
        }
    }

    /**
     * Both overlays are hidden, so only the web view remains.
     */
    public void showWebApp() {
        Log.d("Progree", " ++++** showWebApp");
        mLinearLayout.setVisibility(View.GONE);
        mIncomingCallView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the progress layout is hidden; the web view and incoming-call view keep their current
     * visibility.
     */
    public void showLogin() {
        mLinearLayout.setVisibility(View.GONE);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    private void setText(int id) {
        mProgressBarTextView.setText(id);
    }

    /**
     * Takes a string resource ID, as setText does for the main label.
     */
    public void setCaption(int id) {
        mProgressBarCaptionTextView.setText(id);
    }
}
