package it.gear.mobilereplica.tv.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.leanback.media.PlaybackControlGlue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.List;

import it.gear.mobilereplica.utils.ExoPlayerMediaSource;

/**
 * Leanback playback glue over an ExoPlayer. It plays one media source, keeps the resume position
 * across {@link #reset()} and reports the end of the media and errors to a {@link PlayerListener}.
 */
public class MediaPlayerGlue extends PlaybackControlGlue {

	private static final String TAG = "MediaPlayerGlue";
	/**
	 * The milliseconds moved by one fast forward or rewind step: at 65 s a rewind lands at 55 s.
	 */
	private static final int SEEK_STEP = 10000;

	/**
	 * Notified when the media has been played to the end or the player fails.
	 */
	public interface PlayerListener {
		void onCompletionListener();

		void onErrorListener(ExoPlaybackException e);
	}

	protected SimpleExoPlayer mPlayer;
	private PlayerListener mPlayerListener;
	private Uri mMediaSourceUri;
	private String mTitle;
	private boolean mPrepared;
	/**
	 * C.TIME_UNSET makes ExoPlayer start at the default position until updateResumePosition saves
	 * a real one.
	 */
	private long mResumePosition = C.TIME_UNSET;
	private final Handler mHandler = new Handler();

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			// Reposts itself until enableProgressUpdating(false) removes it.
			mHandler.postDelayed(this, getUpdatePeriod());
		}
	};

	private final Player.Listener mListener = new Player.Listener() {
		@Override
		public void onPlaybackStateChanged(int state) {
			// mPrepared turns true once per media source, so the prepared callbacks fire only on
			// the first ready state, not after every buffering.
			if (state == Player.STATE_READY && !mPrepared) {
				mPrepared = true;
				List<PlayerCallback> callbacks = getPlayerCallbacks();
				if (callbacks != null) {
					for (PlayerCallback callback : callbacks)
						callback.onPreparedStateChanged(MediaPlayerGlue.this);
				}
			} else if (state == Player.STATE_ENDED && mPlayerListener != null) {
				mPlayerListener.onCompletionListener();
			}
			refresh();
		}

		@Override
		public void onIsPlayingChanged(boolean isPlaying) {
			refresh();
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {
			Log.e(TAG, "playback error", error);
			if (mPlayerListener != null)
				mPlayerListener.onErrorListener(error);
		}
	};

	public MediaPlayerGlue(Context context) {
		super(context, new int[] {PLAYBACK_SPEED_FAST_L0});
	}

	public void setTitle(String title) {
		mTitle = title;
		refresh();
	}

	public void setPlayerListener(PlayerListener listener) {
		mPlayerListener = listener;
	}

	/**
	 * Prepares the given media, from the resume position if one was saved.
	 */
	public void setMediaSource(Uri uri) {
		mMediaSourceUri = uri;
		mPrepared = false;
		if (mPlayer == null) {
			// The player is created lazily here, so the first call after reset() builds a new one.
			mPlayer = new SimpleExoPlayer.Builder(getContext()).build();
			mPlayer.addListener(mListener);
		}
		mPlayer.setMediaSource(ExoPlayerMediaSource.buildMediaSource(getContext(), uri, null), mResumePosition);
		mPlayer.prepare();
	}

	/**
	 * Saves the current position, so that the next {@link #setMediaSource(Uri)} starts from there.
	 */
	public void updateResumePosition() {
		if (mPlayer != null)
			mResumePosition = mPlayer.getCurrentPosition();
	}

	/**
	 * Releases the player; the media, the title and the resume position are kept.
	 */
	public void reset() {
		enableProgressUpdating(false);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	public void release() {
		reset();
		mPlayerListener = null;
	}

	/**
	 * Prepares the player again after an error, from where it stopped.
	 */
	public void onRetry() {
		if (mPlayer != null)
			mPlayer.prepare();
	}

	private void refresh() {
		// Before the controls row exists there is nothing to update.
		if (getControlsRow() == null)
			return;
		onMetadataChanged();
		onStateChanged();
		enableProgressUpdating(isMediaPlaying());
	}

	@Override
	public void enableProgressUpdating(boolean enable) {
		// Removing first keeps at most one progress runnable queued, however often refresh() runs.
		mHandler.removeCallbacks(mProgressRunnable);
		if (enable)
			mHandler.post(mProgressRunnable);
	}

	@Override
	public boolean isPrepared() {
		return mPrepared;
	}

	@Override
	public boolean hasValidMedia() {
		// False after reset() until setMediaSource creates the player again.
		return mPlayer != null && mMediaSourceUri != null;
	}

	@Override
	public boolean isMediaPlaying() {
		return mPlayer != null && mPlayer.getPlayWhenReady();
	}

	@Override
	public CharSequence getMediaTitle() {
		return mTitle;
	}

	@Override
	public CharSequence getMediaSubtitle() {
		return "";
	}

	@Override
	public int getMediaDuration() {
		// An unknown duration is reported as 0.
		return mPlayer == null || mPlayer.getDuration() == C.TIME_UNSET ? 0 : (int) mPlayer.getDuration();
	}

	@Override
	public Drawable getMediaArt() {
		return null;
	}

	@Override
	public long getSupportedActions() {
		return ACTION_PLAY_PAUSE | ACTION_REWIND | ACTION_FAST_FORWARD;
	}

	@Override
	public int getCurrentSpeedId() {
		return isMediaPlaying() ? PLAYBACK_SPEED_NORMAL : PLAYBACK_SPEED_PAUSED;
	}

	@Override
	public int getCurrentPosition() {
		return mPlayer == null ? 0 : (int) mPlayer.getCurrentPosition();
	}

	/**
	 * Plays; a fast forward or rewind speed moves the position by ten seconds first.
	 */
	@Override
	public void play(int speed) {
		if (mPlayer == null)
			return;
		// Rewind is clamped at 0: from 4 s it seeks to 0, not to -6 s.
		if (speed > PLAYBACK_SPEED_NORMAL)
			mPlayer.seekTo(mPlayer.getCurrentPosition() + SEEK_STEP);
		else if (speed < PLAYBACK_SPEED_PAUSED)
			mPlayer.seekTo(Math.max(0, mPlayer.getCurrentPosition() - SEEK_STEP));
		mPlayer.setPlayWhenReady(true);
	}

	@Override
	public void pause() {
		if (mPlayer != null)
			mPlayer.setPlayWhenReady(false);
	}
}
