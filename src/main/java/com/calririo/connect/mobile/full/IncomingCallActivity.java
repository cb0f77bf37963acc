/*
 * Shows an incoming caller over the lock screen and lets the user answer in the web app, answer by
 * placing a phone call to the user's own number, or decline. onCreate reads the caller data from
 * the launching intent's extras, closes at once when there are none, and hides any answer option
 * that cannot be used right now. The answer, decline and permission-denied paths all stop
 * IncomingCallService and then finish. A local broadcast with ACTION_CLOSE can also finish the
 * screen; its receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.calririo.connect.mobile.full;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calririo.connect.mobile.full.common.Utils;
import com.calririo.connect.mobile.full.data.UserManager;
import com.calririo.connect.mobile.full.model.User;
import com.calririo.connect.mobile.full.uep.IncomingCallService;
import com.calririo.connect.mobile.full.ui.SpinnerButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Full screen activity shown when a call comes in.
 */
public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallActivity";

    /**
     * Request code for the CALL_PHONE prompt; onRequestPermissionsResult matches it to resume
     * answering by phone call.
     */
    private static final int PERMISSION_REQUEST_CALL_PHONE = 1;

    private Button mAnswerFMULightButton;
    private SpinnerButton mAnswerWebAppButton;
    private TextView mCallerNameTextView;
    private TextView mCallerNumberTextView;

    /**
     * Read in onCreate before initView; when it is null the phone-call answer button is hidden, so
     * fmuLightCall is only reachable with a user.
     */
    private User mUser;

    /**
     * Stays null when onCreate returns early for missing extras, which is why onDestroy checks it
     * before unregistering.
     */
    private IncomingCallReceiver mIncomingCallReceiver;

    private boolean fromBackground = false;

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 27 and later these activity calls put the screen over the keyguard and wake the
        // display; the window flags below are added on every version as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no caller to show, so the layout is never set and no views or
        // receivers are created.
        if (extras == null) {
            /*
            * If undefined then close the IncomingCallService and finish
            * */
            stopInCallService();
            finish();
            return;
        }

        setContentView(R.layout.activity_incoming_call);

        mCallerNameTextView = findViewById(R.id.callerNameTextView);

        mCallerNumberTextView = findViewById(R.id.callerNumberTextView);

        mAnswerWebAppButton = findViewById(R.id.answerWebAppButton);
        // Answers in the web app: every original extra is forwarded to WebAppActivity with
        // answer_call=true, then the service is stopped and this screen closes, the same steps as
        // onAnswerWebAppButtonClicked.
        mAnswerWebAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ButtonSpinner", "onAnswerWebAppButtonClicked onClick : ");

                ConnectMeApplication app = (ConnectMeApplication) getApplicationContext();
                app.getCurrentActivity();

                Intent resIntent = new Intent(IncomingCallActivity.this, WebAppActivity.class)
                        .putExtras(getIntent().getExtras())
                        .putExtra("answer_call", true);
                startActivity(resIntent);
                stopInCallService();

                finish();
            }
        });

        mAnswerFMULightButton = findViewById(R.id.answerFMULightButton);

        UserManager userManager = new UserManager(this);
        mUser = userManager.getCurrentUser();

        // Must run after mUser is loaded, because initView reads it to decide whether the
        // phone-call answer button stays visible.
        initView(extras);

        initReceivers();

        crashlytics.setCustomKey("last_UI", "IncomingCall Activity");

    }

    /**
     * Starts Main Activity if it is not running
     */
    private void launchMainActivity(){

        // WebAppActivity is started only when the application reports no current activity.
        // NEW_TASK is needed because the start may come without a running task, and the
        // START_FROM_PAUSED_ACTIVITY_FLAG extra marks how it was started.
        ConnectMeApplication app = (ConnectMeApplication) getApplicationContext();
        Activity currentActivity = app.getCurrentActivity();

        if (currentActivity == null){


            Intent resIntent = new Intent(this, WebAppActivity.class);
            resIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resIntent.putExtra("START_FROM_PAUSED_ACTIVITY_FLAG", true);
            startActivity(resIntent);
        }

    }


    /**
     * The data/ keys take priority, with callerName and callerId as fallbacks; for example, extras
     * holding only callerName "Ann" show the name "Ann" and an empty number.
     */
    private void initView(Bundle extras){



        String name = extras.getString("data/callerIdName", "");

        if (name.isEmpty()) {
            name = extras.getString("callerName", "");
        }

        String number = extras.getString("data/callerIdNum", "");

        if (number.isEmpty()) {
            number = extras.getString("callerId", "");
        }

        mCallerNameTextView.setText(name);
        mCallerNumberTextView.setText(number);

        // The phone-call answer needs a number to dial, so it is hidden when there is no user or
        // the user's number is empty.
        if(mUser == null || mUser.getUEPImriNumber().isEmpty()){
            mAnswerFMULightButton.setVisibility(View.GONE);
        }

        // The web-app answer is hidden unless Utils reports a 4G or Wi-Fi connection.
        if(!Utils.is4GorWifiConnected(this)){
            mAnswerWebAppButton.setVisibility(View.GONE);
        }
    }

    /**
     * Init receivers and filters
     */
    private void initReceivers(){
        IntentFilter intentFilter = new IntentFilter(IncomingCallReceiver.ACTION_CLOSE);
        mIncomingCallReceiver = new IncomingCallReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // can close the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mIncomingCallReceiver, intentFilter);
    }

    /**
     * An inner, non-static class, so onReceive can call finish on the enclosing activity.
     */
    public class IncomingCallReceiver extends BroadcastReceiver{

        public static final String ACTION_CLOSE = "com.calririo.connect.mobile.full.uep.action.CLOSE_INCALL_SCREEN";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_CLOSE)) {

                finish();
            }
        }
    }

    public void onAnswerWebAppButtonClicked(View view){
        ConnectMeApplication app = (ConnectMeApplication) getApplicationContext();
        app.getCurrentActivity();

        Intent resIntent = new Intent(this, WebAppActivity.class)
                .putExtras(this.getIntent().getExtras())
                .putExtra("answer_call", true);
        startActivity(resIntent);

        stopInCallService();

        finish();

    }

    public void onAnswerFMULightButtonClicked(View view){
            // Without CALL_PHONE the call is deferred to onRequestPermissionsResult; otherwise it
            // is placed right away.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                //permission is not granted yet

                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            PERMISSION_REQUEST_CALL_PHONE);

            }else{
                //permission already granted
               fmuLightCall();
            }
    }

    public void onDeclineButtonClicked(View view){
        stopInCallService();
        finish();
    }

    /**
     * ACTION_CALL dials directly instead of opening the dialer, which is why CALL_PHONE must be
     * granted first; a number 5551234 gives the URI tel:5551234.
     */
    private void fmuLightCall(){
       Intent pstnIntent = new Intent(Intent.ACTION_CALL);
       pstnIntent.setData(Uri.parse("tel:" + mUser.getUEPImriNumber()));
       startActivity(pstnIntent);

       stopInCallService();

       finish();

    }

    /**
     * Drops the activity-level lock-screen and screen-on settings before stopping the service, so
     * the closing screen no longer wakes or shows over the keyguard on API 27 and later.
     */
    private void stopInCallService(){
        //Stop IncomingCallService
        Intent stopIntent = new Intent(this, IncomingCallService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        }

        stopService(stopIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array means the prompt was cancelled and is treated like a denial, which
        // closes the call screen without answering.
        switch (requestCode) {
            case PERMISSION_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fmuLightCall();

                } else {
                    //denied
                    stopInCallService();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if(mIncomingCallReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mIncomingCallReceiver);

            mIncomingCallReceiver = null;
        }
        super.onDestroy();
    }


}
