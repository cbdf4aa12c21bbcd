// Stand-in for VrVideoView of the Google VR SDK, which no registry serves. Written from the app's
// caller, GvrVideoPlayer (inflated in its layout as R.id.gvr_video_player). It renders nothing:
// it checks that the video can be read, reads its duration and keeps the playback state
// (play, pause, seek, position), reporting to its VrVideoEventListener on the main thread.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A 360 degree video player view. The stand-in plays a clock instead of the video.
 */
public class VrVideoView extends FrameLayout {

	/**
	 * A frame every 100 ms here; the real view reports onNewFrame for each rendered frame, far
	 * more often.
	 */
	private static final long FRAME_INTERVAL = 100;

	/** How the video is encoded; only the defaults are used. */
	public static class Options {
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private VrVideoEventListener mListener;
	private long mDuration;
	private long mPosition;
	private long mStartTime;
	private boolean mPlaying;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!mPlaying) {
				return;
			}
			if (mDuration > 0 && getCurrentPosition() >= mDuration) {
				pauseVideo();
				if (mListener != null) mListener.onCompletion();
				return;
			}
			if (mListener != null) mListener.onNewFrame();
			mHandler.postDelayed(this, FRAME_INTERVAL);
		}
	};

	public VrVideoView(Context context) {
		this(context, null);
	}

	public VrVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) mListener.onClick();
			}
		});
	}

	public void setEventListener(VrVideoEventListener listener) {
		mListener = listener;
	}

	/** The stand-in has no fullscreen button. */
	public void setFullscreenButtonEnabled(boolean enabled) {
	}

	/** The stand-in shows every mode the same way. */
	public void setDisplayMode(int mode) {
	}

	/**
	 * Opens the video (a content or file URI, or a plain path) to check it can be read, reads its
	 * duration and starts playing. The listener hears onLoadSuccess or onLoadError on the main thread.
	 */
	public void loadVideo(Uri uri, Options options) {
		try {
			InputStream in = uri.getScheme() == null ? new FileInputStream(new File(uri.getPath()))
					: getContext().getContentResolver().openInputStream(uri);
			in.close();
		} catch (IOException | RuntimeException e) {
			final String message = "Cannot read " + uri + ": " + e.getMessage();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) mListener.onLoadError(message);
				}
			});
			return;
		}
		long duration = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.getScheme() == null) {
				retriever.setDataSource(uri.getPath());
			} else {
				retriever.setDataSource(getContext(), uri);
			}
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (value != null) duration = Long.parseLong(value);
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// not a video the platform can read: the duration stays unknown
		}
		final long loadedDuration = duration;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDuration = loadedDuration;
				mPosition = 0;
				playVideo();
				if (mListener != null) mListener.onLoadSuccess();
			}
		});
	}

	public void playVideo() {
		if (mPlaying) {
			return;
		}
		mPlaying = true;
		mStartTime = SystemClock.uptimeMillis();
		mHandler.post(mFrame);
	}

	public void pauseVideo() {
		mPosition = getCurrentPosition();
		mPlaying = false;
		mHandler.removeCallbacks(mFrame);
	}

	public void seekTo(long position) {
		mPosition = position;
		mStartTime = SystemClock.uptimeMillis();
	}

	/** The position in milliseconds. */
	public long getCurrentPosition() {
		long position = mPosition + (mPlaying ? SystemClock.uptimeMillis() - mStartTime : 0);
		return mDuration > 0 ? Math.min(position, mDuration) : position;
	}

	/** The duration in milliseconds, 0 while unknown. */
	public long getDuration() {
		return mDuration;
	}

	/** Stops rendering, which pauses the video. */
	public void pauseRendering() {
		pauseVideo();
	}

	/** The video stays paused until it is played again. */
	public void resumeRendering() {
	}

	public void shutdown() {
		pauseVideo();
		mHandler.removeCallbacksAndMessages(null);
	}
}
