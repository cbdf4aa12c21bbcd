/*
 * Checks that SettingsController.isOnline follows the active network reported by Robolectric's
 * ConnectivityManager shadow. It is true for a connected Wi-Fi network, which wifiConnection also
 * accepts, and false for a disconnected mobile network and when there is no active network.
 */
package it.gear.mobilereplica.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsControllerTest {

	@Test
	public void isOnlineFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The arguments set the detailed state, Wi-Fi as type, subtype 0, availability true and
		// the connected state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(SettingsController.isOnline(context));
		assertTrue(SettingsController.wifiConnection(context));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(SettingsController.isOnline(context));

		// No active network info at all; isOnline must still answer false.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(SettingsController.isOnline(context));
	}
}
