/*
 * Handles the result of a geology info lookup. Every outcome hides MainActivity's data progress
 * indicator first. On success the info is stored on the activity and GeologyInfoActivity is
 * started with its two texts. Failures show dialog 5 when no info was found and dialog 4 on a
 * connection error.
 */
package uk.ac.draviren.iGeology3D;

import android.content.Context;
import android.content.Intent;

import uk.ac.draviren.MapTileCache.GeologyInfo;
import uk.ac.draviren.MapTileCache.InfoListener;

final class GeologyInfoCallback implements InfoListener {
	
	final MainActivity activity;
	private Context context;
    
    public GeologyInfoCallback(MainActivity activity, Context context) {
    	this.activity = activity;
    	this.context = context;
    }

	@Override
	public final void onInfoReceived(GeologyInfo info) {
        activity.showDataProgress(false);
        activity.geologyInfo = info;
        // The context builds the intent, while the activity starts it.
        Intent intent = new Intent(context, GeologyInfoActivity.class);
        intent.putExtra("superficialDesc", activity.geologyInfo.superficialText);
        intent.putExtra("bedrockDesc", activity.geologyInfo.bedrockText);
        activity.startActivity(intent);
	}

	@Override
	public final void onInfoUnavailable(GeologyInfo info) {
        String s = "Info not found: " + info.toString();
        activity.showDataProgress(false);
        activity.showDialog(5);
	}

	@Override
	public final void onConnectionError() {
        activity.showDataProgress(false);
        activity.showDialog(4);
	}
	
}
