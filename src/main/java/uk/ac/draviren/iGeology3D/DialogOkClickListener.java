/*
 * Button click handler that closes the activity's splashDialog directly through the Dialog object
 * rather than by a managed dialog id.
 */
package uk.ac.draviren.iGeology3D;

import android.view.View;

/**
 * Dismisses dialog on OK button click.
 */
final class DialogOkClickListener
implements View.OnClickListener {
    
    final MainActivity activity;
    
    DialogOkClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View ok) {
        activity.splashDialog.dismiss();
    }    
}
