/*
 * Manages downloaded issue documents on the device through one shared instance. It streams PDFs
 * from the server into per-document folders, renders pages through the PDF library into cached
 * thumbnails, email attachments and search snippets, and wraps the local database of issues, notes
 * and bookmarks. Most database methods create a fresh MRDBAdapter, run one operation and close it,
 * and return null or nothing when the database cannot be opened. Folder paths come from
 * getAppPdfFolderPath, which strips the extension and creates the folder on demand, so many
 * lookups create directories as a side effect. Source documents are opened through openDocument,
 * which reads DataHolder.mIssueToView to choose a password, so that field must be set before
 * rendering, searching or extracting.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.WebViewActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.DownloadNewIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.EmailHandler;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.Zipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton: every caller of getInstance shares the same fields, including the search results, the
 * notes list and both callbacks.
 */
public final class PDFController {
	private static PDFController					instance			= null;
	private Callbacks.IBookmarksNotesCallback		bookmarksNotesCallback;
	private Callbacks.ICloseActivityCallback		closeActivityCallback;

	/**
	 * Only filled through setNotesBookmarks; getNotesAndBookmarks builds its own vector and does
	 * not store it here.
	 */
	private Vector<PageAttachments>			notesBookmarks;
	/**
	 * Replaced by a new vector on each searchPDF call and kept afterwards. getSearchResultsVector
	 * therefore returns the last search's matches, including an empty vector when nothing matched,
	 * while searchPDF itself returns null in that case.
	 */
	private Vector<PDFSearchResult>			searchResultsVector	= null;

	private PDFController() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PDFController getInstance() {
		if (instance == null) {
			instance = new PDFController();
		}
		return instance;
	}

	public Vector<PageAttachments> getNotesBookmarks() {
		return notesBookmarks;
	}

	public void setNotesBookmarks(Vector<PageAttachments> notesBookmarks) {
		this.notesBookmarks = notesBookmarks;
	}

	public Vector<PDFSearchResult> getSearchResultsVector() {
		return searchResultsVector;
	}

	/**
	 * True only when the file exists in the document's folder and has exactly fileSize bytes, so a
	 * partial or longer file counts as absent. Building the path creates the document folder if it
	 * is missing.
	 */
	public boolean checkPreviewFile(Context context, String pdfName, int fileSize) {
		File file = new File(getAppPdfFolderPath(context, pdfName) + pdfName);
		if (file.exists()) {
			return file.length() == fileSize;
		} else {
			return false;
		}
	}

	/**
	 * Funzione che permette di scaricare un pdf
	 * */
	public String downloadPDF(Context context, String urlServletInput, String fileName, int fileLengthBytes, Callbacks.TaskUpdateListener updateListener) {
		// Returns "DONE" on success. When the server's JSON reply carries a non-zero error code,
		// it returns a readable error text. In every other failure case it returns an empty
		// string: no stream, an HTML or not-found reply, cancellation by the listener, or any
		// exception. The document folder is wiped before writing, so no older copy of the file
		// survives the download.
		InputStream input = null;
		OutputStream output = null;
		byte data[] = new byte[4096];
		long total = 0;
		int count;

		// The session key is URL-encoded and appended as a path segment; an empty or null key is
		// sent as the literal text null.
		try {
			// download the file
			String urlServletOutput = urlServletInput + "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));

			input = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + urlServletOutput);

			if (input == null) {
				return "";
			}
			// Removing document directory to avoid file conflicts if update
			// happens (remove prod. name folder)
			removeDocumentDirectory(context, fileName);
			// removeDocumentDirectory has just deleted the folder; getAppPdfFolderPath creates it
			// again, so the FileOutputStream below has a directory to write into.
			File file = new File(getAppPdfFolderPath(context, fileName) + fileName);
			// output stream
			output = new FileOutputStream(file);

			// Counts chunks read so far. Only the first chunk is inspected, because an error reply
			// arrives in place of the file bytes.
			int firstRead = 0;
			// writing the file:
			// looking for the % of file read
			int percentage = 0;
			while ((count = input.read(data)) > 0) {
				if (firstRead == 0) {
					// Decodes the whole 4096-byte buffer, not just count bytes. On the first read
					// the unused tail is still zero bytes, and trim() removes those along with any
					// whitespace.
					String error = new String(data).trim();
					// Either prefix means the server sent no PDF. The partial folder is removed
					// again and the caller gets an empty string.
					if (error.startsWith("Impossibile trovare il file") || error.startsWith("<body")) {
						input.close();
						output.flush();
						output.close();
						removeDocumentDirectory(context, fileName);
						return "";
					}

					// A reply that starts like JSON is parsed for an error code. A missing or zero
					// code falls through, and the chunk is written as ordinary file data.
					if (error.startsWith("{")) {
						JSONObject json = new JSONObject(error.trim());
						if (!json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) && json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
							input.close();
							output.flush();
							output.close();
							removeDocumentDirectory(context, fileName);
							// Common.getErrorDescr maps the code to a string resource id. A result
							// of -1 means there is no local text, so the server's own description
							// is returned instead.
							int stringDescr = Common.getErrorDescr(json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
							if (stringDescr == -1) {
								return json.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
							} else {
								return context.getString(stringDescr);
							}

						}
					}
				}
				firstRead++;
				total += count;
				// Example: with fileLengthBytes 200000 and 50000 bytes read, 50000*100.0/200000
				// gives 25. The value passes 100 when the file is larger than announced. A zero
				// length gives Infinity, which the int cast turns into Integer.MAX_VALUE.
				percentage = (int) (total * 100.0 / fileLengthBytes);
				output.write(data, 0, count);
				// the listener returns true when the download has to be stopped
				if (updateListener != null && updateListener.onProgressUpdate(percentage, (int) total)) {
					input.close();
					output.flush();
					output.close();
					return "";
				}

			}

			// closing streams
			input.close();
			output.flush();
			output.close();

			return "DONE";
		} catch (Exception e) {
			// Network, file and JSON exceptions are only printed, and the method then falls
			// through to the empty-string result.
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Funzione che permette di scaricare un pdf
	 * */
	public int downloadPDFReportingCode(Context context, String urlServletInput, String fileName, int fileLengthBytes, Callbacks.TaskUpdateListener updateListener) {
		// Same download and first-chunk check as the string-returning downloadPDF, but the result
		// is a code. It returns 0 on success, the server's non-zero error code for a JSON error
		// reply, and -1 for a missing stream, an HTML or not-found reply, cancellation or any
		// exception. It does not remove the document folder again after an error reply.
		InputStream input = null;
		OutputStream output = null;
		byte data[] = new byte[4096];
		long total = 0;
		int count;

		try {
			// download the file
			String urlServletOutput = urlServletInput + "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));

			input = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + urlServletOutput);

			if (input == null) {
				return -1;
			}
			// Removing document directory to avoid file conflicts if update
			// happens (remove prod. name folder)
			removeDocumentDirectory(context, fileName);
			// Recreated by getAppPdfFolderPath after the removal just above.
			File file = new File(getAppPdfFolderPath(context, fileName) + fileName);
			// output stream
			output = new FileOutputStream(file);

			int firstRead = 0;
			// writing the file:
			// looking for the % of file read
			int percentage = 0;
			while ((count = input.read(data)) > 0) {
				if (firstRead == 0) {
					String error = new String(data).trim();
					if (error.startsWith("Impossibile trovare il file") || error.startsWith("<body")) {
						input.close();
						output.flush();
						output.close();
						return -1;
					}

					if (error.startsWith("{")) {
						JSONObject json = new JSONObject(error.trim());
						if (!json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) && json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
							input.close();
							output.flush();
							output.close();

							// The raw server code is returned, so callers can tell it apart from 0
							// (success) and -1 (local failure).
							return json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString());

						}
					}
				}
				firstRead++;
				total += count;
				percentage = (int) (total * 100.0 / fileLengthBytes);
				output.write(data, 0, count);
				// the listener returns true when the download has to be stopped
				if (updateListener != null && updateListener.onProgressUpdate(percentage, (int) total)) {
					input.close();
					output.flush();
					output.close();
					return -1;
				}

			}

