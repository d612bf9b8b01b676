/*
 * Button handler that hides managed dialog 6 and leaves the activity running; nothing else in the
 * activity's state changes.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogSixDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogSixDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(6);      
    }    
}
