package uk.co.fentenex.pete.truchet;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the user name, table colour, animation, sounds and droid level.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
