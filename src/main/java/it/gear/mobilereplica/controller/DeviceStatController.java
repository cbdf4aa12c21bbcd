/*
 * Classifies the device: two families of industrial hardware, plus a root check. It also gives
 * each install a lasting random id. A Panasonic device counts as industrial only after the server
 * confirms activation; the confirmed date is cached in preferences. Mobiix devices need no
 * activation, and both kinds are gated by a resource flag.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Manage device relative action
 */
public class DeviceStatController {
	public static final String DEVICE_ACTIVATION_DATE_KEY = "DEVICE_ACTIVATION_DATE";
	private static final String DEVICE_UUID = "DEVICE_UUID";
	private static final String PANASONIC_MANUFACTURER = "PANASONIC";
	private static final String MANUFACTURER_MOBIIX = "Generic";
	private static final String MODEL_MOBIIX = "ND52";
	/**
	 * The model must match one of these exactly, case included, while the manufacturer is compared
	 * ignoring case.
	 */
	private static final String[] PANASONIC_MODELS = new String[]{"FZ-A2A", "FZ-A3"};
	
	public static boolean isPanasonic() {
		return Build.MANUFACTURER.equalsIgnoreCase(PANASONIC_MANUFACTURER) && Arrays.asList(PANASONIC_MODELS).contains(Build.MODEL);
	}
	
	private static boolean isMobiix() {
		// Manufacturer and model are both compared ignoring case.
		return Build.MANUFACTURER.equalsIgnoreCase(MANUFACTURER_MOBIIX) && Build.MODEL.equalsIgnoreCase(MODEL_MOBIIX);
	}
	
	//function to retrieve if the device is an industrial device
	
	public static boolean isIndustrialDevice(Context context) {
		// Thanks to short-circuiting, the activation check, which may call the network, runs only
		// on a listed Panasonic model. The resource flag is tested last, so that call can run even
		// when the flag is false.
		return ((isPanasonic() && industrialDeviceActivated(context)) || isMobiix())
				&& context.getResources().getBoolean(R.bool.enable_industrial_behavior);
	}
	
	public static boolean isIndustrialDeviceIgnoreSerial(Context context) {
		// Same test without the activation check: any listed Panasonic model or a Mobiix counts.
		return (isPanasonic() || isMobiix()) && context.getResources().getBoolean(R.bool.enable_industrial_behavior);
	}
	
	public static String getDeviceId(Context context) {
		String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString(DEVICE_UUID, "");
		// A random UUID is made on the first call and saved, so later calls return it until the
		// preference is removed.
		if (StringUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DEVICE_UUID, uuid).commit();
		}
		return uuid;
	}
	
	private static boolean industrialDeviceActivated(Context context) {
		boolean toReturn = false;
		
		// A cached activation date above 0 skips the network call; an absent or zero value makes
		// the method ask the server.
		long activationDateMills = PreferenceManager.getDefaultSharedPreferences(context).getLong(DEVICE_ACTIVATION_DATE_KEY, 0);
		if (activationDateMills > 0)
			return true;
		
		try {
			// Build the postData
			Map<String, String> postData = new HashMap<String, String>();
			// The server is sent Common.getDeviceUniqueId, not the UUID from getDeviceId.
			postData.put("uuid", Common.getDeviceUniqueId(context));
			String loadUrl = DataHolder.sBaseExternalUrl + context.getString(R.string.check_device_type);
			
			JSONObject response = WebserviceController.getNewInstance().callWebService(loadUrl, true, postData);
			if (response != null && !response.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString())
					&& response.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {
				String status = response.optString("status");
				// Only status "A" counts as activated.
				if (status.equals("A")) {
					toReturn = true;
					// optLong gives 0 when the date is missing; a stored 0 makes the next call ask
					// the server again.
					long activationDate = response.optLong("activation_date");
					PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(DEVICE_ACTIVATION_DATE_KEY, activationDate).commit();
				}
				else {
					// Any other status drops the cached date; a nonzero error code leaves the
					// cache as it was and returns false.
					PreferenceManager.getDefaultSharedPreferences(context).edit().remove(DEVICE_ACTIVATION_DATE_KEY).commit();
				}
			}
		} catch (Exception e) {
			// Network or JSON failures return false and leave preferences unchanged.
			e.printStackTrace();
		}
		
		return toReturn;
	}

	public static boolean isDeviceRooted(Context context) {
		// When the resource flag is off, the device is always reported as not rooted.
		if (context.getResources().getBoolean(R.bool.check_rooted_device)) {
			try {
		        final String buildTags = Build.TAGS;
		        // A build signed with test keys counts as rooted.
		        if (buildTags != null && buildTags.contains("test-keys"))
		            return true;
		 
		        final String[] SU_PATHS = {
		            "/system/app/Superuser.apk",
		            "/sbin/su",
		            "/system/bin/su",
		            "/system/xbin/su",
		            "/data/local/xbin/su",
		            "/data/local/bin/su",
		            "/system/sd/xbin/su",
		            "/system/bin/failsafe/su",
		            "/data/local/su",
		            "/su/bin/su"
		        };
		        // One existing path is enough to report rooted.
		        for(final String path : SU_PATHS)
		            if (new File(path).exists())
		                return true;
		 
		        // Tries "which su" at two absolute paths and then through PATH; any output line
		        // means su was found.
		        if (canExecuteCommand("/system/xbin/which su") 
		        		|| canExecuteCommand("/system/bin/which su")
		        		|| canExecuteCommand("which su"))
		            return true;
		    }
			catch (Exception e) {
				// Any exception is dropped and the method falls through to false.
				e.getMessage();
			}
		}

        return false;
	}
	
	/**
	 * Executes the command.
	 * <p/>
	 *
	 * @param command
	 *            the command to execute
	 * @return true if the command printed at least one line of output
	 */
	private static boolean canExecuteCommand(String command) {
		// Only the first line of standard output is read; "which" prints nothing when the binary
		// is not found.
		boolean toReturn  = false;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			if (in.readLine() != null) {
				toReturn = true;
			}
		} catch (Exception ignore) {
			
		} finally {
			if (process != null) {
				// Destroying in finally ends the child process whether the read succeeded or
				// threw.
				process.destroy();
			}
		}
		
		return toReturn;
	}

}
