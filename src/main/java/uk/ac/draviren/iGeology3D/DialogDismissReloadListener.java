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
        // Runs on each dismissal: the GPS prompt is no longer pending, so the next startup dialog
        // shows.
        activity.gpsDialogPending = false;
        activity.showNextStartupDialog();
    }
}