			// closing streams
			input.close();
			output.flush();
			output.close();

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Funzione che permette di scaricare un pdf
	 * (NOTIFICATION UPDATE)
	 * */
	public String downloadPDF(Context context, String urlServletInput, String fileName, int fileLengthBytes, DownloadPdfTask notifyTask, DownloadNewIssueVersionTask updateTask) {
		// Variant for notification-driven downloads. Error handling and return values match the
		// listener version, but there is no cancellation. Both optional tasks receive every
		// progress value, while the notification is refreshed only in larger steps.
		InputStream input = null;
		OutputStream output = null;
		byte data[] = new byte[4096];
		long total = 0;
		int count;

		try {
			// download the file
			String urlServletOutput = urlServletInput + "/sessionKey/" + (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
			input = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + urlServletOutput);

			if (input == null) {
				return "";
			}
			// Removing document directory to avoid file conflicts if update
			// happens (remove prod. name folder)
			removeDocumentDirectory(context, fileName);
			File file = new File(getAppPdfFolderPath(context, fileName) + fileName);
			// output stream
			output = new FileOutputStream(file);

			int firstRead = 0;
			// writing the file:
			// looking for the % of file read
			int percentage = 0;
			// last % sent to the notification, updated in steps of 10%
			int temp = 0;
			// Each iteration reads up to 4096 bytes; a read of 0 or -1 ends the loop.
			while ((count = input.read(data)) > 0) {
				if (firstRead == 0) {
					String error = new String(data).trim();
					if (error.startsWith("Impossibile trovare il file") || error.startsWith("<body")) {
						input.close();
						output.flush();
						output.close();
						removeDocumentDirectory(context, fileName);
						return "";
					}

					if (error.startsWith("{")) {
						JSONObject json = new JSONObject(error.trim());
						if (!json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) && json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
							input.close();
							output.flush();
							output.close();
							removeDocumentDirectory(context, fileName);

							int stringDescr = Common.getErrorDescr(json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
							if (stringDescr == -1) {
								return json.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
							} else {
								return context.getString(stringDescr);
							}

						}
					}
				}

				firstRead++;
				total += count;
				percentage = (int) (total * 100.0 / fileLengthBytes);

				output.write(data, 0, count);

				if (notifyTask != null)
					notifyTask.updateProgressbar(percentage);
				if (updateTask != null) {
					updateTask.updateProgressbar(percentage);
				}
				// Example: with temp 0, the percentages 5 and 10 do not notify, 11 does and sets
				// temp to 11, and the next notification needs 22 or more. temp advances even when
				// notifyTask is null.
				if (percentage > temp + 10) {
					if (notifyTask != null)
						notifyTask.updateNotificationProgress(percentage);
					temp = percentage;
				}
			}

			// closing streams
			input.close();
			output.flush();
			output.close();

			return "DONE";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Funzione per il calcolo della thumbnail di una pagina
	 */
	private byte[] getPageThumbnail(Context context, String pdfName, int pageIndex, Document doc) {
		// Yields the page's half-size thumbnail as bytes from Common.convertBitmapToByteArray, or
		// null if rendering throws. pageIndex is 1-based, as getPageThumbnailBitmap expects.
		Bitmap bitmap = null;
		try {
			bitmap = getPageThumbnailBitmap(context, pdfName, pageIndex, doc);

			return Common.convertBitmapToByteArray(context, bitmap);
		} catch (Exception e) {
			e.getMessage();
		}
		return null;
	}

	/**
	 * Funzione per il calcolo della thumbnail di una pagina
	 */
	public synchronized Bitmap getPageThumbnailBitmap(Context context, String pdfName, int pageIndex, Document doc) {
		// Default scale 0.5. The scale is part of the cache file name, so thumbnails at different
		// scales are cached separately.
		return getPageThumbnailBitmap(context, pdfName, pageIndex, doc, 0.5f);
	}

	/**
	 * Funzione per il calcolo della thumbnail di una pagina in un certo
	 * percentuale della grandezza originale
	 * */
	public synchronized Bitmap getPageThumbnailBitmap(Context context, String pdfName, int pageIndex, Document doc, float percentage) {
		// pageIndex is 1-based: it is used as is in the cache file name and lowered by one only
		// for rendering. The method is synchronized on the instance, so thumbnail requests run one
		// at a time. It returns null if anything throws.
		try {
			Bitmap bitmap = null;
			String path = getAppPdfFolderPath(context, pdfName);
			// Example: pdfName issue.pdf, page 3 and scale 0.5 give the app folder plus
			// issue/Thumbs/3_0.5. The file has no image extension, and BitmapFactory decodes it by
			// content.
			String base = path + "Thumbs" + File.separator + pageIndex + "_" + percentage;

			File dir = new File(path + "Thumbs");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File f = new File(base);
			// A cached file is reused without comparing it to the document.
			// removeDocumentDirectory deletes the Thumbs folder together with the document folder,
			// so a re-downloaded issue starts with no thumbnails.
			if (f.exists()) {
				bitmap = BitmapFactory.decodeFile(base);
			} else {
				boolean needClosing = false;
				// If the caller gives no document, a temporary one is created after the library is
				// initialised, and it is closed after rendering. A document passed in by the
				// caller stays open.
				if (doc == null) {
					doc = new Document();
					Global.Init(context);
					needClosing = true;
				}

				// An unopened document is opened through openDocument, which needs
				// DataHolder.mIssueToView to be set.
				if (!doc.IsOpened()) {
					openDocument(context, doc, path + File.separator + pdfName);
				}
				// Converts to the 0-based index the library uses. createPageThumbnail also writes
				// the bitmap to base, so the next request for this page and scale hits the cache.
				bitmap = createPageThumbnail(pageIndex - 1, doc, base, percentage);
				if (needClosing) {
					doc.Close();
				}
			}

			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/***************************************************************************/
	/** SCHEMA MANAGEMENT FUNCTIONS BEGIN */
	/***************************************************************************/

	/***************************************************************************
	 * ########################### ISSUES ##################################### *
	 ***************************************************************************/
	/** Function to add an issue to the DB */
	public synchronized void insertIssue(Context context, Issue issue) {

		//Deleting cached images
		IssuesController.deleteCache(context);	

		//Setting Signature
		if(!MRConstants.STREAM_MODE.contains(issue.getRenderStyle()) && issue.getRenderStyle()!=MRConstants.RenderStyle.WEBAPP){
			// Stream-mode and web-app issues skip the signature request. For all other issues, a
			// failed request leaves the issue's existing signature and expiry in place.
			String[] signatureData = updateIssueSignature(context, issue.getSku());
			if(signatureData != null){
				// if request for new signature has success set new signature and asyncKeyData
				issue.setSignature(signatureData[0]);
				// signatureData[1] is the signature end time in milliseconds. A non-numeric value
				// makes parseLong throw out of this method before anything is stored.
				issue.setAsyncKeyData(Long.parseLong(signatureData[1]));
			}
		}

		// The insert runs only when the database opens; otherwise the method returns before the
		// preferences below are touched.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.insertIssue(issue);

		mrDb.close();

		// set checkTime for issue only if not already present or older
		SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference keyed by the sku holds the signature end time as text and only moves
		// forward: it is written when absent or older than the issue's value. The key with suffix
		// half stores half the remaining validity. Example: an end 86,400,000 ms from now stores
		// 43200000. The half value is negative once the end time has passed.
		if(spref.getString(issue.getSku(), null)==null|| Long.parseLong(spref.getString(issue.getSku(), null)) < issue.getAsyncKeyData()){
			SharedPreferences.Editor edit = spref.edit();
			edit.remove(issue.getSku());
			edit.remove(issue.getSku()+"half");
			edit.putString(issue.getSku(), String.valueOf(issue.getAsyncKeyData()));
			edit.putString(issue.getSku()+"half", ""+ ((issue.getAsyncKeyData()-System.currentTimeMillis())/2));
			// commit() writes synchronously, so both values are on disk before the method returns.
			edit.commit();
		}
	}

	/** Query to get the issues of a product, filtered by category */
	public Issue[] getProductIssues(Context context, String prodCode, String colonState, String keyWords, String categoryFilter) {
		Issue[] tmpIssue = null;

		// The value all, or any value when the category_filter resource is false, is replaced by
		// -1 before it is passed to the adapter. The delete_expired_issues resource flag is passed
		// through unchanged.
		categoryFilter = "all".equals(categoryFilter) ? "-1" : categoryFilter;
		if (!context.getResources().getBoolean(R.bool.category_filter)) {
			categoryFilter = "-1";
		}

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return tmpIssue;
		}

		tmpIssue = mrDb.getProductIssues(prodCode, colonState, keyWords, categoryFilter, context.getResources().getBoolean(R.bool.delete_expired_issues));

		mrDb.close();

		return tmpIssue;
	}

	/** Query to get an issue from fileName */
	public Issue getIssueInfo(Context context, String fileName) {
		// Looks up by file name without its extension; the callers in this class strip the
		// extension before calling. Returns null when the database cannot be opened.
		Issue tmpIssue = null;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return tmpIssue;
		}

		tmpIssue = mrDb.getIssueInfo(fileName);

		mrDb.close();

		return tmpIssue;
	}

	/** Query to get an issue by issue hash */
	public Issue getIssueByHash(Context context, String issueHash) {
		Issue tmpIssue = null;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return tmpIssue;
		}

		tmpIssue = mrDb.getIssueByHash(issueHash);

		mrDb.close();

		return tmpIssue;
	}

	/** Query to get an issue by given uri */
	public Issue getIssueInfoBeacon(Context context, String uri) {
		Issue tmpIssue = null;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return tmpIssue;
		}

		tmpIssue = mrDb.getIssueInfoBeacon(uri);

		mrDb.close();

		return tmpIssue;
	}

	/** Query to get the list of IssueId in the DB */
	public ArrayList<String> getIssueId(Context context) {

		// Returns null both when the database cannot be opened and whenever the adapter itself
		// returns null.
		ArrayList<String> myList;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		myList = mrDb.getIssueId();

		mrDb.close();

		return myList;

	}

	/** Query to get all issues **/
	public Issue[] getAllIssues(Context context) {

		// Passes false for the same flag that deleteAll forwards as expiringIssues.
		Issue[] arrIssueI = null;
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		arrIssueI = mrDb.getAllIssues(false);
		mrDb.close();

		return arrIssueI;

	}

	/** Query to update an issue in the table Issues */
	public void updateIssue(Context context, Issue issue) {

		//Deleting cached images
		IssuesController.deleteCache(context);	

		// Cached images are deleted through IssuesController before the row changes, as in
		// insertIssue.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		// If the database did not open, the thread pauses 100 ms and the update is then attempted
		// anyway; an interrupt during the pause is cleared by Thread.interrupted().
		if (db == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
		}

		mrDb.updateIssue(issue, true);
		mrDb.close();
	}

	/** Query to update the last opened date of an issue */
	public void updateLastOpenedDate(Context context, String pdfName, Date readDate) {

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
		}

