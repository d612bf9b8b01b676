/*
 * Shows the device camera's live preview on a SurfaceView. The camera is opened only once the
 * surface has reported its size in surfaceChanged and requestPreview has been called. Each of
 * these two events calls startPreviewIfReady, which releases any open camera and reopens it, so
 * every surface change restarts the preview. cancelPreview releases the camera.
 * chooseBestPreviewSize picks a preview size before a view is built.
 */
package uk.ac.draviren.iGeology3D;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set by surfaceChanged, not surfaceCreated, so the camera starts only once the surface has a
     * size.
     */
    private boolean surfaceReady;
    private boolean previewRequested;
    private Camera.Size previewSize;

    public CameraPreview(Context context, Camera.Size previewSize) {
    	super(context);
		this.camera = null;
		this.surfaceReady = false;
		this.previewRequested = false;
        this.holder = this.getHolder();
        // Push buffers are the surface type older Android versions require for camera preview.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.holder.addCallback(this);
        this.previewSize = previewSize;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        surfaceReady = true;
        startPreviewIfReady();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder1) {
        surfaceReady = false;
    }

    public final void requestPreview() {
        previewRequested = true;
        startPreviewIfReady();
    }

    private void startPreviewIfReady() {
        // Releasing first ensures a repeated surfaceChanged never holds two camera handles.
        releaseCamera();
        if(surfaceReady && previewRequested) {
            camera = openCamera();
            if(camera != null) {
                try {
                    camera.setPreviewDisplay(holder);
                	Camera.Parameters p = camera.getParameters();
                    // With a null size the camera keeps its default preview size.
                    if(previewSize != null) {
                        p.setPreviewSize(previewSize.width, previewSize.height);
                    }
                    p.setPictureFormat(ImageFormat.JPEG);
                	camera.setParameters(p);
                	camera.startPreview();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void cancelPreview() {
        previewRequested = false;
        releaseCamera();
    }

    private void releaseCamera() {
        if(camera != null) {
        	camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns null instead of throwing when Camera.open fails, for example when another app holds
     * the camera.
     */
    private static Camera openCamera() {
        Camera cam;
        try {
            cam = Camera.open();
        } catch(Exception e) {
            cam = null;           
        }
        return cam;
    }

    public static Camera.Size chooseBestPreviewSize(int minSize, int maxSize) {
    	// Swapped arguments are put back in order.
    	if(maxSize < minSize) {
    		int temp = minSize;
    		minSize = maxSize;
    		maxSize = temp;
    	}
    	
    	Camera cam = Camera.open();
    	Camera.Parameters param = cam.getParameters();
    	// Only the parameters are needed, so the camera is released at once.
    	cam.release();
    	
    	List<Camera.Size> sizes = param.getSupportedPreviewSizes();
    	if(sizes != null) {
        	int bestWidth = 0;
        	int bestHeight = 0;
        	Camera.Size bestSize = null;
        	// Keeps the largest-area size that passes the bounds check below. It returns null if
        	// no size passes.
        	for(Camera.Size s: sizes) {
        		int width = s.width;
        		int height = s.height;
        		int area = width * height;
        		if(area > bestWidth * bestHeight && width <= maxSize && height <= minSize) {
        			bestWidth = width;
        			bestHeight = height;
        			bestSize = s;
        		}
        	}
        	return bestSize;
    	} else {
    		return null;
    	}
    	
    }

}
