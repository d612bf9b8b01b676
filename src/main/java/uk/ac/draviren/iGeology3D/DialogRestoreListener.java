package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

/**
 * Resumes and updates the map when the dialog is dismissed
 */
final class DialogRestoreListener
implements DialogInterface.OnDismissListener {
    
    final MainActivity activity;
    
    DialogRestoreListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        // Runs on every dismissal, however the dialog was closed: the welcome is no longer
        // pending, so the next startup dialog shows.
        activity.welcomePending = false;
        activity.showNextStartupDialog();
    }
}
