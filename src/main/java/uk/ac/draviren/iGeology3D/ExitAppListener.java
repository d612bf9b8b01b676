/*
 * Button handler that closes the whole activity through finish as soon as its button is clicked.
 */
package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class ExitAppListener
implements DialogInterface.OnClickListener {
    
    final MainActivity activity;
    
    ExitAppListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
    
}
