/*
 * Shows a quick-reply dialog for a chat notification. It first cancels the notification for the
 * conversation named in the launch extras, then shows QuickReplyDialogFragment built from those
 * same extras on a first creation only.
 */
package com.calririo.connect.mobile.full;

import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.calririo.connect.mobile.full.gcm.MessageListenerService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class QuickReplyActivity extends AppCompatActivity {
    private static String TAG = "QuickReplyActivity";

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_reply);

        // Portrait is locked only below API 26; newer versions keep the orientation the activity
        // is given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Lock orientation in PORTRAIT
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        // Runs on every creation and tolerates null extras, which only log an error.
        cancelNotification(extras);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            showSendMessageDialog(extras);
        }

        //CRASHLYTICS
        crashlytics.setCustomKey("last_UI", "QuickReplyActivity Activity");

    }

    private void cancelNotification(Bundle extras){
        if(extras == null){
            Log.e(TAG, "Cancel notification bundle was not defined (null)");
            return;
        }

        // Cancelling needs both the conversation id as tag and
        // MessageListenerService.NOTIF_CHAT_MESSAGE_ID as id; without the id key nothing is
        // cancelled.
        String conversationId = extras.getString("data/conversationId");
        if(conversationId != null){
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(conversationId, MessageListenerService.NOTIF_CHAT_MESSAGE_ID);
        }
    }

    private void showSendMessageDialog(Bundle extras){
        FragmentManager fm = getSupportFragmentManager();
        // The extras may be null here, because cancelNotification returning early on null does not
        // stop the dialog.
        QuickReplyDialogFragment dialogFragment = QuickReplyDialogFragment.newInstance(extras);
        dialogFragment.show(fm, "fragment_quick_reply");
    }
}
