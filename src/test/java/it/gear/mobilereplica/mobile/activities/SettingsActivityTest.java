/*
 * Tests the server address preference of SettingsActivity. setUp opens the preference's dialog by
 * clicking the first list row, and enterAddress fills the IP and port fields and presses the
 * positive button. A valid address is saved as ip:port under pref_ip_address, shown as the
 * summary, and closes the dialog. An invalid one shows a toast, saves nothing and leaves the
 * dialog open.
 */
package it.gear.mobilereplica.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import it.gear.mobilereplica.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private SettingsActivity mActivity;
	private AlertDialog mDialog;

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(SettingsActivity.class);
		// Tap the server address row (the first one) to open its dialog
		mActivity.getListView().performItemClick(null, 0, 0);
		// Robolectric returns the most recent dialog, so the row click must come first.
		mDialog = (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void enterAddress(String ip, String port) {
		((EditText) mDialog.findViewById(R.id.ip_address)).setText(ip);
		((EditText) mDialog.findViewById(R.id.port_number)).setText(port);
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Gives the empty default when nothing was saved, which refusesInvalidServerAddress relies on.
	 */
	private String storedAddress() {
		return PreferenceManager.getDefaultSharedPreferences(mActivity).getString("pref_ip_address", "");
	}

	@Test
	public void storesValidServerAddress() {
		enterAddress("192.168.1.10", "8080");
		assertEquals("192.168.1.10:8080", storedAddress());
		assertEquals("192.168.1.10:8080", mActivity.findPreference("pref_ip_address").getSummary());
		assertFalse(mDialog.isShowing());
	}

	@Test
	public void refusesInvalidServerAddress() {
		// Three octets with an empty port is refused.
		enterAddress("1.2.3", "");
		assertEquals(mActivity.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
		assertEquals("", storedAddress());
		assertTrue(mDialog.isShowing());
	}
}
