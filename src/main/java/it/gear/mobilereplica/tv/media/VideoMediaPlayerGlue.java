/*
 * Adds a video surface to the ExoPlayer glue: when its host offers a surface holder, the glue
 * listens for it and hands it to the player. The surface and the player can appear in either
 * order. So both surfaceCreated and setMediaSource attach the held surface, whichever of them runs
 * second.
 */
package it.gear.mobilereplica.tv.media;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.SurfaceHolderGlueHost;

/**
 * {@link MediaPlayerGlue} for video: shows the picture on the surface of its host (the VideoFragment).
 */
public class VideoMediaPlayerGlue extends MediaPlayerGlue {

	private SurfaceHolder mSurfaceHolder;

	public VideoMediaPlayerGlue(Activity activity) {
		super(activity);
	}

	@Override
	protected void onAttachedToHost(PlaybackGlueHost host) {
		super.onAttachedToHost(host);
		// Other hosts get no surface callback, so this class gives the player no surface with
		// them.
		if (host instanceof SurfaceHolderGlueHost) {
			((SurfaceHolderGlueHost) host).setSurfaceHolderCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					mSurfaceHolder = holder;
					if (mPlayer != null)
						mPlayer.setVideoSurfaceHolder(holder);
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Clears only the stored holder; the player is left as it is.
					mSurfaceHolder = null;
				}
			});
		}
	}

	@Override
	public void setMediaSource(Uri uri) {
		super.setMediaSource(uri);
		// The parent's setMediaSource may have just built a new player, which has no surface yet.
		if (mSurfaceHolder != null)
			mPlayer.setVideoSurfaceHolder(mSurfaceHolder);
	}
}
