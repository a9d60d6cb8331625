package com.cylador.jrsen;

import android.app.Activity;
import android.os.Bundle;

/**
 * Launcher activity; hosts the settings screen.
 */
public final class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Tests look the fragment up by android.R.id.content, so it must stay in this
            // container.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GeneralPreference())
                    .commit();
        }
    }
}
