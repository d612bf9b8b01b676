/*
 * Drives the main activity's menu, back key and camera preview under Robolectric and checks what
 * each action changes. Most tests launch through AppTestSupport helpers at the Skiddaw position,
 * act on a menu item or dialog button, then call idle so work posted to the main looper runs
 * before the asserts. Dialogs are found by their title text. Map state is read from mapRenderer,
 * partly through reflection on its private fields. The static MainActivity.firstLaunch is set by
 * reflection before launches from a bare Intent, because it is class-wide state rather than state
 * of one activity.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestSupport {

    /**
     * Returns an activity that has had one GPS fix at the Skiddaw position; idle lets the
     * simulated location reach the activity before the caller goes on.
     */
    MainActivity launchWithGpsFix() {
        MainActivity activity = launchPastSplash();
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT, SKIDDAW_LON, 40, System.currentTimeMillis()));
        idle();
        return activity;
    }

    @Test
    public void recentreOkCentresTheMapOnTheCurrentPosition() throws Exception {
        MainActivity activity = launchWithGpsFix();
        waitForTiles(activity);
        // Requests are counted before recentring, so the last assert shows that new tiles were
        // fetched for the new centre rather than counting those of the first load.
        int requestsBefore = server.requests.size();
        // A second fix 0.005 degrees further north, stamped 20 s after the first, moves the
        // current position away from the centre the terrain was built around, so recentring has
        // somewhere new to go.
        shadowOf(locationManager()).simulateLocation(gpsFix(SKIDDAW_LAT + 0.005, SKIDDAW_LON, 20, System.currentTimeMillis() + 20000));
        idle();

        shadowOf(activity).clickMenuItem(R.id.menu_recentre);
        AlertDialog recentre = showingDialog(text(R.string.recentre_dialog_title));
        assertEquals(text(R.string.recentre_dialog_text), String.valueOf(shadowOf(recentre).getMessage()));
        recentre.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        BoundingBox bounds = activity.mapRenderer.getTerrainBounds();
        // Only the north-south centre is compared, since the position moved only in latitude; the
        // terrain centre may differ from the new position by up to one zoom-12 resolution step.
        assertEquals(Mercator.toMercator(SKIDDAW_LON, SKIDDAW_LAT + 0.005)[1], (bounds.south + bounds.north) / 2, Mercator.tileResolution(12));
        waitForTiles(activity);
        assertTrue(server.requests.size() > requestsBefore);
    }

    @Test
    public void recentreCancelOnlyCloses() {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        BoundingBox before = activity.mapRenderer.getTerrainBounds();
        shadowOf(activity).clickMenuItem(R.id.menu_recentre);
        AlertDialog reload = showingDialog(text(R.string.recentre_dialog_title));
        assertEquals(text(R.string.reload_dialog_text), String.valueOf(shadowOf(reload).getMessage()));
        reload.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(reload.isShowing());
        // assertSame, not assertEquals: cancelling must leave the renderer holding the very bounds
        // object it had, not a rebuilt equal one.
        assertSame(before, activity.mapRenderer.getTerrainBounds());
    }

    @Test
    public void changedPreferencesTakeEffectOnReturn() {
        ReflectionHelpers.setStaticField(MainActivity.class, "firstLaunch", false);
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        // getNextStartedActivity pops the intent the menu click recorded. Robolectric does not
        // start that activity, so the test builds the preference screen from the intent itself to
        // check it offers a "height" preference.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(IGeol3dPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        IGeol3dPreferenceActivity preferenceScreen = Robolectric.buildActivity(IGeol3dPreferenceActivity.class, settings).setup().get();
        assertNotNull(preferenceScreen.findPreference("height"));

        // The values are written while the activity is stopped, so the asserts after resume pass
        // only if the activity reads the preferences again when it comes back to the front.
        controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("height", "200").putString("motion", "0.3").putBoolean("gpson", false).commit();
        controller.restart().start().resume();
        assertTrue(activity.getTitle().toString().endsWith("200m above ground   GPS off"));
        // The "motion" value of 0.3 reaches the renderer's smoothing field unchanged.
        assertEquals(0.3f, (float) ReflectionHelpers.getField(activity.mapRenderer, "smoothing"), 0f);
        assertEquals(1.0f, (float) ReflectionHelpers.getField(activity.mapRenderer, "opacity"), 0f);
    }

    @Test
    public void helpShowsThePageAndMailtoOpensAnEmailChooser() throws Exception {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent helpIntent = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpIntent).setup().get();
        // The WebView is the first child of the content frame, so it is the view the help activity
        // set as its content.
        WebView page = (WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());

        String html;
        try (InputStream in = help.getAssets().open("help.html")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // asset as one token.
            html = new Scanner(in).useDelimiter("\\A").next();
        }
        // Group 1 is the whole mailto URL and group 2 the address after "mailto:"; taking the
        // first such link from the page keeps the test from hard-coding the address.
        Matcher mailto = Pattern.compile("href=\"(mailto:([^\"]+))\"").matcher(html);
        assertTrue(mailto.find());
        // The page's WebViewClient is called as the WebView would call it when a link is followed;
        // for mailto it must start a chooser wrapping an email intent addressed to the link's
        // address.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mailto.group(1));
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { mailto.group(2) }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A link that is not mailto stays in the help page: the same WebView loads it and the last
        // loaded URL changes.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/other.html");
        assertEquals("file:///android_asset/other.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        activity.onBackPressed();
        AlertDialog exit = showingDialog(text(R.string.exit_dialog_title));
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The positive button is clicked on the dialog object found at the first back press, so
        // this step relies on the second back press showing that same instance again.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraPreviewStartsOnceTheSurfaceExistsAndStopsOnPause() {
        ReflectionHelpers.setStaticField(MainActivity.class, "firstLaunch", false);
        ActivityController<MainActivity> controller = launch(new Intent());
        CameraPreview preview = contentView(controller.get(), CameraPreview.class);
        // The camera field is still null after launch, so opening the camera waits for the surface
        // callback rather than happening in the activity's own startup.
        assertNull(ReflectionHelpers.getField(preview, "camera"));

        // The fake holder only collects callbacks, so the test calls surfaceChanged on every
        // registered one itself, with format 0 and a 320 x 240 size.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(preview.getHolder(), 0, 320, 240);
        }
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // Only pause is driven, so releasing there frees the camera as soon as the activity leaves
        // the foreground.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }
}
