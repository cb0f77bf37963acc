/*
 * A button-like compound view that inflates its own layout into itself and exposes a progress bar
 * and an inner layout that takes both the background and the clicks. showSpinner switches between
 * a busy state (bar visible, grey background) and an idle one (bar gone, normal background).
 * setOnClickListener does not set a listener on this view itself. It keeps the caller's listener
 * and makes this view the inner layout's listener, so onClick forwards each tap with the inner
 * layout as its view argument.
 */
package com.calririo.connect.mobile.full.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calririo.connect.mobile.full.R;

public class SpinnerButton extends ConstraintLayout implements View.OnClickListener {
    private ProgressBar mProgressBar;
    /**
     * Inner layout from the inflated XML; its background marks the busy or idle state, and it is
     * the view that receives taps.
     */
    private ConstraintLayout mLayout;
    /**
     * Caller's listener, forwarded by onClick; it stays null until setOnClickListener is called.
     */
    View.OnClickListener listener;

    public SpinnerButton(Context context) {
        // Passing null attrs means obtainStyledAttributes finds no XML values and falls back to
        // defaults.
        this(context, null);
    }


    public SpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's views become children of this view and the returned
        // view is this view, so the lookups below search those children.
        View inflatedLayout = inflater.inflate(R.layout.spinner_button, this, true);
        mProgressBar = inflatedLayout.findViewById(R.id.progressBar);
        mLayout = inflatedLayout.findViewById(R.id.layout_self);
        int[] styledAttrs = R.styleable.SpinnerButton;
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, styledAttrs, 0, 0);

        try {
            typedArray.getString(R.styleable.SpinnerButton_buttonText);

        } finally {
            // A TypedArray must be recycled after use; the finally block does this even if reading
            // the attribute throws.
            typedArray.recycle();
        }
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View inflatedLayout = LayoutInflater.from(context).inflate(R.layout.spinner_button, this, true);
        mProgressBar = inflatedLayout.findViewById(R.id.progressBar);
        mLayout = inflatedLayout.findViewById(R.id.layout_self);
    }

    public void showSpinner(Boolean show) {
        // Posting the change defers it to the UI thread's queue, so callers on any thread can
        // toggle the spinner.
        post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLayout.setBackground(getResources().getDrawable(R.drawable.btn_grey));
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mLayout.setBackground(getResources().getDrawable(R.drawable.btn));
                }

            }
        });

    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        // Only the inner layout is wired, because it covers the button and would otherwise take
        // the tap itself.
        mLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Taps made before any listener is set are ignored.
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
