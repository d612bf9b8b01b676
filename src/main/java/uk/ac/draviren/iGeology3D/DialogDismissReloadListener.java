package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

/**
 * Update display on dismiss action
 */
final class DialogDismissReloadListener
implements DialogInterface.OnDismissListener {
    
    final MainActivity activity;
    
    DialogDismissReloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        // Reads only the layer settings, not all settings, before updating the map on each
        // dismissal.
        activity.readLayerSettings();
        activity.updateMap();
    }
}
