/*
 * Maps Leanback player calls onto a YouTubePlayerView. Play, pause and seeks go to the view, and
 * position, duration and the playing state are read back from it.
 */
package it.gear.mobilereplica.tv.media.youtube;

import androidx.leanback.media.PlayerAdapter;

/**
 * Leanback {@link PlayerAdapter} over a {@link YouTubePlayerView}; the view's callbacks
 * are forwarded to {@link #getCallback()} by the activity that owns both.
 */
public class YouTubeWebViewPlayerAdapter extends PlayerAdapter {

	private static final long SEEK_STEP = 10000;

	private final YouTubePlayerView mPlayerView;

	public YouTubeWebViewPlayerAdapter(YouTubePlayerView playerView) {
		mPlayerView = playerView;
	}

	@Override
	public void play() {
		mPlayerView.play();
	}

	@Override
	public void pause() {
		mPlayerView.pause();
	}

	@Override
	public void fastForward() {
		// Moves ten seconds ahead, with no cap at the duration.
		seekTo(getCurrentPosition() + SEEK_STEP);
	}

	@Override
	public void rewind() {
		// Clamped at zero: from 4000 ms, rewind seeks to 0 rather than -6000.
		seekTo(Math.max(0, getCurrentPosition() - SEEK_STEP));
	}

	@Override
	public void seekTo(long positionInMs) {
		mPlayerView.seekTo(positionInMs);
	}

	@Override
	public boolean isPlaying() {
		// This flag is set on the main thread by the view's bridge, from the page's state events.
		return mPlayerView.isVideoPlaying;
	}

	@Override
	public long getCurrentPosition() {
		return mPlayerView.getCurrentPosition();
	}

	@Override
	public long getDuration() {
		return mPlayerView.getDuration();
	}
}
