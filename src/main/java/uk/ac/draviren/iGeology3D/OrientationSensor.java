/*
 * Listens for accelerometer and magnetic-field events and keeps a ring buffer of recent readings
 * for each sensor. Every event recomputes both running averages and derives a rotation matrix from
 * them with SensorManager.getRotationMatrix. The matrix is written and copied under a lock on the
 * matrix itself, so a reader on another thread, such as the render loop, gets a whole matrix.
 */
package uk.ac.draviren.iGeology3D;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class OrientationSensor implements SensorEventListener {

    // Constructors
    public OrientationSensor() {
        // sampleCount is clamped to the range MIN_SAMPLES to MAX_SAMPLES (1 to 100). With its
        // initial value of 1, each average is simply the latest reading.
        if(sampleCount < MIN_SAMPLES)
            sampleCount = MIN_SAMPLES;
        if(sampleCount > MAX_SAMPLES)
            sampleCount = MAX_SAMPLES;
        
        magSamples = new float[sampleCount * 3];
        accelSamples = new float[sampleCount * 3];
    }
    
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    public final void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Each event overwrites the slot at magIndex, which wraps to 0 at sampleCount.
                // magCount grows only up to sampleCount, so the average covers just the filled
                // slots. For example, with sampleCount 4, after two events it averages slots 0 and
                // 1.
                System.arraycopy(event.values, 0, magSamples, magIndex * 3, 3);
                magIndex++;
                if (magIndex == sampleCount)
                    magIndex = 0;
                if (magCount < sampleCount)
                    magCount++;
                magAverage[0] = 0;
                magAverage[1] = 0;
                magAverage[2] = 0;
                for(int i=0; i<magCount; i++)
                {
                    magAverage[0] += magSamples[i * 3 + 0];
                    magAverage[1] += magSamples[i * 3 + 1];
                    magAverage[2] += magSamples[i * 3 + 2];
                }
                // magCount is at least 1 here because it was just incremented.
                magAverage[0] /= magCount;
                magAverage[1] /= magCount;
                magAverage[2] /= magCount;
                break;
                
            case Sensor.TYPE_ACCELEROMETER:
                // Same ring-buffer averaging as for the magnetometer.
                System.arraycopy(event.values, 0, accelSamples, accelIndex * 3, 3);
                accelIndex++;
                if (accelIndex == sampleCount)
                    accelIndex = 0;
                if (accelCount < sampleCount)
                    accelCount++;
                accelAverage[0] = 0;
                accelAverage[1] = 0;
                accelAverage[2] = 0;
                for(int i=0; i<accelCount; i++)
                {
                    accelAverage[0] += accelSamples[i * 3 + 0];
                    accelAverage[1] += accelSamples[i * 3 + 1];
                    accelAverage[2] += accelSamples[i * 3 + 2];
                }
                accelAverage[0] /= accelCount;
                accelAverage[1] /= accelCount;
                accelAverage[2] /= accelCount;
                break;
        }

        // This runs after any event, including types the switch ignores. Until a sensor has
        // reported, its average stays all zeros.
        synchronized (rotationMatrix) {
            hasRotation = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelAverage, magAverage);
        }
    }
    
    public final boolean hasRotation() {
        return hasRotation;
    }
    
    /**
     * Fills the caller's array, which must hold at least 16 floats, and returns it. When
     * hasRotation is false, it returns null and leaves the array unchanged.
     */
    public final float[] copyRotationMatrix(float[] outRotationMatrix) {
        if (hasRotation) {
            synchronized (rotationMatrix) {
                System.arraycopy(rotationMatrix, 0, outRotationMatrix, 0, rotationMatrix.length);
            }
            return outRotationMatrix;
        }
        else
            return null;
    }
    
    // Variables
    
    public static int MIN_SAMPLES = 1;
    public static int MAX_SAMPLES = 100;
    
    // How many samples to use to smooth out jagged movements
    private int sampleCount = 1;
    
    private int magCount = 0;
    private int magIndex = 0;
    private int accelCount = 0;
    private int accelIndex = 0;
    
    private float[] magSamples;
    private float[] accelSamples;
    private float[] accelAverage = new float[3];
    private float[] magAverage = new float[3];
    
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private boolean hasRotation = false;
}
