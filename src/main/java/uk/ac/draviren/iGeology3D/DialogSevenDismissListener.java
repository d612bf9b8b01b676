/*
 * Button handler that hides managed dialog 7; the instance stays cached by the activity, so a
 * later showDialog(7) shows it again.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogSevenDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogSevenDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(7);      
    }    
}
