/*
 * Stand-in for com.andrognito.flashbar.Flashbar of the Flashbar library, which is not served by
 * any registry here. A plain banner: a bar with title and message added at the top of the given
 * activity's content view for the given duration, then removed. Tapping it calls the tap listener.
 */
package com.andrognito.flashbar;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.andrognito.flashbar.anim.FlashAnim;

import java.util.Arrays;
import java.util.List;

public class Flashbar {

    /** Where the bar is shown in the activity. */
    public enum Gravity {
        /**
         * Only TOP is defined here, while the Flashbar library also has BOTTOM; this stub always
         * places the bar at the top.
         */
        TOP
    }

    /** When the device gives haptic feedback. */
    public enum Vibration {
        SHOW
    }

    public interface OnTapListener {
        void onTap(Flashbar flashbar);
    }

    private final Builder mBuilder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private LinearLayout mBar;
    private boolean mDismissing;

    private Flashbar(Builder builder) {
        mBuilder = builder;
    }

    /** Adds the bar at the top of the activity's content and removes it after the duration. */
    public void show() {
        if (mBar != null) {
            return;
        }
        final Builder b = mBuilder;
        ViewGroup content = b.mActivity.findViewById(android.R.id.content);
        if (content == null) {
            content = (ViewGroup) b.mActivity.getWindow().getDecorView();
        }
        int padding = dp(16);
        mBar = new LinearLayout(b.mActivity);
        mBar.setOrientation(LinearLayout.VERTICAL);
        mBar.setPadding(padding, padding, padding, padding);
        if (b.mBackgroundColorRes != 0) {
            mBar.setBackgroundColor(ContextCompat.getColor(b.mActivity, b.mBackgroundColorRes));
        }
        mBar.addView(textView(b.mTitle, b.mTitleColor, true));
        mBar.addView(textView(b.mMessage, b.mMessageColor, false));
        mBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.mOnTapListener != null) {
                    b.mOnTapListener.onTap(Flashbar.this);
                }
            }
        });
        if (b.mSwipeToDismiss) {
            mBar.setOnTouchListener(new View.OnTouchListener() {
                private float mDownX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mDownX = event.getRawX();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        v.setTranslationX(event.getRawX() - mDownX);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        float dx = event.getRawX() - mDownX;
                        v.setTranslationX(0);
                        if (Math.abs(dx) > v.getWidth() / 3f) {
                            dismiss();
                        } else {
                            v.performClick();
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        v.setTranslationX(0);
                    }
                    return true;
                }
            });
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP);
        content.addView(mBar, params);
        if (b.mVibrateOn.contains(Vibration.SHOW)) {
            mBar.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (b.mEnterAnimation != null) {
            b.mEnterAnimation.run(mBar, true, null);
        }
        mHandler.postDelayed(mDismissRunnable, b.mDuration);
    }

    /** Removes the bar (after the exit animation, if any); does nothing if it is not shown. */
    public void dismiss() {
        mHandler.removeCallbacks(mDismissRunnable);
        if (mBar == null || mDismissing) {
            return;
        }
        mDismissing = true;
        final LinearLayout bar = mBar;
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) bar.getParent();
                if (parent != null) {
                    parent.removeView(bar);
                }
                mBar = null;
                mDismissing = false;
            }
        };
        if (mBuilder.mExitAnimation != null) {
            mBuilder.mExitAnimation.run(bar, false, remove);
        } else {
            remove.run();
        }
    }

    private TextView textView(String text, Integer color, boolean bold) {
        TextView view = new TextView(mBuilder.mActivity);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, bold ? 16 : 14);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (color != null) {
            view.setTextColor(color);
        }
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * mBuilder.mActivity.getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Activity mActivity;
        private long mDuration;
        private String mTitle;
        private String mMessage;
        private Integer mTitleColor;
        private Integer mMessageColor;
        private int mBackgroundColorRes;
        private OnTapListener mOnTapListener;
        private List<Vibration> mVibrateOn = Arrays.asList();
        private boolean mSwipeToDismiss;
        private FlashAnim.FlashAnimBarBuilder mEnterAnimation;
        private FlashAnim.FlashAnimBarBuilder mExitAnimation;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        /** TOP, the only gravity, is where the bar is always shown. */
        public Builder gravity(Gravity gravity) {
            // This stub ignores the gravity argument, unlike the library, which shows the bar at
            // the top or the bottom as given.
            return this;
        }

        /** How long the bar stays, in milliseconds. */
        public Builder duration(long millis) {
            mDuration = millis;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder titleColor(int color) {
            mTitleColor = color;
            return this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder messageColor(int color) {
            mMessageColor = color;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            mBackgroundColorRes = colorRes;
            return this;
        }

        public Builder listenBarTaps(OnTapListener listener) {
            mOnTapListener = listener;
            return this;
        }

        public Builder vibrateOn(Vibration... vibrations) {
            mVibrateOn = Arrays.asList(vibrations);
            return this;
        }

        /** A horizontal swipe over a third of the bar's width dismisses it. */
        public Builder enableSwipeToDismiss() {
            mSwipeToDismiss = true;
            return this;
        }

        public Builder enterAnimation(FlashAnim.FlashAnimBarBuilder animation) {
            mEnterAnimation = animation;
            return this;
        }

        public Builder exitAnimation(FlashAnim.FlashAnimBarBuilder animation) {
            mExitAnimation = animation;
            return this;
        }

        public Flashbar build() {
            return new Flashbar(this);
        }
    }
}
