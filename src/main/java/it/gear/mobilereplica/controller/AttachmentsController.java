/*
 * Syncs page attachments (bookmark, note, video) between the local database and the server.
 * processAttachment builds one page's JSON and uploads its video or deletion marker through
 * uploadVideo. synchronizeAttachments posts that JSON with per-issue sync dates, then
 * importAttachments walks the returned "favorites" by issue hash and hands each issue to
 * compareDocAttachments. That method writes server entries that are newer than or equal to the
 * local ones through PDFController and addUpdateAttachmentVideo, fetching videos with
 * downloadVideo after an isInsideFolder path check. The three database methods each open their own
 * MRDBAdapter and return early if opening fails; other failures are printed and swallowed.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.util.Base64;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AttachmentsController {

	/**
	 * Inserts or updates the video attachment of a page
	 * 
	 * @param context
	 * @param pdfName
	 * @param pageNum
	 * @param prodTitle
	 * @param issueTitle
	 * @param prodCode
	 * @param valInt
	 * @param date
	 */
	public static void addUpdateAttachmentVideo(Context context,
			String pdfName, int pageNum, String prodTitle, String issueTitle,
			String prodCode, int valInt, long date) {
		// A null from createOrOpenDB means the database could not be opened, so the method returns
		// without writing.
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null)
			return;
		dbAdapter.addUpdateAttachmentVideo(pdfName, pageNum, prodTitle,
				issueTitle, prodCode, valInt, date);
		dbAdapter.close();
	}

	/**
	 * Checks if a video is recorded <br>
	 * for a specific page of a pdf
	 * 
	 * @param context
	 * @param pdfName
	 * @param pageNum
	 * @return
	 */
	public static boolean doesVideoExist(Context context, String pdfName,
			int pageNum) {
		// Starts as false so a database that fails to open reports that no video exists.
		boolean doesExist = false;
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null)
			return doesExist;
		doesExist = dbAdapter.doesVideoExist(pdfName, pageNum);
		dbAdapter.close();
		return doesExist;
	}

	/**
	 * GEt attachment list recorded in db and not synchronized
	 * 
	 * @param context
	 * @return
	 */
	public static List<PageAttachments> getAttachmentsToSync(Context context) {
		// Stays null, not an empty list, when the database cannot be opened, so callers must check
		// for null.
		List<PageAttachments> pageAttachments = null;
		MRDBAdapter dbAdapter = new MRDBAdapter();
		if (dbAdapter.createOrOpenDB(context) == null)
			return pageAttachments;
		pageAttachments = dbAdapter.getAttachmentsToSync();
		dbAdapter.close();
		return pageAttachments;
	}

	/**
	 * Builds the json of bookmark, note and video of a page, uploading the
	 * video if present
	 * 
	 * @param context
	 * @param page
	 * @param listener
	 * @return the page json, or null on error
	 */
	public static JSONObject processAttachment(Context context,
			PageAttachments page, Callbacks.AutomaticDownloadListener listener) {
		JSONObject folderObj;
		try {

			// A null page skips everything and reaches the final return null.
			if (page != null) {
				folderObj = new JSONObject();
				// A date of 0 or less means no bookmark was recorded; the server then gets
				// JSONObject.NULL for "bookmark". The date is sent as a string.
				if (page.getBookmarkDate() > 0) {
					JSONObject bookmarkObj = new JSONObject();
					bookmarkObj.put("date",
							"" + page.getBookmarkDate());
					bookmarkObj.put("val",
							page.isBookmarked() ? 1 : 0);
					folderObj.put("bookmark", bookmarkObj);
				} else
					folderObj.put("bookmark", JSONObject.NULL);

				if (page.getNoteDate() > 0) {
					JSONObject noteObj = new JSONObject();
					noteObj.put("date",
							"" + page.getNoteDate());
					// The note is Base64-encoded from its UTF-8 bytes; DEFAULT flags add line
					// breaks, and trim drops the trailing one. A note date with an empty note
					// sends val as null, which compareDocAttachments decodes back to a null note.
					noteObj.put(
							"val",
							StringUtils.isNotEmpty(page.getNote()) ? Base64
									.encodeToString(
											page.getNote().getBytes("UTF-8"),
											Base64.DEFAULT).trim()
									: JSONObject.NULL);
					folderObj.put("note", noteObj);
				} else
					folderObj.put("note", JSONObject.NULL);

				if (page.getVideoDate() > 0) {
					// The video name comes from the pdf name and page number, e.g. "mag12.pdf" and
					// page 3 give "mag12_3.mp4".
					String videoFileName = page.getPdfName().replace(".pdf",
							"")
							+ "_" + page.getPageNum() + ".mp4";
					// Reports code -4 before the upload starts; a failed upload later reports -2.
					if (listener != null)
						listener.onProgressUpdate(0, -4);

					String videoFullPath = PDFController.getInstance().getDocumentMediaPath(context, page.getPdfName()) + videoFileName;

					// A video state of -1 makes uploadVideo write and send a ".del" marker file
					// instead of the mp4.
					if (uploadVideo(context, videoFullPath, page.getVideoState() == -1, page.getIssue().getLastIssueHash())) {
						JSONObject videoObj = new JSONObject();
						videoObj.put("date", ""
								+ page.getVideoDate());
						// State 1 sends the mp4 name and -1 sends the ".del" name; any other state
						// leaves the video object without a "val".
						if (page.getVideoState() == 1)
							videoObj.put("val", videoFileName);
						else if (page.getVideoState() == -1)
							videoObj.put("val", videoFileName.replace(".mp4", ".del"));
						folderObj.put("video", videoObj);
					} else {
						// A failed upload sets video to null, so the page's bookmark and note are
						// still returned.
						folderObj.put("video", JSONObject.NULL);
						if (listener != null)
							listener.onProgressUpdate(0, -2);
					}
				} else
					folderObj.put("video", JSONObject.NULL);

				return folderObj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Uploads a video into the server
	 * 
	 * @param context
	 * @param videoFullPath
	 * @param isDeleted
	 * @param issueHash
	 * @return true if upload was successful
	 */
	private static boolean uploadVideo(Context context, String videoFullPath,
			boolean isDeleted, String issueHash) {
		try {

			// For a deletion, the issue hash is written into a ".del" file at the mp4 path;
			// FileWriter overwrites any existing marker.
			if (isDeleted) {
				// inserire hash copertina nel file mp4:del
				videoFullPath = videoFullPath.replace(".mp4", ".del");
				FileWriter f2 = new FileWriter(videoFullPath);
				f2.append(issueHash);
				f2.flush();
				f2.close();
			}

			String file;
			String url;

			// Only the last path segment is sent as the file name, e.g. ".../mag12_3.del" gives
			// "mag12_3.del".
			file = StringUtils.substringAfterLast(videoFullPath, File.separator);

			url = DataHolder.mBaseUrl
					+ context.getString(R.string.upload, issueHash, file,
							DataHolder.mUser);

			JSONObject jsonResponse = WebserviceController.getNewInstance()
					.uploadFile(url, new File(videoFullPath));
			// Success requires an error code that is present and equal to 0; a missing or non-zero
			// code returns false.
			if (jsonResponse != null
					&& !jsonResponse.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
							.toString())
					&& jsonResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) == 0) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends attachments to web and gets favorites from web through json
	 * 
	 * @param context
	 * @param attachmentsJSON
	 */
	public static void synchronizeAttachments(Context context,
			JSONObject attachmentsJSON) {
		try {
			// Sends "json" (the Base64 attachments JSON), "issues" (Base64 map of issue key to
			// last sync time, only when that map is non-null) and "user".
			Map<String, String> params = new HashMap<String, String>();
			params.put("json",
					Base64.encodeToString(attachmentsJSON.toString().getBytes(),
							Base64.DEFAULT).trim());
			HashMap<String, Long> lastSyncDateByIssue = IssuesController
					.getIssuesSyncDate(context);
			if (lastSyncDateByIssue != null) {
				JSONObject issuesJson = new JSONObject();
				for (Map.Entry<String, Long> entry : lastSyncDateByIssue
						.entrySet()) {
					issuesJson.put(entry.getKey(), entry.getValue());
				}
				params.put(
						"issues",
						Base64.encodeToString(issuesJson.toString().getBytes(),
								Base64.DEFAULT));
			}
			params.put("user", DataHolder.mUser);

			String url = DataHolder.mBaseUrl
					+ context.getString(R.string.sync_attachments);
			JSONObject jsonResponse = WebserviceController.getNewInstance()
					.callWebService(url, true, params);

			if (jsonResponse != null
					&& !jsonResponse.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
							.toString())
					&& jsonResponse
							.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
									.toString()) == 0) {
				// getJSONObject throws if "favorites" is missing; the catch below then skips the
				// import.
				importAttachments(context,
						jsonResponse.getJSONObject("favorites"),
						attachmentsJSON);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Imports new attachments downloaded from web
	 * 
	 * @param context
	 * @param favoritesJSON
	 * @param attachmentsJSON
	 */
	private static void importAttachments(Context context,
			JSONObject favoritesJSON, JSONObject attachmentsJSON) {
		if (favoritesJSON != null) {
			try {
				// Keys are issue hashes; the same hash selects the local attachments of that issue
				// for date comparison.
				Iterator<String> issuesHash = favoritesJSON.keys();
				String issueHash;
				while (issuesHash.hasNext()) {
					issueHash = issuesHash.next();
					JSONObject favoritesByIssue = favoritesJSON
							.getJSONObject(issueHash);
					if (favoritesByIssue != null) {
						JSONObject attachmentsByIssue = attachmentsJSON
								.optJSONObject(issueHash);
						// The issue is looked up by hash and supplies the file name, titles and
						// product code for every write below.
						Issue issue = PDFController.getInstance()
								.getIssueByHash(context, issueHash);
						compareDocAttachments(context, favoritesByIssue,
								attachmentsByIssue, issue);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Compares json received from web with issue attachments
	 * 
	 * @param context
	 * @param pagesFavoritesJSON
	 * @param attachmentsJSONByIssue
	 * @param issue
	 */
	private static void compareDocAttachments(Context context,
			JSONObject pagesFavoritesJSON, JSONObject attachmentsJSONByIssue,
			Issue issue) {
		try {

			// Collects a failed video download from any page; only when none fail is the issue's
			// sync date moved forward.
			boolean syncVideoError = false;
			Iterator<String> pages = pagesFavoritesJSON.keys();
			String pageNumStr;
			while (pages.hasNext()) {
				// Page keys are zero-based and stored one-based, e.g. key "0" is written as page
				// 1.
				pageNumStr = pages.next();
				JSONObject pageObj = pagesFavoritesJSON
						.getJSONObject(pageNumStr);
				if (!pageObj.isNull("note")) {
					JSONObject pageNote = pageObj
							.getJSONObject("note");
					JSONObject pageBoundNote = null;
					// If the local JSON has no entry for this page, pageBoundNote stays null and
					// the server note is stored.
					if (attachmentsJSONByIssue != null
							&& attachmentsJSONByIssue.optJSONObject(pageNumStr) != null)
						pageBoundNote = attachmentsJSONByIssue.getJSONObject(
								pageNumStr).optJSONObject("note");
					// compare dates and store certified data
					if (pageBoundNote == null
							|| Long.parseLong(pageNote
									.getString("date")) >= Long
									.parseLong(pageBoundNote
											.getString("date"))) {
						// The server note wins on equal dates (>=); a null "val" stores a null
						// note.
						String note = (!pageNote
								.isNull("val")) ? new String(
								Base64.decode(
										pageNote.getString("val"),
										Base64.DEFAULT),
								Charset.forName("UTF8")) : null;
						PDFController.getInstance().insertNote(
								context,
								issue.getPdfFileName(),
								Integer.parseInt(pageNumStr) + 1,
								note,
								issue.getProdTitle(),
								issue.getIssueTitle(),
								issue.getProdCode(),
								Long.parseLong(pageNote
										.getString("date")));
					}
				}
				if (!pageObj.isNull("video")) {
					JSONObject pageVideo = pageObj
							.getJSONObject("video");
					JSONObject pageBoundVideo = null;
					if (attachmentsJSONByIssue != null
							&& attachmentsJSONByIssue.optJSONObject(pageNumStr) != null)
						pageBoundVideo = attachmentsJSONByIssue.getJSONObject(
								pageNumStr).optJSONObject("video");
					// compare dates and store certified data
					if (pageBoundVideo == null
							|| Long.parseLong(pageVideo
									.getString("date")) > Long
									.parseLong(pageBoundVideo
											.getString("date"))) {
						// A "val" containing ".mp4" means a video to download; an empty value or
						// any other value, such as a ".del" name, counts as a deletion. Unlike
						// notes and bookmarks, the server video needs a strictly newer date.
						boolean isVideoDeleted = false;
						if (StringUtils.isNotEmpty(pageVideo
								.optString("val"))
								&& pageVideo.getString("val")
										.contains(".mp4"))
							isVideoDeleted = false;
						else
							isVideoDeleted = true;
						// Deletions skip the download and are stored with state -1; downloaded
						// videos are stored with state 1.
						boolean videoOk = isVideoDeleted
								|| downloadVideo(context,
									issue.getLastIssueHash(),
									pageVideo.getString("val"),
									issue.getId());
						// One failed download marks the whole issue as not synced, though other
						// pages are still processed.
						syncVideoError |= !videoOk;
						if (videoOk)
							addUpdateAttachmentVideo(
									context,
									issue.getPdfFileName(),
									Integer.parseInt(pageNumStr) + 1,
									issue.getProdTitle(),
									issue.getIssueTitle(),
									issue.getProdCode(),
									isVideoDeleted ? -1 : 1,
									Long.parseLong(pageVideo
											.getString("date")));
					}
				}
				// The bookmark follows the same >= date rule, and any "val" greater than 0 counts
				// as bookmarked.
				if (!pageObj.isNull("bookmark")) {
					JSONObject pageBookmark = pageObj
							.getJSONObject("bookmark");
					JSONObject pageBoundBookmark = null;
					if (attachmentsJSONByIssue != null
							&& attachmentsJSONByIssue.optJSONObject(pageNumStr) != null)
						pageBoundBookmark = attachmentsJSONByIssue
								.getJSONObject(pageNumStr).optJSONObject(
										"bookmark");
					// compare dates and store certified data
					if (pageBoundBookmark == null
							|| Long.parseLong(pageBookmark
									.getString("date")) >= Long
									.parseLong(pageBoundBookmark
											.getString("date")))
						PDFController.getInstance().insertBookmark(
								context,
								issue.getPdfFileName(),
								Integer.parseInt(pageNumStr) + 1,
								issue.getProdTitle(),
								issue.getIssueTitle(),
								issue.getProdCode(),
								pageBookmark.getInt("val") > 0,
								Long.parseLong(pageBookmark
										.getString("date")));
				}
			}
			// Records the current time as the issue's last sync date; the next
			// synchronizeAttachments sends it in "issues".
			if (!syncVideoError) {
				IssuesController.updateLastSyncDate(context, issue.getId(),
						System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a video on local storage <br>
	 * inside the issue folder
	 * 
	 * @param context
	 * @param issueHash
	 * @param videoFileName
	 * @param issueId
	 * @return true if download was successful
	 */
	private static boolean downloadVideo(Context context, String issueHash,
			String videoFileName, String issueId) {
		try {
			// The video is saved under the app folder plus the issue id, using the file name
			// received from the server.
			String issueFolderPath = Common.getAppFolderPath(context) + issueId;
			String localPath = issueFolderPath + File.separator + videoFileName;
			// A name such as "../x" that resolves outside the issue folder returns false before
			// any request is made.
			if (!isInsideFolder(issueFolderPath, localPath))
				return false;
			String url = DataHolder.mBaseUrl
					+ context.getString(R.string.download_video, issueHash,
							videoFileName);
			BufferedInputStream in = WebserviceController.getNewInstance()
					.returnInStream(url);
			if (in != null) {
				byte[] b = new byte[4096];
				int bytesRead;
				FileOutputStream fout = null;
				String bString;
				// Reads in 4096-byte chunks. A first chunk that starts with "{" is parsed as a
				// JSON response, and a non-zero error code returns false before any file exists. A
				// chunk that fails to parse throws and ends in the catch, which also returns
				// false.
				while ((bytesRead = in.read(b)) != -1) {
					bString = new String(b).trim();
					// a json at the start of the stream is an error response
					if (bString.startsWith("{") && fout == null) {
						JSONObject jsonResponse = new JSONObject(
								bString.trim());
						if (!jsonResponse
										.isNull(MRConstants.JsonErrorKeys.ERROR_CODE
												.toString())
								&& jsonResponse
										.getInt(MRConstants.JsonErrorKeys.ERROR_CODE
												.toString()) != 0) {
							return false;
						}
					}
					// The file is created on the first chunk that is written, so an error response
					// leaves no file. An empty stream creates no file and still returns true.
					if (fout == null)
						fout = new FileOutputStream(localPath);
					fout.write(b, 0, bytesRead);
				}
				in.close();
				if (fout != null) {
					fout.flush();
					fout.close();
				}
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Checks that a file path resolves to a location inside a folder
	 * 
	 * @param folderPath
	 * @param filePath
	 * @return true if the file lies inside the folder
	 * @throws java.io.IOException
	 */
	private static boolean isInsideFolder(String folderPath, String filePath)
			throws java.io.IOException {
		// Canonical paths resolve ".." and symbolic links. The trailing separator stops "/app/12"
		// from matching "/app/123/v.mp4".
		String base = new File(folderPath).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return new File(filePath).getCanonicalPath().startsWith(base);
	}

}
