/*
 * Plays the video whose path arrives as the "VIDEO_PATH" string extra in a VrVideoView, with a
 * SeekBar for scrubbing and a close button. onCreate and onNewIntent both pass the Intent to
 * handleIntent, which parses the path and starts an AsyncTask that loads the video. If parsing or
 * loading throws, a toast is shown and the activity finishes. The nested event listener toggles
 * the shared isPaused flag on taps, sizes the seek bar once loading succeeds and moves its thumb
 * on each new frame. Lifecycle callbacks pause and resume rendering and carry position, duration
 * and pause state across recreation.
 */
package it.gear.mobilereplica.mobile.activities.videoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import it.gear.mobilereplica.base.R;

public class GvrVideoPlayer extends Activity {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String STATE_IS_PAUSED = "isPaused";
    private static final String STATE_PROGRESS_TIME = "progressTime";
    private static final String STATE_VIDEO_DURATION = "videoDuration";

    private SeekBar mVideoSeekBar;
    private VrVideoView mVrVideoWidgetView;
    /**
     * Shared by the tap handler, onPause and state restore; onPause sets it true and onResume
     * leaves it unchanged, so the first tap after returning calls playVideo.
     */
    private boolean isPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on during playback
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.gvr_video_player);

        mVideoSeekBar = findViewById(R.id.video_seek_bar);
        mVrVideoWidgetView = findViewById(R.id.gvr_video_player);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mVrVideoWidgetView.setEventListener(new GvrVideoEventListener());
        mVrVideoWidgetView.setFullscreenButtonEnabled(false);
        mVrVideoWidgetView.setDisplayMode(2);

        handleIntent(getIntent());

        mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // onNewFrame and state restore also call setProgress, which reaches here with
                // fromUser false, so only drags by the user trigger a seek.
                if(fromUser){
                    mVrVideoWidgetView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new Intent so later getIntent calls return it, then loads its path into the
        // same view.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(STATE_PROGRESS_TIME, mVrVideoWidgetView.getCurrentPosition());
        outState.putLong(STATE_VIDEO_DURATION, mVrVideoWidgetView.getDuration());
        outState.putBoolean(STATE_IS_PAUSED, isPaused);

        super.onSaveInstanceState(outState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        long progressTime = savedInstanceState.getLong(STATE_PROGRESS_TIME);
        mVrVideoWidgetView.seekTo(progressTime);

        long videoDuration = savedInstanceState.getLong(STATE_VIDEO_DURATION);
        // The saved long values are narrowed to int for the SeekBar, which works in the same units
        // as seekTo and getCurrentPosition, so a dragged position maps straight back onto the
        // video.
        mVideoSeekBar.setMax((int) videoDuration);
        mVideoSeekBar.setProgress((int) progressTime);
        isPaused = savedInstanceState.getBoolean(STATE_IS_PAUSED);

        // Only the paused case is re-applied here; a playing state gets no explicit call.
        if (isPaused) {
            mVrVideoWidgetView.pauseVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rendering is paused together with the activity and resumed in onResume, and the flag is
        // set so the tap handler's next toggle starts playback.
        mVrVideoWidgetView.pauseRendering();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVrVideoWidgetView.resumeRendering();
    }

    @Override
    protected void onDestroy() {
        // The widget is shut down before super.onDestroy, and the keep-screen-on flag added in
        // onCreate is cleared.
        mVrVideoWidgetView.shutdown();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    private void handleIntent(Intent intent) {

        try {
            // If reading or parsing the path throws, the catch below posts a toast and finish
            // through the view.
            Uri fileUri = Uri.parse(intent.getStringExtra("VIDEO_PATH"));

            // Default widget options are passed along with the parsed Uri.
            VrVideoView.Options options = new VrVideoView.Options();

            new VideoLoaderTask().execute(Pair.create(fileUri, options));
        }catch (Exception e){
            mVrVideoWidgetView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            GvrVideoPlayer.this,
                            getString(R.string.error_loading_video),
                            Toast.LENGTH_LONG)
                            .show();
                    finish();
                }
            });
            e.printStackTrace();
        }
    }

    private class VideoLoaderTask extends AsyncTask<Pair<Uri, VrVideoView.Options>, Void, Boolean> {

        @SafeVarargs
        @Override
        protected final Boolean doInBackground(Pair<Uri, VrVideoView.Options>... params) {
            try {
                // Only the first pair is read; this runs on a background thread, so the error
                // toast and finish are posted to the view instead of being run here.
                mVrVideoWidgetView.loadVideo(params[0].first, params[0].second);
            } catch (Exception e) {
                mVrVideoWidgetView.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                GvrVideoPlayer.this,
                                getString(R.string.error_loading_video),
                                Toast.LENGTH_LONG)
                                .show();
                        finish();
                    }
                });
                e.printStackTrace();
            }
            return true;
        }
    }

    private class GvrVideoEventListener extends VrVideoEventListener {
        @Override
        public void onClick() {
            // Each tap on the view toggles between playVideo and pauseVideo, and the flag flips to
            // match.
            if (isPaused) {
                mVrVideoWidgetView.playVideo();
            } else {
                mVrVideoWidgetView.pauseVideo();
            }
            isPaused = !isPaused;
        }

        @Override
        public void onCompletion() {
            // A boolean resource decides whether the player closes by itself when the video ends.
            if (getResources().getBoolean(R.bool.close_video_player_on_complete)) {
                finish();
            }

        }

        @Override
        public void onLoadSuccess() {
            // The bar's maximum is set once the video has loaded, since the duration is read from
            // the loaded video.
            mVideoSeekBar.setMax((int) mVrVideoWidgetView.getDuration());
        }

        @Override
        public void onLoadError(String errorMessage) {
            try {
                // Load errors reported here are only logged; unlike failures thrown by loadVideo,
                // they show no toast and do not finish the activity.
                Log.d("--GRV--", errorMessage);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onNewFrame() {
            // Moves the thumb on every frame; this arrives with fromUser false, so it does not
            // seek.
            mVideoSeekBar.setProgress((int) mVrVideoWidgetView.getCurrentPosition());
        }
    }
}
