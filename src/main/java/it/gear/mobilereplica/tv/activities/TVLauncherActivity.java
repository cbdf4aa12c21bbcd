/*
 * Reuses the shared splash activity for TV, swapping in the full-HD splash image and requesting
 * audio focus each time the activity starts.
 */
package it.gear.mobilereplica.tv.activities;

import android.os.Bundle;
import android.widget.ImageView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.utils.Common;

/**
 * Splash activity for TV.
 */
public class TVLauncherActivity extends SplashActivity {
	
	@Override
	public void setTheme(int resId) {
		super.setTheme(resId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate, so the lookup sees the content the superclass set up, which
		// must contain splash_image.
		ImageView splashView = (ImageView) findViewById(R.id.splash_image);
		splashView.setImageResource(R.drawable.splash_fullhd);
	}

	@Override
	protected void onStart() {
		super.onStart();
        Common.requestAudioFocus(getApplicationContext());
	}
}
