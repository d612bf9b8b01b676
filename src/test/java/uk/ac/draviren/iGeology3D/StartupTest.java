/*
 * Checks what the main activity shows from launch until it either waits for a GPS fix or starts at
 * a position it was given. On a first launch the splash, the welcome dialog and the GPS prompt
 * come in that order, each found by its title once the one before is answered and the main looper
 * has idled. Other tests set the storage state, an explicit position or the static firstLaunch
 * flag before launching, to reach the other start paths.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestSupport {

    @Test
    public void launchShowsSplashWelcomeGpsPromptThenWaitsForGps() {
        // Both settings are made before the launch, because the dialog sequence below starts from
        // the launch itself.
        ReflectionHelpers.setStaticField(MainActivity.class, "firstLaunch", true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch(new Intent()).get();
        assertTrue(activity.splashDialog.isShowing());

        // Tapping the splash image leads to the welcome dialog without waiting for the splash's
        // timeout.
        activity.splashDialog.findViewById(R.id.splashImage).performClick();
        idle();
        AlertDialog welcome = showingDialog(text(R.string.welcome_dialog_title));
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog gpsPrompt = showingDialog(text(R.string.gps_dialog_title));
        // On the GPS prompt the negative button opens the location settings, as the next assert
        // shows, and the activity then keeps waiting in a progress dialog.
        gpsPrompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The waiting dialog is the last one shown, so getLatestDialog returns it.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("Waiting for GPS location", String.valueOf(shadowOf(waiting).getTitle()));
        // The message gives the accuracy held now against the accuracy needed; these are its
        // figures before any fix has arrived.
        assertEquals("Accuracy now: 10000m (waiting for 100m)", String.valueOf(shadowOf(waiting).getMessage()));
    }

    @Test
    public void splashGivesWayAfterTenSeconds() {
        ReflectionHelpers.setStaticField(MainActivity.class, "firstLaunch", false);
        MainActivity activity = launch(new Intent()).get();
        Dialog splash = activity.splashDialog;
        // Idling 9 s and then 2 s more places the splash's end after 9 s and by 11 s of looper
        // time. The GPS wait dialog follows it with no tap at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(splash.isShowing());
        assertEquals("Waiting for GPS location", String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle()));
    }

    @Test
    public void withoutStorageOnlyExitIsOffered() {
        // With storage removed before launch, the activity loads no tiles (tilesTotal stays 0) and
        // offers a dialog whose negative button exits.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        AlertDialog noStorage = showingDialog(text(R.string.sdcard_dialog_title));
        assertEquals(0, activity.tilesTotal);
        noStorage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchAtGivenPositionCentresTheMapThereWithGpsOff() {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        // A launch given a position skips the splash and stores gpson as false, and the title
        // reports the same state.
        assertTrue(activity.getTitle().toString().endsWith("100m above ground   GPS off"));
        assertNull(activity.splashDialog);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("gpson", true));
        assertEquals(1.0f, (float) ReflectionHelpers.getField(activity.mapRenderer, "opacity"), 0f);
        assertTrue(activity.tilesTotal > 0);
        BoundingBox bounds = activity.mapRenderer.getTerrainBounds();
        double[] position = Mercator.toMercator(SKIDDAW_LON, SKIDDAW_LAT);
        // Both axes of the terrain centre must lie within one zoom-12 resolution step of the given
        // position in Web Mercator metres.
        assertEquals(position[0], (bounds.west + bounds.east) / 2, Mercator.tileResolution(12));
        assertEquals(position[1], (bounds.south + bounds.north) / 2, Mercator.tileResolution(12));
        // A null result means no dialog with that title is showing, the opposite of the next test.
        assertNull(showingDialog(text(R.string.outsideuk_dialog_title)));
    }

    @Test
    public void launchOutsideTheUkWarns() {
        // A position outside the UK brings up the warning dialog at launch.
        launchAt(48.85, 2.35);
        assertNotNull(showingDialog(text(R.string.outsideuk_dialog_title)));
    }
}
