/*
 * Button handler that hides managed dialog 3, the network dialog that the tile download listener
 * shows after the first connection failure.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogThreeDismissListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    DialogThreeDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(3);      
    }    
}
