package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps areas and categories as static id-to-name maps and mirrors each map as JSON in its own
 * shared preferences file (AREAS or CATEGORIES), so the last list is still there when the download
 * does not succeed.
 */
public class AreaCategoryController {

	/**
	 * LinkedHashMap keeps entries in insertion order, which is the order the response or the
	 * stored JSON gives them.
	 */
	public static LinkedHashMap<String, String> sAreasMap = new LinkedHashMap<String, String>();
	public static LinkedHashMap<String, String> sCategoriesMap = new LinkedHashMap<String, String>();

	/**
	 * Key of shared preferences for areas
	 */
	public static final String AREAS = "AREAS";

	/**
	 * Key of shared preferences for categories
	 */
	private static final String CATEGORIES = "CATEGORIES";

	/**
	 * Key of the saved area filter
	 */
	public static final String AREAS_FILTER = "AREAS_FILTER";

	/**
	 * Key of the saved category filter
	 */
	public static final String CATEGORIES_FILTER = "CATEGORIES_FILTER";

	/**
	 * json key AREAS
	 */
	private static final String AREAS_JSON_KEY = "areas";
	/**
	 * json key CATEGORIES
	 */
	private static final String CATEGORIES_JSON_KEY = "categories";

	/**
	 * json key ID
	 */
	private static final String ID_JSON_KEY = "id";

	/**
	 * json key NAME
	 */
	private static final String NAME_JSON_KEY = "name";

	/**
	 * Key of shared preferences to get saved datas for areas
	 */
	private static final String AREAS_MAP = "AREAS_MAP";

	/**
	 * Key of shared preferences to get saved datas for categories
	 */
	private static final String CATEGORIES_MAP = "CATEGORIES_MAP";

	/**
	 * Downloads areas and categories from web and saves them into shared
	 * preferences
	 * 
	 * @param context
	 */
	public static void downloadAreaCategory(Context context) {
		// Areas are fetched before categories, and each call catches its own failures, so a failed
		// area download does not stop the category download.
		downloadAreaCategory(context, true);
		downloadAreaCategory(context, false);
	}

	/**
	 * Downloads areas or categories from web and saves them into shared
	 * preferences
	 * 
	 * @param context
	 *            Context
	 * @param downloadAreas
	 *            True to download areas <br>
	 *            False to download categories
	 */
	private static void downloadAreaCategory(Context context,
			boolean downloadAreas) {
		try {
			String user = "";
			// With no user set, an empty string goes into the URL instead of an encoded name.
			if (!StringUtils.isEmpty(DataHolder.mUser))
				user = URLEncoder.encode(DataHolder.mUser, "utf-8");

			// handling for differentiate industrial & consumer apps
			int isConsumerApp = DeviceStatController
					.isIndustrialDevice(context) ? 0 : 1;

			String url = DataHolder.mBaseUrl
					+ (downloadAreas ? context.getString(R.string.download_areas, user, Locale.getDefault(), isConsumerApp)
							: context.getString(R.string.download_categories, user, Locale.getDefault(), isConsumerApp));
			JSONObject jsonResponse = WebserviceController.getNewInstance()
					.callWebService(url, true);
			// The error code defaults to -1 when missing. A code of 0 rebuilds the map from the
			// response. A positive code deletes the stored copy but leaves the in-memory map as it
			// is. No response, or a missing or negative code, reloads the last stored copy.
			if (jsonResponse != null
					&& jsonResponse.optInt(
							MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) == 0) {
				JSONArray jsonAreaCategories = jsonResponse
						.optJSONArray(downloadAreas ? AREAS_JSON_KEY
								: CATEGORIES_JSON_KEY);
				if (jsonAreaCategories != null && jsonAreaCategories.length() > 0) {
					JSONObject jsonAreaCategory;
					// The map is replaced, not merged, so ids missing from the response disappear;
					// a duplicate id keeps the last name seen.
					if (downloadAreas)
						sAreasMap = new LinkedHashMap<String, String>();
					else
						sCategoriesMap = new LinkedHashMap<String, String>();
					for (int i = 0; i < jsonAreaCategories.length(); i++) {
						jsonAreaCategory = (JSONObject) jsonAreaCategories
								.get(i);
						if (downloadAreas)
							sAreasMap.put(
									jsonAreaCategory.optString(ID_JSON_KEY),
									jsonAreaCategory.optString(NAME_JSON_KEY));
						else
							sCategoriesMap
									.put(jsonAreaCategory.optString(ID_JSON_KEY),
											jsonAreaCategory
													.optString(NAME_JSON_KEY));
					}
					saveAreaCategoryMap(context, downloadAreas);
				} else {
					// A successful response with an empty or missing list stores an empty map,
					// "{}".
					if (downloadAreas && sAreasMap != null)
						sAreasMap.clear();
					if (!downloadAreas && sCategoriesMap != null)
						sCategoriesMap.clear();
					saveAreaCategoryMap(context, downloadAreas);
				}
			} else if (jsonResponse != null // delete data saved only if error returned by web service
					&& jsonResponse.optInt(
					MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) > 0)
				removeAreaCategoryMap(context, downloadAreas);
			else
				loadAreaCategory(context, downloadAreas);

		} catch (Exception e) {
			// Any failure, such as an array element that is not an object, is only printed, and
			// the map keeps the entries it held at that point.
			e.printStackTrace();
		}
	}

