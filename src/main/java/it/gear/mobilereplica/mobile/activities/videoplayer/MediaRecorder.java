/*
 * Either plays the video file named by OUTPUT_FILE_NAME or records one into it with the first
 * camera, depending on the MEDIA_MODE extra. In record mode the camera opens once the texture view
 * has a surface, from onResume or onSurfaceTextureAvailable, and its first capture session only
 * shows a preview. A tap prepares the recorder and rebuilds the session with the recorder's
 * surface added; recording starts when that session is configured, and the next tap stops it and
 * finishes. These callbacks share the camera, session, recorder and recording flag, and onPause
 * tears all of them down.
 */
package it.gear.mobilereplica.mobile.activities.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaPlayer;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaRecorder.OutputFormat;
import android.media.MediaRecorder.VideoEncoder;
import android.media.MediaRecorder.VideoSource;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import it.gear.mobilereplica.widgets.AutoFitTextureView;

/**
 * Records the video attachment of a page with the camera (extra MEDIA_MODE 0) into the file
 * OUTPUT_FILE_NAME, or plays that file back (MEDIA_MODE 1). A tap on the button starts the
 * recording, a second tap ends it. The result is RESULT_OK with the MEDIA_MODE extra once a video
 * has been recorded, or when one is played.
 */
public class MediaRecorder extends Activity implements TextureView.SurfaceTextureListener {

	private static final String TAG = "MediaRecorder";

