/*
 * Plays one YouTube video in a WebView. loadVideo loads a page built from HTML with the video id
 * substituted in. The page's script creates the player, starts it when ready and calls back
 * through the Bridge object registered as TvPlayer. The Bridge posts every event to the main
 * thread, where it updates position, duration and the playing flags and then notifies each
 * registered callback. Controls travel the other way, as script calls evaluated on the page's
 * player object.
 */
package it.gear.mobilereplica.tv.media.youtube;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView that plays a YouTube video through the IFrame API and relays the player's events
 * to the registered {@link TvPlayer.Callback}s.
 */
public class YouTubePlayerView extends WebView implements TvPlayer {

	/**
	 * The page polls once a second while the player state is 1 and reports the current time in
	 * seconds; each state change also carries the duration in seconds.
	 */
	private static final String HTML = "<!DOCTYPE html><html><head>"
			+ "<style>body{margin:0;background:#000}#player{position:absolute;width:100%;height:100%}</style></head>"
			+ "<body><div id=\"player\"></div><script src=\"https://www.youtube.com/iframe_api\"></script><script>"
			+ "var player;"
			+ "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{videoId:'{videoId}',"
			+ "playerVars:{autoplay:1,controls:0,rel:0,fs:0,modestbranding:1,iv_load_policy:3},"
			+ "events:{onReady:function(){TvPlayer.onReady();player.playVideo();},"
			+ "onStateChange:function(e){TvPlayer.onStateChange(e.data,player.getDuration());},"
			+ "onError:function(){TvPlayer.onError();}}});"
			+ "setInterval(function(){if(player.getPlayerState&&player.getPlayerState()==1)TvPlayer.onPosition(player.getCurrentTime());},1000);}"
			+ "</script></body></html>";

	/**
	 * Public flags read by the adapter; isVideoStarted stays true from the first playing state
	 * until the next loadVideo.
	 */
	public boolean isVideoPlaying;
	public boolean isVideoStarted;
	/**
	 * Range 0 to 1, sent to the page once, at onReady, as a volume from 0 to 100.
	 */
	public float mVolume = 1.0f;
	/**
	 * Milliseconds, taken from the last poll or seekTo; 0 until either happens.
	 */
	private long mPosition;
	private long mDuration;
	private final List<Callback> mCallbacks = new ArrayList<>();

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		addJavascriptInterface(new Bridge(), "TvPlayer");
	}

	/**
	 * Loads the player page for the given YouTube video id; the video starts when the player is ready.
	 */
	public void loadVideo(String videoId) {
		// Reset so that the first playing state of the new video fires onReceivedDuration again.
		isVideoStarted = false;
		loadDataWithBaseURL("https://www.youtube.com", HTML.replace("{videoId}", videoId), "text/html", "utf-8", null);
	}

	@Override
	public void play() {
		evaluateJavascript("player.playVideo()", null);
	}

	@Override
	public void pause() {
		evaluateJavascript("player.pauseVideo()", null);
	}

	@Override
	public void seekTo(long positionMs) {
		mPosition = positionMs;
		// The player takes seconds, so 12500 ms becomes player.seekTo(12.5,true). mPosition is set
		// first so getCurrentPosition shows the target before the next poll.
		evaluateJavascript("player.seekTo(" + positionMs / 1000f + ",true)", null);
	}

	@Override
	public long getCurrentPosition() {
		return mPosition;
	}

	@Override
	public long getDuration() {
		return mDuration;
	}

	@Override
	public void registerCallback(Callback callback) {
		mCallbacks.add(callback);
	}

	@Override
	public void unregisterCallback(Callback callback) {
		mCallbacks.remove(callback);
	}

	/** Called by the page's script on a background thread: each event is handed to the main thread. */
	private class Bridge {

		@JavascriptInterface
		public void onReady() {
			post(new Runnable() {
				@Override
				public void run() {
					evaluateJavascript("player.setVolume(" + (int) (mVolume * 100) + ")", null);
					// Iterating over a copy lets a callback register or unregister without
					// disturbing the loop.
					for (Callback callback : new ArrayList<>(mCallbacks))
						callback.onPageLoaded();
				}
			});
		}

		@JavascriptInterface
		public void onStateChange(final int state, final double duration) {
			post(new Runnable() {
				@Override
				public void run() {
					// YT.PlayerState: 0 ended, 1 playing, 2 paused
					mDuration = (long) (duration * 1000);
					// Read before the flags change, so the check below knows whether playing had
					// already started before this event.
					boolean started = isVideoStarted;
					// Other states, such as buffering, leave both flags as they are and reach no
					// callback.
					if (state == 1)
						isVideoPlaying = isVideoStarted = true;
					else if (state == 0 || state == 2)
						isVideoPlaying = false;
					for (Callback callback : new ArrayList<>(mCallbacks)) {
						// Fires only on the first playing state after loadVideo. For example,
						// states 1, 2, 1 give onReceivedDuration once, onResumed twice and
						// onPaused once.
						if (state == 1 && !started)
							callback.onReceivedDuration();
						if (state == 1)
							callback.onResumed();
						else if (state == 2)
							callback.onPaused();
						else if (state == 0)
							callback.onCompleted();
					}
				}
			});
		}

		@JavascriptInterface
		public void onPosition(final double seconds) {
			post(new Runnable() {
				@Override
				public void run() {
					// Converts the page's seconds to milliseconds: 7.25 becomes 7250.
					mPosition = (long) (seconds * 1000);
					for (Callback callback : new ArrayList<>(mCallbacks))
						callback.onPositionChanged();
				}
			});
		}

		@JavascriptInterface
		public void onError() {
			post(new Runnable() {
				@Override
				public void run() {
					for (Callback callback : new ArrayList<>(mCallbacks))
						callback.onError();
				}
			});
		}
	}
}
