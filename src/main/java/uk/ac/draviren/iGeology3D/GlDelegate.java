/*
 * Sits between the renderer and its GL10 driver. Every call goes to the driver unchanged, and
 * calls that change a matrix are then replayed on one of three MatrixStack mirrors. glMatrixMode
 * chooses which mirror later matrix calls and copyMatrix use, in the same way it chooses the
 * driver's current matrix. The mirrors follow only the matrix calls made through this wrapper, so
 * a call made on the driver directly leaves them behind. Everything else, including every query,
 * is answered by the driver alone.
 */
package uk.ac.draviren.iGeology3D;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps the renderer's GL and forwards every call to it. Matrix calls are also applied to a
 * MatrixStack per matrix mode, so the current matrix can be read back with copyMatrix, which
 * OpenGL ES 1 cannot do itself.
 */
final class GlDelegate implements GL10 {

    /**
     * The driver that receives every call. Apart from the three matrix mirrors, the wrapper keeps
     * no GL state of its own.
     */
    private final GL10 gl;
    /**
     * There is one mirror per OpenGL ES 1 matrix mode. A push or pop in one mode therefore never
     * changes the depth of another mode, which matches the driver's separate stacks.
     */
    private final MatrixStack modelView = new MatrixStack();
    private final MatrixStack projection = new MatrixStack();
    private final MatrixStack texture = new MatrixStack();
    /**
     * Starts on modelView because GL_MODELVIEW is the matrix mode a new GL context starts in. Only
     * glMatrixMode changes it.
     */
    private MatrixStack current = modelView;

    GlDelegate(GL gl) {
        // The cast throws ClassCastException here, when the wrapper is built, if the GL given is
        // not a GL10, instead of failing on the first forwarded call.
        this.gl = (GL10)gl;
    }

    /**
     * Copies the current mode's matrix into the first 16 elements of matrix.
     */
    public void copyMatrix(float[] matrix) {
        // Reads whichever mirror glMatrixMode last chose. A caller that wants the modelview must
        // switch to GL_MODELVIEW first, as AppTestSupport.modelView does, and the mode stays
        // switched afterwards.
        current.getMatrix(matrix);
    }

    public void glMatrixMode(int mode) {
        // The driver is told first and the mirror is chosen second. GL_PROJECTION and GL_TEXTURE
        // each get their own mirror; any other value, GL_MODELVIEW included, selects modelView.
        gl.glMatrixMode(mode);
        switch(mode) {
            case GL10.GL_PROJECTION:
                current = projection;
                break;
            case GL10.GL_TEXTURE:
                current = texture;
                break;
            default:
                current = modelView;
                break;
        }
    }

