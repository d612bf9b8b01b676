/*
 * Supplies the GLSurfaceView with a wrapper around its GL interface; each wrap call returns a new
 * GlDelegate built around the given GL object.
 */
package uk.ac.draviren.iGeology3D;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL;

/**
 * Wraps the GL interface given to the renderer
 */
final class GlWrapFactory
implements GLSurfaceView.GLWrapper {
    
    final MainActivity activity;
    
    GlWrapFactory(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public GL wrap(GL gl) {
        return new GlDelegate(gl);
    }
}
