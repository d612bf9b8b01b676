/*
 * Checks how MainActivity reacts to GPS fixes sent through Robolectric's LocationManager, starting
 * past the splash screen with no position given. A coarse first fix keeps a progress dialog up and
 * loads nothing; a fix within 100 m closes it and centres the terrain there. Later fixes move the
 * viewpoint and update the title. A fix near the terrain's edge offers a recentre only once, and
 * the title is rewritten again after a minute.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestSupport {

    MainActivity activity;

    @Before
    public void launchAndWaitForGps() {
        // Each test starts with no position, so the first fix it sends is the one that decides the
        // map.
        activity = launchPastSplash();
    }

    static String message(ProgressDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void firstFixWithin100mCentresTheMap() {
        long now = System.currentTimeMillis();
        // 250 m is coarser than the 100 m the activity waits for, so the dialog stays up and no
        // tiles are requested.
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT, SKIDDAW_LON, 250, now));
        idle();
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("Accuracy now: 250m (waiting for 100m)", message(waiting));
        assertEquals(0, activity.tilesTotal);

        // 40 m is within 100 m, so this fix, 20 s later, closes the dialog and starts the tile
        // load.
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT, SKIDDAW_LON, 40, now + 20000));
        idle();
        assertFalse(waiting.isShowing());
        assertTrue(activity.tilesTotal > 0);
        BoundingBox bounds = activity.mapRenderer.getTerrainBounds();
        double[] position = Mercator.toMercator(SKIDDAW_LON, SKIDDAW_LAT);
        // The terrain's centre must fall within one zoom-12 pixel, about 38 m, of the fix.
        assertEquals(position[0], (bounds.west + bounds.east) / 2, Mercator.tileResolution(12));
        assertEquals(position[1], (bounds.south + bounds.north) / 2, Mercator.tileResolution(12));
    }

    @Test
    public void laterFixesShowInTheTitleAndNearTheEdgeOfferToRecentreOnce() {
        long now = System.currentTimeMillis();
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT, SKIDDAW_LON, 40, now - 200000));
        // Both fixes are sent before idle runs. The title reflects the later one, taken 120 s
        // earlier, hence "2m ago".
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT + 0.001, SKIDDAW_LON, 20, now - 120000));
        idle();
        assertTrue(activity.getTitle().toString().endsWith("100m above ground   GPS accuracy 20m 2m ago"));
        Point3 viewpoint = ReflectionHelpers.getField(activity.mapRenderer, "currentPosition");
        // The viewpoint's y must follow the later fix to within 1 m.
        assertEquals(Mercator.toMercator(SKIDDAW_LON, SKIDDAW_LAT + 0.001)[1], viewpoint.y, 1);
        assertNull(showingDialog(text(R.string.recentre_dialog_title)));

        // Near the north edge of the terrain, about 2.4 km north.
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT + 0.013, SKIDDAW_LON, 20, now - 100000));
        idle();
        assertNotNull(showingDialog(text(R.string.recentre_dialog_title)));
        showingDialog(text(R.string.recentre_dialog_title)).dismiss();
        // A second fix near the edge after dismissing must not bring the dialog back, because the
        // recentre is offered once.
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT + 0.0135, SKIDDAW_LON, 20, now - 80000));
        idle();
        assertNull(showingDialog(text(R.string.recentre_dialog_title)));

        activity.setTitle("stale");
        // Moving the clock past 60 s must rewrite the title over "stale".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.getTitle().toString().contains("GPS accuracy 20m"));
    }
}
