/*
 * Launch screen. It flags notification launches, sends TV builds to TVLauncherActivity, picks a
 * splash image by screen size and copies the configuration. It then schedules the user-data lookup
 * after two seconds and records a PauseTime timestamp. In-app purchases are set up when enabled.
 * The screen stays open until a CLOSE_ACTIVITY broadcast finishes it.
 */
package it.gear.mobilereplica.mobile.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.CopyConfiguration;
import it.gear.mobilereplica.tv.activities.TVLauncherActivity;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.Objects;

public class SplashActivity extends FragmentActivity {

	protected boolean active = true;

	/**
	 * Unregisters itself and clears the field, so onStop and onDestroy skip a second unregister.
	 */
	private BroadcastReceiver closeActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				unregisterReceiver(closeActivity);
				closeActivity = null;
			} catch (Exception e) {
				e.getMessage();
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Launched from a notification
		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				// A "mrid" extra equal to "MobileReplica" marks the launch as coming from a
				// notification.
				if (getIntent().getExtras().getString("mrid") != null
						&& Objects.equals(getIntent().getExtras().getString("mrid"), "MobileReplica")) {
					DataHolder.sApplicationLaunchedFromNotification = true;
				}
			}
		}
		// The instanceof check skips the redirect when this instance is already a
		// TVLauncherActivity, so it never relaunches itself.
		if(!(this instanceof TVLauncherActivity) && getResources().getBoolean(R.bool.tv)){
			startActivity(new Intent(this, TVLauncherActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.splash);

		ImageView splashImage = (ImageView) findViewById(R.id.splash_image);

		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

        Log.d("---SPLASH---", " Width = " + width + " Height = " + height
                + " Density = " + getResources().getDisplayMetrics().density
                + " DensityDpi = "
                + getResources().getDisplayMetrics().densityDpi);

		// For example, a 1920x1080 screen gets the 2048 image, 1440x900 gets the 1536 image, and
		// 1280x800 keeps the layout default.
		if (width > 1536 || height > 1536) {
			splashImage.setImageResource(R.drawable.splash_2048_land);
		} else if (width > 1280 || height > 1280) {
			splashImage.setImageResource(R.drawable.splash_1536_land);
		}
		// Copy configuration file
		new CopyConfiguration(this).run();

		try {
			registerReceiver(closeActivity,
					new IntentFilter("CLOSE_ACTIVITY"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		/* Look up user data after a short delay */
		Handler handler = new Handler();
		// The two-second delay keeps the splash visible before the lookup starts with this
		// activity as context.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				MobileReplicaController.getNewInstance().searchUserData(SplashActivity.this);
			}
		}, 2000L);


		SharedPreferences settings = getSharedPreferences(getString(R.string.shared_pref_name), 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stamps the launch time under PauseTime in the app's shared preferences; commit writes it
		// synchronously.
		editor.putLong("PauseTime", System.currentTimeMillis());
		editor.commit();

		this.getResources().getBoolean(R.bool.use_easy_tracker);
		if(getResources().getBoolean(R.bool.enable_inapp_purchase)) {
			PurchaseManager.setupIap(this, null, DataHolder.mPublicString, false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.getResources().getBoolean(R.bool.use_easy_tracker);
	}

	@Override
	protected void onStop() {
		super.onStop();

		this.getResources().getBoolean(R.bool.use_easy_tracker);

		try {
			// Unregistering a receiver that is no longer registered throws, and that exception is
			// discarded here and in onDestroy.
			if (closeActivity != null) {
				unregisterReceiver(closeActivity);
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			if (closeActivity != null) {
				unregisterReceiver(closeActivity);
			}
		} catch (Exception e) {
			e.getMessage();
		}

		super.onDestroy();
	}
}
