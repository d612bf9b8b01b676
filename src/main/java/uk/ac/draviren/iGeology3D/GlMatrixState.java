/*
 * Keeps copies of the current GL modelview and projection matrices, filled by selecting each
 * matrix mode and copying the matrix into a 16-float array.
 */
package uk.ac.draviren.iGeology3D;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

final class GlMatrixState {

	public final Lock lock = new ReentrantLock();
    public float[] modelMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    
    public GlMatrixState() {
    }

	final public void readModelView(GL10 gl) {
		readMatrix(gl, GL10.GL_MODELVIEW, modelMatrix);
	}

	final public void readProjection(GL10 gl) {
		readMatrix(gl, GL10.GL_PROJECTION, projectionMatrix);
    }

	private static void readMatrix(GL10 gl, int mode, float[] data) {        
        // gl must be a GlDelegate, or this cast throws ClassCastException.
        GlDelegate delegate = (GlDelegate)gl;
        // The mode is selected before copying and is left set afterwards.
        delegate.glMatrixMode(mode);
        delegate.copyMatrix(data);
	}
    
}
