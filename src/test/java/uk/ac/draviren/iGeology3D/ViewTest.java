/*
 * Checks the 3-D view: how the eye height and view direction follow the terrain and the
 * orientation sensors, what a tap on the view does, and how display rotation is read at launch.
 * Tests draw frames through a GlDelegate from startSurface and read the eye and the model-view
 * matrix back from it. Sensor readings go in through Robolectric's SensorManager shadow, and taps
 * are touch events dispatched to the activity. An accelerometer and a magnetometer are added
 * before each test, so getDefaultSensor finds both.
 */
package uk.ac.draviren.iGeology3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewTest extends AppTestSupport {

    /**
     * Size of the drawing surface; tap coordinates are given in this space.
     */
    static final int WIDTH = 480, HEIGHT = 320;
    SensorManager sensors;

    @Before
    public void addSensors() {
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** The direction the view looks along and the view's up, in world axes (x east, y north, z up). */
    static float[][] viewAxes(GlDelegate gl) {
        // The matrix is column-major, so indices 2, 6, 10 and 1, 5, 9 are the third and second
        // rows of the rotation part. For a world-to-eye rotation those rows are the eye's z and y
        // axes in world coordinates, and the eye looks along minus z.
        float[] m = modelView(gl);
        return new float[][] { { -m[2], -m[6], -m[10] }, { m[1], m[5], m[9] } };
    }

    /** Accelerometer and magnetometer readings of a phone held upright in landscape. */
    void holdUpright(float[] magneticField) {
        // Gravity of 9.81 is reported along the device's x axis alone; the accelerometer event is
        // sent before the magnetic one, and both go to every registered listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 9.81f, 0, 0 }).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magneticField).build());
    }

    static void tap(MainActivity activity, float x, float y) {
        // The preview's screen origin is added so x and y count from the preview's corner, as
        // dispatchTouchEvent takes window coordinates; down and up come at the same point with
        // times of 0.
        int[] origin = new int[2];
        contentView(activity, CameraPreview.class).getLocationOnScreen(origin);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, origin[0] + x, origin[1] + y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, origin[0] + x, origin[1] + y, 0));
    }

    static long identifyRequests(AppTestSupport test) {
        // Counts log entries whose path contains IdentifyGeology, that is, identify calls that
        // reached the server.
        return test.server.requests.stream().filter(request -> request.contains("IdentifyGeology")).count();
    }

    @Test
    public void eyeMovesTowardThePositionBySmoothingEachFrame() throws Exception {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        GlDelegate gl = startSurface(activity, WIDTH, HEIGHT);
        // The eye starts on the ground as it was at the fix (0 m before the terrain came) and moves
        // a tenth of the way to 420 m ground + 100 m each frame.
        drawFrames(activity, gl, 1);
        // First frame: 0 + (520 - 0) / 10 = 52.0 m.
        assertEquals(52.0, eye(gl)[2], 0.01);
        drawFrames(activity, gl, 1);
        // Second frame: 52 + (520 - 52) / 10 = 98.8 m.
        assertEquals(98.8, eye(gl)[2], 0.01);
    }

    @Test
    public void sensorsTurnTheViewAndWithoutThemItLooksDownNorthUp() {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        GlDelegate gl = startSurface(activity, WIDTH, HEIGHT);
        // With no sensor events yet, the settled view looks straight down with north at the top.
        drawFrames(activity, gl, 200);
        assertArrayEquals(new float[] { 0, 0, -1 }, viewAxes(gl)[0], 0.01f);
        assertArrayEquals(new float[] { 0, 1, 0 }, viewAxes(gl)[1], 0.01f);

        // With this field and the upright gravity, the view settles looking north with world z as
        // its up.
        holdUpright(new float[] { -40, 0, -20 });
        drawFrames(activity, gl, 200);
        assertArrayEquals(new float[] { 0, 1, 0 }, viewAxes(gl)[0], 0.01f);
        assertArrayEquals(new float[] { 0, 0, 1 }, viewAxes(gl)[1], 0.01f);

        // Only the field changes here, and the view turns to look east.
        holdUpright(new float[] { -40, 20, 0 });
        drawFrames(activity, gl, 200);
        assertArrayEquals(new float[] { 1, 0, 0 }, viewAxes(gl)[0], 0.01f);
    }

    @Test
    public void tapIdentifiesTheGeologyUnderThePoint() throws Exception {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        GlDelegate gl = startSurface(activity, WIDTH, HEIGHT);
        drawFrames(activity, gl, 300);

        // The marker is set at once, but the info activity starts only when the identify answer
        // has come back, hence waitUntil.
        tap(activity, WIDTH / 2, HEIGHT / 2);
        assertNotNull(ReflectionHelpers.getField(activity.mapRenderer, "selectedMarker"));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent info = shadowOf(activity).getNextStartedActivity();
        GeologyInfoActivity infoScreen = Robolectric.buildActivity(GeologyInfoActivity.class, info).setup().get();
        assertEquals("SKIDDAW GROUP - MUDSTONE AND SILTSTONE", ((TextView) infoScreen.findViewById(R.id.bedrock_desc)).getText().toString());
        // The unit has no superficial deposit: the screen's own text stands in.
        assertEquals("no superficial cover recorded", ((TextView) infoScreen.findViewById(R.id.superficial_desc)).getText().toString());
        infoScreen.findViewById(R.id.info_close_button).performClick();
        assertTrue(infoScreen.isFinishing());
    }

    @Test
    public void markerLeavesNoClientArrayOnAndANewSurfaceFillsItsTexturesAgain() throws Exception {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        GlRecorder driver = new GlRecorder();
        GlDelegate gl = startSurface(activity, driver.gl, WIDTH, HEIGHT);
        drawFrames(activity, gl, 300);
        tap(activity, WIDTH / 2, HEIGHT / 2);
        drawFrames(activity, gl, 1);
        // After a frame that drew the marker, no client array is left enabled, so the next draw
        // starts with none switched on.
        assertTrue(driver.clientArrays.isEmpty());

        // A new context has new texture names: the terrain and the marker are each filled again.
        driver.textureFilterCalls = 0;
        // Calling onSurfaceCreated again acts as a new GL context; the counter was reset so that
        // only the texture filter calls of the first frame after it are counted, four in all.
        activity.mapRenderer.onSurfaceCreated(gl, null);
        drawFrames(activity, gl, 1);
        assertEquals(4, driver.textureFilterCalls);
    }

    @Test
    public void tapAtTheSkyAsksNothingAndAFailedRequestShowsDialogFour() throws Exception {
        MainActivity activity = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        waitForTiles(activity);
        GlDelegate gl = startSurface(activity, WIDTH, HEIGHT);
        // Held upright, the view looks north toward the horizon, so a tap 5 pixels from the top
        // falls on sky and selects nothing.
        holdUpright(new float[] { -40, 0, -20 });
        drawFrames(activity, gl, 300);
        tap(activity, WIDTH / 2, 5);
        assertNull(ReflectionHelpers.getField(activity.mapRenderer, "selectedMarker"));

        cutConnection();
        // Once the connection is cut, a tap 5 pixels from the bottom falls on the ground, and its
        // failed identify call must bring up the internet dialog.
        tap(activity, WIDTH / 2, HEIGHT - 5);
        waitUntil(() -> showingDialog(text(R.string.internet_info_dialog_title)) != null);
        // No identify call was logged, from either the sky tap or the one made without a
        // connection.
        assertEquals(0, identifyRequests(this));
    }

    @Test
    public void displayRotatedBy270TurnsTheView() {
        // The rotation is set before launch, because baseOrientation is read when the activity
        // starts.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        MainActivity portrait = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        assertEquals(1, (int) ReflectionHelpers.getField(portrait, "baseOrientation"));

        // Only the display size changes between the two launches: with rotation 270 in both, a
        // display 800 wide by 480 high gives baseOrientation 2 instead of 1.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(800);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(480);
        MainActivity landscape = launchAt(SKIDDAW_LAT, SKIDDAW_LON).get();
        assertEquals(2, (int) ReflectionHelpers.getField(landscape, "baseOrientation"));
    }
}