    /**
     * Each matrix call runs on the driver first and on the current mirror second. If the driver
     * call throws, the mirror is never touched, so it does not take a step the driver did not
     * take.
     */
    public void glLoadIdentity() { gl.glLoadIdentity(); current.loadIdentity(); }
    public void glLoadMatrixf(float[] m, int offset) { gl.glLoadMatrixf(m, offset); current.setMatrixFrom(m, offset); }
    /**
     * The buffer overloads give the mirror a duplicate. A duplicate shares the caller's values but
     * has its own position, so reading the 16 values into the mirror never moves the position of
     * the buffer the caller passed in.
     */
    public void glLoadMatrixf(FloatBuffer m) { gl.glLoadMatrixf(m); current.setMatrixFromBuffer(m.duplicate()); }
    public void glLoadMatrixx(int[] m, int offset) { gl.glLoadMatrixx(m, offset); current.setMatrixFromIntArray(m, offset); }
    public void glLoadMatrixx(IntBuffer m) { gl.glLoadMatrixx(m); current.setMatrixFromIntBuffer(m.duplicate()); }
    /**
     * The mult variants apply the incoming matrix to the current mirror in the same order as the
     * driver call. Because the driver goes first, the two receive the same sequence of operations.
     */
    public void glMultMatrixf(float[] m, int offset) { gl.glMultMatrixf(m, offset); current.multiply(m, offset); }
    public void glMultMatrixf(FloatBuffer m) { gl.glMultMatrixf(m); current.multiplyBuffer(m.duplicate()); }
    public void glMultMatrixx(int[] m, int offset) { gl.glMultMatrixx(m, offset); current.multiplyIntArray(m, offset); }
    public void glMultMatrixx(IntBuffer m) { gl.glMultMatrixx(m); current.multiplyIntBuffer(m.duplicate()); }
    /**
     * Push and pop go to the driver's stack and to the current mirror together. This keeps each
     * mirror's depth in line with the driver's depth for that mode.
     */
    public void glPushMatrix() { gl.glPushMatrix(); current.push(); }
    public void glPopMatrix() { gl.glPopMatrix(); current.pop(); }
    /**
     * Translate, rotate and scale each pass the same arguments to the driver and to the mirror.
     * Each f and x pair does this with its own argument type.
     */
    public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); current.translate(x, y, z); }
    public void glTranslatex(int x, int y, int z) { gl.glTranslatex(x, y, z); current.translate(x, y, z); }
    public void glRotatef(float angle, float x, float y, float z) { gl.glRotatef(angle, x, y, z); current.rotate(angle, x, y, z); }
    public void glRotatex(int angle, int x, int y, int z) { gl.glRotatex(angle, x, y, z); current.rotate(angle, x, y, z); }
    public void glScalef(float x, float y, float z) { gl.glScalef(x, y, z); current.scale(x, y, z); }
    public void glScalex(int x, int y, int z) { gl.glScalex(x, y, z); current.scale(x, y, z); }
    /**
     * Frustum and ortho are applied to whichever mirror is current. They reach the projection
     * mirror only if glMatrixMode(GL_PROJECTION) was called before them.
     */
    public void glFrustumf(float left, float right, float bottom, float top, float near, float far) { gl.glFrustumf(left, right, bottom, top, near, far); current.frustum(left, right, bottom, top, near, far); }
    public void glFrustumx(int left, int right, int bottom, int top, int near, int far) { gl.glFrustumx(left, right, bottom, top, near, far); current.frustum(left, right, bottom, top, near, far); }
    public void glOrthof(float left, float right, float bottom, float top, float near, float far) { gl.glOrthof(left, right, bottom, top, near, far); current.ortho(left, right, bottom, top, near, far); }
    public void glOrthox(int left, int right, int bottom, int top, int near, int far) { gl.glOrthox(left, right, bottom, top, near, far); current.ortho(left, right, bottom, top, near, far); }

    // Every other call is only forwarded.
    public void glActiveTexture(int a0) { gl.glActiveTexture(a0); }
    public void glAlphaFunc(int a0, float a1) { gl.glAlphaFunc(a0, a1); }
    public void glAlphaFuncx(int a0, int a1) { gl.glAlphaFuncx(a0, a1); }
    public void glBindTexture(int a0, int a1) { gl.glBindTexture(a0, a1); }
    public void glBlendFunc(int a0, int a1) { gl.glBlendFunc(a0, a1); }
    public void glClear(int a0) { gl.glClear(a0); }
    public void glClearColor(float a0, float a1, float a2, float a3) { gl.glClearColor(a0, a1, a2, a3); }
    public void glClearColorx(int a0, int a1, int a2, int a3) { gl.glClearColorx(a0, a1, a2, a3); }
    public void glClearDepthf(float a0) { gl.glClearDepthf(a0); }
    public void glClearDepthx(int a0) { gl.glClearDepthx(a0); }
    public void glClearStencil(int a0) { gl.glClearStencil(a0); }
    public void glClientActiveTexture(int a0) { gl.glClientActiveTexture(a0); }
    public void glColor4f(float a0, float a1, float a2, float a3) { gl.glColor4f(a0, a1, a2, a3); }
    public void glColor4x(int a0, int a1, int a2, int a3) { gl.glColor4x(a0, a1, a2, a3); }
    public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) { gl.glColorMask(a0, a1, a2, a3); }
    public void glColorPointer(int a0, int a1, int a2, Buffer a3) { gl.glColorPointer(a0, a1, a2, a3); }
    public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) { gl.glCompressedTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { gl.glCompressedTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { gl.glCopyTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { gl.glCopyTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCullFace(int a0) { gl.glCullFace(a0); }
    public void glDeleteTextures(int a0, int[] a1, int a2) { gl.glDeleteTextures(a0, a1, a2); }
    public void glDeleteTextures(int a0, IntBuffer a1) { gl.glDeleteTextures(a0, a1); }
    public void glDepthFunc(int a0) { gl.glDepthFunc(a0); }
    public void glDepthMask(boolean a0) { gl.glDepthMask(a0); }
    public void glDepthRangef(float a0, float a1) { gl.glDepthRangef(a0, a1); }
    public void glDepthRangex(int a0, int a1) { gl.glDepthRangex(a0, a1); }
    public void glDisable(int a0) { gl.glDisable(a0); }
    public void glDisableClientState(int a0) { gl.glDisableClientState(a0); }
    /**
     * Draw calls use the driver's own matrices. What appears on screen therefore depends on the
     * driver's state, not on the mirrors.
     */
    public void glDrawArrays(int a0, int a1, int a2) { gl.glDrawArrays(a0, a1, a2); }
    public void glDrawElements(int a0, int a1, int a2, Buffer a3) { gl.glDrawElements(a0, a1, a2, a3); }
    public void glEnable(int a0) { gl.glEnable(a0); }
    public void glEnableClientState(int a0) { gl.glEnableClientState(a0); }
    public void glFinish() { gl.glFinish(); }
    public void glFlush() { gl.glFlush(); }
    public void glFogf(int a0, float a1) { gl.glFogf(a0, a1); }
    public void glFogfv(int a0, float[] a1, int a2) { gl.glFogfv(a0, a1, a2); }
    public void glFogfv(int a0, FloatBuffer a1) { gl.glFogfv(a0, a1); }
    public void glFogx(int a0, int a1) { gl.glFogx(a0, a1); }
    public void glFogxv(int a0, int[] a1, int a2) { gl.glFogxv(a0, a1, a2); }
    public void glFogxv(int a0, IntBuffer a1) { gl.glFogxv(a0, a1); }
    public void glFrontFace(int a0) { gl.glFrontFace(a0); }
    /**
     * Texture names are generated by the driver, which writes them into the caller's array or
     * buffer.
     */
    public void glGenTextures(int a0, int[] a1, int a2) { gl.glGenTextures(a0, a1, a2); }
    public void glGenTextures(int a0, IntBuffer a1) { gl.glGenTextures(a0, a1); }
    /**
     * Error codes come only from the driver. Nothing done to the mirrors is ever reported here.
     */
    public int glGetError() { return gl.glGetError(); }
    /**
     * Integer queries go straight to the driver and never consult the mirrors.
     */
    public void glGetIntegerv(int a0, int[] a1, int a2) { gl.glGetIntegerv(a0, a1, a2); }
    public void glGetIntegerv(int a0, IntBuffer a1) { gl.glGetIntegerv(a0, a1); }
    public String glGetString(int a0) { return gl.glGetString(a0); }
    public void glHint(int a0, int a1) { gl.glHint(a0, a1); }
    public void glLightModelf(int a0, float a1) { gl.glLightModelf(a0, a1); }
    public void glLightModelfv(int a0, float[] a1, int a2) { gl.glLightModelfv(a0, a1, a2); }
    public void glLightModelfv(int a0, FloatBuffer a1) { gl.glLightModelfv(a0, a1); }
    public void glLightModelx(int a0, int a1) { gl.glLightModelx(a0, a1); }
    public void glLightModelxv(int a0, int[] a1, int a2) { gl.glLightModelxv(a0, a1, a2); }
    public void glLightModelxv(int a0, IntBuffer a1) { gl.glLightModelxv(a0, a1); }
    public void glLightf(int a0, int a1, float a2) { gl.glLightf(a0, a1, a2); }
    public void glLightfv(int a0, int a1, float[] a2, int a3) { gl.glLightfv(a0, a1, a2, a3); }
    public void glLightfv(int a0, int a1, FloatBuffer a2) { gl.glLightfv(a0, a1, a2); }
    public void glLightx(int a0, int a1, int a2) { gl.glLightx(a0, a1, a2); }
    public void glLightxv(int a0, int a1, int[] a2, int a3) { gl.glLightxv(a0, a1, a2, a3); }
    public void glLightxv(int a0, int a1, IntBuffer a2) { gl.glLightxv(a0, a1, a2); }
    public void glLineWidth(float a0) { gl.glLineWidth(a0); }
    public void glLineWidthx(int a0) { gl.glLineWidthx(a0); }
    public void glLogicOp(int a0) { gl.glLogicOp(a0); }
    public void glMaterialf(int a0, int a1, float a2) { gl.glMaterialf(a0, a1, a2); }
    public void glMaterialfv(int a0, int a1, float[] a2, int a3) { gl.glMaterialfv(a0, a1, a2, a3); }
    public void glMaterialfv(int a0, int a1, FloatBuffer a2) { gl.glMaterialfv(a0, a1, a2); }
    public void glMaterialx(int a0, int a1, int a2) { gl.glMaterialx(a0, a1, a2); }
    public void glMaterialxv(int a0, int a1, int[] a2, int a3) { gl.glMaterialxv(a0, a1, a2, a3); }
    public void glMaterialxv(int a0, int a1, IntBuffer a2) { gl.glMaterialxv(a0, a1, a2); }
    public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) { gl.glMultiTexCoord4f(a0, a1, a2, a3, a4); }
    public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) { gl.glMultiTexCoord4x(a0, a1, a2, a3, a4); }
    public void glNormal3f(float a0, float a1, float a2) { gl.glNormal3f(a0, a1, a2); }
    public void glNormal3x(int a0, int a1, int a2) { gl.glNormal3x(a0, a1, a2); }
    public void glNormalPointer(int a0, int a1, Buffer a2) { gl.glNormalPointer(a0, a1, a2); }
    public void glPixelStorei(int a0, int a1) { gl.glPixelStorei(a0, a1); }
    public void glPointSize(float a0) { gl.glPointSize(a0); }
    public void glPointSizex(int a0) { gl.glPointSizex(a0); }
    public void glPolygonOffset(float a0, float a1) { gl.glPolygonOffset(a0, a1); }
    public void glPolygonOffsetx(int a0, int a1) { gl.glPolygonOffsetx(a0, a1); }
    /**
     * Pixels are read from the driver's framebuffer into the caller's buffer.
     */
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) { gl.glReadPixels(a0, a1, a2, a3, a4, a5, a6); }
    public void glSampleCoverage(float a0, boolean a1) { gl.glSampleCoverage(a0, a1); }
    public void glSampleCoveragex(int a0, boolean a1) { gl.glSampleCoveragex(a0, a1); }
    public void glScissor(int a0, int a1, int a2, int a3) { gl.glScissor(a0, a1, a2, a3); }
    public void glShadeModel(int a0) { gl.glShadeModel(a0); }
    public void glStencilFunc(int a0, int a1, int a2) { gl.glStencilFunc(a0, a1, a2); }
    public void glStencilMask(int a0) { gl.glStencilMask(a0); }
    public void glStencilOp(int a0, int a1, int a2) { gl.glStencilOp(a0, a1, a2); }
    public void glTexCoordPointer(int a0, int a1, int a2, Buffer a3) { gl.glTexCoordPointer(a0, a1, a2, a3); }
    public void glTexEnvf(int a0, int a1, float a2) { gl.glTexEnvf(a0, a1, a2); }
    public void glTexEnvfv(int a0, int a1, float[] a2, int a3) { gl.glTexEnvfv(a0, a1, a2, a3); }
    public void glTexEnvfv(int a0, int a1, FloatBuffer a2) { gl.glTexEnvfv(a0, a1, a2); }
    public void glTexEnvx(int a0, int a1, int a2) { gl.glTexEnvx(a0, a1, a2); }
    public void glTexEnvxv(int a0, int a1, int[] a2, int a3) { gl.glTexEnvxv(a0, a1, a2, a3); }
    public void glTexEnvxv(int a0, int a1, IntBuffer a2) { gl.glTexEnvxv(a0, a1, a2); }
    public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { gl.glTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    /**
     * Texture parameters go only to the driver. A test proxy wrapped by this class can count these
     * calls on their way through.
     */
    public void glTexParameterf(int a0, int a1, float a2) { gl.glTexParameterf(a0, a1, a2); }
    public void glTexParameterx(int a0, int a1, int a2) { gl.glTexParameterx(a0, a1, a2); }
    public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { gl.glTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    public void glVertexPointer(int a0, int a1, int a2, Buffer a3) { gl.glVertexPointer(a0, a1, a2, a3); }
    /**
     * The viewport is kept only by the driver, so copyMatrix never includes the viewport
     * transform.
     */
    public void glViewport(int a0, int a1, int a2, int a3) { gl.glViewport(a0, a1, a2, a3); }
}