	/**
	 * Only the stored JSON is removed; the static map keeps its entries until the next load or
	 * download.
	 */
	public static void removeAreaCategoryMap(Context context,
			boolean downloadAreas) {
		SharedPreferences preferences = context.getSharedPreferences(
				downloadAreas ? AREAS : CATEGORIES, Context.MODE_PRIVATE);
		if (preferences != null) {
			preferences.edit()
					.remove(downloadAreas ? AREAS_MAP : CATEGORIES_MAP)
					.commit();
		}
	}

	/**
	 * Saves downloaded areas into shared preferences
	 * 
	 * @param context
	 * @param downloadAreas
	 */
	private static void saveAreaCategoryMap(Context context,
			boolean downloadAreas) {
		SharedPreferences preferences = context.getSharedPreferences(
				downloadAreas ? AREAS : CATEGORIES, Context.MODE_PRIVATE);
		if (preferences != null) {
			// Serialize areas map into json
			String mapJsonStr = new JSONObject(downloadAreas ? sAreasMap
					: sCategoriesMap).toString();
			SharedPreferences.Editor editor = preferences.edit();
			// remove previous saved areas/categories map
			editor.remove(downloadAreas ? AREAS_MAP : CATEGORIES_MAP).commit();
			// put the new list
			editor.putString(downloadAreas ? AREAS_MAP : CATEGORIES_MAP,
					mapJsonStr).commit();
		}
	}

	/**
	 * Loads areas from shared preferences memory
	 * 
	 * @param context
	 * @param downloadAreas
	 */
	public static void loadAreaCategory(Context context, boolean downloadAreas) {
		SharedPreferences preferences = context.getSharedPreferences(
				downloadAreas ? AREAS : CATEGORIES, Context.MODE_PRIVATE);
		if (preferences != null) {
			try {
				// With nothing stored the default "{}" gives an empty map.
				String mapJsonStr = preferences.getString(downloadAreas ? AREAS_MAP : CATEGORIES_MAP, (new JSONObject()).toString());
				JSONObject jsonObject = new JSONObject(mapJsonStr);
				Iterator<String> keys = jsonObject.keys();
				// The map is replaced before reading, so if a value cannot be read the map keeps
				// only the entries read up to that point.
				if (downloadAreas)
					sAreasMap = new LinkedHashMap<String, String>();
				else
					sCategoriesMap = new LinkedHashMap<String, String>();
				while (keys.hasNext()) {
					String key = keys.next();
					if (downloadAreas)
						sAreasMap.put(key, jsonObject.getString(key));
					else
						sCategoriesMap.put(key, jsonObject.getString(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveArea(Context context, String area) {
		// The chosen filters live in the shared_pref_name file, not in the AREAS or CATEGORIES
		// files that hold the lists.
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.remove(AREAS_FILTER).commit();
			prefsEditor.putString(AREAS_FILTER, area).commit();
		}
	}

	public static void saveCategory(Context context, String category) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefsEditor = pref.edit();
			prefsEditor.remove(CATEGORIES_FILTER).commit();
			prefsEditor.putString(CATEGORIES_FILTER, category).commit();
		}
	}

	public static String getSavedArea(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		// "-1" is returned when no area filter has been saved.
		return pref.getString(AREAS_FILTER, "-1");
	}

	public static String getSavedCategory(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
		// "-1" is returned when no category filter has been saved.
		return pref.getString(CATEGORIES_FILTER, "-1");
	}

	/**
	 * Download category resources zip file into <b>files</b>/<b>categories</b>
	 * folder
	 * 
	 * @param context
	 */
	public static void downloadCategoryResTask(Context context) {
		String url = DataHolder.mBaseUrl + "downloadCategoryResources";
		try {
			InputStream in = WebserviceController.getNewInstance()
					.returnInStream(url);
			if (in != null) {
				String filePath = context.getFilesDir().getAbsolutePath()
						+ File.separator;
				String zipFileName = "downloadedCategoryRes";
				// The old categories folder is deleted only after the zip has been saved, so a
				// failed download keeps the previous resources.
				if (Common.checkAndSaveFile(in, filePath + zipFileName)) {
					// delete previous categories resources
					File categoriesFolder = new File(filePath + "categories");
					if (categoriesFolder.exists())
						Common.deleteRecursive(categoriesFolder);
					// unzip downloaded resources
					Common.unzip(filePath, zipFileName, false);
					// delete downloaded zip
					File downloadedCategoryRes = new File(filePath + zipFileName);
					if (downloadedCategoryRes.exists())
						downloadedCategoryRes.delete();
				}
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
