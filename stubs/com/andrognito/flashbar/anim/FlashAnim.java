/*
 * Stand-in for com.andrognito.flashbar.anim.FlashAnim of the Flashbar library, which is not served
 * by any registry here. It records how the bar is animated; the stand-in Flashbar animates only
 * the alpha (a fade), so without alpha() the bar appears or goes at once.
 */
package com.andrognito.flashbar.anim;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public final class FlashAnim {

    private FlashAnim() {
    }

    public static FlashAnim with(Context context) {
        return new FlashAnim();
    }

    /** Starts describing an animation of the bar itself. */
    public FlashAnimBarBuilder animateBar() {
        return new FlashAnimBarBuilder();
    }

    public static final class FlashAnimBarBuilder {

        private long mDuration;
        private boolean mAlpha;
        private TimeInterpolator mInterpolator;

        FlashAnimBarBuilder() {
        }

        public FlashAnimBarBuilder duration(long millis) {
            mDuration = millis;
            return this;
        }

        /** Fades the bar: in when entering, out when exiting. */
        public FlashAnimBarBuilder alpha() {
            mAlpha = true;
            return this;
        }

        public FlashAnimBarBuilder overshoot() {
            mInterpolator = new OvershootInterpolator();
            return this;
        }

        public FlashAnimBarBuilder accelerateDecelerate() {
            mInterpolator = new AccelerateDecelerateInterpolator();
            return this;
        }

        /**
         * Runs the animation on the bar, entering (fade in) or exiting (fade out), then runs
         * endAction (may be null). Without alpha() nothing is animated and endAction runs at once.
         */
        public void run(View bar, boolean entering, final Runnable endAction) {
            if (!mAlpha) {
                if (endAction != null) {
                    endAction.run();
                }
                return;
            }
            bar.animate().cancel();
            bar.setAlpha(entering ? 0f : bar.getAlpha());
            bar.animate()
                    .alpha(entering ? 1f : 0f)
                    .setDuration(mDuration)
                    .setInterpolator(mInterpolator)
                    .withEndAction(endAction)
                    .start();
        }
    }
}
