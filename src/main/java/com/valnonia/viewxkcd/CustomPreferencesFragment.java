/*
 * Fills the settings screen from the preferences XML resource when the fragment is created;
 * PreferenceActivity places it as the whole content of its window.
 */
package com.valnonia.viewxkcd;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The app's settings, kept in the default shared preferences: default_comic chooses whether the
 * viewer starts at a random comic or at the last one viewed.
 */
public class CustomPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
