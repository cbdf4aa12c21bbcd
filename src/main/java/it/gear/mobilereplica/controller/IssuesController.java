/*
 * Static helpers that connect the in-memory catalogue state in DataHolder to the local issue
 * database, the PDF downloader and the web service. Issue metadata arrives as JSON and is turned
 * into Issue objects by saveFromJsonIntoIssue. The download methods then fetch the cover and the
 * PDF through PDFController, insert or update the database record, and index the text for
 * full-text search. Refresh methods such as updateProducts and updateIssues re-read the database
 * to mark the shared product and issue lists as downloaded or not, and library queries can go
 * through a serialized file cache under the app cache directory. Most database helpers open an
 * MRDBAdapter, run one query and close it, and return null, 0 or false when the database cannot be
 * opened.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import it.gear.inappmanager.Base64;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.model.db.IssuesTable;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DeviceStatusTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class IssuesController {
	/**
	 * Holds the results of the most recent searchDocument call. Each call replaces it with a new
	 * vector, even when that search finds nothing and the method returns null.
	 */
	public static Vector<PDFSearchResult> sSearchResultsVector;
    
    /**
     * Look for all the single-issue products of the given category, excluding the product identified by 'prodCode'.
     */
    public static List<Issue> getRelatedProducts(String category, String prodCode) {
		
		// With no product list loaded the method returns null, not an empty list, so callers must
		// tell the two apart.
		if (DataHolder.mEdicolaProducts != null) {
			List<Issue> result = new ArrayList<>();
			for (Product product : DataHolder.mEdicolaProducts) {
				if (product.getCategory().equals(category)) {
					//the same product cannot be a detail of itself, a product has a single detail by definition
                    if (!product.getProductCode().equals(prodCode) && product.getIssuesCount() == 1) {
                    	// A downloaded product contributes the issue stored as its details, which
                    	// updateProd sets from the database. Otherwise it contributes the last
                    	// issue as listed by the catalogue.
                    	if (product.isDownloaded()) {
                    		result.add(product.getProductDetails());
                    	} else {
                    		result.add(product.getLastIssue());
                    	}
                    }
				}
			}

            return result;
		}

        return null;
	}


    /**
     * Look for all the issues of the product identified by given 'prodcode', excluding the current issue
     */
    public static List<Issue> getRelatedIssues(String prodCode, String currentIssueId) {

        // Returns null when DataHolder.issues is not loaded and an empty list when nothing
        // matches. A null prodCode matches nothing, and issues with a null id or product code are
        // skipped.
        if (DataHolder.issues != null) {
            List<Issue> result = new ArrayList<>();

            for (Issue issue : DataHolder.issues) {
                if (prodCode != null && issue != null && issue.getId() != null) {
                    if (issue.getProdCode() != null) {
                        if (issue.getProdCode().equals(prodCode) && !issue.getId().equals(currentIssueId)) {
                            result.add(issue);
                        }
                    }
                }
            }

            return result;
        }

        return null;
    }


	/**
	 * Signs the user out by clearing downloaded documents, area, category and language selections,
	 * news, the sync marker and the stored user identity. Everything runs in one try block, so an
	 * exception in any step leaves all later steps undone and is only printed. resetBeacons is
	 * passed on to PDFController.deleteAll.
	 */
	public static void logoutUser(Context context, boolean resetBeacons) {
		try {
			//Reset search filter
			DataHolder.mSearchFilter = null;

			PDFController.getInstance().deleteAll(context, resetBeacons);
			
			// The unblock end date is dropped only when the app is configured to handle it and the
			// device is not an industrial one.
			if (context.getResources().getBoolean(R.bool.handle_unblock_end_date) && !DeviceStatController.isIndustrialDevice(context)) {
				SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(context).edit();
				pref.remove("UNBLOCK_END_DATE");
				pref.commit();
			}
			
			// When beacon support is on, the stored beacon relation checksum is removed together
			// with the beacons themselves.
			if (BeaconsManager.isBeaconSupportEnabled(context)) {
				BeaconController.resetBeacons(context);

				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
				prefs.remove("MD5_BEACONS_RELATIONS");
				prefs.commit();
			}

			// delete local calendar
			CalendarController.deleteLocalCalendar(context);

			// Unset area
			AreaCategoryController.saveArea(context, "-1");
			AreaCategoryController.removeAreaCategoryMap(context, true);

			// Unset category
			AreaCategoryController.saveCategory(context, "-1");
			AreaCategoryController.removeAreaCategoryMap(context, false);

			LanguageController.saveLanguage(context, "all");
			LanguageController.removeLanguages(context);

			NewsController.clearNews(context);

            SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
            // The last sync date is removed with apply(), so the write finishes asynchronously,
            // unlike the commit() calls used elsewhere in this method.
            sharedPrefs.edit().remove(context.getString(R.string.last_sync_date_pref_key)).apply();

			// The device sync record below reads DataHolder.mUser, which is still set at this
			// point and only cleared further down. The "remove" record therefore carries the
			// outgoing user.
			MobileReplicaController.getNewInstance().deleteCurrentUser(context);
            if(context.getResources().getBoolean(R.bool.sync_user_device)){
                MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "remove", DataHolder.mUser);
                // The status task runs on the shared thread pool, so logout does not wait for it
                // to reach the server.
                new DeviceStatusTask(context, MobileReplicaController.getNewInstance().getDeviceSync(context)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
			
        	//delete all UserData
        	Common.deleteCache(context);
        	// The in-memory session is reset after the cache deletion. It becomes a fresh User
        	// with an empty username and bypassQr false, which the user preferences below mirror.
        	DataHolder.mUser = "";
			DataHolder.mSessionKey = "";
			DataHolder.sUser = new User();
			DataHolder.sUser.setUsername("");
			DataHolder.sUser.setBypassQr(false);
        	
        	SharedPreferences.Editor prefs = context.getSharedPreferences(context.getString(R.string.user_prefs_file_key), Context.MODE_PRIVATE).edit();
            prefs.putString(context.getString(R.string.username_pref_key), "");
            prefs.putBoolean(context.getString(R.string.bypass_qr_pref_key), false);
            prefs.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches one issue's details and reports the outcome through the listener: onSucess receives
	 * the Issue built from "last_issue", and onError receives a message. url is a path relative to
	 * mBaseUrl. The session key is appended URL-encoded, or as the literal text "null" when there
	 * is none. A null listener means the result is discarded.
	 */
	public static void getIssueDetails(Context context, String url, Callbacks.EventListener listener, String prodCRC) {

		try {

			// Prepare url with the sessionKey
			url = DataHolder.mBaseUrl
					+ url
					+ "/sessionKey/"
					+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));

			JSONObject jsonObject = WebserviceController.getNewInstance().callWebService(url, true);
			if (jsonObject == null) {
				if (listener != null) {
					listener.onError(context.getString(R.string.operation_error));
				}

			} else if (jsonObject.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) || jsonObject.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {
				// A missing error code, or a code of 0, counts as success. The product code and
				// title are read from the top level of the response, not from "last_issue".
				Issue issue = saveFromJsonIntoIssue(context, jsonObject.getJSONObject("last_issue"), jsonObject.optString(MRConstants.ProductListApiKeys.PRODUCT_CODE.toString()), jsonObject.optString("prod_title"), prodCRC);

				if (listener != null) {
					listener.onSucess(issue);
				}

			} else {
				int errorCode = jsonObject.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString());
				// When Common.getErrorDescr returns -1 there is no local string for that code, so
				// the server's own description is shown. Otherwise the localized resource is used.
				int errorRes = Common.getErrorDescr(errorCode);

				String errorDescr = errorRes == -1 ? jsonObject.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString()) : context.getString(errorRes);

				if (listener != null) {
					listener.onError(errorDescr);
				}

			}

		} catch (Exception e) {
			// Any exception is reported as the generic operation error, including a response
			// without "last_issue" or a key that cannot be URL-encoded.
			if (listener != null) {
				listener.onError(context.getString(R.string.operation_error));
			}

		}

	}

	/**
	 * Downloads an issue's PDF, first fetching the cover if the issue has none. Returns "" on
	 * success. On failure it returns the downloader's own message, "Error" when a wrong password
	 * was detected for a logged-in user, or the generic download failure text in every other case.
	 */
	public static String downloadDocument(Context context, Issue issue, int action, Callbacks.TaskUpdateListener listener) {

		String errorString = "";
		try {
			// Automatic download, download also cover
			if (issue.getCover() == null) {
				// download cover and set byte[] as image
				Bitmap cover = MobileReplicaController.getNewInstance().downloadIssueCover(context, DataHolder.mBaseUrl + issue.getImageUrl(), issue.getLastIssueHash());

				// Without a cover the method stops before the PDF is requested.
				if (cover == null) {
					return context.getString(R.string.download_pdf_failure);
				}

				issue.setCover(Common.convertBitmapToByteArray(context, cover));

			}

			// Documents without a valid size are not downloaded
			if (issue.getPdfSize() > 0) {
				// When the session key has expired, the login is verified again with the second
				// element of the stored user data, so the PDF request runs with a refreshed
				// session.
				String[] userData = MobileReplicaController.getNewInstance().getUserData(context);

				// Verify if the userToken is expired
				if (MobileReplicaController.getNewInstance().isSessionKeyExpired(context, DataHolder.mUser)) {
					MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, userData[1]);
				}

				// The download proceeds when no wrong password has been detected, or when no user
				// is logged in at all.
				if (!DataHolder.mWrongPasswordDetected || StringUtils.isEmpty(DataHolder.mUser)) {
					errorString = PDFController.getInstance().downloadPDF(context, issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), listener);

					// downloadPDF signals success with the sentinel "DONE". Any other non-empty
					// string is its error message and is returned as is.
					if (errorString.equals("DONE")) {
						// On this path the listener is used without a null check, so callers must
						// pass one.
						boolean updated = listener.onProgressUpdate(100, issue.getPdfSize());

						// By Java precedence this reads (!updated && action == 1) || action == 3.
						// Action 3 always stores and indexes the issue. Action 1 does so only when
						// the listener returned false. For example, with action 1 and a listener
						// returning true, the PDF stays on disk but no record is inserted here.
						if (!updated && action == 1 || action == 3) {
							PDFController.getInstance().manageDocumentsAttachments(context, issue);
							PDFController.getInstance().insertIssue(context, issue);
							FTSController.extractIssueFTS(context, issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.getTags(), issue.isOnlyShop(), issue.isReserved());
						}
						// Success returns "" whether or not the store-and-index step ran.
						return "";
					}
				} else {
					errorString = "Error";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		// An empty string here means failure without a message. This happens for a size of zero or
		// less, an exception thrown before any message was set, or an empty result from
		// downloadPDF, and the generic failure text is used instead.
		if (errorString.equals("")) {
			errorString = context.getString(R.string.download_pdf_failure);
		}

		return errorString;
	}

	/**
	 * Re-checks the downloaded state of the newsstand list and the search result list against the
	 * database. Either list may be null and is then skipped.
	 */
	public static void updateProducts(Context context) {
		if (DataHolder.mEdicolaProducts != null) {
			updateProd(context, DataHolder.mEdicolaProducts);
		}

		if (DataHolder.mSearchProducts != null) {
			updateProd(context, DataHolder.mSearchProducts);
		}
	}

	/**
	 * Only products with exactly one issue are checked. The stored issue is looked up by the last
	 * issue's PDF file name without its extension, for example "abc123.pdf" gives "abc123", so
	 * that name must contain a '.'.
	 */
	private static void updateProd(Context context, Vector<Product> productVector) {
		Product currProduct;
		int size = productVector.size();

		for (int i = 0; i < size; i++) {
			currProduct = productVector.get(i);

			if (currProduct.getIssuesCount() == 1) {
				Issue issue = PDFController.getInstance().getIssueInfo(context, currProduct.getLastIssue().getPdfFileName().substring(0, currProduct.getLastIssue().getPdfFileName().lastIndexOf('.')));
		
				if (issue != null) {
					productVector.get(i).setDownloaded(true);
					issue.setAlreadyDownloaded(true);
					// With load_issue_first_level off, the product details are replaced by the
					// stored issue. With it on, the existing details, which must be non-null, only
					// get their flag set.
					if (!context.getResources().getBoolean(R.bool.load_issue_first_level)) {
						productVector.get(i).setProductDetails(issue);
					} else {
						productVector.get(i).getProductDetails().setAlreadyDownloaded(true);
					}
					productVector.get(i).setCover(issue.getCover());
			
					// Update ProdTitle avoid to show product title not updated
					productVector.get(i).setProductTitle(issue.getProdTitle());
					// Version, display version and cover are copied onto the listed last issue, so
					// the list reflects the copy stored on the device.
					productVector.get(i).getLastIssue().setIssueVersion(issue.getIssueVersion());
					productVector.get(i).getLastIssue().setIssueVersionToShow(issue.getIssueVersionToShow());
					productVector.get(i).getLastIssue().setCover(issue.getCover());
				} else {
					// No stored issue: the product is marked not downloaded, and its details are
					// either dropped or flagged as not downloaded, depending on the same setting.
					productVector.get(i).setDownloaded(false);
					if (!context.getResources().getBoolean(R.bool.load_issue_first_level)) {
						productVector.get(i).setProductDetails(null);
					} else {
						productVector.get(i).getProductDetails().setAlreadyDownloaded(false);
					}
				}
			}
		}
	}

	/**
	 * Re-synchronizes DataHolder.issues with the database. Each entry is first marked not
	 * downloaded. If a stored issue with the same id exists, the entry is replaced by that stored
	 * object and flagged downloaded. allignProductState keeps the matching newsstand product in
	 * step on both branches.
	 */
	public static void updateIssues(Context context) {
		if (DataHolder.issues != null) {
			// Get Downloaded Issues of selected product
			Issue[] downloadedIssues = PDFController.getInstance().getProductIssues(context, DataHolder.issues[0].getProdCode(), "-1", "-1", "-1");

			for (int i = 0; i < DataHolder.issues.length; i++) {
				DataHolder.issues[i].setAlreadyDownloaded(false);
				allignProductState(context, DataHolder.issues[i].getId(), false);
				if (downloadedIssues != null) {
					for (Issue downloaded : downloadedIssues) {
						if (DataHolder.issues[i].getId().equals(downloaded.getId())) {
							// The array element itself is replaced, not just flagged, so the
							// in-memory entry becomes the database's copy of the issue.
							DataHolder.issues[i] = downloaded;
							DataHolder.issues[i].setAlreadyDownloaded(true);
							allignProductState(context, DataHolder.issues[i].getId(), true);
							break;
						}

					}

				}

			}

		}

	}

	/**
	 * Linear scan that requires mEdicolaProducts to be loaded and every product to have details.
	 * Returns -1 when no product's details carry the given id.
	 */
	private static int getProductIndexFromIssueID(String issueID) {
		for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
			if (DataHolder.mEdicolaProducts.get(i).getProductDetails().getId().equals(issueID)) {
				return i;
			}
		}
		return -1;
	}

	private static void allignProductState(Context context, String issueID, boolean downloaded) {
		// Only applies when load_issue_first_level is set, where a newsstand product's details are
		// its issue.
		if (context.getResources().getBoolean(R.bool.load_issue_first_level)) {
			int productIndex = getProductIndexFromIssueID(issueID);
			if (productIndex != -1 && DataHolder.mEdicolaProducts.get(productIndex) != null) {
				DataHolder.mEdicolaProducts.get(productIndex).setDownloaded(downloaded);
				if(DataHolder.mEdicolaProducts.get(productIndex).getProductDetails() != null){
					DataHolder.mEdicolaProducts.get(productIndex).getProductDetails().setAlreadyDownloaded(downloaded);
				}
			}
		}
	}

	/**
	 * Runs a full-text search in one document and wraps each match with its page and snippet.
	 * Returns null instead of an empty vector when nothing matches, or when the search itself
	 * returns null.
	 */
	public static Vector<PDFSearchResult> searchDocument(Context context, String text, String documentId) {
		sSearchResultsVector = new Vector<PDFSearchResult>();
		List<FTS> ftsMatches = FTSController.searchInDocument(context, text, documentId);

		if (ftsMatches != null) {

			for (FTS match : ftsMatches) {
				// Show PageNumber and LineSnippet
				PDFSearchResult pdfSearchResult = new PDFSearchResult();
				// FTS page indexes start at zero and displayed pages start at one, so index 0 is
				// shown as page 1.
				pdfSearchResult.setPageNumber(match.getPageIndex() + 1);
				pdfSearchResult.setLineSnippet(match.getSnippet());
				pdfSearchResult.setFts(match);
				sSearchResultsVector.add(pdfSearchResult);
			}

		}

		if (sSearchResultsVector.size() == 0) {
			return null;
		}

		return sSearchResultsVector;
	}

	/**
	 * Returns "" when the web service gives no response or no "version" key. The value is trimmed,
	 * so a whitespace-only version also counts as empty.
	 */
	public static String getServerVersion() {
		String url = DataHolder.mBaseUrl + "getVersion";
		JSONObject jsonObject = WebserviceController.getNewInstance().callWebService(url, true);
		if (jsonObject != null) {
			return jsonObject.optString("version", "").trim();
		} else {
			return "";
		}
	}

	/**
	 * The server version decides which local map is sent. An empty version sends the documents
	 * version map from PDFController, and any other value sends the per-issue CRC map from the
	 * database. checkOnly selects the check endpoint and makes getIssuesToDownload update
	 * DataHolder.sIssuesToProcess.
	 */
	public static JSONObject checkIssuesToDownload(Context context, String userToken, boolean checkOnly) {
		String serverVersion = getServerVersion();
		if (serverVersion.isEmpty()) {
			// downgrade version
			return getIssuesToDownload(context, userToken, PDFController.getInstance().getDocumentsVersion(context), checkOnly);
		} else {
			// upgrade version
			return getIssuesToDownload(context, userToken, getDocumentsCRC(context), checkOnly);
		}
	}

	/**
	 * Returns null when the database cannot be opened. Otherwise it returns the map built by
	 * IssuesTable.getIssuesCRC, and the adapter is closed first.
	 */
	public static HashMap<String, String> getDocumentsCRC(Context context) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		SQLiteDatabase db = dbAdapter.createOrOpenDB(context);
		if (db != null) {
			HashMap<String, String> result = IssuesTable.getIssuesCRC(db);
			dbAdapter.close();
			return result;
		}
		return null;
	}

	/**
	 * Asks the server which issues to download or delete, given the local map of documents.
	 * Returns the parsed response, or null on a missing response or any exception.
	 */
	private static JSONObject getIssuesToDownload(Context context, String userToken, HashMap<String, String> documentsVersion, boolean checkOnly) {
		try {

			String deviceOwner = null;

			if (documentsVersion != null) {
				JSONObject obj = new JSONObject();
				for (Map.Entry<String, String> entry : documentsVersion.entrySet()) {
					obj.put(entry.getKey(), entry.getValue());
				}
				// The map is written as a JSON object, key to value, and then Base64-encoded. For
				// example, an entry "abc" to "123" becomes the Base64 of {"abc":"123"}. A null map
				// leaves the "data" parameter null.
				deviceOwner = Base64.encode(obj.toString().getBytes());
			}

			String deviceType = Common.isTV(context) ? "AndroidTV" : "android";
			int resourceText = checkOnly ? R.string.check_all_issues : R.string.download_all_issues;
			// The endpoint path is a string resource formatted with the app id, the device id, the
			// encoded user token (empty when there is none), the device type, the default locale
			// and the app version name. This argument order must match the resource's
			// placeholders.
			String url = DataHolder.mBaseUrl + context.getString(resourceText,
					DataHolder.mAppId,
                    Common.getDeviceUniqueId(context),
					StringUtils.isEmpty(userToken) ? "" : URLEncoder.encode(userToken, "utf-8"),
					deviceType,
					Locale.getDefault(),
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

			Log.d("---URL GET ISSUEs ---", url);

			Map<String, String> params = new HashMap<String, String>();
			params.put("data", deviceOwner);
			JSONObject json = WebserviceController.getNewInstance().callWebService(url, true, params);

			// Only in check mode, and only with a response: the flag becomes true when the
			// "objects" or "deleted" count is positive, and missing keys read as 0. A null
			// response leaves the flag as it was.
			if (json != null && checkOnly) {
				DataHolder.sIssuesToProcess = (json.optInt("objects") > 0 || json.optInt("deleted") > 0);
			}
			
			//Check attachments to sync
			if (context.getResources().getBoolean(R.bool.support_attachment_sync)) {
				// Pending attachments, or the sUseServerAddress setting, force the flag to true in
				// both modes, even when no response arrived.
				if (AttachmentsController.getAttachmentsToSync(context) != null || DataHolder.sUseServerAddress) {
					DataHolder.sIssuesToProcess = true;
				}
			}

			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


    /**
     * Downloads one issue. The cover is fetched first, and a failed cover is tolerated. A size of
     * zero returns at once. An issue stored under the same hash with an equal version only gets
     * its metadata refreshed. Otherwise the PDF is downloaded, inserted or updated, and indexed.
     * Returns true on success or when there is nothing to do, and false for a null issue or a
     * failed download.
     */
    public static boolean downloadIssue(Context context, Issue issue) {

        PDFController contr = PDFController.getInstance();
        if (issue != null) {
            //Use the image URL from the issue to download it
            Bitmap cover = MobileReplicaController.getNewInstance().downloadIssueCover(context, DataHolder.mBaseUrl + issue.getImageUrl(), issue.getLastIssueHash(), true);

            if (cover != null) {
                issue.setCover(Common.convertBitmapToByteArray(context, cover));
            }

            /* PDF Size is zero, the issue shouldn't be downloaded*/
            if (issue.getPdfSize() == 0) {
                // A size of zero counts as success and returns without touching the database.
                return true;
            }

            //check if the document is already downloaded and upToDate
            Issue currentIssue = PDFController.getInstance().getIssueByHash(context, issue.getLastIssueHash());
            // The lookup is by hash and the comparison is by version string, such as "1.2" from
            // saveFromJsonIntoIssue. Equal versions mean the PDF on disk is reused.
            if (currentIssue != null && currentIssue.getIssueVersion().equals(issue.getIssueVersion())) {
                //The issue is up to date, just update the stored info and return
                contr.updateIssue(context, issue);
                contr.updateIssuesProductTitle(context, issue.getProdTitle(), issue.getProdCode());
                //In this case reset FTS records
                FTSController.deleteFromFTS(context, issue.getId());
                // The hash is recorded in mUpdatedIssues whenever an existing record is updated,
                // but not when an issue is inserted for the first time.
                DataHolder.mUpdatedIssues.add(issue.getLastIssueHash());
                return true;
            }

			// With a null listener the downloader reports no progress.
			String errorString = contr.downloadPDF(context, issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), null);

			if (errorString.equals("DONE")) { //PDF downloaded correctly

                contr.manageDocumentsAttachments(context, issue);

                // Whether the issue is already stored is checked by id here, while the up-to-date
                // check above matched by hash.
                Issue archivioIssue = contr.getIssueInfo(context, issue.getId());

                if (archivioIssue == null) {
                    // Current PDF is not in this product, add it
                    contr.insertIssue(context, issue);
                } else {
                    // Current PDF is in this product, update it
                    contr.updateIssue(context, issue);
                    contr.updateIssuesProductTitle(context, issue.getProdTitle(), issue.getProdCode());
                    //In this case reset FTS records
                    FTSController.deleteFromFTS(context, issue.getId());
                    DataHolder.mUpdatedIssues.add(issue.getLastIssueHash());
                }

                // Indexing runs after every successful download. On the update path it follows the
                // deletion of the issue's previous FTS rows.
                FTSController.extractIssueFTS(context, issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.getTags(), issue.isOnlyShop(), issue.isReserved());
                return true;
            } else{
            	Log.d("---STRANGE ERROR ---", "-- Error downloading " + errorString);
            }
        }

        return false;
    }

    /**
     * Same flow as downloadIssue, but it reports a numeric code: 0 for success or an up-to-date
     * issue, -1 for a null issue, and otherwise the downloader's code. There is no early return
     * for a size of zero.
     */
    public static int downloadIssueReportingCode(Context context, Issue issue) {

        PDFController contr = PDFController.getInstance();
        if (issue != null) {
            //Use the image URL from the issue to download it
            Bitmap cover = MobileReplicaController.getNewInstance().downloadIssueCover(context, DataHolder.mBaseUrl + issue.getImageUrl(), issue.getLastIssueHash(), true);

            if (cover != null) {
                issue.setCover(Common.convertBitmapToByteArray(context, cover));
            }

            //check if the document is already downloaded and upToDate
            Issue currentIssue = PDFController.getInstance().getIssueByHash(context, issue.getLastIssueHash());
            if (currentIssue != null && currentIssue.getIssueVersion().equals(issue.getIssueVersion())) {
                //The issue is up to date, just update the stored info and return
                contr.updateIssue(context, issue);
                contr.updateIssuesProductTitle(context, issue.getProdTitle(), issue.getProdCode());
                //In this case reset FTS records
                FTSController.deleteFromFTS(context, issue.getId());
                DataHolder.mUpdatedIssues.add(issue.getLastIssueHash());
                return 0;
            }

            // Streaming issues have no PDF to download
            int errorCode = 0;
            // Streaming render styles and WEBAPP issues have no PDF. errorCode stays 0, so they
            // are stored and indexed like a completed download.
            if (!MRConstants.STREAM_MODE.contains(issue.getRenderStyle()) && issue.getRenderStyle() != MRConstants.RenderStyle.WEBAPP) {
                //we are handling a normal issue (not streaming), proceed with download
                errorCode = contr.downloadPDFReportingCode(context, issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), null);
            }

            if (errorCode == 0) { //PDF downloaded correctly

                contr.manageDocumentsAttachments(context, issue);

                Issue archivioIssue = contr.getIssueInfo(context, issue.getId());

                if (archivioIssue == null) {
                    // Current PDF is not in this product, add it
                    contr.insertIssue(context, issue);
                } else {
                    // Current PDF is in this product, update it
                    contr.updateIssue(context, issue);
                    contr.updateIssuesProductTitle(context, issue.getProdTitle(), issue.getProdCode());
                    //In this case reset FTS records
                    FTSController.deleteFromFTS(context, issue.getId());
                    DataHolder.mUpdatedIssues.add(issue.getLastIssueHash());
                }

                FTSController.extractIssueFTS(context, issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.getTags(), issue.isOnlyShop(), issue.isReserved());
            } else {
                // A non-zero code leaves the database untouched and is returned to the caller.
                Log.d("---STRANGE ERROR ---", "-- Error downloading " + errorCode);
            }

            return errorCode;
        }

        return -1;
    }

	/**
	 * Builds a new Issue from an issue JSON object. Most fields use opt* reads, which give "", 0
	 * or false when the key is absent. The title uses getString, so a missing title throws and the
	 * method returns null. A null jObj yields an Issue holding only the passed-in product code,
	 * title and CRC, not null.
	 */
	public static Issue saveFromJsonIntoIssue(Context context, JSONObject jObj, String prodCode, String prodTitle, String prodCRC) {
		try {
			Issue issue = new Issue();

			if (jObj != null) {
				issue.setPdfUrl(jObj.optString(MRConstants.IssueApiKeys.DOWNLOAD_URL.toString()));
                issue.setProdCode(prodCode);
                issue.setProdImageUrl(jObj.optString(MRConstants.IssueApiKeys.PROD_COVER_URL.toString()));
                issue.setProdCoverName(jObj.optString(MRConstants.IssueApiKeys.PROD_COVER_NAME.toString()));
                issue.setProdCRC(prodCRC);
                issue.setProdHash(jObj.optString(MRConstants.ProductListApiKeys.PRODUCT_HASH.toString()));
                issue.setImageUrl(jObj.optString(MRConstants.IssueApiKeys.COVER_URL.toString()));
                issue.setProdTitle(prodTitle);
                issue.setIssueTitle(jObj.getString(MRConstants.IssueApiKeys.ISSUE_TITLE.toString()));
                issue.setPdfFileName(jObj.optString(MRConstants.IssueApiKeys.DOWNLOAD_FILENAME.toString()));
                issue.setOrder(jObj.optInt(MRConstants.IssueApiKeys.ORDER_INDEX.toString()));
                issue.setPdfSize(jObj.optInt(MRConstants.IssueApiKeys.DOWNLOAD_SIZE.toString()));
                issue.setIssueNumber(jObj.optString(MRConstants.IssueApiKeys.ISSUE_NUMBER.toString()));
                issue.setIssueYear(jObj.optString(MRConstants.IssueApiKeys.ISSUE_YEAR.toString()));
                issue.setIssueTitleSuffix(jObj.optString(MRConstants.IssueApiKeys.ISSUE_TITLE_SUFFIX.toString()));
				issue.setCategory(jObj.optString(MRConstants.IssueApiKeys.CATEGORY.toString()));

                //extract id from pdf file name
				if (issue.getPdfFileName() != null && !issue.getPdfFileName().isEmpty()) {
					// The id is the file name up to its last '.', for example "abc123.pdf" gives
					// "abc123". A name without a '.' makes subSequence throw, and the method then
					// returns null.
					issue.setId((String) issue.getPdfFileName().subSequence(0, issue.getPdfFileName().lastIndexOf('.')));
				}

                // The timestamp is in seconds and is multiplied by 1000 for Date. A missing key
                // gives 0, the epoch.
                issue.setIssueDate(new Date(jObj.optLong(MRConstants.IssueApiKeys.ISSUE_TIMESTAMP.toString()) * 1000));
                issue.setSku(jObj.optString(MRConstants.IssueApiKeys.SKU.toString()));
                issue.setLastIssueHash(jObj.optString(MRConstants.IssueApiKeys.ISSUE_HASH.toString()));
                issue.setOnlyShop(jObj.optInt("only_shop") == 1 ? true : false);
                issue.setSignature(jObj.optString("signature"));
                issue.setAsyncKeyData(jObj.optLong(MRConstants.IssueApiKeys.SIGNATURE_END.toString()));
                issue.setHasAttachments(jObj.optInt(MRConstants.IssueApiKeys.HAS_ATTACHMENTS.toString()) == 1 ? true : false);
                issue.setIssueCountry(jObj.optString(MRConstants.IssueApiKeys.ISSUE_COUNTRY.toString()));
                issue.setReserved(jObj.optInt(MRConstants.IssueApiKeys.RESERVED.toString()) == 1 ? true : false);

				issue.setUri(jObj.optString(MRConstants.IssueApiKeys.ISSUE_URI.toString()));
                issue.setCommands(jObj.optString(MRConstants.IssueApiKeys.ISSUE_COMMANDS.toString()));
                issue.setFrontCoverCount(jObj.optInt("front_cover_count"));
                issue.setShare(jObj.optInt(MRConstants.IssueApiKeys.SHARE.toString()) == 1 ? true : false);
                issue.setIs360(jObj.optInt(MRConstants.IssueApiKeys.IS_360.toString()) == 1 ? true : false);
                // The render style is an ordinal into RenderStyle.values(). A missing key gives 0,
                // the first constant. An ordinal out of range throws, which ends in a null return.
                issue.setRenderStyle(MRConstants.RenderStyle.values()[jObj.optInt(MRConstants.IssueApiKeys.ISSUE_RENDER_STYLE.toString())]);
                issue.setBackgroundUrl(jObj.optString(MRConstants.IssueApiKeys.BACKGROUND_URL.toString()));
                issue.setDescription(jObj.optString(MRConstants.IssueApiKeys.ISSUE_DESCR.toString()));
                issue.setCoverFileName(jObj.optString(MRConstants.IssueApiKeys.COVER_FILENAME.toString()));
                issue.setArea(jObj.optString(MRConstants.IssueApiKeys.ISSUE_AREA.toString()));
                issue.setAreaId(jObj.optInt(MRConstants.IssueApiKeys.ISSUE_AREA_ID.toString()));
                issue.setCategoryId(jObj.optInt(MRConstants.IssueApiKeys.CATEGORY_ID.toString()));
                issue.setCoverCrc(jObj.optString("cover_crc"));
                issue.setTags(jObj.optString(MRConstants.IssueApiKeys.TAG.toString()));
                issue.setShareMessage(jObj.optInt(MRConstants.IssueApiKeys.SHARE_MESSAGE.toString()) == 1 ? true : false);

                // The presence of the detail URL key marks the issue PLACEHOLDER and stores that
                // URL. Without the key the issue is COMPLETE.
                if(jObj.has(MRConstants.ProductListApiKeys.DETAIL_URL.toString())){
                    issue.setDetailStatus(AbstractProduct.DetailStatus.PLACEHOLDER);
                    issue.setDetailURL(jObj.getString(MRConstants.ProductListApiKeys.DETAIL_URL.toString()));
                } else{
                    issue.setDetailStatus(AbstractProduct.DetailStatus.COMPLETE);
                }

                // The "-1" default acts as a sentinel, so a field is copied only when its key is
                // present with a value other than "-1". The color also requires
                // category_color_from_server.
                if((jObj.optString(MRConstants.IssueApiKeys.CATEGORY_COLOR.toString(), "-1").equals("-1") == false) && context.getResources().getBoolean(R.bool.category_color_from_server)){
                    issue.setCategoryColor(jObj.optString(MRConstants.IssueApiKeys.CATEGORY_COLOR.toString()));
                }

                if(jObj.optString(MRConstants.IssueApiKeys.CATEGORY_CODE.toString(), "-1").equals("-1") == false){
                    issue.setCategoryCode(jObj.optString(MRConstants.IssueApiKeys.CATEGORY_CODE.toString()));
                }

                issue.setIssueOrder(jObj.optString(MRConstants.IssueApiKeys.ISSUE_ORDER.toString()));

                // The end date goes to Date unchanged, as milliseconds, unlike the issue timestamp
                // above. A value of 0 or a missing key gives null.
                if(jObj.optLong(MRConstants.IssueApiKeys.PUBLICATION_END_DATE.toString()) > 0){
                    issue.setIssueEndDate(new Date(jObj.optLong(MRConstants.IssueApiKeys.PUBLICATION_END_DATE.toString())));
                } else{
                    issue.setIssueEndDate(null);
                }
				
				// optDouble gives NaN when the key is missing or not numeric. NaN > 0 is false, so
				// the version fields then stay unset.
				double versionInt = jObj.optDouble(MRConstants.IssueApiKeys.ISSUE_VERSION.toString());
				
				if (versionInt > 0) {
					DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("en", "US"));
					DecimalFormat df = new DecimalFormat("#0.0", symbols);
					// The stored version is the raw value divided by 10 with one decimal, using US
					// symbols: 12 gives "1.2" and 125 gives "12.5". The display version uses the
					// default locale, and a decimal comma is turned into a point.
					issue.setIssueVersion(df.format(versionInt/10).replace(",", "."));
					df = new DecimalFormat("#0.0");
					issue.setIssueVersionToShow(df.format(versionInt/10).replace(",", "."));
				}

                issue.setIssueCRC(jObj.optString(MRConstants.IssueApiKeys.ISSUE_CRC.toString()));

			}
			
			return issue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Returns 0 when the database cannot be opened.
	 */
	public static int getLastOpenedPage(Context context, String id) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null) {
			return 0;
		}

		int lastOpenedPage = dbAdapter.getLastOpenedPage(id);
		dbAdapter.close();

		return lastOpenedPage;
	}

	/**
	 * Returns null when the database cannot be opened. Otherwise it returns the date IssuesTable
	 * stores for that hash.
	 */
	public static Date getLastOpenedDate(Context context, String hash) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		SQLiteDatabase db = dbAdapter.createOrOpenDB(context);
		if (db != null) {
			Date lastOpenedPage = IssuesTable.getLastOpenedDate(db, hash);
			dbAdapter.close();
			return lastOpenedPage;
		}
		return null;
	}

	/**
	 * Returns 0 when the database cannot be opened, the same result as a product with no unopened
	 * issues.
	 */
	public static int countProductUnopenedIssues(Context context, String prodCode) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		SQLiteDatabase db = dbAdapter.createOrOpenDB(context);
		if (db != null) {
			int issuesLastOpenedDate = IssuesTable.countProductUnopenedIssues(db, prodCode);
			dbAdapter.close();
			return issuesLastOpenedDate;
		}
		return 0;
	}

	/**
	 * The level setting is read from the default preferences under "LIBRARY_LEVELS", and is -1
	 * when never stored.
	 */
	public static Issue[] getLibraryLevel1Issues(Context context, String language) {
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null) {
			return null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Issue[] mLibraryIssuesLevel1Items = dbAdapter.getLibraryLevel1Issues(prefs.getInt("LIBRARY_LEVELS", -1), language);
		dbAdapter.close();

		return mLibraryIssuesLevel1Items;
	}

	public static Issue[] getLibraryLevel1Issues(Context context, String language, String areaId, String categoryId) {

		// A category of "all", or category filtering being disabled, both become "-1" before the
		// query and in the cache file name.
		if ("all".equals(categoryId) || context.getResources().getBoolean(R.bool.category_filter) == false) {
			categoryId = "-1";
		}
		// Each language, area and category combination has its own cache file. A hit is returned
		// without touching the database. Freshness is not checked here; deleteCache is what
		// invalidates the cache.
		if (context.getResources().getBoolean(R.bool.enable_library_cache)) {

			String fileName = getCacheFileName(context, language, areaId, categoryId);
			Issue[] cached = deserializeIssues(fileName);
			if (cached != null) {
				return cached;
			} else {
				Issue[] items = getLevel1IssuesFromDb(context, language, areaId, categoryId);
				// Null results are not written to the cache, so the next call for that combination
				// queries the database again.
				if (items != null) {
					serializeIssues(fileName, items);
				}
				return items;
			}

		} else {
			return getLevel1IssuesFromDb(context, language, areaId, categoryId);
		}

	}


	/**
	 * Runs the level-one library query. When the updated-document badge is enabled, it also fills
	 * hashChildren of every non-book item with the hashes of all issues of its product. The same
	 * area, category and expired-issue filters are used for both queries.
	 */
	private static Issue[] getLevel1IssuesFromDb(Context context,
			String language, String areaId, String categoryId) {

		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null) {
			return null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Issue[] items = dbAdapter.getLibraryLevel1Issues(prefs.getInt("LIBRARY_LEVELS", -1), language, areaId, categoryId, context.getResources().getBoolean(R.bool.delete_expired_issues));

		if (items != null && context.getResources().getBoolean(R.bool.show_updated_document_badge_scaffale)) {
			for (Issue item : items) {
				if (!item.isBook()) {
					item.setHashChildren(new ArrayList<String>());

					Issue[] children = dbAdapter.getProductIssues(item.getProdCode(), language, areaId, categoryId, context.getResources().getBoolean(R.bool.delete_expired_issues));

					if (children != null) {
						for (Issue child : children) {
							item.getHashChildren().add(child.getLastIssueHash());
						}
					}
				}
			}
		}
		dbAdapter.close();

		return items;
	}

	/**
	 * Deletes the whole "Issues" cache directory, so the next getLibraryLevel1Issues call rebuilds
	 * each file from the database. Does nothing when the cache is disabled.
	 */
	static void deleteCache(Context context) {
		if (context.getResources().getBoolean(R.bool.enable_library_cache)) {

			String dirName = context.getCacheDir().getAbsolutePath() + File.separator + "Issues";
			File directory = new File(dirName);
			Common.removeDirectory(directory);
		}

	}


    /**
     * Returns null when the database cannot be opened. Otherwise it returns the adapter's sync
     * date map.
     */
    static HashMap<String, Long> getIssuesSyncDate(Context context){
        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return null;
        }

        HashMap<String, Long> issuesSyncDate = dbAdapter.getIssuesSyncDate();
        dbAdapter.close();
        return issuesSyncDate;
    }

    /**
     * Silently does nothing when the database cannot be opened.
     */
    static void updateLastSyncDate(Context context, String productCode, long productSyncDate){
        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return;
        }

        dbAdapter.updateLastSyncDate(productCode, productSyncDate);
        dbAdapter.close();
    }

    /**
     * Returns 0 when the database cannot be opened.
     */
    public static long getMaxLastSyncDate(Context context) {

        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return 0;
        }

        long maxDate = dbAdapter.getMaxLastSyncDate();
        dbAdapter.close();
        return maxDate;
    }

	/**
	 * An issue counts as downloaded when a database record exists for its id. The result is also
	 * false when the database cannot be opened.
	 */
	public static boolean isIssueDownloaded(Context context, Issue issue) {
		MRDBAdapter dbAdapter = new MRDBAdapter();

		SQLiteDatabase db = dbAdapter.createOrOpenDB(context);
		if (db == null) {
			return false;
		}
		boolean isDownloaded = false;
		Issue issueInfo = dbAdapter.getIssueInfo(issue.getId());

		if (issueInfo != null) {
			isDownloaded = true;
		}

		dbAdapter.close();

		return isDownloaded;
	}
	
	/**
	 * Same check as the Issue overload, but the record is looked up by issue hash instead of id.
	 */
	public static boolean isIssueDownloaded(Context context, String issueHash) {
		MRDBAdapter dbAdapter = new MRDBAdapter();

		SQLiteDatabase db = dbAdapter.createOrOpenDB(context);
		if (db == null) {
			return false;
		}
		boolean isDownloaded = false;
		Issue issueInfo = dbAdapter.getIssueByHash(issueHash);

		if (issueInfo != null) {
			isDownloaded = true;
		}

		dbAdapter.close();

		return isDownloaded;
	}


	/**
	 * Creates the cache directory when missing and builds a path such as
	 * <cache>/Issues/it_3_-1.cache for language "it", area "3" and category "-1".
	 */
	private static String getCacheFileName(Context context, String language, String area, String category) {
		String dirName = context.getCacheDir().getAbsolutePath() + File.separator + "Issues";
		File directory = new File(dirName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return dirName + File.separator + language + "_" + area + "_" + category + ".cache";
	}

	/**
	 * Writes the whole array with Java serialization, which requires Issue to be Serializable. Any
	 * failure is swallowed, and the caller still returns the items it queried.
	 */
	private static void serializeIssues(String fileName, Issue[] issues) {

		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(issues);
			oos.flush();
			oos.close();
			fos.close();
		} catch (Exception e) {
			e.getMessage();
		}


	}

	/**
	 * Returns null when the file is missing, unreadable or not an Issue[]. getLibraryLevel1Issues
	 * treats that as a cache miss.
	 */
	private static Issue[] deserializeIssues(String fileName) {
		Issue[] issues = null;
		try {
			FileInputStream fis = new FileInputStream(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);

			issues = (Issue[]) ois.readObject();
			ois.close();
			fis.close();
		} catch (Exception e) {
			e.getMessage();
		}
		return issues;
	}


	/**
	 * A factory reset is a logout that also resets beacons.
	 */
	public static void applyFactoryReset(Context context) {
    	logoutUser(context, true);
	}

    /**
     * Returns null when the database cannot be opened.
     */
    public static String getProductCRC(Context context, String productCode) {

        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return null;
        }

        String crc = dbAdapter.getProductCRC(productCode);
        dbAdapter.close();
        return crc;
    }

    /**
     * Silently does nothing when the database cannot be opened.
     */
    public static void updateIssuesProductInfo(Context context, String productCode, String prodTitle, String prodHash, String prodCRC, String coverFileName, String coverHash) {
        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return;
        }

        dbAdapter.updateIssuesProductInfo(productCode, prodTitle, prodHash, prodCRC, coverFileName, coverHash);
        dbAdapter.close();
    }

    /**
     * Returns false when the database cannot be opened, the same as an unhandled hash.
     */
    public static boolean isProductHashHandled(Context context, String prodHash) {
        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return false;
        }

        boolean isHashHandled = dbAdapter.isProductHashHandled(prodHash);
        dbAdapter.close();
        return isHashHandled;
    }

    public static void updateIssuesProductHash(Context context, String productCode, String prodHash) {
        MRDBAdapter dbAdapter = new MRDBAdapter();
        if (dbAdapter.createOrOpenDB(context) == null) {
            return;
        }

        dbAdapter.updateIssuesProductHash(productCode, prodHash);
        dbAdapter.close();
    }



    /**
     * The argument is tried first as an issue hash and then as a product code. Returns false only
     * when neither matches, and only that path clears the sJumpOpenQRValidation flag set just
     * below. A single product issue is opened directly. Several issues are shown as a collection
     * through the listener. With a null listener nothing opens, but true is still returned.
     */
    public static boolean handleOpenFilter(final Context context, final String openArgument, Callbacks.FragmentNavigationListener fragmentNavigationListener) {

        final Issue currentIssue = PDFController.getInstance().getIssueByHash(context, openArgument);
        PDFUtils.sJumpOpenQRValidation = true;
        if (currentIssue != null) {
            // The issue is passed in, so OpenPDF does not need to resolve the id argument.
            OpenPDF(context, openArgument, null, currentIssue);
        } else {//Consider this parameter as a product code
            //Check if there is an issue in collection
            Issue[] productsIssues = PDFController.getInstance().getProductIssues(context, openArgument, "-1", "-1", "-1");

            if (productsIssues == null || productsIssues.length == 0) {
                PDFUtils.sJumpOpenQRValidation = false;
                //The issue is not yet available for the user
                return false;
            } else if (productsIssues.length == 1) {
                OpenPDF(context, openArgument, null, productsIssues[0]);
            } else {
                //The product has multiple issues, open the collection
                if (fragmentNavigationListener != null) {
                    PDFUtils.sFilterQRCollection = true;
                    DataHolder.mLibraryIssues = productsIssues;
                    fragmentNavigationListener.onGoToLibrarySection(openArgument);
                }
            }

        }

        return true;
    }

    /**
     * Opens with no document id and -1 as the fallback page when no FTS match is given.
     */
    public static void OpenPDF(Context context, String id, FTS fts, Issue currentIssue) {
		OpenPDF(context, id, fts, currentIssue, null, -1);
	}

	/**
	 * Resolves the issue by id when none is given and does nothing if it is still null. The page
	 * comes from the FTS match, or else from sFTSMatches. With sUseServerAddress set, the product
	 * is processed directly on the calling thread. Otherwise CheckIssueVersionTask runs on the
	 * thread pool. Exceptions are only printed.
	 */
	public static void OpenPDF(Context context, String id, FTS fts, Issue currentIssue, String docId, int sFTSMatches) {

		try {

			PDFController contr = PDFController.getInstance();
			if (currentIssue == null) {
				currentIssue = contr.getIssueInfo(context, id);
			}
			
			String fullPathName = "";

			if (currentIssue != null) {

				fullPathName = PDFController.getInstance().getAppPdfFolderPath(context, currentIssue.getPdfFileName()) + currentIssue.getPdfFileName();
				int pageNumberToOpen = 0;
				if (fts != null) {
					pageNumberToOpen = fts.getPageIndex();
				} else {
					pageNumberToOpen = sFTSMatches;
				}
				
				if (DataHolder.sUseServerAddress) {  //If we must use server address we must update Last View
					Common.processProduct(context, currentIssue, fullPathName, pageNumberToOpen, false, fts, docId);
                    return;
                }

				new CheckIssueVersionTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentIssue, fullPathName, pageNumberToOpen, 0, 0, false, null, null, fts, docId);


			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** The issue with the given id as stored in the library after its download (null if not stored). */
	public static Issue getProductFromIssue(Context context, String issueId) {
		return PDFController.getInstance().getIssueInfo(context, issueId);
	}

	/**
	 * The argument is compared with each product's last issue id. Products without a last issue
	 * are skipped. Returns -1 when nothing matches or when the newsstand list is not loaded.
	 */
	public static int getEdicolaProductIndex(String hash) {

		if (DataHolder.mEdicolaProducts != null) {

			Product product;
			for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
				product = DataHolder.mEdicolaProducts.get(i);

				if (product.getLastIssue() != null && product.getLastIssue().getId().equals(hash)) {
					return i;
				}
			}

		}

		return -1;
	}
}
