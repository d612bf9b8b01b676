/*
 * Draws a marker image as a square of two textured triangles that turns to face the camera on
 * every frame. The constructor stores a world position and a terrain origin and prepares fixed
 * texture coordinates. Each draw uploads the bitmap to a GL texture if it is flagged, then
 * rebuilds the corner positions from the current modelview matrix, sized in proportion to the
 * viewer's distance. `invalidateTexture` sets the flag again so that the next draw uploads the
 * bitmap once more.
 */
package uk.ac.draviren.iGeology3D;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

// A 2d textured plane within 3D space that rotates to always face the camera
public final class Billboard {
    
    // Constructors
    public Billboard(float x, float y, float heightOffset, double originX, double originY, Bitmap image) {
        // originX and originY receive the terrain origin from MapRenderer. Subtracting them puts
        // the marker in the terrain's local frame.
        this.posX = x;
        this.posY = y;
        posZ = heightOffset;
        this.originX = (float)originX;
        this.originY = (float)originY;
        this.image = image;
        
        // The array holds 18 floats, six vertices of three coordinates each, and is refilled on
        // every draw. The buffer is direct and in native byte order because the GL10 pointer calls
        // read it outside the Java heap.
        vertexData = new float[18]; // 6 vertices * 3 coordinates
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexData.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.position(0);
        
        // This holds 12 floats, one (s, t) pair for each of the six vertices, in the same order as
        // vertexData. The lower corners (those with minus up) get t = 1, so the bitmap's top row
        // lands on the upper edge.
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 12);
        tbb.order(ByteOrder.nativeOrder());
        texCoordBuffer = tbb.asFloatBuffer();
        texCoordBuffer.position(0);
        texCoordBuffer.put(0.0f); texCoordBuffer.put(1.0f);
        texCoordBuffer.put(1.0f); texCoordBuffer.put(0.0f);
        texCoordBuffer.put(0.0f); texCoordBuffer.put(0.0f);
        texCoordBuffer.put(0.0f); texCoordBuffer.put(1.0f);
        texCoordBuffer.put(1.0f); texCoordBuffer.put(1.0f);
        texCoordBuffer.put(1.0f); texCoordBuffer.put(0.0f);
        texCoordBuffer.position(0);
        
        // Setting the flag makes the first draw upload the bitmap.
        textureDirty = true;
    }
    
    public final void draw(GL10 gl, double observerDistance, float[] modelView) {
        
        gl.glEnable(GL10.GL_TEXTURE_2D);
    	// A null textureId means no GL texture name exists yet. A name is generated once and
    	// reused for later uploads.
    	if(textureDirty) {
            if(textureId == null) {
                int[] textures = new int[1];
                gl.glGenTextures(1, textures, 0);
                textureId = textures[0];
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            // Only mip level 0 is uploaded. This is enough because both filters are GL_NEAREST,
            // which uses no mipmaps.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
            textureDirty = false;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        
        // The size grows linearly with distance, which keeps the on-screen size roughly constant.
        // At distance 200 the scale is 0.015 × 200 = 3, so the square is 6 units across.
        float scale = (float)(MARKER_SCALE * observerDistance);
        // modelView is column-major, so elements 2, 6 and 10 form its third row: the view's z axis
        // expressed in world space. right = (-y, x, 0) is horizontal and perpendicular to that
        // axis, and up is their cross product.
        double[] objToCam = new double[] { modelView[2], modelView[6], modelView[10] };
        double[] right = new double[] { -objToCam[1], objToCam[0], 0 };
        normalize(right);
        double[] up = new double[3];
        Geometry.cross(up, objToCam, right);
        normalize(up);
        
        for(int i=0; i<3; i++) {
            right[i] *= scale;
            up[i] *= scale;
        }
        
        // Positions are kept in world coordinates, and the origin is subtracted here so the
        // vertices match the terrain's local frame.
        float x = posX - originX;
        float y = posY - originY;
        vertexData[0] = (float)(x - right[0] - up[0]);
        vertexData[1] = (float)(y - right[1] - up[1]);
        // Adding scale to z lifts the whole square by one half-height. When up is close to
        // vertical, the lower edge therefore rests near posZ and the marker stands above its
        // point.
        vertexData[2] = (float)(posZ - right[2] - up[2] + scale);
        vertexData[3] = (float)(x + right[0] + up[0]);
        vertexData[4] = (float)(y + right[1] + up[1]);
        vertexData[5] = (float)(posZ + right[2] + up[2] + scale);
        vertexData[6] = (float)(x - right[0] + up[0]);
        vertexData[7] = (float)(y - right[1] + up[1]);
        vertexData[8] = (float)(posZ - right[2] + up[2] + scale);
        // Vertex 3 repeats vertex 0 and vertex 5 repeats vertex 1. This gives triangles
        // (lower-left, upper-right, upper-left) and (lower-left, lower-right, upper-right).
        vertexData[9] = vertexData[0];
        vertexData[10] = vertexData[1];
        vertexData[11] = vertexData[2];
        vertexData[12] = (float)(x + right[0] - up[0]);
        vertexData[13] = (float)(y + right[1] - up[1]);
        vertexData[14] = (float)(posZ + right[2] - up[2] + scale);
        vertexData[15] = vertexData[3];
        vertexData[16] = vertexData[4];
        vertexData[17] = vertexData[5];
        
        // put writes from position 0 and moves the position to 18. Resetting the position lets GL
        // read from the start, and it also readies the buffer for the next draw's put.
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        // MapRenderer leaves back-face culling enabled after drawing the terrain. Turning it off
        // here lets the square show regardless of which way its triangles are wound.
        gl.glDisable(GL10.GL_CULL_FACE);
        
        // This resets the colour that MapRenderer set from its opacity, so the texture is drawn
        // untinted and at full alpha.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
        
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
    
    /**
     * Only the flag changes here. The upload itself happens on the GL thread during the next draw.
     */
    public final void invalidateTexture() {
        textureDirty = true;
    }
    
    /**
     * Scales the vector in place to unit length. If the squared length is 0.000001 or less (a
     * length of 0.001), the vector is left unchanged so that nothing is divided by a value near
     * zero.
     */
    static private void normalize(double[] vector) {
        double magnitudeSquared = 0.0;
        for(int i=0; i<vector.length; i++)
            magnitudeSquared += vector[i] * vector[i];
        if(magnitudeSquared > 0.000001) {
            double magnitude = Math.sqrt(magnitudeSquared);
            for(int i=0; i<vector.length; i++)
                vector[i] /= magnitude;
        }
    }
    
    // Variables
    
    public float posX, posY, posZ;
    private float originX, originY;
    
    private float[] vertexData; 
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    
    private Bitmap image;
    /**
     * This is a boxed Integer so that null can mark that no texture name has been generated yet.
     */
    private Integer textureId;
    private boolean textureDirty = false;
    
    // Scale the markers according to distance from the camera
    final static private float MARKER_SCALE = 0.015f;
}
