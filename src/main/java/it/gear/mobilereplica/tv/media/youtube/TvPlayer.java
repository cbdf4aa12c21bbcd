package it.gear.mobilereplica.tv.media.youtube;

/**
 * A player driven by the TV playback controls, which reports its events to {@link Callback}s.
 */
public interface TvPlayer {

	/**
	 * Player events, called on the main thread.
	 */
	interface Callback {
		void onError();

		void onPaused();

		void onResumed();

		void onCompleted();

		void onPageLoaded();

		void onPositionChanged();

		void onReceivedDuration();
	}

	void play();

	void pause();

	/**
	 * Positions here, and the values of getCurrentPosition and getDuration, are in milliseconds.
	 */
	void seekTo(long positionMs);

	long getCurrentPosition();

	long getDuration();

	void registerCallback(Callback callback);

	void unregisterCallback(Callback callback);
}
