package uk.ac.draviren.iGeology3D;

import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Simple matrix stack for use with OpenGL 1.1. Supports basic transformations,
 * along with simple operations used to copy the current matrix out for use with OpenGL.
 * 
 * All matrices are 4x4.
 * 
 */
 public final class MatrixStack {

	// Holds up to 32 4x4 matrices
	private float[] stack;
	
	// current position in the stack
	private int offset;
	
	// temp space for matrix math
	private float[] scratch;
	 
	/**
	 *  Constructor to initialized the matrix with the identity matrix.
	 */
	public MatrixStack() {
		
		// 32 matrices of 16 floats each. offset is the float index of the current matrix, always a
		// multiple of 16 from 0 to 496.
		stack = new float[32 * 16];
		
		/*
		 *  scratch space for matrix math. Having this here as a member field prevents
		 *  us having to allocate extra garbage every time we do a matrix operation.
		 */
		scratch = new float[2 * 16];

		/*
		 *  Start with identity matrix.
		 */
		loadIdentity();
	
	}
	
	/**
	 *  Sets the current matrix to a matrix representing a perspective
	 *  viewing frustum.
	 *  @param left	left plane
	 *  @param right right plane
	 *  @param bottom bottom plane
	 *  @param top top plane
	 *  @param near near plane
	 *  @param far far plane
	 */
	public final void frustum(float left, float right, float bottom, float top, float near, float far) {
		Matrix.frustumM(stack, offset, left, right, bottom, top, near, far);
	}
	
	public final void frustum(int left, int right, int bottom, int top, int near, int far) {
		// 16.16 fixed-point overloads divide each int by 65536, so 65536 is 1.0 and 98304 is 1.5.
		frustum(left * (1.0f / 65536.0f), right * (1.0f / 65536.0f), bottom * (1.0f / 65536.0f), top * (1.0f / 65536.0f), 
				near * (1.0f / 65536.0f), far * (1.0f / 65536.0f));
	}

	/**
	 *  Load the identity matrix as the current matrix.
	 */
	public final void loadIdentity() {
		Matrix.setIdentityM(stack, offset);
	}
	
	/**
	 * Set the current matrix to the specified matrix.
	 * @param m - the source matrix
	 * @param offset - the index into m where the source matrix begins.
	 */
	public final void setMatrixFrom(float[] m, int offset) {
		System.arraycopy(m, offset, stack, this.offset, 16);
	}
	
	/**
	 * Set the current matrix to the specified matrix.
	 * @param m - the source matrix
	 */
	public final void setMatrixFromBuffer(FloatBuffer m) {
		m.get(stack, offset, 16);
	}
	
	/**
	 * Set the current matrix to the specified 32bit fixed point matrix.
	 * @param m - the source matrix
	 * @param offset - the index into m where the source matrix begins.
	 */
	public final void setMatrixFromIntArray(int[] m, int offset) {
		for(int i = 0; i < 16; ++i) {
			stack[this.offset + i] = m[offset + i] * (1.0f / 65536.0f);
		}
	}
	
	/**
	 * Set the current matrix to the specified 32bit fixed point matrix.
	 * @param m - the source matrix.
	 */
	public final void setMatrixFromIntBuffer(IntBuffer m) {
		for(int i = 0; i < 16; ++i) {
			// Reads 16 values, advancing the buffer position by 16.
			stack[offset + i] = m.get() * (1.0f / 65536.0f);
		}
	}
	
	/**
	 * Multiply the current matrix by the specified matrix
	 * @param m - specified matrix
	 * @param offset - position into m where the second matrix begins
	 */
	public final void multiply(float[] m, int offset) {
		// The current matrix is copied out because multiplyMM must not write over its inputs. The
		// product is current * m. Callers must not pass scratch at offset 0, since the copy
		// overwrites it.
		System.arraycopy(stack, this.offset, scratch, 0, 16);
		Matrix.multiplyMM(stack, this.offset, scratch, 0, m, offset);
	}
	
	/**
	 * Multiply the current matrix by the specified matrix
	 * @param m - specified matrix
	 */
	public final void multiplyBuffer(FloatBuffer m) {
		// Uses the upper half of scratch because multiply overwrites the lower half. The buffer
		// position advances by 16.
		m.get(scratch, 16, 16);
		multiply(scratch, 16);
	}
	
	/**
	 * Multiply the current matrix by the specified 32bit fixed point matrix
	 * @param m - specified matrix
	 * @param offset - position into m where the second matrix begins
	 */
	public final void multiplyIntArray(int[] m, int offset) {
		for(int i = 0; i < 16; ++i) {
			scratch[16 + i] = m[offset + i] * (1.0f / 65536.0f);
		}
		multiply(scratch, 16);
	}

	/**
	 * Multiply the current matrix by the specified 32bit fixed point matrix
	 * @param m - specified matrix
	 */
	public final void multiplyIntBuffer(IntBuffer m) {
		for(int i = 0; i < 16; ++i) {
			scratch[16 + i] = m.get() * (1.0f / 65536.0f);
		}
		multiply(scratch, 16);
	}
		
	/**
	 * Sets the current matrix to a matrix representing an orthogonal      
	 * parallel viewing frustum
	 * @param left
	 * @param right
	 * @param bottom
	 * @param top
	 * @param near
	 * @param far
	 */
	public final void ortho(float left, float right, float bottom, float top, float near, float far) {
		Matrix.orthoM(stack, offset, left, right, bottom, top, near, far);
	}
	
	public final void ortho(int left, int right, int bottom, int top, int near, int far) {
		ortho(left * (1.0f / 65536.0f), right * (1.0f / 65536.0f), bottom * (1.0f / 65536.0f), top * (1.0f / 65536.0f), 
				near * (1.0f / 65536.0f), far * (1.0f / 65536.0f));
	}
	
	/**
	 * Pops the current matrix off the stack
	 */
	public final void pop() {
		// Bounds are checked before offset moves, so a failed pop or push leaves the stack
		// unchanged. Popping at offset 0 throws underflow.
		checkStackBounds(-1);
		advanceOffset(-1);
	}
	
	/**
	 * Copies top matrix of the stack
	 */
	public final void push() {
		checkStackBounds(1);
		// The new top starts as a copy of the old one. At offset 496, 496 + 16 + 16 > 512, so push
		// throws overflow.
		System.arraycopy(stack, offset, stack, offset + 16, 16);		
		advanceOffset(1);
	}
	
	/**
	 * Multiplies the current matrix by a rotation matrix
	 * @param angle - angle in degrees
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void rotate(float angle, float x, float y, float z) {
		// The rotation goes in scratch[0..16) and the current matrix in scratch[16..32). The
		// result is current * rotation, so the rotation applies to vertices first.
		Matrix.setRotateM(scratch, 0, angle, x, y, z);
		System.arraycopy(stack, offset, scratch, 16, 16);
		Matrix.multiplyMM(stack, offset, scratch, 16, scratch, 0);
	}

	public final void rotate(int angle, int x, int y, int z) {
		rotate(angle * (1.0f / 65536.0f), x * (1.0f / 65536.0f), y * (1.0f / 65536.0f), z * (1.0f / 65536.0f));
	}
	
	/**
	 * Multiplied the current matrix by a scaling matrix
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void scale(float x, float y, float z) {
		Matrix.scaleM(stack, offset, x, y, z);
	}

	public final void scale(int x, int y, int z) {
		scale(x * (1.0f / 65536.0f), y * (1.0f / 65536.0f), z * (1.0f / 65536.0f));
	}
	
	/**
	 * Multiplied the current matrix by a translation matrix
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void translate(float x, float y, float z) {
		Matrix.translateM(stack, offset, x, y, z);		
	}

	public final void translate(int x, int y, int z) {
		translate(x * (1.0f / 65536.0f), y * (1.0f / 65536.0f), z * (1.0f / 65536.0f));
	}

	/**
	 * Copy contents of top matrix on the stack into destination
	 * @param destination
	 */
	public final void getMatrix(float[] destination) {
		// destination needs at least 16 elements.
		System.arraycopy(stack, offset, destination, 0, 16);		
	}
	
	/**
	 * direction is +1 for push and -1 for pop.
	 */
	private void checkStackBounds(int direction) {
		int newOffset = offset + (direction * 16);
		if(newOffset < 0) {
			throw new IllegalArgumentException("stack underflow");
		}
		if(newOffset + 16 > stack.length) {
			throw new IllegalArgumentException("stack overflow");
		}		
	}
	
	private void advanceOffset(int direction) {
		offset += direction * 16;		
	}

}
