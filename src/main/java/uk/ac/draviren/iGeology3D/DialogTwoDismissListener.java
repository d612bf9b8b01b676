/*
 * Button handler that closes managed dialog 2 and then removes it, so the next showDialog(2)
 * builds a fresh dialog through onCreateDialog.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogTwoDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogTwoDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(2);                   
        activity.removeDialog(2);
    }    
}
