package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

/**
 * Update display on dismiss action
 */
final class DialogDismissUpdateListener
implements DialogInterface.OnDismissListener {
    
    final MainActivity activity;
    
    DialogDismissUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        // Runs on every dismissal: settings are read back first, then the map is updated.
        activity.readSettings();
        activity.updateMap();
    }
}
