package uk.ac.draviren.iGeology3D;

import android.content.DialogInterface;

final class DialogTwoResetListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    
    DialogTwoResetListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removing dialog 2 makes it be built afresh next time; the map is then recentred.
        activity.dismissDialog(2);
        activity.removeDialog(2);
        activity.recentreMap();
    }    
}
