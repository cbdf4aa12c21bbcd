/*
 * Robolectric checks of two rules: how long a deleted news record is kept, and which devices count
 * as industrial. The device test points the external base URL at a local server and resets it in
 * the finally block, even if an assertion fails.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.NewsController;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.DataHolder;
import server.MRServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The rules under jobs 25 and 30: the news kept after a deletion, the industrial models. */
@RunWith(RobolectricTestRunner.class)
public class MiscRulesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	/** A news the user deleted stays hidden and known (not downloaded again) for 30 days, then goes. */
	@Test
	public void deletedNewsIsRememberedFor30Days() {
		News recent = new News("recent", "Recent", "", "N", 0), old = new News("old", "Old", "", "R", 0);
		NewsController.saveOnDb(mApp, recent);
		NewsController.saveOnDb(mApp, old);
		NewsController.markAsDeleted(mApp, recent);
		MRDBAdapter db = new MRDBAdapter();
		db.createOrOpenDB(mApp);
		// Backdates the deletion by 31 days. The 3600000L literal makes the product a long
		// (2,678,400,000 ms), which is too large for an int.
		db.markAsDeleted(old, System.currentTimeMillis() - 31 * 24 * 3600000L);
		db.close();

		// Afterwards neither news is listed. Only the one deleted just now keeps its record,
		// because it is still inside the 30-day window.
		NewsController.removeOldNews(mApp);
		assertEquals(0, NewsController.getAllNews(mApp).size());
		assertTrue(NewsController.isNewsRecordPresent(mApp, recent));
		assertFalse(NewsController.isNewsRecordPresent(mApp, old));
	}

	/** Only the listed models are industrial; a Panasonic once the server (check_device_type) has activated it. */
	@Test
	public void industrialDeviceIsAListedModel() {
		MRServer server = MRServer.start(0);
		try {
			DataHolder.sBaseExternalUrl = server.baseUrl();
			ShadowBuild.setManufacturer("Panasonic");
			ShadowBuild.setModel("FZ-G1");
			assertFalse(DeviceStatController.isIndustrialDeviceIgnoreSerial(mApp));
			ShadowBuild.setModel("FZ-A2A");
			assertTrue(DeviceStatController.isIndustrialDeviceIgnoreSerial(mApp));
			// A listed Panasonic model alone is not enough; isIndustrialDevice also needs a stored
			// activation date.
			assertFalse(DeviceStatController.isIndustrialDevice(mApp));
			// Any stored activation date, even 1, is enough.
			PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong(DeviceStatController.DEVICE_ACTIVATION_DATE_KEY, 1).commit();
			assertTrue(DeviceStatController.isIndustrialDevice(mApp));

			ShadowBuild.setManufacturer("Generic");
			ShadowBuild.setModel("ND52");
			// Clearing the preferences removes the activation date, yet the ND52 still counts as
			// industrial.
			PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
			assertTrue(DeviceStatController.isIndustrialDevice(mApp));
		} finally {
			server.stop();
			DataHolder.sBaseExternalUrl = null;
		}
	}
}
