/*
 * Shows a dialog with the sender and message body taken from the fragment arguments, plus a text
 * field for a reply. The Send button and the keyboard's send action both call sendMessage, which
 * opens WebAppActivity with the trimmed reply and the argument entries as extras. Any dismissal of
 * the dialog also finishes the hosting activity without a transition animation, so the dialog is
 * the only visible part of that activity.
 */
package com.calririo.connect.mobile.full;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * {@link DialogFragment} that lets the user type and send a quick reply to a message.
 */
public class QuickReplyDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    private EditText mQuickReplyEditText;

    private TextView mUsernameTextView;
    private TextView mBodyTextView;

    /**
     * The bundle becomes the fragment arguments: onCreateDialog reads "data/title" and "data/body"
     * from it, and sendMessage copies all of its entries into the reply intent.
     */
    public static QuickReplyDialogFragment newInstance(Bundle data) {
        QuickReplyDialogFragment fragment = new QuickReplyDialogFragment();
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_quick_reply, null);
        mQuickReplyEditText = rootView.findViewById(R.id.quick_reply_edit_text);
        mQuickReplyEditText.setOnEditorActionListener(this);
        // Focus on the field, together with SOFT_INPUT_STATE_VISIBLE below, opens the keyboard on
        // the reply field as soon as the dialog appears.
        mQuickReplyEditText.requestFocus();

        mUsernameTextView = rootView.findViewById(R.id.username_textview);
        mBodyTextView = rootView.findViewById(R.id.body_textview);

        Bundle args = getArguments();
        // With no arguments both labels stay empty; with arguments, a missing title shows the
        // unknown string and a missing body shows nothing.
        String username = "";
        String body = "";
        if (args != null) {
            username = args.getString("data/title", getString(R.string.unknown));
            body = args.getString("data/body", "");
        }
        mUsernameTextView.setText(username);
        mBodyTextView.setText(body);

        builder.setView(rootView);
        // AlertDialog closes itself after a button click, which reaches onDismiss and finishes the
        // parent activity once the intent has been started.
        builder.setPositiveButton(getText(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendMessage();
            }
        });

        AlertDialog quickReplyDialog = builder.create();
        quickReplyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quickReplyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return quickReplyDialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The editor action does not close the dialog on its own, so dismiss is called here;
        // returning true consumes the send key.
        if (EditorInfo.IME_ACTION_SEND == actionId) {
            sendMessage();
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    private void sendMessage() {
        // A blank or whitespace-only reply adds no reply_message extra, but WebAppActivity is
        // still started.
        String message = mQuickReplyEditText.getText().toString().trim();

        Bundle bundle = getArguments();

        Intent replyIntent = new Intent(getContext(), WebAppActivity.class);
        // Brings an existing WebAppActivity instance to the front of the task rather than stacking
        // a new one.
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!message.isEmpty()) {
            replyIntent.putExtra("reply_message", message);
        }

        if (bundle != null) {
            // The flag is written into the arguments bundle itself before its entries are copied,
            // so it also stays set in the fragment's arguments.
            bundle.putBoolean("reply_action", false);

            replyIntent.putExtras(bundle);
        }

        startActivity(replyIntent);
    }

    /**
     * Finishes the parent activity once the dialog is dismissed, whether or not the user replied.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        finishParentActivity();
    }

    /**
     * Calling this function will destroy the Parent Activity for this Fragment. Nothing will be done in case the Parent Activity doesn't exist.
     */
    private void finishParentActivity() {
        FragmentActivity parentActivity = getActivity();

        if (parentActivity != null) {
            parentActivity.finish();
            parentActivity.overridePendingTransition(0, 0);
        }
    }

}
