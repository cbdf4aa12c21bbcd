package it.gear.mobilereplica.controller;

import android.app.Activity;
import android.content.Context;

import it.gear.mobilereplica.model.Maintenance;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maintenance schedule of the user: fetched from the server and written to the device calendar
 */
public class MaintenanceController {

	/**
	 * Downloads the maintenance list and stores it as calendar events. Runs on a background thread.
	 * The server answers {err_code, maintenance:[{tag, description, end_date (seconds)}]}.
	 */
	public static void getMaintenanceList(Context context) {
		try {
			JSONObject response = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl + "getMaintenanceList" + userPath(), true);
			// A missing error code counts as -1, so only an explicit 0 goes on. On failure the
			// calendar is left as it was.
			if (response == null || response.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) != 0)
				return;

			List<Maintenance> list = new ArrayList<Maintenance>();
			JSONArray items = response.optJSONArray("maintenance");
			// A missing array gives an empty list, which is still handed to the calendar.
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// end_date is in seconds and Date needs milliseconds, e.g. 1000 becomes 1000000. A
				// missing end_date gives 0.
				list.add(new Maintenance(item.optString("tag"), item.optString("description"), new Date(item.optLong("end_date") * 1000)));
			}
			CalendarController.manageMaintenanceList(context, list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Opens the maintenance web app of the user. */
	public static void launchMaintenancePwa(Activity activity) {
		try {
			PDFController.getInstance().openWebView(activity, DataHolder.mBaseUrl + "maintenancePwa" + userPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty user or session key is sent as the literal segment "null". Other values are
	 * URL-encoded as UTF-8, e.g. "a b" becomes "a+b".
	 */
	private static String userPath() throws Exception {
		return "/app_id/" + DataHolder.mAppId
				+ "/user/" + (StringUtils.isEmpty(DataHolder.mUser) ? "null" : URLEncoder.encode(DataHolder.mUser, "utf-8"))
				+ "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
	}
}
