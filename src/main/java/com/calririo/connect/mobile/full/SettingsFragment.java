package com.calririo.connect.mobile.full;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the settings; ECPreferenceActivity itself reacts to the changes.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which creates the preference manager that the XML is
        // inflated into.
        addPreferencesFromResource(R.xml.settings);
    }
}
