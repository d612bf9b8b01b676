/*
 * Button handler that closes managed dialog 0 and opens the system location source settings screen
 * as a new activity; MainActivity itself is not finished, so it resumes when the user comes back.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Dismisses dialog and opens the location source settings
 */
final class LocationSettingsClickListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    LocationSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(0);                    
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }    
}
