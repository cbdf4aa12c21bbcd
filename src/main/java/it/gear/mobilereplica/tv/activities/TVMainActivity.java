/*
 * Top-level TV screen that hosts the browse fragment in main_frame, picks an image or colour
 * background from a resource flag, optionally deletes expired issues, and fills the action labels
 * that the fragment's settings row uses. Pressing D-pad up or down pauses cover loading by
 * clearing DataHolder.loadCard and cancelling the fragment's download tasks. Releasing any key
 * sets the flag back and asks the fragment to refresh the selected row. Destroying the screen
 * drops the shared product list, so the fragment reloads it on its next resume.
 */
package it.gear.mobilereplica.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * The top level activity.
 * Handles the display of the top level Rows.
 */
public class TVMainActivity extends FragmentActivity {
	/**
	 * Static labels filled from string resources in onCreate; they stay null until the first
	 * onCreate runs, so any reader, such as the settings row, must run after it.
	 */
	public static String LOGOUT_ACTION, REFRESH_ACTION, SETTINGS_ACTION, LOGIN_ACTION, INFORMATION_ACTION, COPYRIGHT_ACTION;
	private MRBrowseFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tv_main);
		if(getResources().getBoolean(R.bool.use_image_background)){
			getWindow().getDecorView().setBackgroundResource(R.drawable.sfondo);		
		} else {
			getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.tv_background_color));		
		}
		if(getResources().getBoolean(R.bool.delete_expired_issues)){
			PDFController.getInstance().deleteExpiredIssues(this);
		}
		// Fragment used by onPause and the key handlers; it must be declared in the layout under
		// main_frame or those calls throw.
		mFragment = (MRBrowseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);		
		LOGOUT_ACTION = getString(R.string.logout);
		REFRESH_ACTION = getString(R.string.refresh);
		SETTINGS_ACTION = getString(R.string.settings);
		LOGIN_ACTION = getString(R.string.login_btn_enter);
		INFORMATION_ACTION = getString(R.string.case_6_title);
		COPYRIGHT_ACTION = getString(R.string.pref_info_copyright);
	}

	@Override
	protected void onDestroy() {
		// Clearing the shared list makes MRBrowseFragment.onResume reload products the next time
		// it runs.
		DataHolder.mEdicolaProducts = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		Common.abandonAudioFocus(getApplicationContext());
		mFragment.clearDownloadTasks();
		super.onPause();
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(TVMainActivity.this, SearchActivity.class);
		startActivity(intent);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("---dvd7---", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			DataHolder.loadCard = false;
			mFragment.clearDownloadTasks();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("---dvd7---", "onKeyUp");
		// Unlike the second-level screen, any key release here re-enables loading, not only up or
		// down.
		DataHolder.loadCard = true;
		mFragment.refreshView();
		return super.onKeyUp(keyCode, event);
	}
	
}
