/*
 * Second-level TV screen hosting a vertical grid fragment. It requests audio focus on resume and,
 * like the main screen, pauses cover downloads while the user scrolls with D-pad up or down, then
 * resumes them when the same keys are released.
 */
package it.gear.mobilereplica.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.tv.fragments.SecondLevelFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * Second level activity hosting the vertical grid fragment.
 */
public class TVSecondLevelActivity extends FragmentActivity {
	private SecondLevelFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tv_second_level);
		getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.tv_background_color));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Common.requestAudioFocus(getApplicationContext());
		// The fragment is looked up on every resume rather than in onCreate, so mFragment is null
		// until the first onResume, and onPause and the key handlers rely on that order.
		mFragment = (SecondLevelFragment) getSupportFragmentManager().findFragmentById(R.id.vertical_grid_fragment);
	}
		
	@Override
	protected void onPause() {
		mFragment.clearDownloadTasks();
		super.onPause();
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(TVSecondLevelActivity.this, SearchActivity.class);
		startActivity(intent);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("---dvd7---", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			DataHolder.loadCard = false;
			// Cancelling in-flight cover downloads while scrolling keeps rows the user passes over
			// from competing for bandwidth.
			mFragment.clearDownloadTasks();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("---dvd7---", "onKeyUp");
		// Only an up or down release re-enables loading, matching the keys that disabled it in
		// onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			DataHolder.loadCard = true;
			mFragment.refreshView();
		}
		return super.onKeyUp(keyCode, event);
	}	
}
