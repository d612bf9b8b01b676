/*
 * Button handler that hides the activity's managed dialog 5 without removing it, so showing id 5
 * again reuses that instance.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogFiveDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogFiveDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(5);      
    }    
}
