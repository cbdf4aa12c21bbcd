/*
 * Plays one Issue's YouTube video full screen in a web-view player, wiring the player view, an
 * adapter and a playback control fragment together. onCreate reads the URL and an "Issue" bundle
 * from the intent, gives the adapter to the fragment, loads the id taken after the URL's last
 * slash, and registers a callback that relays player events to the adapter's callback and fades
 * out a video-format overlay once the duration arrives. Remote keys go through dispatchKeyEvent to
 * seek, toggle play or close. On Lollipop and later a MediaSession publishes the title, cover art
 * and a fixed paused state from onStart and onPause, and onDestroy releases it.
 */
package it.gear.mobilereplica.mobile.activities.videoplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tv.media.youtube.TvPlayer;
import it.gear.mobilereplica.tv.media.youtube.YouTubePlaybackSupportFragment;
import it.gear.mobilereplica.tv.media.youtube.YouTubePlayerView;
import it.gear.mobilereplica.tv.media.youtube.YouTubeWebViewPlayerAdapter;
import it.gear.mobilereplica.utils.Common;

import java.io.File;

public class YoutubeWebViewPlayerActivity extends FragmentActivity {
    private YouTubePlayerView mPlayer;
    private YouTubeWebViewPlayerAdapter mYouTubeWebViewPlayerAdapter;
    private YouTubePlaybackSupportFragment mYoutubePlaybackSupportFragment;
    private ImageView mLoadingOverlay;
    private ProgressBar mLoadingProgressBar;
    private ImageView mPortraitVideoFormatOverlay, m4_3VideoFormatOverlay, mMayFormat4_3Overlay;
    private View mVideoProgressView;
    /**
     * Decoded lazily by the chrome client on its first request, then returned on every later
     * request.
     */
    private Bitmap mDefaultVideoPoster;
    private Issue mIssue;
    private TvPlayer.Callback mCallback;
    /**
     * Cover bytes decoded in onCreate; stays null when there is no issue or cover, or the bytes
     * don't decode, and updateMetadata then omits the art.
     */
    private Bitmap thumb;
    /**
     * Created only on Lollipop and later, so every use below sits behind the same SDK check.
     */
    private MediaSession mediaSession = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.youtube_tv_activity);
        // Keeps the display awake during playback; onStop clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String url = getIntent().getStringExtra("YOUTUBEURL");
        Bundle extras=getIntent().getBundleExtra("YTDataBundle");
        // The bundle extra has to be present, but the Issue inside it may be missing, which is why
        // the cover decode below checks for null.
        mIssue = extras.getParcelable("Issue");
        if (mIssue != null && mIssue.getCover() != null){
            thumb= BitmapFactory.decodeByteArray(mIssue.getCover(), 0,mIssue.getCover().length);
        }

        mPlayer = findViewById(R.id.youtube_view);
        // The adapter wraps the player view and must exist before the fragment receives it.
        mYouTubeWebViewPlayerAdapter = new YouTubeWebViewPlayerAdapter(mPlayer);

        mYoutubePlaybackSupportFragment = (YouTubePlaybackSupportFragment) getSupportFragmentManager().findFragmentById(R.id.youtube_tv_fragment);
        // The issue and the adapter are handed over before initialize() runs.
        mYoutubePlaybackSupportFragment.setIssue(mIssue);
        mYouTubeWebViewPlayerAdapter.setProgressUpdatingEnabled(true);
        mYoutubePlaybackSupportFragment.setYouTubeWebViewPlayerAdapter(mYouTubeWebViewPlayerAdapter);
        mYoutubePlaybackSupportFragment.initialize();

        mLoadingOverlay = findViewById(R.id.tv_overlay);
        mLoadingProgressBar = findViewById(R.id.progress_bar_youtube_loading);
        mPortraitVideoFormatOverlay = findViewById(R.id.video_format_portrait_overlay);
        m4_3VideoFormatOverlay = findViewById(R.id.video_format_4_3_overlay);
        mMayFormat4_3Overlay = findViewById(R.id.may_format_4_3_portrait_overlay);

        // Supplies the poster and the loading view the web view shows for HTML5 video.
        mPlayer.setWebChromeClient(new WebChromeClient() {
            public Bitmap getDefaultVideoPoster() {
                if (mDefaultVideoPoster == null) {
                    // Prefers loaderImage.webp in the app's files directory and falls back to the
                    // bundled drawable when that file is missing or fails to decode.
                    String path = getFilesDir().getAbsolutePath() + File.separator + "loaderImage.webp";
                    File file = new File(path);
                    if (file.exists()) {
                        mDefaultVideoPoster = BitmapFactory.decodeFile(path);
                        if (mDefaultVideoPoster == null) {
                            mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.loadertv);
                        }
                    } else {
                        mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.loadertv);
                    }
                }
                return mDefaultVideoPoster;
            }

            public View getVideoLoadingProgressView() {
                if (mVideoProgressView == null) {
                    LayoutInflater inflater = LayoutInflater.from(YoutubeWebViewPlayerActivity.this);
                    // Inflated once with no parent and reused on later calls.
                    mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
                }
                return mVideoProgressView;
            }
        });
        mPlayer.loadVideo(url.substring(url.lastIndexOf("/") + 1));
        mPlayer.mVolume = 1.0f;
        // Relays player events to the adapter's callback so the fragment's controls track the web
        // player.
        mCallback = new TvPlayer.Callback() {
            @Override
            public void onError() {
            }

            @Override
            public void onPaused() {
                // Pause and resume both report a play-state change; the callback reads the new
                // state back from the adapter.
                mYouTubeWebViewPlayerAdapter.getCallback().onPlayStateChanged(mYouTubeWebViewPlayerAdapter);
            }

            @Override
            public void onResumed() {
                mYouTubeWebViewPlayerAdapter.getCallback().onPlayStateChanged(mYouTubeWebViewPlayerAdapter);
            }

            @Override
            public void onCompleted() {
                // Reaching the end of the video closes the activity.
                finish();
            }

            @Override
            public void onPageLoaded() {
                // The fragment's view can still be null here, hence the check before moving focus
                // to it.
                if(mYoutubePlaybackSupportFragment.getView()!=null)
                    mYoutubePlaybackSupportFragment.getView().requestFocus();
            }

            @Override
            public void onPositionChanged() {
                mYouTubeWebViewPlayerAdapter.getCallback().onCurrentPositionChanged(mYouTubeWebViewPlayerAdapter);
            }

            @Override
            public void onReceivedDuration() {
                mYouTubeWebViewPlayerAdapter.getCallback().onDurationChanged(mYouTubeWebViewPlayerAdapter);
                // The arrival of a duration is taken as the sign that the video is ready, so the
                // loading image and spinner are hidden here.
                mLoadingOverlay.setVisibility(View.GONE);
                mLoadingProgressBar.setVisibility(View.GONE);

                // Build the animation for hiding the view.
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setInterpolator(new AccelerateInterpolator());
                // The fade waits 1500 ms and then runs for 1000 ms, so an overlay stays fully
                // opaque for 1.5 s and disappears at about 2.5 s, when the end listener sets it to
                // GONE.
                animation.setStartOffset(1500);
                animation.setDuration(1000);
                AnimationSet animationSet = new AnimationSet(false);
                animationSet.addAnimation(animation);

                // Play a animation overlay for one second when the player starts to show which video format the video has.
                if (mIssue.getDescription().contains("Video format 4:3")) {
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            m4_3VideoFormatOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            m4_3VideoFormatOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    m4_3VideoFormatOverlay.setAnimation(animationSet);
                } else if (mIssue.getDescription().contains("Video format PORTRAIT")) {
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mPortraitVideoFormatOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mPortraitVideoFormatOverlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mPortraitVideoFormatOverlay.setAnimation(animationSet);
                }
            }
        };
        // The web view is made inert to touch, clicks and zoom, so control comes only from the key
        // handling below and the fragment.
        mPlayer.registerCallback(mCallback);
        mPlayer.clearFocus();
        mPlayer.getSettings().setBuiltInZoomControls(false);
        mPlayer.getSettings().setDisplayZoomControls(false);
        mPlayer.setOnTouchListener(null);
        mPlayer.setClickable(false);
        mPlayer.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The session callback is empty, so it overrides no transport commands; the flags let
            // the session receive media buttons and transport controls.
            mediaSession = new MediaSession(this, getPackageName());
            mediaSession.setCallback(new MediaSession.Callback() {
            });
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops player events from reaching this activity while it is torn
        // down.
        mPlayer.unregisterCallback(mCallback);
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Seeking acts on key down. The media fast-forward and rewind keys also call tickle() on
        // the fragment, which the D-pad arrows skip, and down events then continue to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        mYouTubeWebViewPlayerAdapter.fastForward();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        mYoutubePlaybackSupportFragment.tickle();
                        mYouTubeWebViewPlayerAdapter.fastForward();
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        mYouTubeWebViewPlayerAdapter.rewind();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        mYoutubePlaybackSupportFragment.tickle();
                        mYouTubeWebViewPlayerAdapter.rewind();
                        break;
                }
        }
        // Every key-up is consumed by the return true below, whichever key it is, so no up event
        // reaches super.
        if (event.getAction() == KeyEvent.ACTION_UP){
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Play and pause toggle on the player's own isVideoPlaying flag.
                    if (mPlayer.isVideoPlaying) {
                        mYouTubeWebViewPlayerAdapter.pause();
                    } else {
                        mYouTubeWebViewPlayerAdapter.play();
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // The first Back only hides a visible controls overlay; a Back press with the
                    // overlay hidden stops playback and closes the activity.
                    if (mYoutubePlaybackSupportFragment.isControlsOverlayVisible()) {
                        mYoutubePlaybackSupportFragment.hideControlsOverlay(true);
                    } else {
                        // The callback is removed before pausing so the pause produces no onPaused
                        // relay during shutdown.
                        mPlayer.unregisterCallback(mCallback);
                        mPlayer.isVideoStarted = false;
                        mPlayer.pause();
                        finish();
                    }
                    break;
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The session is told "paused" before the player itself is paused, and the player is
        // paused only if it was playing.
        updatePlaybackState();
        if (mPlayer.isVideoPlaying) {
            mPlayer.isVideoStarted = false;
            mPlayer.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //request audiofocus
        Common.requestAudioFocus(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // onStart can run several times per instance, so the session is activated only if it
            // is not active already.
            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }
        }

        updateMetadata();
        updatePlaybackState();
    }

    private void updatePlaybackState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The state is always STATE_PAUSED, with an unknown position and speed 1, whatever the
            // player is really doing.
            PlaybackState.Builder PBstate = new PlaybackState.Builder().setActions(getAvailableActions());
            PBstate.setState(PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1);
            mediaSession.setPlaybackState(PBstate.build());
        }
    }

    private void updateMetadata() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaMetadata.Builder data = new MediaMetadata.Builder();
            // The title comes from the issue; the art is added only if the cover decoded.
            data.putString(MediaMetadata.METADATA_KEY_TITLE, mIssue.getIssueTitle());
            if (thumb != null){
                data.putBitmap(MediaMetadata.METADATA_KEY_ART, thumb);
            }
            mediaSession.setMetadata(data.build());
        }
    }

    /**
     * Get the set of actions to be exposed to the remote end.
     *
     * @return the bit flags for the available actions.
     */
    private long getAvailableActions() {
        // Play/pause, play-from-media-id and play-from-search are OR-ed into a single mask; no
        // seek or stop action is advertised.
        long actions =
                PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackState.ACTION_PLAY_FROM_SEARCH;

        return actions;
    }
}
