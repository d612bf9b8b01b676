/*
 * Forwards each location fix from the location manager to the activity's onLocationReceived. The
 * provider enabled, provider disabled and status callbacks are left empty, so the activity hears
 * nothing about provider changes through this listener.
 */
package uk.ac.draviren.iGeology3D;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Passes location changes to the activity
 */
final class LocationUpdateListener
implements LocationListener {
    
    final MainActivity activity;
    
    LocationUpdateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        activity.onLocationReceived(location);
    }
    
    @Override
    public void onProviderDisabled(String provider) {}
    
    @Override
    public void onProviderEnabled(String provider) {}
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}    
}
