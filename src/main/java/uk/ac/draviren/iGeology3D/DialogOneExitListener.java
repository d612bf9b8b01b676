/*
 * Button handler that closes managed dialog 1, then finishes the activity, so the dialog is not
 * left open on a closing activity.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogOneExitListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogOneExitListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(1);                
        activity.finish();
    }    
}
