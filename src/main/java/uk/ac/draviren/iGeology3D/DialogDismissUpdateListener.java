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
        // Runs on every dismissal: the splash is no longer pending, so the next startup dialog shows.
        activity.splashPending = false;
        activity.showNextStartupDialog();
    }
}
