/*
 * STAND-IN for the phone: starts the app the way it runs here. It starts the stand-in server,
 * points the proxy at it and launches MainActivity in Robolectric at the position given as
 * -Dlatitude and -Dlongitude (the app's intent extras), with external storage mounted. It runs the
 * main looper until the loading dialog closes, then prints the window title, each dialog that
 * opened and the tiles loaded. Not one of the tests: run it with the README's start command.
 */
package uk.ac.draviren.iGeology3D;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import uk.ac.draviren.stubs.GeologyServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        GeologyServer server = new GeologyServer(GeologyServer.defaultDataFile(), 0);
        server.useAsProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent()
                .putExtra("uk.ac.draviren.igeology3d.latitude", Double.parseDouble(System.getProperty("latitude", "54.6")))
                .putExtra("uk.ac.draviren.igeology3d.longitude", Double.parseDouble(System.getProperty("longitude", "-3.1")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        long deadline = System.currentTimeMillis() + 60000;
        while (activity.loadingDialog != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        for (String request : server.requests) System.out.println("Stand-in server: GET " + request);
        System.out.println("Title: " + activity.getTitle());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog)dialog).getTitle() + " - " + shadowOf((AlertDialog)dialog).getMessage());
            }
            else System.out.println("Dialog: " + dialog);
        }
        System.out.println("Tiles loaded: " + activity.tilesLoaded + " of " + activity.tilesTotal);
        server.stop();
    }
}
