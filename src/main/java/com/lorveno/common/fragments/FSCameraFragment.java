/*
 * Lets the user take a photo with the device camera or pick one from the gallery, saves it as a
 * JPEG in the app cache, and sends it to a square-crop activity. On confirm, it trims the saved
 * file to a centred square and passes its path to the host activity. showCamera opens and
 * configures the camera on each resume, and onPause releases it. mIsTakingImage chooses between
 * the live preview and the captured image with retake and confirm buttons. Captured and picked
 * images both go through setBitmapAsCurrent, which, when a cache directory exists, sets
 * mCurrentImagePath and switches to confirmation mode.
 */
package com.lorveno.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorveno.common.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FSCameraFragment extends Fragment implements Camera.PictureCallback {
	private static final String				DEBUG_TAG					= "MakePhotoActivity";
	private static final String				TEMP_FILENAME				= "Android_Post_Image_Temp";
	public static final String				CAMERA_SIZE_ARGUMENT		= "camera_size";
	public static final String				IMAGE_URL					= "image_url";
	public static final int					REQUEST_CODE_CROP_IMAGE		= 3;
	/**
	 * Request code for the gallery picker; onActivityResult branches only on this code.
	 */
	final int								SELECT_PHOTO				= 100;

	private Camera							mCamera;
	private FSCameraPreviewFragment			mPreview					= null;
	/**
	 * -1 means no camera facing that way was found; the flip button shows only when both ids are
	 * found.
	 */
	private int								mFrontFacingCameraId		= -1;
	private int								mRearFacingCameraId			= -1;

	/**
	 * Path of the cache JPEG being previewed or confirmed; null while a new picture is being
	 * taken.
	 */
	private String							mCurrentImagePath			= null;

	// state properties
	private boolean							mIsTakingImage				= false;
	private boolean							mIsShowingRearCamera		= true;

	// controls
	private Button							btnCamera					= null;
	private Button							btnCameraFlip				= null;
	private Button							btnConfirm					= null;
	private Button							btnAlbum					= null;
	private Button							btnRetake					= null;
	private ImageView						imgPreview					= null;
	private FrameLayout						imgCamera					= null;

	/**
	 * Size chosen by showCamera; onPictureTaken crops to its height, so it must be set before a
	 * picture is taken.
	 */
	private Camera.Size						mCameraSize					= null;

	private FSCameraFragmentInterface		mDelegate					= null;
	/**
	 * Target picture height in pixels for scoring camera sizes; defaults to 1200.
	 */
	private int								mDesiredImageSize;

	public interface FSCameraFragmentInterface {
		public void FSCameraFragment_userDidSelectPhoto(String imagePath);
	}

	/**
	 * Populate the layout with the camera picker controls
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.camera_fragment,
				container, false);
		if (layout == null) {
			return null;
		}
		
		// camera UI
		btnCamera = (Button) layout.findViewById(R.id.activity_camera_button_camera);
		btnCameraFlip = (Button) layout
				.findViewById(R.id.button_camera_flip);
		btnConfirm = (Button) layout
				.findViewById(R.id.activity_camera_button_confirm);
		btnAlbum = (Button) layout
				.findViewById(R.id.activity_camera_button_album);
		btnRetake = (Button) layout
				.findViewById(R.id.activity_camera_button_retake);
		imgPreview = (ImageView) layout
				.findViewById(R.id.activity_camera_image_preview);
		imgCamera = (FrameLayout) layout
				.findViewById(R.id.activity_camera_frag_container);

		btnCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		btnCameraFlip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flipCamera();
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		btnAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAlbum();
			}
		});

		// retake
		btnRetake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retakePicture();
			}
		});
		
		// On recreation, reads back what onSaveInstanceState wrote; otherwise starts in capture
		// mode with the rear camera.
		if (savedInstanceState != null) {
			mCurrentImagePath = savedInstanceState.getString("imagePath");

			mDesiredImageSize = savedInstanceState
					.getInt(FSCameraFragment.CAMERA_SIZE_ARGUMENT);

			mIsTakingImage = savedInstanceState.getBoolean("isTakingImage");
			
			mIsShowingRearCamera = savedInstanceState.getBoolean("isShowingRearCamera");
		} else {
			mIsTakingImage = true;
			mIsShowingRearCamera = true;

			Bundle args = getArguments();
			if (args != null) {
				mDesiredImageSize = args.getInt(CAMERA_SIZE_ARGUMENT);
				// getInt returns 0 for a missing key, so both a missing value and an explicit 0
				// fall back to 1200.
				if (mDesiredImageSize == 0) {
					mDesiredImageSize = 1200;
				}

				// A URI passed in skips the camera: it is decoded, saved and sent to cropping
				// right away.
				Uri imagePath = args.getParcelable(IMAGE_URL);
				if (imagePath != null) {
					// has image
					processSelectedImage(imagePath);
				}
			} else {
				mDesiredImageSize = 1200;
			}
		}

		// detect available cameras
		mFrontFacingCameraId = findFrontFacingCamera();
		mRearFacingCameraId = findRearFacingCamera();

		return layout;
	}

	/**
	 * Save the state of the view
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("imagePath", mCurrentImagePath);
		
		savedInstanceState.putBoolean("isTakingImage", mIsTakingImage);
		savedInstanceState.putBoolean("isShowingRearCamera", mIsShowingRearCamera);
		
		savedInstanceState.putInt(CAMERA_SIZE_ARGUMENT, mDesiredImageSize);
	}

	/**
	 * The host activity must implement FSCameraFragmentInterface
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity is cast directly, so a host that does not implement the interface throws
		// ClassCastException here.
		mDelegate = (FSCameraFragmentInterface) getActivity();
	}

	/**
	 * Update the view to show the camera (or confirmation) UI
	 */
	private void setTakingPicture(boolean takingPicture) {
		if (takingPicture) {
			btnCamera.setVisibility(View.VISIBLE);
			btnCamera.setEnabled(true);
			btnAlbum.setVisibility(View.VISIBLE);

			btnRetake.setVisibility(View.INVISIBLE);
			btnConfirm.setVisibility(View.INVISIBLE);
			imgPreview.setVisibility(View.INVISIBLE);

			imgCamera.setVisibility(View.VISIBLE);

			if (mFrontFacingCameraId >= 0 && mRearFacingCameraId >= 0) {
				btnCameraFlip.setVisibility(View.VISIBLE);
			} else {
				btnCameraFlip.setVisibility(View.INVISIBLE);
			}
		} else {
			btnCamera.setVisibility(View.INVISIBLE);
			btnCameraFlip.setVisibility(View.INVISIBLE);
			btnAlbum.setVisibility(View.INVISIBLE);

			btnRetake.setVisibility(View.VISIBLE);
			btnConfirm.setVisibility(View.VISIBLE);
			imgPreview.setVisibility(View.VISIBLE);

			imgCamera.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// display camera viewer
		showCamera();

		// show selected bitmap
		if (mCurrentImagePath != null) {
			// has selected image

			Bitmap bmp = BitmapFactory.decodeFile(mCurrentImagePath);
			imgPreview.setImageBitmap(bmp);

		}
	}

	private void showCamera() {
		// clear the camera controls
		if (mCamera != null) {
			// Releasing the old camera first lets flipCamera reopen one with the other facing; the
			// old preview view goes with it.
			mCamera.release();
			mCamera = null;

			imgCamera.removeAllViews();
		}

		int cameraId;
		// Picks the camera matching mIsShowingRearCamera; if that facing is absent the id stays -1
		// and only a toast appears.
		if (mIsShowingRearCamera && mRearFacingCameraId >= 0) {
			cameraId = mRearFacingCameraId;
		} else if (mIsShowingRearCamera == false
				&& mFrontFacingCameraId >= 0) {
			cameraId = mFrontFacingCameraId;
		} else {
			cameraId = -1;
		}

		// no matching camera available
		if (cameraId < 0) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.no_camera),
					Toast.LENGTH_LONG).show();
			return;
		}

		mCamera = Camera.open(cameraId);
		mCamera.setDisplayOrientation(90);

		// save closest size to desired
		Camera.Parameters camParameters = mCamera.getParameters();
		List<Camera.Size> pictureSizes = camParameters.getSupportedPictureSizes();

		// abort if no supported picture sizes
		if (pictureSizes == null) {
			// Returning here skips the preview and the UI mode update.
			return;
		}

		// pick the size closest to the desired height, preferring squarish
		// non-square ones (via a score system)
		int score = -100000;// Initial score is a big bad one
		// find the highest
		for (Camera.Size result : pictureSizes) {
			// The score is 50 times height/width minus the gap from the desired height; with 1200
			// desired, 1600x1200 scores 37 (37.5 truncated) and 1280x960 scores -202, so the first
			// wins. Square sizes are never chosen, ties keep the earlier size, and if nothing
			// qualifies mCameraSize keeps its old value.
			int curDistanceFromDesired = Math.abs(mDesiredImageSize
					- result.height);
			double curRatioOfSquare = (double) result.height
					/ (double) result.width;

			int curScore = (int) ((50 * curRatioOfSquare) - (1 * curDistanceFromDesired));

			if (curScore > score && curRatioOfSquare != 1) {
				mCameraSize = result;
				score = curScore;
			}
		}

		// set auto focus if possible
		List<String> focusModes = camParameters.getSupportedFocusModes();
		// Continuous picture focus is applied only when the device lists it; otherwise the
		// parameters are not written back.
		if (focusModes != null
				&& focusModes
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			camParameters
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(camParameters);
		}

		// Create our Preview view and add it to the camera container.
		mPreview = new FSCameraPreviewFragment(getActivity(), mCamera,
				mCameraSize);
		imgCamera.addView(mPreview);

		// In confirmation mode the camera stays open but its preview is stopped; retakePicture
		// starts it again.
		if (mIsTakingImage == false) {
			mCamera.stopPreview();
		}

		setTakingPicture(mIsTakingImage);
	}

	public int findFrontFacingCamera() {
		int cameraId = -1;

		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			// Returns the first front-facing index, or -1 if there is none.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				Log.d(DEBUG_TAG, "Camera found");
				cameraId = i;
				break;
			}
		}

		return cameraId;
	}
	
	public int findRearFacingCamera() {
		int cameraId = -1;
		// Search for the rear facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				Log.d(DEBUG_TAG, "Camera found");
				cameraId = i;
				break;
			}
		}

		return cameraId;
	}

	@Override
	public void onPause() {
		// Removes the preview and releases the camera on every pause; showCamera opens it again in
		// onResume.
		if (mPreview != null) {
			imgCamera.removeView(mPreview);
			mPreview = null;
		}
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		super.onPause();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		// Receives JPEG bytes, because this fragment is passed as the JPEG callback of
		// takePicture.
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		// rotate image to portrait
		if (bmp.getWidth() > bmp.getHeight()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);
		}

		// crop to a square from the top-left corner
		bmp = Bitmap.createBitmap(bmp, 0, 0, mCameraSize.height,
				mCameraSize.height);

		setBitmapAsCurrent(bmp);

		// open crop operation
		cropImage(mCurrentImagePath);
	}

	private void cropImage(String imagePath) {
		Intent intent = new Intent(getActivity(), CropImage.class);
		// The crop activity reads these extras; aspectX and aspectY of 1 ask for a square crop.
		intent.putExtra("image-path", imagePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	private void setBitmapAsCurrent(Bitmap bmp) {
		// save to file
		File cacheFile = getActivity().getCacheDir();
		if (cacheFile != null) {
			// Every image uses the same cache file name, so each new capture or pick overwrites
			// the last one.
			mCurrentImagePath = cacheFile.getPath() + "/" + TEMP_FILENAME;
			FileOutputStream out;
			try {
				out = new FileOutputStream(mCurrentImagePath);
				// A failed write is only printed, and mCurrentImagePath still points at the file.
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			imgPreview.setImageBitmap(bmp);

			// Stops the preview and switches to confirmation mode; when getCacheDir returns null,
			// neither the path nor the mode changes.
			if (mCamera != null) {
				mCamera.stopPreview();
			}
			mIsTakingImage = false;
			setTakingPicture(false);
		}
	}

	private void takePicture() {
		if (mCamera == null) {
			return;
		}
		// Stays disabled until setTakingPicture(true) re-enables it, so a second shot cannot start
		// mid-capture.
		btnCamera.setEnabled(false);
		mCamera.takePicture(null, null, this);
	}

	private void flipCamera() {
		
		mIsShowingRearCamera = !mIsShowingRearCamera;
		
		// Reopens with the other facing; if that camera is missing, a toast shows and no camera
		// stays open.
		showCamera();
	}

	// retake picture
	private void retakePicture() {
		// Clearing the path stops onResume from reloading the discarded image.
		mCurrentImagePath = null;

		mIsTakingImage = true;
		// Resumes the preview on the same open camera, if one is open.
		if (mCamera != null) {
			mCamera.startPreview();
		}
		setTakingPicture(mIsTakingImage);
	}

	private void openAlbum() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	private void processSelectedImage(Uri selectedImage) {
		try {
			InputStream imageStream = getActivity().getContentResolver()
					.openInputStream(selectedImage);

			// get metadata only
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bmp = null;
			if (imageStream != null) {
				bmp = BitmapFactory.decodeStream(imageStream, null, options);

				try {
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// get bitmap
			int width = 1200;
			int height = 1200;
			// Sample size for a 1200x1200 limit, e.g. a 5000x3000 image gets 8 and decodes at
			// 625x375.
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			
			imageStream = getActivity().getContentResolver()
					.openInputStream(selectedImage);
			if (imageStream != null) {
				bmp = BitmapFactory.decodeStream(imageStream, null, options);

				try {
					imageStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			setBitmapAsCurrent(bmp);

			// open crop operation
			cropImage(mCurrentImagePath);
		} catch (FileNotFoundException e) {
			// A URI that cannot be opened is only logged, and the current state is kept.
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
			case SELECT_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = imageReturnedIntent.getData();
	
					// get the file stats
					processSelectedImage(selectedImage);
				}
				break;
		}
	}

	private void confirm() {
		// square the image
		Bitmap bmp = BitmapFactory.decodeFile(mCurrentImagePath);
		int height = bmp.getHeight();
		int width = bmp.getWidth();
		if (height > width) {
			// portrait
			int yOffset = (height - width) / 2;
			bmp = Bitmap.createBitmap(bmp, 0, yOffset, width, width);
		} else {
			// landscape
			int xOffset = (width - height) / 2;
			bmp = Bitmap.createBitmap(bmp, xOffset, 0, height, height);
		}

		// save to file
		FileOutputStream out;
		try {
			// Overwrites the same cache file, so the delegate receives the path of the squared
			// image.
			out = new FileOutputStream(mCurrentImagePath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mDelegate != null) {
			mDelegate.FSCameraFragment_userDidSelectPhoto(mCurrentImagePath);
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		// Each pass doubles the factor and halves both sides until both fit, so the result is a
		// power of two, or 1 if the image already fits; 5000x3000 into 1200x1200 goes 2, 4, then
		// 8, since 1250 still exceeds 1200.
		int inSampleSize = 1;

		// double the sample size until the halved image fits the requested
		// bounds
		while (height > reqHeight || width > reqWidth) {
			inSampleSize *= 2;
			height /= 2;
			width /= 2;
		}

		return inSampleSize;
	}
}
