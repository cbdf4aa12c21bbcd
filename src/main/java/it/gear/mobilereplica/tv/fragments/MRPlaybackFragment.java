/*
 * Plays an issue's video in a leanback VideoFragment driven by VideoMediaPlayerGlue, taking the
 * issue from the "VideoIssue" parcelable extra. onResume sets the glue's source and host and
 * starts playback once it is prepared. onPause saves the position and pauses unless the activity
 * is in picture-in-picture, onStop resets the glue and onDestroy releases it. A player error shows
 * an error page with a retry button, whose dismiss broadcast calls the glue's onRetry, and
 * completion finishes the activity.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.leanback.app.VideoFragment;
import androidx.leanback.app.VideoFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlaybackException;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.PlaybackOverlayActivity;
import it.gear.mobilereplica.tv.media.MediaPlayerGlue;
import it.gear.mobilereplica.tv.media.VideoMediaPlayerGlue;
import it.gear.mobilereplica.utils.MRConstants;

/*
 * Video fragment
 */
@SuppressWarnings("deprecation")
public class MRPlaybackFragment extends VideoFragment implements MediaPlayerGlue.PlayerListener {
    public static final String TAG = "--MRPlaybackFragment--";
    private VideoMediaPlayerGlue mMediaPlayerGlue;
    /**
     * Created once with the fragment and attached to the glue again on each loadVideo.
     */
    final VideoFragmentGlueHost mHost = new VideoFragmentGlueHost(this);
    
    /**
     * Handles the error page's dismiss broadcast; the glue is created in loadVideo before the
     * player listener that can show that page is set.
     */
    private BroadcastReceiver mRetryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mMediaPlayerGlue.onRetry();
		}
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	    // Request audio focus for playback
	    int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {}
			},
			// Use the media stream.
			AudioManager.STREAM_MUSIC,
			// Request permanent focus.
			AudioManager.AUDIOFOCUS_GAIN);
		if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){		
			Log.w(TAG, "video player cannot obtain audio focus!");
		}        
        setBackgroundType(BG_LIGHT);
        // Registered in onCreate and unregistered in onDestroy, so retries keep working across
        // pause and resume.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRetryReceiver, new IntentFilter("ERROR_DIALOG_DISMISSED_EVENT"));
    }
   
	@Override
	public void onResume() {
		super.onResume();
		// loadVideo reuses an existing glue and sets the source again on each resume;
		// playWhenReady then plays at once or waits until the glue is prepared.
		loadVideo();
		playWhenReady(mMediaPlayerGlue);
	}

	@Override
	public void onPause() {
		if (mMediaPlayerGlue != null && mMediaPlayerGlue.isMediaPlaying()) {
			// On N and later, picture-in-picture mode keeps playing while the activity is paused;
			// below N that mode does not exist, so the position is always saved and playback
			// paused.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				boolean isPipMode = PlaybackOverlayActivity.supportsPictureInPicture(getActivity()) &&
						getActivity().isInPictureInPictureMode();
				if(!isPipMode){
					mMediaPlayerGlue.updateResumePosition();
                    mMediaPlayerGlue.pause();
				}              
            }
			else{
				mMediaPlayerGlue.updateResumePosition();
                mMediaPlayerGlue.pause();
			}			
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// The glue is reset here but kept, so the next onResume reuses it; it is released only in
		// onDestroy.
		super.onStop();		
		if (mMediaPlayerGlue != null) {
			mMediaPlayerGlue.reset();
        }
	}

	@Override
	public void onDestroy() {
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRetryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		if (mMediaPlayerGlue != null) {
			mMediaPlayerGlue.release();
        }
	}
	
	private void loadVideo(){
		try{
			if (mMediaPlayerGlue == null) mMediaPlayerGlue = new VideoMediaPlayerGlue(getActivity());
			Issue issue = getActivity().getIntent().getParcelableExtra("VideoIssue");
			if(issue != null){
				// A VIDEO render style plays the downloaded file, built from the app PDF folder
				// path followed by the file name; any other style streams from the issue URI.
				String videoUrl = issue.getRenderStyle() == MRConstants.RenderStyle.VIDEO ? PDFController.getInstance().getAppPdfFolderPath(getActivity(), issue.getPdfFileName()) + issue.getPdfFileName() : issue.getUri();
				mMediaPlayerGlue.setTitle(issue.getIssueTitle());
		        mMediaPlayerGlue.setMediaSource(Uri.parse(videoUrl));
		        mMediaPlayerGlue.setHost(mHost);
		        mMediaPlayerGlue.setPlayerListener(this);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Start playback if already prepared, otherwise queue it up */
    static void playWhenReady(PlaybackGlue glue) {
        // If the glue is not prepared yet, a callback is added that plays as soon as the prepared
        // state turns true; it stays registered afterwards.
        if (glue.isPrepared()) {
            glue.play();
        } else {
            glue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPreparedStateChanged(PlaybackGlue glue) {
                    if (glue.isPrepared()) {
                        glue.play();
                    }
                }
                @Override
                public void onPlayStateChanged(PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                }
                @Override
                public void onPlayCompleted(PlaybackGlue glue) {
                	
                }
            });
        }
    }

	@Override
	public void onCompletionListener() {
		// Finishing the activity at the end of playback closes the player screen.
		getActivity().finish();
	}

	@Override
	public void onErrorListener(ExoPlaybackException error) {
		// The error page is placed over the playback controls dock with a retry label, and
		// dismissing it triggers mRetryReceiver.
		Utils.showErrorFragment(getActivity(), getString(R.string.connection_problem_message), getString(R.string.retry), R.id.playback_controls_dock);
	}
    
}
