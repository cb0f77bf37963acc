/*
 * Forwards its launch extras to UEPSelectorActivity and finishes at once. The selector starts only
 * while WebAppActivity.isActive is false; otherwise this activity just closes.
 */
package com.calririo.connect.mobile.full;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class InvisibleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invisible);

        Log.d("InvisibleActivity", "+++ InvisibleActivity -- " + WebAppActivity.isActive);

        // NEW_TASK and SINGLE_TOP keep an existing selector on top instead of stacking a copy, and
        // the flag extra marks how it was started.
        Intent wintent = new Intent(this, UEPSelectorActivity.class);
        wintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        wintent.putExtra("START_FROM_PAUSED_ACTIVITY_FLAG", true);

        if(getIntent() != null && getIntent().getExtras() != null){
            wintent.putExtras(getIntent().getExtras());
        }

        if(!WebAppActivity.isActive){
            startActivity(wintent);
        }

        finish();

    }



}
