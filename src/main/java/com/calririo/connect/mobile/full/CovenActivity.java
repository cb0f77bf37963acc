/*
 * Shows a screen whose only content is the activity_coven layout, set when the activity is
 * created.
 */
package com.calririo.connect.mobile.full;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CovenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coven);

    }
}
