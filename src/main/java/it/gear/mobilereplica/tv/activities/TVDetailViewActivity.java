/*
 * Shows the TV detail screen from the activity_tv_detail_view layout and defines the intent extra
 * keys used to pass an issue and related data to it. It swallows D-pad down presses when
 * DataHolder reports no related issues from either source.
 */
package it.gear.mobilereplica.tv.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

/**
 * Details activity class
 */
public class TVDetailViewActivity extends FragmentActivity {

    /**
     * Public keys for the intent extras that go with the detail screen.
     */
    public static final String LOAD_RELATED_ISSUES = "Load_related_issues";
    public static final String ISSUES_URL = "IssuesUrl";
    public static final String SHARED_ELEMENT_NAME = "Issue_shared_element";
    public static final String ISSUE = "Issue";
    public static final String SOURCE = "Source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_detail_view);
    }

    @Override
    protected void onStart() {

        super.onStart();
        Common.requestAudioFocus(getApplicationContext());
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only when both flags are false; if either source has related issues,
		// the press goes to default handling.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && 
				!DataHolder.hasRelatedIssueFromCategory && 
				!DataHolder.hasRelatedIssueFromLv2) {
			// consume key down if there is no related issue
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
