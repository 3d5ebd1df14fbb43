package com.lorveno.common.fragments;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Despite its name a view: the surface that shows the camera preview. The size chosen by the
 * camera fragment becomes the picture size, and the preview size too where the camera supports
 * it. The preview starts with the surface and stops when the surface goes away.
 */
public class FSCameraPreviewFragment extends SurfaceView implements SurfaceHolder.Callback {

	private Camera		mCamera;
	private Camera.Size	mSize;

	public FSCameraPreviewFragment(Context context, Camera camera, Camera.Size size) {
		super(context);
		mCamera = camera;
		mSize = size;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Without a size the camera keeps its own picture and preview sizes.
		if (mSize != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setPictureSize(mSize.width, mSize.height);
			List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
			// The preview size is set only when the camera lists it, since setParameters throws on
			// values the camera rejects. contains compares width and height.
			if (previewSizes != null && previewSizes.contains(mSize)) {
				params.setPreviewSize(mSize.width, mSize.height);
			}
			mCamera.setParameters(params);
		}

		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			// A failed setPreviewDisplay leaves the preview off; the failure is only printed.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// showCamera releases the old camera before it removes this view, so the camera may
		// already be gone here.
		try {
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
