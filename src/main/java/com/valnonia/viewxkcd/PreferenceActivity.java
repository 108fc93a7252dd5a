/*
 * Shows CustomPreferencesFragment as the whole content of the window.
 */
package com.valnonia.viewxkcd;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The settings screen.
 */
public class PreferenceActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second settings fragment on top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CustomPreferencesFragment())
                    .commit();
        }
    }
}
