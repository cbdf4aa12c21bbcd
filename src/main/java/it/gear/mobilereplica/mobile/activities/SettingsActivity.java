package it.gear.mobilereplica.mobile.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;

/**
 * Settings screen (action settings_activity_action): the server address and the options of res/xml/preferences.
 * The server address is shown as its summary, which also lets ServerAddressPreference offer to delete it.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String SERVER_ADDRESS_KEY = "pref_ip_address";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Called once by hand so the summary shows the stored address before any change.
		onSharedPreferenceChanged(prefs, SERVER_ADDRESS_KEY);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		// Matches the registration made in onCreate.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		if (SERVER_ADDRESS_KEY.equals(key))
			findPreference(key).setSummary(prefs.getString(key, ""));
		else if (getString(R.string.enable_ibeacon).equals(key)) {
			// the main screen starts or stops the beacon detection
			BeaconController.enableBeacon = prefs.getBoolean(key, false);
			// The static flag is set before the broadcast so that receivers read the new value.
			sendBroadcast(new Intent(BeaconController.SETTINGS_BEACON_ACTION));
		}
	}
}
