/*
 * Button handler that hides managed dialog 4; dismissDialog throws if id 4 was never shown through
 * showDialog on this activity.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogFourDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogFourDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(4);      
    }    
}
