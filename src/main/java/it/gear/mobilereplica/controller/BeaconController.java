/*
 * Links beacon scans to downloaded issues and keeps a local table of beacon relations in step with
 * a web service. Static fields hold state that other code reads: the beacon flag, the list of pdf
 * ids that can be opened, and the id of the issue last opened by a beacon. A pdf id is the issue's
 * pdf file name with its extension cut off, and updateAllPdfId and getProductFromId use the same
 * rule, so ids from one resolve back to products in the other. syncBeaconRelation posts the stored
 * md5 and the pending relation data. On an "updated" reply it clears the table, inserts the
 * returned relations, stores the new md5 and clears the pending data.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.BeaconRelation;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.db.BeaconsTable;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for beacon scan result management
 */
public class BeaconController {
	/**
	 * Preferences key for pending relation data; syncBeaconRelation sends it Base64 encoded and
	 * clears it only after a successful update.
	 */
	public static final String CREATE_BEACONS_RELATIONS_KEY = "CREATE_BEACONS_RELATIONS";
	/**
	 * Preferences key for the md5 last returned by the server; it is sent with each sync and
	 * replaced when the server answers "updated".
	 */
	public static final String MD5_BEACONS_RELATIONS_KEY = "MD5_BEACONS_RELATIONS";
	public static final String SETTINGS_BEACON_ACTION = "SETTINGS_BEACON_STATE_CHANGED_EVENT";
	
	public static boolean enableBeacon = false;
	/**
	 * Stays null until updateAllPdfId first runs.
	 */
	public static ArrayList<String> allPdfId = null;
	/**
	 * Set by openIssue; empty until an issue has been opened that way.
	 */
	public static String justOpenedPdfID = "";
	public static boolean isPdfOpenViaBeacon = false;
	
	private static BeaconController newInstance = null;

	private BeaconController() {
	};

	/**
	 * Creates the single shared instance on the first call; later calls return that same object.
	 */
	public static BeaconController getNewInstance() {
		if (newInstance == null) {
			newInstance = new BeaconController();
		} 
		return newInstance;
	}
	
	/**
	 * Get the id of all downloaded pdf
	 * 
	 * @param context
	 *            the context
	 */
	public ArrayList<String> getDownloadPdfId(Context context) {
		return PDFController.getInstance().getIssueId(context);
	}
	
