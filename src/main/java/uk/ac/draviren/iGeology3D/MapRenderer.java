/*
 * Renders a semi-transparent, textured terrain mesh from TerrainGrid, together with an optional
 * marker, using a camera placed at the current position plus eyeHeight. The camera is turned by
 * the device's rotation sensor and the magnetic declination. Each frame, the eye position and the
 * rotation matrix are blended toward their targets. Setters such as updateLocation, setTile and
 * setTileBitmap change the terrain and set dirty flags under terrain.lock. onDrawFrame then
 * refills the vertex buffer or re-uploads the texture when a flag is set. pickPoint turns a screen
 * touch into a near/far ray, intersects it with the terrain and places a Billboard at the hit.
 */
package uk.ac.draviren.iGeology3D;

import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import uk.ac.draviren.MapTileCache.TileBytes;

public final class MapRenderer implements GLSurfaceView.Renderer {
    
    /**
     * Vertical field of view in degrees. Both the drawing projection and pickPoint's temporary
     * projection use it.
     */
    private static float fieldOfView = 35.0f;
    
    private TerrainGrid terrain;
    
    private int orientation;
    /**
     * The fraction of the remaining gap closed each frame. At 0.1 the gap shrinks to 0.9ⁿ after n
     * frames, so about 10% remains after 22 frames.
     */
    private float smoothing = 0.1f;
    /**
     * Degrees. It stays 0 until updateLocation computes it from GeomagneticField.
     */
    private float declination = 0.0f;
    private float opacity;
    private float eyeHeight;
    
    private Billboard selectedMarker;
    private Point3 touchedPoint;
    private Point3 eyePosition;
    private Point3 currentPosition;
    
    /**
     * Both flags are set under terrain.lock by the mark methods and cleared in onDrawFrame.
     */
    private boolean vertexDirty = false;
    private boolean textureDirty = false;
    
    private FloatBuffer vertexBuffer;
    private ByteBuffer vertexByteBuffer;
    private FloatBuffer texCoordBuffer;
    private ByteBuffer texCoordByteBuffer;
    private ShortBuffer indexBuffer;
    private ByteBuffer indexByteBuffer;
    
    private int textureId;
    
