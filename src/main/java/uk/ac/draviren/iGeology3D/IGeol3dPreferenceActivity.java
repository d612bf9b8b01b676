/*
 * Builds the settings screen when the activity is created, by inflating the preferences XML
 * resource into this PreferenceActivity.
 */
package uk.ac.draviren.iGeology3D;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the app's settings. MainActivity reads them back when it starts again.
 */
public class IGeol3dPreferenceActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
