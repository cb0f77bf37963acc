package com.calririo.connect.mobile.full.beta;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.calririo.connect.mobile.full.R;

/**
 * Explains why camera and microphone are needed and asks for both. It finishes with RESULT_OK
 * when both are granted, else RESULT_CANCELED; UEPSelectorActivity goes on to login either way.
 */
public class OnboardingActivity extends AppCompatActivity {

    private static final String TAG = "OnboardingActivity";

    /**
     * Any other request code is left to the superclass, and the activity stays open.
     */
    private static final int PERMISSION_REQUEST = 1;

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
    }

    public void onContinueClicked(View view) {
        // Both permissions are asked for in one request, and the answer comes to
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            // An empty result means the request was interrupted, which counts as not granted.
            boolean granted = grantResults.length > 0;
            // A single denial makes the whole result RESULT_CANCELED.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            Log.d(TAG, "permissions granted: " + granted);
            setResult(granted ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