    private float[] sensorMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] smoothedMatrix = new float[16];
    private GlMatrixState viewState = new GlMatrixState();
    
    private int viewWidth;
    private int viewHeight;
    /**
     * Each array has 4 elements, but unproject writes only the first three, the x, y, z of the
     * last pick's near and far points.
     */
    private float[] nearPoint = new float[4];
    private float[] farPoint = new float[4];

    /**
     * Saved in onSurfaceChanged. While it is null, before any surface exists, pickPoint returns
     * null.
     */
    private GL10 gl;
    private OrientationSensor orientationSensor;
    
    private Bitmap markerBitmap;
    
    public MapRenderer(int orientation, Bitmap tile, Bitmap markerBitmap) {
        setOrientation(orientation);
        this.markerBitmap = markerBitmap;
        
        // This Location has no fix. Its coordinates seed the terrain and positions until
        // updateLocation supplies a real one.
        Location location = new Location( "dummyProvider" );
        
        double[] merc = Mercator.toMercator(location.getLongitude(), location.getLatitude());
        currentPosition = new Point3((float)merc[0], (float)merc[1], 0.0f);
        eyePosition = new Point3(currentPosition);
        
        eyeHeight = 100.0f;
        opacity = 0.5f;
        
        // Starting from identity, the first frames blend from identity toward the sensor matrix.
        Matrix.setIdentityM(smoothedMatrix, 0);
        
        terrain = new TerrainGrid(location, tile);
        
        // Each direct, native-order buffer is sized from the terrain's byte counts and filled once
        // here. Later, only the vertices are refilled, when vertexDirty is set.
        vertexByteBuffer = ByteBuffer.allocateDirect(terrain.getVertexBytes());
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.position(0);
    
        texCoordByteBuffer = ByteBuffer.allocateDirect(terrain.getTexCoordBytes());
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        texCoordBuffer.position(0);
    
        indexByteBuffer = ByteBuffer.allocateDirect(terrain.getIndexBytes());
        indexByteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = indexByteBuffer.asShortBuffer();
        indexBuffer.position(0);
        
        terrain.fillVertices(vertexBuffer);
        terrain.fillTexCoords(texCoordBuffer);
        terrain.fillIndices(indexBuffer);
        
        // The terrain must exist before this call because markTextureDirty locks terrain.lock.
        // Setting the flag makes the first frame upload the terrain bitmap.
        markTextureDirty();
    }
    
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        
        // The texture name is made once per surface. A new surface has a new context, so the next
        // frame fills this texture and the marker's again.
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        textureId = textures[0];
        refreshMarker();
    }
    
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        float aspectRatio = (float)width / height;
        // The near plane here is 1.99. pickPoint temporarily uses 100 and then restores this
        // projection.
        GLU.gluPerspective(gl, fieldOfView, aspectRatio, 1.99f, 5500.0f);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
            
        this.gl = gl;
        viewWidth = width; viewHeight = height;
    }
    
    public final void onDrawFrame(GL10 gl) {
        BoundingBox bounds = terrain.getBounds();
        
        try {
            // Note: must acquire lock
            viewState.lock.lock();
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            // The base view looks from the origin along +y with +z up. The remapped sensor
            // rotation and the eye translation are multiplied after it.
            GLU.gluLookAt(gl, 0.0f, 0.0f, 0.0f, 0.0f, 100.0f, 0.0f, 0.0f, 0.0f, 1.0f);
        
            // This is an exponential blend. With smoothing 0.1, a target x of 1000 and an eye x of
            // 900, the new eye x is 0.1 × 1000 + 0.9 × 900 = 910.
            eyePosition.x = (float)(currentPosition.x * smoothing + eyePosition.x * (1.0 - smoothing));
            eyePosition.y = (float)(currentPosition.y * smoothing + eyePosition.y * (1.0 - smoothing));
            // The z target is the terrain height under the current position plus eyeHeight.
            eyePosition.z = (float)((currentPosition.z + eyeHeight) * smoothing + eyePosition.z * (1.0 - smoothing));
        
            if(orientationSensor != null && orientationSensor.hasRotation()) {
                sensorMatrix = orientationSensor.copyRotationMatrix(sensorMatrix);
            }
            else {
                // no sensor rotation so just point north
                Matrix.setIdentityM(sensorMatrix, 0);
                Matrix.rotateM(sensorMatrix, 0, -90, 0, 0, 1);
            }
            // Each matrix element is blended separately with the same factor as the eye position.
            for(int i=0; i<smoothedMatrix.length; i++)
                smoothedMatrix[i] = (float)(sensorMatrix[i] * smoothing + smoothedMatrix[i] * (1.0 - smoothing));
        
            // orientation selects one of four axis remappings. Any value other than 1, 2 or 3 uses
            // the default case.
            switch(orientation) {
                case 1:
                    SensorManager.remapCoordinateSystem(smoothedMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
                    break;
                
                case 2:
                    SensorManager.remapCoordinateSystem(smoothedMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remappedMatrix);
                    break;
                
                case 3:
                    SensorManager.remapCoordinateSystem(smoothedMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix);
                    break;
                
                default:
                    SensorManager.remapCoordinateSystem(smoothedMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remappedMatrix);
                    break;
            }
            
            // Rotate by the magnetic declination
            Matrix.rotateM(remappedMatrix, 0, declination, 0, 0, 1);
            
            gl.glMultMatrixf(remappedMatrix, 0);
        
            // Terrain vertices are stored relative to the bounds' west/south corner, so the eye is
            // translated into that same local frame.
            gl.glTranslatef(-(eyePosition.x - (float)bounds.west), -(eyePosition.y - (float)bounds.south), -eyePosition.z);
        }
        finally {
            // Note: must release lock
            viewState.lock.unlock();
        }

        if(terrain != null) {
            // The flag is read without the lock. The refill and the clear happen under the lock,
            // so the buffer is not read while a tile update writes the terrain.
            if(vertexDirty) {
                terrain.lock.lock();
                try {
                    terrain.fillVertices(vertexBuffer);
                    vertexDirty = false;
                } finally {
                    terrain.lock.unlock();
                }
            }
            
            // The alpha is multiplied into the texture. With the blend function below, an opacity
            // of 0.5 gives half terrain colour and half background.
            gl.glColor4f(1.0f, 1.0f, 1.0f, opacity);
            
            gl.glFrontFace(GL10.GL_CCW);
            // Only triangles wound counter-clockwise as seen from the eye are drawn.
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);
        
        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            
            gl.glEnable(GL10.GL_TEXTURE_2D);
            // tryLock keeps a frame from waiting while a tile is drawn into the bitmap. If the
            // lock is busy, the upload waits for a later frame and the old texture contents are
            // drawn meanwhile.
            if(textureDirty && terrain.lock.tryLock()) {
                try {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, terrain.getBitmap(), 0);
                    textureDirty = false;
                } finally {
                    terrain.lock.unlock();
                }
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        
        	gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        
            // The index count and index buffer are read under the lock so they stay consistent
            // with each other during the draw.
            terrain.lock.lock();
            try {
                gl.glDrawElements(GL10.GL_TRIANGLES, terrain.getIndexCount(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
            } finally {
                terrain.lock.unlock();
            }
         
            gl.glDisable(GL10.GL_BLEND);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
           	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        
        if(selectedMarker != null)
        {
            // Distance is measured from the target camera position rather than the smoothed eye.
            // It sets the marker's scale.
            double delta1 = currentPosition.x - selectedMarker.posX;
            double delta2 = currentPosition.y - selectedMarker.posY;
            double delta3 = currentPosition.z + eyeHeight - selectedMarker.posZ;
            double distance = Math.sqrt(Math.pow(delta1, 2) + Math.pow(delta2, 2) + Math.pow(delta3, 2));
            // The current GL modelview is read back so Billboard can orient itself against it.
            viewState.readModelView(this.gl);
            selectedMarker.draw(gl, distance, viewState.modelMatrix);
        }
    }
    
    public final BoundingBox getTerrainBounds() {
        return terrain.getBounds();
    }
    
    public final void updateLocation(Location location) {
        // The marker is cleared because its coordinates belong to the previous terrain placement.
        selectedMarker = null;
        terrain.relocate(location);
        updateCurrentPosition(location);
        // The eye jumps straight to the new position instead of being blended toward it.
        eyePosition = new Point3(currentPosition);
        
        markVertexDirty();
        
        // Declination is computed for the present time, using latitude, longitude and altitude.
        GeomagneticField field = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)location.getAltitude(), new Date().getTime());
        declination = field.getDeclination();
    }

    public final void setTileBitmap(Bitmap bitmap, int column, int row) {
        // The tile is drawn into the terrain bitmap, which the next frame re-uploads as the
        // texture.
        terrain.drawTile(bitmap, column, row);
        markTextureDirty();
    }
    
    public final void setTile(TileBytes tile, int column, int row) {
        terrain.setTileHeights(tile, column, row);
        // Refreshing the height keeps the camera target on the ground once new heights arrive.
        currentPosition.z = terrain.heightAt(currentPosition.x, currentPosition.y);
        markVertexDirty();
    }
    
    private void markVertexDirty() {
        terrain.lock.lock();
        try { vertexDirty = true; }
        finally { terrain.lock.unlock(); }
    }
    private void markTextureDirty() {
        terrain.lock.lock();
        try { textureDirty = true; }
        finally { terrain.lock.unlock(); }
    }
    
    public final void updateCurrentPosition( Location location) {
        double[] coords = Mercator.toMercator( location.getLongitude(), location.getLatitude());
        // With no terrain, the height is 0.
        float height = terrain == null ? 0.0f : terrain.heightAt(coords[0], coords[1]);
        currentPosition = new Point3((float)coords[0], (float)coords[1], height);
    }

    public final void setCameraHeight(int heightInMetres) {
        eyeHeight = heightInMetres;
    }

    public final void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public final void setSmoothing(float smoothing) {
        this.smoothing = smoothing;
    }
    
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    
    /**
     * Flags the terrain texture and any marker texture for upload on their next draw, which a new
     * GL context needs.
     */
    public final void refreshMarker() {
        markTextureDirty();
        if (selectedMarker != null)
            selectedMarker.invalidateTexture();
    }
    
    public final void setOrientationSensor(OrientationSensor orientationSensor) {
        this.orientationSensor = orientationSensor;
    }
    
    /**
     * Returns the terrain point under a touch, or null. On a hit, it replaces selectedMarker. On a
     * miss, it returns null but keeps the earlier marker.
     */
    public final Point3 pickPoint(float x, float y)
    {
        if(gl == null)
            return null;
        
        // Touch y counts down from the top, while GL window y counts up from the bottom. With a
        // height of 800, a touch at y = 100 becomes 700.
        y = viewHeight - y;
        
        int[] viewport = new int[4];
        viewport[2] = viewWidth; viewport[3] = viewHeight;
        
        try {
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            
            // The modelview is rebuilt here and read back. It is not restored afterwards, because
            // onDrawFrame reloads it from identity every frame.
            GLU.gluPerspective(gl, fieldOfView, (float)viewWidth / viewHeight, 100.0f, 5500.0f);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
            
            GLU.gluLookAt(gl, 0.0f, 0.0f, 0.0f, 0.0f, 100.0f, 0.0f, 0.0f, 0.0f, 1.0f);
            gl.glMultMatrixf(remappedMatrix, 0);
            gl.glTranslatef(-eyePosition.x, -eyePosition.y, -eyePosition.z);
            
            viewState.readModelView(gl);
            viewState.readProjection(gl);
            
            viewState.lock.lock();
            // Window depth 0 maps to the near plane and depth 1 to the far plane, so the two
            // points define the pick ray.
            unproject(x, y, 0.0f, viewState.modelMatrix, viewState.projectionMatrix, viewport, nearPoint);
            unproject(x, y, 1.0f, viewState.modelMatrix, viewState.projectionMatrix, viewport, farPoint);
        }
        finally {
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            
            float aspectRatio = (float)viewWidth / viewHeight;
            GLU.gluPerspective(gl, fieldOfView, aspectRatio, 1.99f, 5500.0f);
            viewState.lock.unlock();
        }
        
        touchedPoint = terrain.intersectRay(nearPoint, farPoint);
        if(touchedPoint != null)
        {
            BoundingBox bounds = terrain.getBounds();
            selectedMarker = new Billboard(touchedPoint.x, touchedPoint.y, touchedPoint.z, bounds.west, bounds.south, markerBitmap);
        }
        
        return touchedPoint;
    }
    
    /**
     * Converts a window point back to object coordinates. The matrix array holds the projection ×
     * modelview product at offset 0 and its inverse at offset 16. The method returns 0 and leaves
     * out untouched if the resulting w is 0, and returns 1 otherwise.
     */
    private static int unproject(float x, float y, float z, float[] mvmatrix, float[]  projmatrix, int[] viewport, float[] out) { 
        float[] matrix = new float[32]; // projection x modelview, then its inverse
        float[] vin = new float[4]; // in
        float[] vout = new float[4]; // out
        final int IN = 0; final int OUT = 16;
       
        /* Calculation for inverting a matrix, compute projection x modelview; then compute the inverse matrix */ 
        Matrix.multiplyMM(matrix, IN, projmatrix, 0, mvmatrix, 0);
        Matrix.invertM(matrix, OUT, matrix, 0);
       
        /* Transformation of normalized coordinates between -1 and 1 */ 
        vin[0] = (x-viewport[0])*2.0f/viewport[2]-1.0f; 
        vin[1] = (y-viewport[1])*2.0f/viewport[3]-1.0f; 
        vin[2] = 2.0f*z-1.0f; 
        vin[3] = 1.0f;
       
        /* Objects coordinates */ 
        Matrix.multiplyMV(vout, IN, matrix, OUT, vin, IN);
        if(vout[3]==0.0) 
          return 0; 

        out[0] = vout[0]/vout[3]; 
        out[1] = vout[1]/vout[3]; 
        out[2] = vout[2]/vout[3];
         
        return 1; 
    } 
}