	/**
	 * Set the id of all pdf of single-issue products with a page based render style
	 */
	public void updateAllPdfId() {
		// A new list is built on each call, so products no longer in DataHolder drop out of it.
		allPdfId = new ArrayList<String>();
		DataHolder.mEdicolaProducts.size();

		for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
			Product item = DataHolder.mEdicolaProducts.get(i);
			// Only products with exactly one issue qualify; a product with several issues is
			// skipped even if its render style matches.
			if (item != null && item.getIssuesCount() == 1 && item.getLastIssue() != null) {
				if ( item.getLastIssue().getRenderStyle() == MRConstants.RenderStyle.SINGLE_PAGE
						|| item.getLastIssue().getRenderStyle() == MRConstants.RenderStyle.DOUBLE_PAGE
						|| item.getLastIssue().getRenderStyle() == MRConstants.RenderStyle.PRESENTATION) {
					
					if (item.getLastIssue() != null
							&& item.getLastIssue().getPdfFileName() != null) {
						
						// The id is the name before the last dot, e.g. "abc.v2.pdf" gives
						// "abc.v2"; the file name is expected to contain a dot.
						String pdfId = item.getLastIssue().getPdfFileName()
								.substring(0, item.getLastIssue().getPdfFileName().lastIndexOf('.'));
						allPdfId.add(pdfId);
					}
				}
			}
		}
	}
	
	/**
	 * Open issue
	 * 
	 * @param context
	 *            the context
	 * @param issue
	 *            the issue to open
	 */
	public void openIssue(Context context, Issue issue) {		
		// The full path is the app pdf folder for this file name followed by the file name; the
		// issue opens at page 0, in preview when isPreviewMode says so.
		Common.processProduct(
				context, 
				issue, 
				PDFController.getInstance().getAppPdfFolderPath(context,
						issue.getPdfFileName()) + issue.getPdfFileName(), 
				0, 
				isPreviewMode(issue), 
				null, 
				null);
		// Both flags are set after processProduct returns; together they mark this issue as opened
		// via a beacon.
		justOpenedPdfID = issue.getId();
		isPdfOpenViaBeacon = true;
	}
	
	public boolean isPreviewMode(Issue issue) {
		// Sample pages above zero mean preview mode; a null issue gives false.
		if (issue != null && issue.getSamplePages() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Retrive a product object from his id
	 * 
	 * @param id
	 *            the id of the product, TODO check if we can use a unique id
	 */
	public Product getProductFromId(String id) {
		// Linear scan that returns the first product whose last issue's file name, minus its
		// extension, equals id, or null if none does. Unlike updateAllPdfId it does not filter by
		// issue count or render style.
		Product toReturn = null;
		for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
			Product item = DataHolder.mEdicolaProducts.get(i);
			if (item.getLastIssue() != null
					&& item.getLastIssue().getPdfFileName() != null
					&& item.getLastIssue()
							.getPdfFileName()
							.substring(
									0,
									item.getLastIssue().getPdfFileName()
											.lastIndexOf('.')).equals(id)) {
				toReturn = item;
				break;
			}
		}

		return toReturn;
	}
	
	/**
	 * Insert a new beacon
	 * 
	 * @param context
	 * 			the Context
	 * @param beacon
	 *            the new beacon
	 */
	public static void insertBeacon(Context context, BeaconRelation beacon) {
		// Each call opens and closes its own database; if createOrOpenDB returns null, nothing is
		// inserted and nothing is reported.
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db != null) {
			BeaconsTable.insertBeacon(db, beacon);
			adapter.close();
		}
	}
	
	public static void resetBeacons(Context context)
	{
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db != null) {
			// Clears the stored relations through BeaconsTable, with the same open and close
			// pattern as insertBeacon.
			BeaconsTable.resetBeacons(db);
			adapter.close();
		}
	}

	public static List<BeaconRelation> getBeaconRelations(Context context, String utiDispositivo)
	{
		// Stays null, not an empty list, when the database cannot be opened.
		List<BeaconRelation> toReturn = null;
		
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(context);
		if (db != null) {
			toReturn = BeaconsTable.getBeaconRelations(db, utiDispositivo);
			adapter.close();
		}
		
		return toReturn;
	}
	
	// synch beacon relation
	public static void syncBeaconRelation(Context context) {
		try {
			// Nothing is sent when beacon support is disabled.
			if (BeaconsManager.isBeaconSupportEnabled(context)) {

				Map<String, String> postData = new HashMap<String, String>();
				// The md5 defaults to an empty string when no sync has completed yet.
				postData.put("md5", PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								BeaconController.MD5_BEACONS_RELATIONS_KEY, ""));
				// Pending data defaults to an empty string and is encoded with the platform
				// charset; trim removes the trailing newline that Base64.DEFAULT adds.
				postData.put("data", Base64.encodeToString(
						PreferenceManager.getDefaultSharedPreferences(context)
								.getString(
										BeaconController.CREATE_BEACONS_RELATIONS_KEY,
										"").getBytes(), Base64.DEFAULT).trim());
				postData.put("user", DataHolder.mUser);
				String loadUrl = DataHolder.mBaseUrl
						+ context.getString(R.string.sync_beacon_relations);

				JSONObject response = WebserviceController.getNewInstance().callWebService(loadUrl, true, postData);

				// The error code must be present and 0, and "updated" must be true; otherwise the
				// table and preferences are left as they are.
				if (response != null
						&& !response
								.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
										.toString())
						&& response
								.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
										.toString()) == 0
						&& response.optBoolean("updated")) {
					// Resetting before the insert leaves only the server's set in the table; if
					// "relations" is missing, the table ends up empty.
					resetBeacons(context);
					JSONArray array=response.optJSONArray("relations");
					insertBeaconRelations(context, array);
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putString(MD5_BEACONS_RELATIONS_KEY,
									response.optString("md5")).commit();
					// reset relation parameter
					PreferenceManager.getDefaultSharedPreferences(context)
							.edit()
							.putString(CREATE_BEACONS_RELATIONS_KEY, null)
							.commit();
				} 
			}
		} catch (Exception e) {
			// Any exception, network or JSON, is printed and swallowed. If it comes after
			// resetBeacons, the table keeps only the relations inserted so far.
			e.printStackTrace();
		}
	}
	/**
	 * Each array element is an object whose first key is the device identifier and whose string
	 * value is the relation, e.g. {"dev1":"x"} becomes BeaconRelation("dev1","x"); any further
	 * keys are ignored.
	 */
	private static void insertBeaconRelations(Context context, JSONArray array)
	{
		if (array!=null)
		{
			try{
				for (int i=0; i<array.length(); i++)
				{
					JSONObject po=array.getJSONObject(i);
					String utiDispositivo=po.names().getString(0);
					BeaconRelation 	br=new BeaconRelation(
										utiDispositivo, 
										po.getString(utiDispositivo));
					insertBeacon(context, br);
				}
			}catch(Exception e){
				// The message is discarded; elements after the one that failed are not inserted,
				// and earlier inserts stay.
				e.getMessage();
			}
		}
	}
}