	/**
	 * The path from the intent, both written by the recorder and played back.
	 */
	private String mOutputFile;
	private String mCameraId;
	private AutoFitTextureView mTextureView;
	private ImageButton mButton;
	private CameraDevice mCamera;
	private CameraCaptureSession mSession;
	/**
	 * Created for each recording in startRecording and released in closeCamera.
	 */
	private android.media.MediaRecorder mRecorder;
	/**
	 * Chosen in openCamera; it sizes both the preview buffer and the recorded video.
	 */
	private Size mVideoSize;
	private int mSensorOrientation;
	/**
	 * Set only once the recorder has started inside onConfigured; the button toggles on it.
	 */
	private boolean mRecording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than 1, including a missing extra, means record mode.
		int mode = getIntent().getIntExtra("MEDIA_MODE", 0);
		mOutputFile = getIntent().getStringExtra("OUTPUT_FILE_NAME");
		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		if (mode == 1) {
			// Set before playback, so leaving early or a playback error still returns RESULT_OK
			// with mode 1.
			setResult(RESULT_OK, new Intent().putExtra("MEDIA_MODE", 1));
			VideoView videoView = new VideoView(this);
			layout.addView(videoView, centered);
			setContentView(layout);
			videoView.setMediaController(new MediaController(this));
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "cannot play " + mOutputFile);
					finish();
					return true;
				}
			});
			videoView.setVideoPath(mOutputFile);
			videoView.start();
			return;
		}

		try {
			// With no camera, or if the list cannot be read, the activity finishes with the
			// default canceled result.
			String[] cameraIds = ((CameraManager) getSystemService(Context.CAMERA_SERVICE)).getCameraIdList();
			if (cameraIds.length == 0) {
				finish();
				return;
			}
			mCameraId = cameraIds[0];
		} catch (Exception e) {
			Log.e(TAG, "no camera", e);
			finish();
			return;
		}
		mTextureView = new AutoFitTextureView(this);
		layout.addView(mTextureView, centered);
		mButton = new ImageButton(this);
		mButton.setImageResource(android.R.drawable.ic_media_play);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled from the first tap until recording has started, so a
				// second tap cannot start it twice.
				if (mRecording)
					stopRecording();
				else
					startRecording();
			}
		});
		layout.addView(mButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Play mode creates no texture view and needs no camera.
		if (mTextureView == null)
			return;
		mTextureView.setSurfaceTextureListener(this);
		// When the surface already exists, the listener will not report it again, so the camera is
		// opened directly.
		if (mTextureView.isAvailable())
			openCamera();
	}

	@Override
	protected void onPause() {
		if (mRecording)
			stopRecording();
		// Releasing here frees the camera while paused; onResume opens it again.
		closeCamera();
		super.onPause();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		openCamera();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		configureTransform(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	private void openCamera() {
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			// the largest size up to 720p
			mVideoSize = null;
			// Keeps the widest recorder size no wider than 1280: from 1920x1080, 1280x720 and
			// 640x480 it picks 1280x720.
			for (Size size : map.getOutputSizes(android.media.MediaRecorder.class)) {
				if (size.getWidth() <= 1280 && (mVideoSize == null || size.getWidth() > mVideoSize.getWidth()))
					mVideoSize = size;
			}
			// Portrait swaps the ratio, so 1280x720 gives the view a 720:1280 shape.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				mTextureView.setAspectRatio(mVideoSize.getWidth(), mVideoSize.getHeight());
			else
				mTextureView.setAspectRatio(mVideoSize.getHeight(), mVideoSize.getWidth());
			// Before layout the view can report a zero size, which configureTransform skips.
			configureTransform(mTextureView.getWidth(), mTextureView.getHeight());
			// A null handler delivers these callbacks on the calling thread's looper.
			manager.openCamera(mCameraId, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					mCamera = camera;
					startSession(false);
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
					mCamera = null;
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					mCamera = null;
					finish();
				}
			}, null);
		} catch (Exception e) {
			Log.e(TAG, "cannot open the camera", e);
			finish();
		}
	}

	/**
	 * In landscape the frames come turned by a quarter and squeezed into the view: undo both.
	 */
	private void configureTransform(int width, int height) {
		Matrix matrix = new Matrix();
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		// Only at 90 or 270 degrees: for a 1920x1080 view, x is scaled by 1080/1920 = 0.5625 and y
		// by 1920/1080 ≈ 1.78 about the centre, then the image is turned back by 90 degrees.
		if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > 0 && height > 0) {
			matrix.postScale((float) height / width, (float) width / height, width / 2f, height / 2f);
			matrix.postRotate(rotation == Surface.ROTATION_90 ? -90 : 90, width / 2f, height / 2f);
		}
		mTextureView.setTransform(matrix);
	}

	/**
	 * Shows the preview, and when recording also feeds the recorder.
	 */
	private void startSession(final boolean record) {
		try {
			if (mSession != null) {
				// The old session is closed before a new one is built with a different set of
				// surfaces.
				mSession.close();
				mSession = null;
			}
			SurfaceTexture texture = mTextureView.getSurfaceTexture();
			// Matching the buffer to the video size keeps the preview frames the same shape as the
			// recorded ones.
			texture.setDefaultBufferSize(mVideoSize.getWidth(), mVideoSize.getHeight());
			// The recorder's surface is only valid after prepare, which startRecording calls
			// first.
			List<Surface> surfaces = record ? Arrays.asList(new Surface(texture), mRecorder.getSurface())
					: Arrays.asList(new Surface(texture));
			final CaptureRequest.Builder request = mCamera.createCaptureRequest(record ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
			for (Surface surface : surfaces)
				request.addTarget(surface);
			mCamera.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					// The camera may have been closed while the session was configuring, for
					// instance by onPause; in that case the session is not kept.
					if (mCamera == null)
						return;
					mSession = session;
					try {
						session.setRepeatingRequest(request.build(), null, null);
						// The recorder starts only after the repeating request is feeding its
						// surface, and only then does the button come back, showing pause.
						if (record) {
							mRecorder.start();
							mRecording = true;
							mButton.setImageResource(android.R.drawable.ic_media_pause);
							mButton.setEnabled(true);
						}
					} catch (Exception e) {
						Log.e(TAG, "cannot start the capture", e);
						finish();
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					Log.e(TAG, "capture session failed");
					finish();
				}
			}, null);
		} catch (Exception e) {
			Log.e(TAG, "cannot start the capture", e);
			finish();
		}
	}

	private void startRecording() {
		if (mCamera == null)
			return;
		// Re-enabled in onConfigured once recording has begun; any failure finishes the activity
		// instead.
		mButton.setEnabled(false);
		try {
			// A path without a parent throws here and ends in the catch, which finishes the
			// activity.
			new File(mOutputFile).getParentFile().mkdirs();
			mRecorder = new android.media.MediaRecorder();
			// MediaRecorder needs this order: sources, then output format, then file, sizes and
			// encoders, and prepare last.
			mRecorder.setAudioSource(AudioSource.MIC);
			mRecorder.setVideoSource(VideoSource.SURFACE);
			mRecorder.setOutputFormat(OutputFormat.MPEG_4);
			mRecorder.setOutputFile(mOutputFile);
			mRecorder.setVideoEncodingBitRate(5000000);
			mRecorder.setVideoFrameRate(30);
			mRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
			mRecorder.setVideoEncoder(VideoEncoder.H264);
			mRecorder.setAudioEncoder(AudioEncoder.AAC);
			// Rotation constants run from 0 to 3, so times 90 gives degrees: with a sensor at 90,
			// ROTATION_0 gives (90−0+360)%360 = 90 and ROTATION_90 gives 0.
			mRecorder.setOrientationHint((mSensorOrientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360);
			mRecorder.prepare();
			startSession(true);
		} catch (Exception e) {
			Log.e(TAG, "cannot record to " + mOutputFile, e);
			finish();
		}
	}

	private void stopRecording() {
		// Cleared first, so the onPause that follows finish does not stop the recorder again.
		mRecording = false;
		try {
			mRecorder.stop();
			// The record-mode result is set only when stop succeeds; otherwise the default
			// canceled result is returned.
			setResult(RESULT_OK, new Intent().putExtra("MEDIA_MODE", 0));
		} catch (RuntimeException e) {
			// stop() fails when nothing was recorded
			Log.e(TAG, "recording failed", e);
		}
		finish();
	}

	private void closeCamera() {
		// The session is closed before the camera, and the recorder it was feeding is released
		// last.
		if (mSession != null) {
			mSession.close();
			mSession = null;
		}
		if (mCamera != null) {
			mCamera.close();
			mCamera = null;
		}
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}
}