		mrDb.updateLastOpenedDate(pdfName, readDate);
		mrDb.close();
	}

	/**
	 * Query to get cover image of an issue, given issue file name
	 **/
	public byte[] getIssueCover(Context context, String pdfName) {
		// Returns null when the database cannot be opened, otherwise the adapter's stored cover
		// bytes for that file name.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		byte[] tmpImage = mrDb.getIssueCover(pdfName);

		mrDb.close();

		return tmpImage;

	}

	/**
	 * Query to check whether no issue with the given uri is stored
	 **/
	public boolean isWebappMissing(Context context, String issuePresenceUrl) {
		// A database that cannot be opened counts as missing, the same as having no stored issue
		// for that uri.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return true;
		}

		boolean isMissing = !mrDb.doesUriExist(issuePresenceUrl);

		mrDb.close();

		return isMissing;

	}

	/***************************************************************************
	 * ########################### ATTACHMENTS ############################### *
	 ***************************************************************************/
	/** Query to update the info about the last opened page within the issue */
	public void updateLastOpenedPage(Context context, String pdfName, int lastOpenedPage) {
		// Does nothing when the database cannot be opened.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.updateLastOpenedPage(pdfName, lastOpenedPage);
		mrDb.close();

	}

	/** Function to add a note to the DB */
	public void insertNote(Context context, String pdfName, int pageNum, String noteText, String pdfTitle, String pdfNumYear, String pdfCode, long date) {

		// The adapter takes the page number first and the pdf name third, so the arguments are
		// passed in a different order than this method receives them.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.insertNote(pageNum, noteText, pdfName, pdfTitle, pdfNumYear, pdfCode, date);
		mrDb.close();

	}

	/**
	 * Function to get a note related to a certain page of a certain pdf file
	 * */
	public String getPageNote(Context context, String pdfName, int pageNum) {
		// Null when the database cannot be opened, otherwise whatever the adapter returns for that
		// page.
		String note = null;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return note;
		}

		note = mrDb.getPageNote(pdfName, pageNum);
		mrDb.close();

		return note;
	}

	/** Function to delete a note from the DB */
	public void deleteNote(Context context, String pdfName, int pageNum) {

		// Silently does nothing when the database cannot be opened.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.deleteNote(pdfName, pageNum);
		mrDb.close();

	}

	/** Function to add a bookmark to the DB */
	public void insertBookmark(Context context, String pdfName, int pageNum, String pdfTitle, String pdfNumYear, String pdfCode, boolean bookmarked, long date) {

		// The adapter takes the page number before the pdf name, the reverse of this method's
		// order. doesBookmarkExists and deleteBookmark swap their arguments the same way.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.insertBookmark(pageNum, pdfName, pdfTitle, pdfNumYear, pdfCode, bookmarked, date);
		mrDb.close();

	}

	/** Function Check if bookmark exists for a certain page */
	public boolean doesBookmarkExists(Context context, String pdfName, int pageNum) {
		// False when the database cannot be opened, which callers cannot tell apart from having no
		// bookmark.
		boolean bookmarked;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return false;
		}

		bookmarked = mrDb.doesBookmarkExists(pageNum, pdfName);

		mrDb.close();

		return bookmarked;
	}

	/**
	 * Function to delete the bookmark of a certain page of a certain pdf file
	 * */
	public void deleteBookmark(Context context, String pdfName, int pageNum) {
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.deleteBookmark(pageNum, pdfName);
		mrDb.close();

	}

	/** Query to retrieve a list of pageNumber with bookmarks or notes */
	public Vector<PageAttachments> getNotesAndBookmarks(Context context, String pdfName, Document doc) {
		// For each stored row, attaches the issue record, looked up by pdfName without its last
		// extension, and fills a missing thumbnail by rendering the page at half size through the
		// Thumbs cache. The adapter stays open during the loop because getIssueInfo runs on it.
		// When rows exist, pdfName must contain a dot, or substring throws.
		Vector<PageAttachments> myBookmarksNotes;

		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		myBookmarksNotes = mrDb.getNotesAndBookmarks(pdfName);

		for (int i = 0; myBookmarksNotes != null && i < myBookmarksNotes.size(); i++) {
			Issue issueInfo = null;
			issueInfo = mrDb.getIssueInfo(pdfName.substring(0, pdfName.lastIndexOf(".")));
			myBookmarksNotes.get(i).setIssue(issueInfo);
			if (myBookmarksNotes.get(i).getThumbnail() == null) {
				// getPageNum is the 1-based page number that getPageThumbnailBitmap expects.
				myBookmarksNotes.get(i).setThumbnail(getPageThumbnail(context, pdfName, myBookmarksNotes.get(i).getPageNum(), doc));
			}
		}

		mrDb.close();

		return myBookmarksNotes;
	}

	/** Query to get all bookmarks and notes **/
	public PageAttachments[] getAllNotesAndBookmarks(Context context) {
		// Works in two passes. The first attaches issue records and counts rows whose issue still
		// exists; the second copies only those rows, in their original order, into an array of
		// exact size. Example: 5 rows with 3 known issues give an array of length 3. No stored
		// rows give an empty array; null is returned only when the database cannot be opened.
		PageAttachments[] arrPageAtt = null;
		PageAttachments[] tmpPageAtt = null;
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		tmpPageAtt = mrDb.getAllNotesAndBookmarks();
		int numElem = 0;
		Issue issueInfo = null;
		for (int i = 0; tmpPageAtt != null && i < tmpPageAtt.length; i++) {
			issueInfo = mrDb.getIssueInfo(tmpPageAtt[i].getPdfName().substring(0, tmpPageAtt[i].getPdfName().lastIndexOf(".")));
			if (issueInfo != null) {
				tmpPageAtt[i].setIssue(issueInfo);
				numElem++;
			}
		}

		arrPageAtt = new PageAttachments[numElem];
		int index = 0;
		for (int i = 0; tmpPageAtt != null && i < tmpPageAtt.length; i++) {
			if (tmpPageAtt[i].getIssue() != null) {
				arrPageAtt[index] = tmpPageAtt[i];
				index++;
			}
		}

		mrDb.close();

		return arrPageAtt;
	}

	/** Query to get all bookmarks and notes from a given string **/
	public PageAttachments[] searchNotesAndBookmarks(Context context, String fulltextSearch) {
		PageAttachments[] arrPageAtt = null;
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		arrPageAtt = mrDb.searchNotesAndBookmarks(fulltextSearch);
		for (int i = 0; arrPageAtt != null && i < arrPageAtt.length; i++) {
			Issue issueInfo = null;
			// Cuts the file name at its first dot, so issue.pdf is looked up as issue. Unlike
			// getAllNotesAndBookmarks, rows whose issue is not found are kept, with a null issue.
			issueInfo = mrDb.getIssueInfo(arrPageAtt[i].getPdfName().substring(0, arrPageAtt[i].getPdfName().indexOf(".")));
			arrPageAtt[i].setIssue(issueInfo);
		}

		mrDb.close();

		return arrPageAtt;
	}

	/**
	 * Send an email with the selected page as attachment (page num, note,
	 * markings)
	 */
	public String sendByMail(Context context, String fileName, String mailSubject, final int pageNum, Handler handler, String shareLink) {

		// With a share link, it sends an HTML email carrying the link and returns Done. Otherwise
		// it renders pages as attachments: pageNum 0 means every bookmarked page, a positive value
		// means that one page plus its note in the body, and a negative value attaches nothing.
		// Returns Done once an email is sent or the size dialog is posted, null when the database
		// cannot be opened, and an empty string otherwise.
		try {

			String emailBody = "";
			List<String> filePaths = null;
			// 500 KiB, which is 512000 bytes. A total attachment size at or above this asks the
			// user to confirm before sending.
			final int MAX_SIZE_ATT = 500 * 1024;

			if (StringUtils.isNotEmpty(shareLink)) {
				emailBody = "<br/><br/>" + context.getString(R.string.file_share_url_body, mailSubject, "<a href=\"" + shareLink + "\">" + shareLink + "</a>", "<br/><br/>");

				EmailHandler.sendEmail(context, "", "", mailSubject, emailBody, "text/html", null);
				return "Done";
			} else {

				MRDBAdapter mrDb = new MRDBAdapter();

				SQLiteDatabase db = mrDb.createOrOpenDB(context);

				if (db == null) {
					return null;
				}

				PageAttachments[] notesBookmarksArray = null;
				if (pageNum == 0) { // pageNum 0 means all the bookmarks of the document
					PageAttachments[] allBookmarks = mrDb.getAllBookmarks(fileName);
					if (allBookmarks == null) {
						mrDb.close();
						return "";
					}
					if (allBookmarks.length > 0) {

						notesBookmarksArray = new PageAttachments[allBookmarks.length];

						for (int j = 0; j < allBookmarks.length; j++) {
							// Stored page numbers are 1-based, so one is subtracted for the
							// renderer, which draws each page at 1.5x zoom.
							notesBookmarksArray[j] = new PageAttachments(allBookmarks[j].getPageNum(), createImageAttachment(context, fileName, allBookmarks[j].getPageNum() - 1));
						}

					}
				} else if (pageNum > 0) {

					notesBookmarksArray = new PageAttachments[1];
					notesBookmarksArray[0] = new PageAttachments(pageNum, createImageAttachment(context, fileName, pageNum - 1));

					// get the current page note
					emailBody += mrDb.getPageNote(fileName, pageNum) + "<br>";

				}

				mrDb.close();

				emailBody += "<br>";
				emailBody += context.getString(R.string.sent_by_app);

				// license type 2: the pages are attached as a PDF
				if (context.getResources().getInteger(R.integer.pdf_license_type) == 2) {
					// Whole PDF pages are copied instead of images. A null array gives a null
					// result here, which ends in an empty-string return.
					filePaths = extractPageToPDF(context, fileName, mailSubject, notesBookmarksArray);
				} else {

					if (notesBookmarksArray != null) {

						filePaths = prepareEmailAttachments(notesBookmarksArray, context, mailSubject);
					}

				}
				if (filePaths != null) {

					// the last element of the List is the total size
					int attachmentsSize = Integer.parseInt(filePaths.get(filePaths.size() - 1));
					// we remove the last element
					filePaths.remove(filePaths.size() - 1);

					// Copied into final locals so that the click listener and the posted runnable
					// can capture them.
					final String finalMailSubject = mailSubject;
					final String finalEmailBody = emailBody;
					final List<String> finalFilePaths = filePaths;
					final Context finalContext = context;
					final View.OnClickListener sendAction = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EmailHandler.sendEmail(finalContext, "", "", finalMailSubject, finalEmailBody, "message/rfc822", finalFilePaths);
						}
					};
					// The dialog is created inside a runnable posted to the handler, so it runs on
					// that handler's thread. Its OK button sends the same email, and Done is
					// returned before the user answers.
					if (attachmentsSize >= MAX_SIZE_ATT) {

						handler.post(new Runnable() {

							@Override
							public void run() {
								// Notify the user about the possible problem to
								// receive the email with attachments
								MobileReplicaDialog reportDialog = new MobileReplicaDialog(finalContext, finalContext.getString(R.string.send_email_attachments_size_check), finalContext.getString(R.string.button_ok), sendAction, finalContext.getString(R.string.button_cancel),
										null);
								reportDialog.show();

							}
						});
					} else {
						EmailHandler.sendEmail(context, "", "", mailSubject, emailBody, "message/rfc822", filePaths);
					}
					return "Done";
				}
			}
		} catch (Exception ex) {
			// Any exception is printed and the method returns an empty string.
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds a new PDF in the temp attachment folder holding the selected pages in array order. It
	 * returns the file path followed by its size in bytes as text, the same list shape
	 * prepareEmailAttachments produces. Example: subject a.b/c with one page 7 gives a-b-c_7.pdf;
	 * several pages give a-b-c.pdf. Returns null on a null array, on unmounted storage, on an
	 * exception or when the last import failed.
	 */
	private List<String> extractPageToPDF(Context context, String pdfFileName, String mailSubject, PageAttachments[] notesBookmarksArray) {
		if (notesBookmarksArray == null)
			return null;

		try {
			String attachPath = createAttachmentPublicPath(context);
			if (StringUtils.isNotEmpty(attachPath)) {

				Document doc = new Document();

				Global.Init(context);

				openDocument(context, doc, getAppPdfFolderPath(context, pdfFileName) + File.separator + pdfFileName);

				String path = attachPath + mailSubject.replace(".", "-").replace("/", "-") + ".pdf";
				if (notesBookmarksArray.length == 1) {
					path = attachPath + mailSubject.replace(".", "-").replace("/", "-") + "_" + notesBookmarksArray[0].getPageNum() + ".pdf";
				}

				// Cache file for the new document, placed in the library's temporary folder and
				// named after the subject.
				String pathDat = Global.tmp_path + "/" + mailSubject + ".dat";

				Document doc2 = new Document();

				doc2.Create(path);
				doc2.Open(path, null);
				doc2.SetCache(pathDat);

				Document.ImportContext ImpCxt = doc2.ImportStart(doc);

				// Holds the result of the most recent import only, so success depends on the last
				// page.
				boolean copyPageResult = false;
				for (int i = 0; i < notesBookmarksArray.length; i++) {

					// Importing at position i keeps the output pages in the same order as the
					// array.
					copyPageResult = doc2.ImportPage(ImpCxt, notesBookmarksArray[i].getPageNum() - 1, i);
				}
				// The import context is destroyed and the new document is saved and closed before
				// its file size is read below.
				ImpCxt.Destroy();
				doc2.Save();
				doc2.Close();

				doc.Close();
				if (copyPageResult) {

					List<String> filePaths = new ArrayList<String>();
					filePaths.add(path);
					File imageFile = new File(path);
					filePaths.add(Long.toString(imageFile.length()));

					return filePaths;
				}
			}

		} catch (Exception e) {
			e.getMessage();
		}

		return null;
	}

	/** 
	 * Converts a page to a bitmap
	 * @param context
	 * @param pdfName
	 * @param pageNum starts from 0
	 * @param zoom
	 */
	public Bitmap createImageAttachmentBitmap(Context context, String pdfName, int pageNum, float zoom) {
		// Opens the document fresh on every call through openDocument, so DataHolder.mIssueToView
		// must be set. It renders one 0-based page onto a white ARGB bitmap scaled by zoom, closes
		// the document and returns the bitmap, or null if anything throws.
		try {

			Document doc = new Document();

			Global.Init(context);

			openDocument(context, doc, getAppPdfFolderPath(context, pdfName) + File.separator + pdfName);

			// Example: a 600x800 page at zoom 1.5 gives a 900x1200 bitmap.
			Bitmap bitmap = Bitmap.createBitmap((int) (doc.GetPageWidth(pageNum) * zoom), (int) (doc.GetPageHeight(pageNum) * zoom), Bitmap.Config.ARGB_8888);

			Page page = doc.GetPage(pageNum);

			bitmap.eraseColor(Color.WHITE);
			// PDF page coordinates grow upward while bitmap rows grow downward. The matrix
			// therefore flips y and shifts by the scaled page height so the page lands upright.
			page.RenderToBmp(bitmap, new Matrix(zoom, -zoom, 0, doc.GetPageHeight(pageNum) * zoom));

			doc.Close();
			return bitmap;

		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return null;

	}

	private byte[] createImageAttachment(Context context, String pdfName, int pageNum) {

		// Fixed 1.5 zoom. pageNum is 0-based, and the result is null when rendering fails.
		Bitmap bitmap = createImageAttachmentBitmap(context, pdfName, pageNum, 1.5f);

		if (bitmap == null) {
			return null;
		}

		return Common.convertBitmapToByteArray(context, bitmap);

	}

	/**
	 * Writes each byte array from getThumbnail as a .jpg file named after the cleaned subject and
	 * page number, then appends the summed file size as a final list element, which sendByMail
	 * removes before sending. The loop stops at the first entry without bytes, so later pages are
	 * dropped as well. A file that fails to save is skipped without ending the loop. Returns null
	 * when external storage is not mounted.
	 */
	private List<String> prepareEmailAttachments(PageAttachments[] notesBookmarksArray, Context context, String mailSubject) {
		// this is the total attachments size
		int attachmentsSize = 0;
		File imageFile = null;
		// Getting this path empties the temp folder, so files left from any earlier email or
		// report are deleted first.
		String attachPath = createAttachmentPublicPath(context);
		if (StringUtils.isNotEmpty(attachPath)) {
			List<String> filePaths = new ArrayList<String>();

			for (int i = 0; i < notesBookmarksArray.length && notesBookmarksArray[i].getThumbnail() != null; i++) {
				String path = attachPath + mailSubject.replace(".", "-").replace("/", "-") + "_" + notesBookmarksArray[i].getPageNum() + ".jpg";
				try {
					// convert byteArray to bitmap and save it to filesystem
					imageFile = Common.saveBitmapToFile(BitmapFactory.decodeByteArray(notesBookmarksArray[i].getThumbnail(), 0, notesBookmarksArray[i].getThumbnail().length), path);
					if (imageFile != null) {
						// update the attachments size
						attachmentsSize += imageFile.length();

						filePaths.add(path);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// this is the last element we add after all the attachments paths
			// added
			filePaths.add(Integer.toString(attachmentsSize));
			// Path entries first and the size last; a list with only the size means no image was
			// saved.
			return filePaths;
		}
		return null;

	}

	/**
	 * Function to create the attachments path, in order to use it further on
	 * */
	public String createAttachmentPublicPath(Context context) {

		// Returns the app's temp folder on external storage, ending with a separator, or null when
		// that storage is not mounted. An existing folder has its files deleted on every call.
		// createBugReport writes into the same folder, so each method clears the other's output.
		String path = null;
		String state = Environment.getExternalStorageState();

		// if media (app folder in SDcard) is accessible
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/temp");
			// create the new folder
			if (!dir.exists()) {
				dir.mkdirs();
			} else {
				// delete its contents
				String[] children = dir.list();
				for (String child : children) {
					new File(dir + File.separator + child).delete();
				}
			}
			path = dir.getPath() + File.separator;
		}

		return path;

	}

	/**
	 * Database rows are removed only when removeDocumentDirectory reports success; otherwise the
	 * issue, its attachments and its full-text entries stay. Attachments and the issue row go
	 * through one adapter, and FTSController clears the full-text data after that adapter is
	 * closed.
	 */
	public void deletePdf(Context context, String pdfName, String issueId, boolean expired) {

		//Deleting cached images
		IssuesController.deleteCache(context);

		if(removeDocumentDirectory(context, pdfName)){
			//Removing attachments from Attachments Table
			MRDBAdapter mrDb = new MRDBAdapter();
			SQLiteDatabase db = mrDb.createOrOpenDB(context);
			if (db == null) {
				return;
			}

			// delete attachments for a specific .pdf file
			mrDb.deleteFromAttachments(pdfName);

			//Removing issues from Issues Table
			mrDb.deleteIssue(issueId);
			
			mrDb.close();

			//Deleting document in FTS Tables			
			FTSController.deleteFromFTS(context, issueId);
			
		}
	}
	
	/**
	 * Remove and delete directory of the document without document entries into DB
	 * @param context
	 * @param pdfName
	 */
	private boolean removeDocumentDirectory(Context context, String pdfName){
		// Defining the new directory path to fetch all .pdf file in the folder
		File directory = new File(getAppPdfFolderPath(context, pdfName));
		// Removing document folder
		boolean result = Common.removeDirectory(directory);

		// remove media files if exists
		Common.removeDirectory(new File(getDocumentMediaPath(context, pdfName)));

		// The result covers only the document folder. Both path helpers create their folder when
		// it is missing before it is removed, and getDocumentMediaPath resolves to the same folder
		// as getAppPdfFolderPath.
		return result;
	}

	/** To destroy all issues and all info from DB */
	public void deleteAll(Context context, boolean expiringIssues) {
		// retrieving the issues to delete
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		Issue[] arrIssueI = mrDb.getAllIssues(expiringIssues);
		mrDb.close();

		// Removing unnecessary pdf Folders
		if (arrIssueI != null) {
			for (Issue issue : arrIssueI) {
				deletePdf(context, issue.getPdfFileName(), issue.getId(), expiringIssues);
			}
		}

		vacuumDB(context);

	}

	public void vacuumDB(Context context) {
		MRDBAdapter mrDb = new MRDBAdapter();
		// Calls the adapter's vacuumDB; nothing happens when the database cannot be opened.
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}

		mrDb.vacuumDB();

		mrDb.close();
	}

	/** End Database methods */

	public void configureRadaeeLibraryMaps(Context context) {

		// It creates the directory and copies libraries under the asset
		// directory.
		AssetManager assetManager = context.getAssets();
		// Copies the four map assets into cmaps and umaps folders under the app folder,
		// overwriting earlier copies on every call, and creates an empty fonts folder. copyAssets
		// swallows errors, so a missing asset leaves its target absent or partial without any
		// report.
		String cmapsPath = Common.getAppFolderPath(context) + "cmaps";

		File cmapsDirs = new File(cmapsPath);
		if (!cmapsDirs.exists())
			cmapsDirs.mkdirs();

		copyAssets(assetManager, "cmaps1", cmapsPath + "/cmaps1");
		copyAssets(assetManager, "cmaps2", cmapsPath + "/cmaps2");

		String umapsPath = Common.getAppFolderPath(context) + "umaps";
		File umapsDirs = new File(umapsPath);
		if (!umapsDirs.exists())
			umapsDirs.mkdirs();
		copyAssets(assetManager, "umaps1", umapsPath + "/umaps1");
		copyAssets(assetManager, "umaps2", umapsPath + "/umaps2");

		String fontPath = Common.getAppFolderPath(context) + "fonts";
		File fontDirs = new File(fontPath);
		if (!fontDirs.exists())
			fontDirs.mkdirs();

	}

	/**
	 * The folder is the file name minus its last extension, placed under the app folder and
	 * created if missing. The result ends with a separator so that file names can be appended
	 * directly. Example: issue.v2.pdf maps to issue.v2/ inside the app folder; a name without a
	 * dot is used whole.
	 */
	public String getAppPdfFolderPath(Context context, String pdfName) {
		String path = "";

		// handle the no point case
		if (pdfName.lastIndexOf('.') == -1) {
			path = Common.getAppFolderPath(context) + pdfName;
		} else {
			path = Common.getAppFolderPath(context) + pdfName.substring(0, pdfName.lastIndexOf('.'));
		}

		File fileDir = new File(path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		return path + File.separator;
	}

	private void copyAssets(AssetManager assetManager, String filename, String targetPath) {
		try {

			// Streams the asset in 1 KB chunks; any exception is swallowed.
			InputStream is = assetManager.open(filename);
			OutputStream os = new FileOutputStream(targetPath);

			byte[] buff = new byte[1024];
			int len;
			while ((len = is.read(buff)) > 0) {
				os.write(buff, 0, len);
			}
			is.close();
			os.flush();
			os.close();

		} catch (Exception e) {
			e.getMessage();
		}
	}

	/**
	 * Scans every page, adding one result per match with its 1-based page number and a short
	 * snippet. It stores them in searchResultsVector and returns them, or null when nothing
	 * matched. A null or unopened document is created or opened here through openDocument.
	 */
	public Vector<PDFSearchResult> searchPDF(Context context, Document doc, String stringToSearch, String pdfPath) {

		int pages;

		try {
			if (doc == null) {
				doc = new Document();
			}

			if (!doc.IsOpened()) {

				openDocument(context, doc, pdfPath);
			}

			pages = doc.GetPageCount();

			searchResultsVector = new Vector<PDFSearchResult>();
			for (int pg = 0; pg < pages; pg++) {
				Page page = doc.GetPage(pg);
				// Prepares the page's text objects, which FindOpen and the character-index calls
				// below work on.
				page.ObjsStart();
				Page.Finder finder = page.FindOpen(stringToSearch, false, false);
				if (finder != null) {

					final int count = finder.GetCount();
					for (int i = 0; i < count; i++) {

						boolean beforeSOP = false;
						boolean afterEOL = false;

						// Character index on the page of the match's first character.
						int foundPos = finder.GetFirstChar(i);
						int startPos;
						int endPos;

						// the match ends a line: take the text before it
						if (page.ObjsGetString(foundPos + stringToSearch.length(), foundPos + stringToSearch.length() + 2).equals("\r\n")) {
							// Example: a match at index 30 of length 6 followed by CRLF gives
							// start 0 (30-50, clamped) and end 35, the match's last character.
							startPos = foundPos - 50;
							if (startPos < 0) {
								startPos = 0;
							}
							endPos = foundPos + stringToSearch.length() - 1;
							beforeSOP = true;
						// the match starts a line: take the text after it
						} else if (page.ObjsGetString(foundPos - 2, foundPos).equals("\r\n")) {
							startPos = foundPos;
							// Example: a match at 100 on a page of 120 characters gives end 150,
							// which is clamped to 119.
							endPos = foundPos + 50;
							if (endPos >= page.ObjsGetCharCount()) {
								endPos = page.ObjsGetCharCount() - 1;
							}
							afterEOL = true;
						} else {
							// Otherwise a window of 25 characters is taken on each side of the
							// match's first character. The match length is not added, so a long
							// search text can run past the window's end. Example: a match at 10
							// gives start 0 and end 35.
							startPos = foundPos - 25;
							if (startPos < 0) {
								startPos = 0;
							}
							endPos = foundPos + 25;
							if (endPos >= page.ObjsGetCharCount()) {
								endPos = page.ObjsGetCharCount() - 1;
							}
						}

						// Both ends are moved to word boundaries by the library. The +1 turns the
						// inclusive end index into the exclusive end that ObjsGetString takes, as
						// in the two-character line-break checks above.
						String firstLine = page.ObjsGetString(page.ObjsAlignWord(startPos, -1), page.ObjsAlignWord(endPos, 1) + 1);
						// Line feeds become spaces and carriage returns are dropped, so each CRLF
						// ends up as one space.
						firstLine = firstLine.replaceAll("\n", " ");
						firstLine = firstLine.replaceAll("\r", "");

						// Ellipses mark the sides where the text was cut: a match at a line end
						// gets one only in front, a match at a line start only after.
						if (beforeSOP) {
							firstLine = "..." + firstLine;
						} else if (afterEOL) {
							firstLine = firstLine + "...";
						} else {
							firstLine = "..." + firstLine + "...";
						}

						PDFSearchResult res = new PDFSearchResult();
						// pg is the library's 0-based index; results are stored 1-based.
						res.setPageNumber(pg + 1);
						res.setLineSnippet(firstLine);

						searchResultsVector.addElement(res);
					}
				}
				if (finder != null)
					finder.Close();
				// The finder and the page are closed on every iteration before the next page is
				// opened.
				page.Close();
			}
		} catch (Exception e) {
			// Errors are swallowed; results collected before the failure are still returned.
			e.getMessage();
		}

		if (searchResultsVector.size() == 0) {
			return null;
		} else {
			return searchResultsVector;
		}

	}

	/**
	 * Function to create the thumbnail of a page (only if it ain't calculated
	 * yet for the page we're looking for)
	 * */
	private synchronized Bitmap createPageThumbnail(int pageNum, Document doc, String imageFinalPath, float percentage) {
		// pageNum is 0-based. Renders with the same flipped matrix as createImageAttachmentBitmap
		// and saves the bitmap to imageFinalPath, which is how the thumbnail cache gets filled.
		// Example: a 600x800 page at 0.5 gives a 300x400 bitmap.
		Bitmap bitmap = Bitmap.createBitmap((int) (doc.GetPageWidth(pageNum) * percentage), (int) (doc.GetPageHeight(pageNum) * percentage), Bitmap.Config.ARGB_8888);

		Page page = doc.GetPage(pageNum);

		bitmap.eraseColor(Color.WHITE);
		page.RenderToBmp(bitmap, new Matrix(percentage, -percentage, 0, doc.GetPageHeight(pageNum) * percentage));
		Common.saveBitmapToFile(bitmap, imageFinalPath);
		return bitmap;
	}

	/**
	 * Collects notes and bookmarks, issues, purchases, device data, connection type and failed
	 * downloads into one JSON object. It writes that as report.txt in the app's external temp
	 * folder, zips it to report.zip beside it and returns the zip path. It returns an empty string
	 * when storage is not mounted or any step throws. The first three sections appear only when
	 * they have entries, while Device_info and Failed_downloads are always written.
	 */
	String createBugReport(Context context) {
		String path = "";
		String state = Environment.getExternalStorageState();

		try {
			// if media (app folder in SDcard) is accessible
			if (Environment.MEDIA_MOUNTED.equals(state)) {

				JSONObject mainObject = new JSONObject();
				// Recording favorites and notes for each issue in the db (if
				// any)
				PageAttachments[] arrPageAtt = getAllNotesAndBookmarks(context);

				if (arrPageAtt != null && arrPageAtt.length > 0) {
					JSONArray jsonArrPageAtt = new JSONArray();
					mainObject.put("Issues_Pages", jsonArrPageAtt);
					for (PageAttachments pageAtt : arrPageAtt) {
						// Note, bookmark and video dates are formatted in the device's default
						// locale and time zone; a zero timestamp prints as the epoch in that zone.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
						JSONObject jsonObjPageAtt = new JSONObject();
						jsonArrPageAtt.put(jsonObjPageAtt);
						jsonObjPageAtt.put("issue_page", pageAtt.getPageNum());
						jsonObjPageAtt.put("note", pageAtt.getNote() == null ? "" : pageAtt.getNote());
						jsonObjPageAtt.put("note_date", sdf.format(new Date(pageAtt.getNoteDate())));
						jsonObjPageAtt.put("is_bookmarked", pageAtt.isBookmarked());
						jsonObjPageAtt.put("bookmark_date", sdf.format(new Date(pageAtt.getBookmarkDate())));
						jsonObjPageAtt.put("issue_name", pageAtt.getPdfName());
						jsonObjPageAtt.put("has_video", pageAtt.getVideoState());
						jsonObjPageAtt.put("video_date", sdf.format(new Date(pageAtt.getVideoDate())));

					}
				}

				Issue[] arrIssueI = getAllIssues(context);
				// Recording issues downloaded (if any)
				if (arrIssueI != null && arrIssueI.length > 0) {

					JSONArray jsonArrIssueI = new JSONArray();
					mainObject.put("Issues", jsonArrIssueI);
					for (Issue issue : arrIssueI) {
						JSONObject jsonObjIssueI = new JSONObject();
						jsonArrIssueI.put(jsonObjIssueI);
						jsonObjIssueI.put("id", issue.getId());
						jsonObjIssueI.put("filename", issue.getPdfFileName());
						jsonObjIssueI.put("prod_title", issue.getProdTitle());
						jsonObjIssueI.put("year", issue.getIssueYear());
						jsonObjIssueI.put("category", issue.getCategory());
						// Timestamps are exported as whole seconds (milliseconds divided by 1000).
						// A null download or issue date throws, and the whole report then returns
						// an empty string.
						jsonObjIssueI.put("download_timestamp_utc", issue.getDownloadDate().getTime() / 1000);
						jsonObjIssueI.put("publication_timestamp_utc", issue.getIssueDate().getTime() / 1000);
						jsonObjIssueI.put("issue_title", issue.getIssueTitle());
						jsonObjIssueI.put("last_opened_page", issue.getLastOpenedPage());
						jsonObjIssueI.put("has_favorites", issue.isHasAttachments());
						jsonObjIssueI.put("issue_title_suffix", issue.getIssueTitleSuffix());
						jsonObjIssueI.put("prod_code", issue.getProdCode());
						// An issue counts as read when its last-opened date exists and that date's
						// year is not 1970, the year of a zero timestamp.
						jsonObjIssueI.put("was_read", issue.getLastOpenedDate() != null && Common.getYearFromDate(issue.getLastOpenedDate()) != 1970);
						jsonObjIssueI.put("number", issue.getIssueNumber());
						jsonObjIssueI.put("sky", issue.getSku());
						jsonObjIssueI.put("hash", issue.getLastIssueHash());
						jsonObjIssueI.put("signature", issue.getSignature());
						jsonObjIssueI.put("version", issue.getIssueVersion());
						jsonObjIssueI.put("order", issue.getOrder());
						jsonObjIssueI.put("country", issue.getIssueCountry());
						jsonObjIssueI.put("category_code", issue.getCategoryCode());
						jsonObjIssueI.put("category_color", issue.getCategoryColor());
						jsonObjIssueI.put("prod_crc", issue.getProdCRC());
						jsonObjIssueI.put("area_id", issue.getAreaId());
						jsonObjIssueI.put("category_id", issue.getCategoryId());
						jsonObjIssueI.put("render_style", issue.getRenderStyle().name());
						jsonObjIssueI.put("reserved", issue.isReserved());
						jsonObjIssueI.put("share", issue.isShare());
					}
				}

				List<PurchaseInfo> list = MobileReplicaController.getNewInstance().queryPurchaseInfo(context, false);
				// The purchase section is added only when the query returns at least one entry.
				if (list != null && list.size() > 0) {
					JSONArray jsonArrPurchases = new JSONArray();
					mainObject.put("Purchases", jsonArrPurchases);
					for (int i = 0; i < list.size(); i++) {
						JSONObject jsonObjPurchase = new JSONObject();
						jsonArrPurchases.put(jsonObjPurchase);
						jsonObjPurchase.put("product_id", list.get(i).getProductId());
						jsonObjPurchase.put("receipt", list.get(i).getPurchaseReceipt());
						jsonObjPurchase.put("active", list.get(i).isActive());
						jsonObjPurchase.put("syncronized", list.get(i).isSyncd());
					}
				}

				JSONObject jsonObjDevice = new JSONObject();
				mainObject.put("Device_info", jsonObjDevice);
				jsonObjDevice.put("brand", android.os.Build.BRAND);
				jsonObjDevice.put("model", android.os.Build.MODEL);
				jsonObjDevice.put("android_version", android.os.Build.VERSION.RELEASE);

				String type = "Google Play";
				jsonObjDevice.put("platform", type);

				// Connection details
				NetworkInfo networkInfo = SettingsController.getNetworkInfo(context);

				// A connected Wi-Fi network is reported as Wi-Fi, any other connected type with
				// the fixed mobile label, and no connection with the localized not-connected
				// string.
				if (networkInfo != null && networkInfo.isConnected()) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						jsonObjDevice.put("connection_type", "Wi-Fi");
					} else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
						jsonObjDevice.put("connection_type", "Rete Mobile");
					}

				} else {
					jsonObjDevice.put("connection_type", context.getString(R.string.pref_connection_state_not_connected));
				}

				// Recording unsuccessful downloads
				JSONArray failedDw = new JSONArray();
				for (String error : DataHolder.sFailedDownloads) {
					failedDw.put(error);
				}
				mainObject.put("Failed_downloads", failedDw);

				// Creating directory for bug report
				File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/temp");
				// create the new folder
				if (!dir.exists()) {
					dir.mkdirs();
				} else {
					// delete its contents
					String[] children = dir.list();
					// Files left from earlier reports or from email attachments in the shared temp
					// folder are deleted before report.txt is written.
					for (String child : children) {
						new File(dir, child).delete();
					}
				}

				// creating report file
				path = dir.getPath() + File.separator + "report.txt";

				File textFile = new File(path);
				// Writing report file
				FileOutputStream fOut = new FileOutputStream(textFile);
				// getBytes() uses the platform default charset, which is UTF-8 on Android.
				fOut.write(mainObject.toString().getBytes());
				fOut.flush();
				fOut.close();
				// zipping the report file
				String zippedReportPath = dir.getPath() + File.separator + "report.zip";
				// The zip holds only report.txt, and the plain text file stays beside it.
				Zipper zipper = new Zipper(new String[] { path }, zippedReportPath);
				zipper.zip();

				return zippedReportPath;
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return "";
	}

	/***************************************************************************
	 * ########################### CALLBACKS ################################## *
	 ***************************************************************************/
	/** BookmarksNotes activity callback methods */
	public Callbacks.IBookmarksNotesCallback getBookmarksNotesCallback() {
		return bookmarksNotesCallback;
	}

	/**
	 * The callbacks are plain fields on the singleton; no method here invokes them, they are only
	 * stored and returned.
	 */
	public void setBookmarksNotesCallback(Callbacks.IBookmarksNotesCallback bookmarksNotesCallback) {
		this.bookmarksNotesCallback = bookmarksNotesCallback;
	}

	public Callbacks.ICloseActivityCallback getCloseActivityCallback() {
		return closeActivityCallback;
	}

	public void setCloseActivityCallback(Callbacks.ICloseActivityCallback closeActivityCallback) {
		this.closeActivityCallback = closeActivityCallback;
	}

	/*
	 * Return an array of string with the following informations checkHashArray[0] = urlPDF checkHashArray[1] = urlImage checkHashArray[2] = newHash checkHashArray[3] = file size checkHashArray[4] = file name checkHashArray[5] = issue version checkHashArray[6] = issue country checkHashArray[7] = render style checkHashArray[8] = issue title checkHashArray[9] = product title checkHashArray[10] = front cover count
	 * checkHashArray[11] = share checkHashArray[12] = issue vr checkHashArray[13] = issue end date (pub_end)
	 * checkHashArray[14] = category color checkHashArray[15] = category name (bucketName)
	 * checkHashArray[16] = category code (bucketCode) checkHashArray[17] = prod code checkHashArray[18] = prod hash
	 */
	public String[] checkForIssueVersionUpdate(Context context, String lastIssueHash, String issueUri, String prodCode, String productHash) {

		// Returns one of two array shapes. When the reply has download_url, it has 19 entries laid
		// out as in the comment above. When it has render_style but no download_url, it has 14
		// entries: render style, share, issue title, uri, vr, end date, product title, country,
		// category color, category, categoryId, prod code, prod hash and tag. Callers tell the
		// shapes apart by length. It returns null on no reply, an error code, a reply with neither
		// key, or any exception.
		String[] checkHashArray;
		try {
			// The client type sent to the server is android, or AndroidTV when the device is in TV
			// mode.
			String webapp = "android";
			if (DataHolder.mDeviceMode == MRConstants.DeviceMode.TV_MODE) {
				webapp = "AndroidTV";
			}
			String urlServletOutput = DataHolder.mBaseUrl
					+ context.getString(R.string.check_hash, StringUtils.isEmpty(DataHolder.mUser) ? "" : URLEncoder.encode(DataHolder.mUser, "utf-8"), DataHolder.mAppId, lastIssueHash, issueUri, prodCode, Common.getDeviceUniqueId(context), productHash, Locale.getDefault(),
							webapp);

			// URLEncoder turns spaces in the user name into +, and replace changes every + in the
			// URL into %20.
			JSONObject json = WebserviceController.getNewInstance().callWebService(urlServletOutput.replace("+", "%20"), true);

			// It has not internet connection or server fail to respond
			if (json == null) {
				return null;
			}
			if (json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) || json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {

				if (!json.isNull("download_url")) {
					checkHashArray = new String[19];
					// optString gives an empty string for absent keys, so missing fields become
					// empty strings rather than null.
					checkHashArray[0] = json.optString("download_url");
					checkHashArray[1] = json.optString("cover_url");
					checkHashArray[2] = json.optString("hash");
					checkHashArray[3] = json.optString("download_size");
					checkHashArray[4] = json.optString("download_filename");
					checkHashArray[5] = json.optString("issue_version");
					checkHashArray[6] = json.optString("issue_country");
					checkHashArray[7] = json.optString("render_style");
					checkHashArray[8] = json.optString("issue_title");
					checkHashArray[9] = json.optString("product_title");
					checkHashArray[10] = json.optString("front_cover_count");
					checkHashArray[11] = json.optString("share");
					checkHashArray[12] = json.optString("issue_vr");
					checkHashArray[13] = json.optString("pub_end");
					checkHashArray[14] = json.optString("category_color");
					checkHashArray[15] = json.optString("category");
					checkHashArray[16] = json.optString("categoryId");
					checkHashArray[17] = json.optString("prod_code");
					checkHashArray[18] = json.optString("prod_hash");

					return checkHashArray;
				} else if (!json.isNull("render_style")) {
					// stream in case of an already downloaded issue
					checkHashArray = new String[14];
					checkHashArray[0] = json.optString("render_style");
					checkHashArray[1] = json.optString("share");
					checkHashArray[2] = json.optString("issue_title");
					checkHashArray[3] = json.optString("issue_uri");
					checkHashArray[4] = json.optString("issue_vr");
					checkHashArray[5] = json.optString("pub_end");
					checkHashArray[6] = json.optString("product_title");
					checkHashArray[7] = json.optString("issue_country");
					checkHashArray[8] = json.optString("category_color");
					checkHashArray[9] = json.optString("category");
					checkHashArray[10] = json.optString("categoryId");
					checkHashArray[11] = json.optString("prod_code");
					checkHashArray[12] = json.optString("prod_hash");
					checkHashArray[13] = json.optString("tag");
					return checkHashArray;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * request new signature for asynchronous licensing 
	 * @param context
	 * @param skyUri
	 * @return String array containing signature at position [0] and signature end at position [1]. also half of the validity at [2];
	 */
	public String[] updateIssueSignature(Context context,
			String skyUri) {
		// Sends the device id, the call time in milliseconds, the given uri and the user. Returns
		// the signature, its end time and half the remaining validity, or null on no reply, an
		// error code, a reply without a signature, or any exception. Example: called at time t
		// with signature_end t+86,400,000, the third slot holds 43200000. A non-numeric end time
		// makes parseLong throw, which also ends in null.
		try{
			long callTime = System.currentTimeMillis();
			String urlServletInput = DataHolder.mBaseUrl + context.getString(R.string.update_signature, Common.getDeviceUniqueId(context), callTime, skyUri, DataHolder.mUser);

			Log.d("--........CIVT+++", "current date: "+callTime+" ->"+new Date(callTime).toString());

			JSONObject json = WebserviceController.getNewInstance().callWebService(
					urlServletInput.replace("+", "%20"), true);

			// There's no connection, no file for download
			if (json == null) {
				return null;
			}
			// Checking the error code returned by the server
			if (json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) || json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {

				if (!json.isNull("signature")) {
					String[] signatureData = new String[3];
					signatureData[0] = json.optString("signature");
					signatureData[1] = json.optString("signature_end");
					signatureData[2] = ""+((Long.parseLong(signatureData[1])-callTime)/2);		// set check time (half of validity)

					return signatureData;
				}
			}
		}
		catch(Exception e){
			e.getMessage();
		}
		return null;
	}

	/**
	 * Query to update product title in issues table for a given prodCode
	 * **/
	public void updateIssuesProductTitle(Context context, String prodCode, String productTitle) {
		// Does nothing when the database cannot be opened.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);
		if (db == null) {
			return;
		}
		mrDb.updateIssuesProductTitle(prodCode, productTitle);

		mrDb.close();
	}
	
	/**
	 * Computes the same folder as getAppPdfFolderPath, creating it when missing, with a trailing
	 * separator.
	 */
	public String getDocumentMediaPath(Context context, String pdfName) {
		String path = "";

		// handle the no point case
		if (pdfName.lastIndexOf('.') == -1) {
			path = Common.getAppFolderPath(context) + pdfName;
		} else {
			path = Common.getAppFolderPath(context) + pdfName.substring(0, pdfName.lastIndexOf('.'));
		}

		File fileDir = new File(path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		return path + File.separator;
	}

	/**
	 * Checks the media folder first and the document folder second. Both resolve to the same
	 * place, and each lookup creates the folder if it is missing.
	 */
	public boolean doesMediaFileExist(Context context, String pdfName, String fileName) {
		File tmp = new File(getDocumentMediaPath(context, pdfName) + fileName);
		if (tmp.exists()) {
			return true;
		}

		tmp = new File(getAppPdfFolderPath(context, pdfName) + fileName);
		if (tmp.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * For a .zip download, unpacks it into the document folder, deletes the archive and changes
	 * the issue's file name by replacing zip with pdf. The change is made on the Issue object
	 * only, not in the database. Every occurrence is replaced, so issue_zip.zip becomes
	 * issue_pdf.pdf.
	 */
	public void manageDocumentsAttachments(Context context, Issue issue) {
		String tempFolderPath = getAppPdfFolderPath(context, issue.getPdfFileName());

		if (Common.getFileExtension(issue.getPdfFileName()).equalsIgnoreCase("zip")) {
			handleZippedFile(tempFolderPath, issue.getPdfFileName());
			// here we set the new file name zipped previously
			issue.setPdfFileName(issue.getPdfFileName().replace("zip", "pdf"));
		}

	}

	public void startPdfOptimization(Context context, Issue issue) {

		// Set first because openDocument reads it to pick the password. Each embedded file is
		// extracted into the cache folder and then copied into the document folder, unless a .opt
		// marker sits beside the PDF. Entries ending in .idx stay in the cache, and any entry
		// whose name contains fts.json is deleted instead of copied.
		DataHolder.mIssueToView = issue;

		String tempFolderPath = getAppPdfFolderPath(context, issue.getPdfFileName());
		try {

			Document doc = new Document();

			// Initialize the library
			Global.Init(context);

			// Opening
			String[] ret = openDocument(context, doc, tempFolderPath + issue.getPdfFileName());
			String pdfPass = ret[0];

			// Embed files to extract

			int listCount = doc.GetEmbedFilesCount();

			if (listCount > 0) {

				// When a file named after the PDF plus .opt exists, extraction is skipped
				// entirely.
				if (!fileExists(tempFolderPath + issue.getPdfFileName() + ".opt")) {
					for (int i = 0; i < listCount; i++) {
						String entryName;
						entryName = doc.GetEmbedFileName(i);

						Log.d("---File---", entryName);

						String dest = context.getCacheDir() + File.separator + entryName;
						String target = tempFolderPath + entryName;
						// Entry names that would resolve outside the cache or document folder, for
						// example through .. segments, are skipped before anything is written.
						if (!isInsideFolder(context.getCacheDir().getPath(), dest) || !isInsideFolder(tempFolderPath, target)) {
							continue;
						}
						// GetEmbedFileData writes entry i to dest; entries it reports as failed
						// are skipped.
						if (doc.GetEmbedFileData(i, dest)) {
							if (!entryName.endsWith(".idx")) {

								if(entryName.contains("fts.json")){
									new File(dest).delete();
									continue;
								}
								Common.copyFile(dest, target);
								new File(dest).delete();
							}
						}

					}

				}

			}

			if (doc.IsOpened()) {
				doc.Close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resolves both paths canonically and requires the target to start with the folder plus a
	 * separator, so neither the folder itself nor a sibling sharing its prefix matches. Example:
	 * base /a/doc accepts /a/doc/x.mp4 but rejects /a/doc2/x.mp4 and /a/x.mp4. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void handleZippedFile(String tempFolderPath, String pdfName) {

		// Unpacks the archive inside its own folder, then deletes the archive file.
		Common.unzip(tempFolderPath, pdfName, true);
		// now let's delete the zip file
		File f = new File(tempFolderPath + pdfName);
		f.delete();

	}

	/**
	 * Tries an empty password first. When Open returns -1 and an sku is known, it closes and
	 * reopens with a derived password: one built from sku and signature for shop-only or reserved
	 * issues, otherwise one built from the sku and package name. Returns the password used (empty
	 * if none) and the last Open result as text. It reads DataHolder.mIssueToView, so that field
	 * must be set before any call.
	 */
	public String[] openDocument(Context context, Document doc, String filePath) {
		String pdfPass = "";
		int ret = doc.Open(filePath, "");
		// The cache name is fixed (temp00000001.dat in the library temp path), so every document
		// opened here uses the same cache file.
		doc.SetCache(String.format("%s/temp%08x.dat", Global.tmp_path, 1));

		String skyValue = DataHolder.mIssueToView.getSku();

		// When the held issue has no sku, the stored issue with the same file name, minus
		// extension, supplies it.
		if (skyValue == null) {
			PDFController ct = PDFController.getInstance();
			Issue issue = ct.getIssueInfo(context, DataHolder.mIssueToView.getPdfFileName().substring(0, DataHolder.mIssueToView.getPdfFileName().lastIndexOf(".")));
			if (issue != null) {
				skyValue = issue.getSku();
			}
		}

		// the document is protected: retry with the password
		if ((ret == -1) && StringUtils.isNotEmpty(skyValue)) {
			if ((DataHolder.mIssueToView.isOnlyShop() || DataHolder.mIssueToView.isReserved())) {
				doc.Close();

				pdfPass = Common.getOnlyShopPassword(context, skyValue, DataHolder.mIssueToView.getSignature());
				ret = doc.Open(filePath, pdfPass);
			} else {
				String skyUri = skyValue;

				// Trimming sky if its odd
				if (skyValue.length() % 2 != 0) {
					// Example: a 7-character sku drops its last character, leaving 6.
					skyUri = skyValue.substring(0, skyValue.length() - 1);
				}

				// Opening the page with pin file (for pdf
				// stream)
				doc.Close();
				pdfPass = Common.getPdfPassword(skyUri, context.getPackageName());

				ret = doc.Open(filePath, pdfPass);
			}
		}
		return new String[]{pdfPass, String.valueOf(ret)};
	}

	public HashMap getDocumentsVersion(Context context) {
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		// Returns null when the database cannot be opened, otherwise the adapter's map.
		HashMap documentsVersion = mrDb.getDocumentsVersion();
		mrDb.close();

		return documentsVersion;
	}

	/**
	 * @param page
	 * @param pdfFolderPath
	 */
	private void handleRichMediaAnnot(Page page, String pdfFolderPath) {

		page.ObjsStart();

		for (int i = 0; i < page.GetAnnotCount(); i++) {

			// 26: rich media annotation
			if (page.GetAnnot(i).GetType() == 26) {
				Page.Annotation ann = page.GetAnnot(i);
				String richMedia = ann.GetMovie();
				if (StringUtils.isNotEmpty(richMedia)) {

					richMedia = Common.getRichMediaName(richMedia);
					String movieMimetype = Common.getMimeType(richMedia);
					// The name is appended directly, so pdfFolderPath must end with a separator,
					// as the result of getAppPdfFolderPath does.
					if (StringUtils.isNotEmpty(movieMimetype) && movieMimetype.toLowerCase().startsWith("video") && isInsideFolder(pdfFolderPath, pdfFolderPath + richMedia)) {
						if (ann.GetMovieData(pdfFolderPath + richMedia)) {
							if (page.AddAnnotURI(ann.GetRect(), "video://" + richMedia)) {
								ann.RemoveFromPage();
							}
						}

					}

				}
			}
		}

	}

	private void copyPdf(Document doc, String pdfPath, String pdfName) {

		Document doc2 = new Document();
		int ret = doc2.Create(pdfPath.replace(".pdf", "_copy.pdf"));

		if (ret == 0) {
			doc2.SetCache(pdfPath.replace(".pdf", ".dat"));

			Document.ImportContext ImpCxt = doc.ImportStart(doc);

			int size = doc.GetPageCount();
			for (int i = 0; i < size; i++) {
				doc2.ImportPage(ImpCxt, i, i);

			}
			ImpCxt.Destroy();
			doc2.Save();

			doc.IsEncrypted();

			byte pin[] = new byte[32];
			byte id1[] = doc.GetID(0);
			byte id2[] = doc.GetID(1);
			System.arraycopy(id1, 0, pin, 0, 16);
			System.arraycopy(id2, 0, pin, 16, 16);

			doc.GetPermission();

			doc.Close();
			long dateInMilliSecs = System.currentTimeMillis();

			try {
				// Leaves the .opt marker beside the PDF, stamped with the current time;
				// startPdfOptimization skips extraction when it finds this marker.
				touch(new File(pdfPath + ".opt"), dateInMilliSecs);
			} catch (IOException e) {
				e.printStackTrace();
			}

			new File(pdfPath.replace(".pdf", "_copy.pdf")).delete();
		}

	}

	public static boolean fileExists(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public static void touch(File file, long timestamp) throws IOException {
		// Creates an empty file when it is missing, then sets its modification time.
		if (!file.exists()) {
			new FileOutputStream(file).close();
		}

		file.setLastModified(timestamp);
	}

	/**
	 * If commands_webApp.txt exists in the document folder, it is read as one JSON object. A
	 * non-empty baseUrl replaces DataHolder.mCommandBaseUrl, and the commands array becomes a
	 * fresh name-to-URL map in DataHolder.mCommandUrls, with later duplicate names overwriting
	 * earlier ones. The lines are joined without separators before parsing. A missing commands
	 * array makes getJSONArray throw after baseUrl has already been applied.
	 */
	public void saveUrlAndCommands(Context context, Issue mIssueToView) {
		String tempFolderPath = getAppPdfFolderPath(context, mIssueToView.getPdfFileName());

		File f = new File(tempFolderPath + "commands_webApp.txt");
		if (f.exists()) {

			// Read text from file
			StringBuilder text = new StringBuilder();

			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line;

				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();

				String commands = text.toString();

				if (StringUtils.isNotEmpty(commands)) {

					JSONObject baseObj = new JSONObject(commands);
					Log.d("My App", baseObj.toString());

					String commandsBaseUrl = baseObj.optString("baseUrl");
					if (commandsBaseUrl != null && commandsBaseUrl.length() > 0) {
						DataHolder.mCommandBaseUrl = commandsBaseUrl;
					}

					JSONArray commandsArray = null;
					commandsArray = baseObj.getJSONArray("commands");

					if (commandsArray != null) {

						HashMap<String, String> commandsHashMap = new HashMap<String, String>();

						for (int i = 0; i < commandsArray.length(); i++) {
							JSONObject commandObj = (JSONObject) commandsArray.get(i);

							String command = commandObj.optString("commandName");
							String url = commandObj.optString("commandUrl");

							commandsHashMap.put(command, url);

						}

						DataHolder.mCommandUrls = commandsHashMap;

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/** Open a webView activity to load the url passed as param **/
	public void openWebView(Context context, String urlToOpen) {
		// A null URL does nothing; otherwise the URL is passed to WebViewActivity in the urlToOpen
		// extra.
		if (urlToOpen != null) {
			Intent i = new Intent(context, WebViewActivity.class);
			i.putExtra("urlToOpen", urlToOpen);
			context.startActivity(i);
		}
	}

	/** Retrieve share url for specified file **/
	public String retrieveShareLink(Context context, String pdfName, String productCode, String signature) {
		// Returns the url field of the server reply. It returns an empty string on no reply, an
		// error code, a missing url or any exception, the same empty-means-none convention
		// sendByMail uses for its shareLink.
		try {
			String urlServletOutput = DataHolder.mBaseUrl
					+ context.getString(R.string.file_share_url, DataHolder.mAppId, StringUtils.isEmpty(DataHolder.mUser) ? "" : URLEncoder.encode(DataHolder.mUser, "utf-8"), StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"),
							pdfName, productCode, signature);

			JSONObject json = WebserviceController.getNewInstance().callWebService(urlServletOutput.replace("+", "%20"), true);

			// It has not internet connection or server fail to respond
			if (json == null) {
				return "";
			}

			if (json.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) || json.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0) {

				if (!json.isNull("url")) {
					return json.getString("url");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/** Delete all expired issues in database **/
	public void deleteExpiredIssues(Context context) {
		// Deletes only expired issues that have a non-null end date. Each deletePdf call opens a
		// second adapter while this one is still open.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return;
		}
		Issue[] arrIssueI = mrDb.getExpiredIssues();
		if (arrIssueI != null) {
			for (Issue issue : arrIssueI) {
				if (issue.getIssueEndDate() != null) {
					deletePdf(context, issue.getPdfFileName(), issue.getId(), true);
				}
			}
		}
		mrDb.close();
	}

	/**
	 * Query to get cover image of an issue, given prodCode
	 **/
	public byte[] getProductCover(Context context, String prodCode) {
		// Returns null when the database cannot be opened, otherwise the adapter's cover bytes for
		// that product code.
		MRDBAdapter mrDb = new MRDBAdapter();
		SQLiteDatabase db = mrDb.createOrOpenDB(context);

		if (db == null) {
			return null;
		}

		byte[] tmpImage = mrDb.getProductCover(prodCode);

		mrDb.close();

		return tmpImage;

	}


}
