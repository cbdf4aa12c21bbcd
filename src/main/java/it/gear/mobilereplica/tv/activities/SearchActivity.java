/*
 * Hosts the search fragment declared in the activity_search layout and sends system search
 * requests to its voice recognition. While no results are shown, a left D-pad press moves focus
 * back to the search field. The key is still passed on to the default handling.
 */
package it.gear.mobilereplica.tv.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.tv.fragments.SearchFragment;
import it.gear.mobilereplica.utils.Common;

/**
 * SearchActivity for the search flow.
 */
public class SearchActivity extends FragmentActivity {
    private SearchFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        mFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }
    
	@Override
	protected void onStart() {

		super.onStart();
        Common.requestAudioFocus(getApplicationContext());
	}

    @Override
    public boolean onSearchRequested() {
        // Returning true tells the system the search request was handled here.
        mFragment.startRecognition();
        return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (!mFragment.hasResults())
				mFragment.focusOnSearch();
		}
		// Reached for every key, including a left press that already moved focus, so default
		// handling still runs.
		return super.onKeyDown(keyCode, event);
	}
}
