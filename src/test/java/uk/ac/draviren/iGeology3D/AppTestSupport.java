/*
 * Base class for the Robolectric tests of MainActivity. Before each test it marks external storage
 * as mounted and starts a GeologyServer over stubs/geology-units.txt. After each test it tears
 * down every activity launched through launch and then stops the server. Subclasses launch through
 * launch, launchAt or launchPastSplash, drive the main looper with idle or waitUntil, and then
 * check dialogs, tile counters and the renderer. startSurface plays the GL thread's part on the
 * test thread, wrapping a GL10 in a GlDelegate so that modelView and eye can read back the
 * matrices the renderer set.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.ac.draviren.stubs.GeologyServer;
import uk.ac.draviren.stubs.StubGl;

/** Runs the app in Robolectric against the stand-in server, as PROJECT.md describes. */
abstract class AppTestSupport {

    // Places in the stand-in data: inside the Skiddaw unit, inside no unit, outside the UK.
    static final double SKIDDAW_LAT = 54.62, SKIDDAW_LON = -3.15;
    static final double NO_UNIT_LAT = 52.5, NO_UNIT_LON = -1.5;

    /**
     * Replaced by a fresh server before every test. Its requests list is what the tile tests
     * count.
     */
    GeologyServer server;
    /**
     * Filled only by launch, and emptied only by the JVM. stopHost walks it after every test.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void startHost() throws IOException {
        // Set before any activity starts, so code that checks the external storage state sees it
        // as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new GeologyServer("stubs/geology-units.txt", 0);
        server.useAsProxy();
    }

    /** Destroys each activity a test started, so no tile work of one test runs into the next. */
    @After
    public void stopHost() {
        for (ActivityController<MainActivity> controller : launched) {
            // A test may already have destroyed its activity. The check stops a second destroy,
            // and pause, stop, destroy follows the lifecycle order.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Points the proxy at a closed port, so every request fails to connect. */
    static void cutConnection() throws IOException {
        // Port 0 binds any free port. try-with-resources closes the socket again, leaving a port
        // with no listener, so a connection through the proxy is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
        }
    }

    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // The controller is recorded before setup runs. stopHost therefore still sees it if setup
        // throws.
        launched.add(controller);
        // setup takes the activity through create, start and resume, so it is visible when this
        // returns.
        return controller.setup();
    }

    /** Launches without a position, past the splash, with the welcome already seen. */
    MainActivity launchPastSplash() {
        // Set before launch, so the activity starts with the field already false.
        ReflectionHelpers.setStaticField(MainActivity.class, "firstLaunch", false);
        MainActivity activity = launch(new Intent()).get();
        // The click only queues work on the main looper. idle then runs that work before the
        // activity is handed back.
        activity.splashDialog.findViewById(R.id.splashImage).performClick();
        idle();
        return activity;
    }

    ActivityController<MainActivity> launchAt(double latitude, double longitude) {
        // The two extras give the activity a starting position, so it can load tiles without
        // waiting for a fix.
        return launch(new Intent()
                .putExtra("uk.ac.draviren.igeology3d.latitude", latitude)
                .putExtra("uk.ac.draviren.igeology3d.longitude", longitude));
    }

    static void idle() {
        // Runs every task that is due on the paused main looper. Tasks posted for later stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Polls every 10 ms and runs the looper between checks, so work queued from background
        // threads gets delivered.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        // Checks the condition one last time, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    static void waitForTiles(MainActivity activity) throws InterruptedException {
        // Requiring tilesTotal > 0 keeps a load that has not yet started, 0 of 0, from counting as
        // finished.
        waitUntil(() -> activity.tilesTotal > 0 && activity.tilesLoaded >= activity.tilesTotal);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location gpsFix(double latitude, double longitude, float accuracy, long time) {
        // Time is in milliseconds since the epoch. The tests set it relative to
        // System.currentTimeMillis() to fake the age of a fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        return fix;
    }

    /** The alert dialogs shown with the given title, once for each time they were shown. */
    static List<AlertDialog> shownDialogs(String title) {
        List<AlertDialog> shown = new ArrayList<>();
        // Robolectric keeps every dialog shown since the test began, including ones already
        // dismissed. String.valueOf turns a null title into "null" so equals never throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog)dialog).getTitle()))) shown.add((AlertDialog)dialog);
        }
        return shown;
    }

    /** The most recently shown dialog that is still showing with the given title, or null. */
    static AlertDialog showingDialog(String title) {
        AlertDialog found = null;
        for (AlertDialog dialog : shownDialogs(title)) {
            // Later matches overwrite earlier ones, so the last showing dialog in the list wins.
            if (dialog.isShowing()) found = dialog;
        }
        return found;
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static <T extends View> T contentView(MainActivity activity, Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Looks only at the direct children of the content view, not at nested views.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        return null;
    }

    /** Does the GL thread's part with the GL stand-in, wrapped as the app wraps its GL. */
    static GlDelegate startSurface(MainActivity activity, int width, int height) {
        return startSurface(activity, new StubGl(), width, height);
    }

    static GlDelegate startSurface(MainActivity activity, GL10 driver, int width, int height) {
        // Casting the result relies on GlWrapFactory returning a GlDelegate. Surface created, then
        // changed, is the order a GLSurfaceView uses, and the EGLConfig is passed as null.
        GlDelegate gl = (GlDelegate) new GlWrapFactory(activity).wrap(driver);
        activity.mapRenderer.onSurfaceCreated(gl, null);
        activity.mapRenderer.onSurfaceChanged(gl, width, height);
        return gl;
    }

    /** The GL stand-in, keeping the client arrays left enabled and the texture filter calls of each fill. */
    static final class GlRecorder {
        /**
         * Enable adds a state and disable removes it, so whatever remains after a fill was left
         * enabled.
         */
        final Set<Object> clientArrays = new HashSet<>();
        int textureFilterCalls;
        final GL10 gl;

        GlRecorder() {
            GL10 stub = new StubGl();
            // The dynamic proxy implements GL10 by recording each call and then forwarding it to
            // StubGl by reflection. Boxed Integer args keep equal values equal inside the set.
            gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
                if (method.getName().equals("glEnableClientState")) clientArrays.add(args[0]);
                if (method.getName().equals("glDisableClientState")) clientArrays.remove(args[0]);
                // Counts every glTexParameterf call, whatever parameter it sets.
                if (method.getName().equals("glTexParameterf")) textureFilterCalls++;
                return method.invoke(stub, args);
            });
        }
    }

    static void drawFrames(MainActivity activity, GlDelegate gl, int frames) {
        // Calls onDrawFrame on the test thread once per frame. No GL thread is involved.
        for (int frame = 0; frame < frames; frame++) activity.mapRenderer.onDrawFrame(gl);
    }

    static float[] modelView(GlDelegate gl) {
        float[] matrix = new float[16];
        // Leaves the wrapper in modelview mode afterwards.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.copyMatrix(matrix);
        return matrix;
    }

    /** The eye's position in the terrain's local frame, from the GL wrapper's modelview. */
    static float[] eye(GlDelegate gl) {
        float[] inverse = new float[16];
        // android.opengl.Matrix is column-major, so elements 12 to 14 of the inverted modelview
        // are the eye's position.
        Matrix.invertM(inverse, 0, modelView(gl), 0);
        return new float[] { inverse[12], inverse[13], inverse[14] };
    }
}
