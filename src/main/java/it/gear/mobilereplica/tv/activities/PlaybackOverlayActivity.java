/*
 * Hosts video playback on TV with the activity_playback layout and keeps the screen awake from
 * onCreate until onStop. Three seconds after creation, the TV logo is given a fade-out animation
 * and hidden. Utils.playVideo starts this activity for any render style other than YouTube,
 * passing the issue as a Parcelable extra under VIDEO.
 */
package it.gear.mobilereplica.tv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import androidx.core.os.BuildCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;

/**
 * Activity for video playback.
 */
public class PlaybackOverlayActivity extends Activity {
    
    /**
     * Key of the extra that holds the Parcelable issue to play.
     */
    public static final String VIDEO = "VideoIssue";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        
        // keep the screen on during playback
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        // The fade waits 1000 ms after the animation starts and then lasts 1000 ms, going from
        // fully opaque to transparent.
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        final AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeOut);

        final ImageView mLogoTv = findViewById(R.id.logo_tv_vimeo);

        // fade out and hide the logo after a delay
        new android.os.Handler().postDelayed(
            new Runnable() {
                // Runs 3000 ms after onCreate on the thread that created the Handler, which is the
                // UI thread here.
                public void run() {
                    mLogoTv.setAnimation(animation);
                    mLogoTv.setVisibility(View.GONE);
                }
            },
            3000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

    	// Replaces the stored intent so later getIntent calls see the newest request rather than
    	// the one that first started the activity.
    	setIntent(intent);
    }

    /**
     * Check if current device support PictureInPicture (PiP)
     */
    public static boolean supportsPictureInPicture(Context context) {

        // True only on API 24 or later when the device also declares the picture-in-picture
        // feature; both conditions must hold.
        return BuildCompat.isAtLeastN() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

	@Override
	protected void onStart() {

		super.onStart();
        Common.requestAudioFocus(getApplicationContext());
	}
    
	@Override
	protected void onStop() {

		// remove keep screen on
        Window window = getWindow();
        // Clearing the flag when the activity stops lets the screen sleep again once playback is
        // no longer visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onStop();
	}
}
