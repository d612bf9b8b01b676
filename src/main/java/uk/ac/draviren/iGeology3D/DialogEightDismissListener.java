/*
 * Button handler that closes the activity's managed dialog 8; the dialog is hidden but kept, so a
 * later showDialog(8) reuses it.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogEightDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogEightDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(8);      
    }    
}
