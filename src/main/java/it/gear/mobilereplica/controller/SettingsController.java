package it.gear.mobilereplica.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.EmailHandler;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Connection, power and app-usage state of the device
 */
public class SettingsController {

	public static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no connectivity service or no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected();
	}

	/** True when the active connection is not metered: Wi-Fi or Ethernet. */
	public static boolean wifiConnection(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		// A connected mobile network gives false.
		return networkInfo != null && networkInfo.isConnected()
				&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	public static boolean isEthernetConnected(Context context) {
		NetworkInfo networkInfo = getNetworkInfo(context);
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
	}

	public static boolean isBatteryPlugged(Context context) {
		// Registering a null receiver returns the current sticky battery intent without keeping a
		// receiver.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// EXTRA_PLUGGED is 0 on battery. Any power source counts as plugged.
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/** True when an industrial device sits in its docking station: powered and on the wired network. */
	public static boolean isIndustrialDeviceConnected(Context context) {
		return isIndustrialDeviceConnected(context, false);
	}

	/**
	 * As {@link #isIndustrialDeviceConnected(Context)}; with Wi-Fi sync enabled a Wi-Fi connection counts too.
	 */
	public static boolean isIndustrialDeviceConnected(Context context, boolean wifiSyncEnabled) {
		// All conditions must hold. Ethernet always suffices, and Wi-Fi only when wifiSyncEnabled
		// is true.
		return DeviceStatController.isIndustrialDeviceIgnoreSerial(context) && isBatteryPlugged(context)
				&& (isEthernetConnected(context) || (wifiSyncEnabled && wifiConnection(context)));
	}

	/** Moves the current open date to the last open date and stores now as the current one. */
	public static void updateLastOpenDate(Context context) {
		SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		// The old current value is read before it is overwritten in the same edit. On the first
		// run the last open date becomes 0.
		sp.edit().putLong(MRConstants.LAST_OPEN_DATE_KEY, sp.getLong(MRConstants.CURRENT_OPEN_DATE_KEY, 0))
				.putLong(MRConstants.CURRENT_OPEN_DATE_KEY, System.currentTimeMillis()).apply();
	}

	/** @return the previous open date of the app, in milliseconds (0 on the first run) */
	public static long getLastOpenDate(Context context) {
		return context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE)
				.getLong(MRConstants.LAST_OPEN_DATE_KEY, 0);
	}

	/** Writes the bug report and lets the user send it by email. */
	public static void reportAProblem(Activity activity) {
		String path = PDFController.getInstance().createBugReport(activity);
		// The email is offered only when the report was written. Recipients and body are left
		// empty for the user.
		if (StringUtils.isNotEmpty(path))
			EmailHandler.sendEmailWithAttachments(activity, "", "", activity.getString(R.string.app_name) + " - " + activity.getString(R.string.report),
					"", activity.getString(R.string.send_email_using_message), Collections.singletonList(path));
	}
}
