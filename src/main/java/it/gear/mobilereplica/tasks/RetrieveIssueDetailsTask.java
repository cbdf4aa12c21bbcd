/*
 * Fetches one issue's details from the web service, turns them into an Issue and either hands it
 * to the listener or shows an error dialog. doInBackground returns an empty string on success and
 * a user-facing message on failure, and onPostExecute branches on that. On success the listener
 * receives the issue, the list position, the preview view and the download mode. It also receives
 * whether the preview file must still be downloaded.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RetrieveIssueDetailsTask extends AsyncTask<Void, Void, String>
{
	private Issue issue;
	private Context context;
	private Callbacks.EdicolaListener mEdicolaListener;
	private JSONObject issueObject = null;
	private View previewView;
	private String mProdCRC;
	private String url;
	private int position;
	private int mDownloadMode;
	private String mProdCode;
	private String mProdTitle;
	private boolean needToDownload;
	private Issue mLastIssue;

	public RetrieveIssueDetailsTask(Context context, String url, int position, Callbacks.EdicolaListener listener,
			View previewView, int downloadMode, String code, String title, Issue lastIssue, String crc)
	{
		this.url = url;
		this.context = context;
		this.previewView = previewView;
		this.mProdCRC = crc;
		this.position = position;
		mDownloadMode = downloadMode;
		this.mProdCode = code;
		this.mProdTitle = title;
		this.mLastIssue = lastIssue;
		mEdicolaListener = listener;
	}

	@Override
	protected final String doInBackground(Void... params)
	{
		try {
			WebserviceController webServiceContr = WebserviceController.getNewInstance();

			// The session key is URL-encoded as UTF-8. When it is null or empty, the literal text
			// "null" is appended instead, so the path always ends with a sessionKey segment.
			String getIssueUrl = DataHolder.mBaseUrl + this.url + "/sessionKey/" +
					(StringUtils.isEmpty(DataHolder.mSessionKey)
							? "null"
							: URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));

			// Call WS
			JSONObject jsonObj = webServiceContr.callWebService(getIssueUrl, true);
			if (jsonObj == null) return context.getString(R.string.operation_error);

			/* ERROR MANAGEMENT */
			if (!jsonObj.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString())) {
				// An error code of 0, like an absent one, means success. A nonzero code is mapped
				// to a string resource. When Common.getErrorDescr returns -1 there is no mapping,
				// and the server's own description is returned.
				if (jsonObj.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0) {
					int errore = jsonObj.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString());
					int descrizioneerrore = Common.getErrorDescr(errore);
					if (descrizioneerrore == -1) {
						return jsonObj.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
					}
					return context.getString(descrizioneerrore);
				}
			}

			// With this flag set, the response holds a list of recent issues and the one whose
			// hash equals mLastIssue's is picked. If none matches, issueObject stays null when it
			// is passed to saveFromJsonIntoIssue.
			if (context.getResources().getBoolean(R.bool.get_last_5_recents_issues_api)) {
				JSONArray issues = jsonObj.getJSONArray("issues");
				int length = issues.length();
				for (int i = 0; i < length; i++) {
					JSONObject singleIssue = (JSONObject) issues.get(i);
					if (this.mLastIssue.getLastIssueHash().equals(singleIssue.getString("issue_hash"))) {
						this.issueObject = singleIssue;
						break;
					}
				}
			}
			else {
				this.issueObject = jsonObj.getJSONObject("last_issue");
			}

			this.issue = IssuesController.saveFromJsonIntoIssue(context, this.issueObject,
					this.mProdCode, this.mProdTitle, this.mProdCRC);

			// Only in download mode 2: needToDownload becomes true when checkPreviewFile returns
			// false for the issue's file name and size. The sample page count is copied from the
			// JSON and defaults to 0 when the key is absent.
			if (mDownloadMode == 2 && this.issue != null) {
				needToDownload = !PDFController.getInstance().checkPreviewFile(context,
						this.issue.getPdfFileName(),
						this.issue.getPdfSize());
				if (this.issueObject != null)
					this.issue.setSamplePages(this.issueObject.optInt("sample_pages"));
			}
		}
		catch (Exception e) {
			// Any failure here, including a missing JSON key, becomes the generic operation error.
			return context.getString(R.string.operation_error);
		}
		return "";
	}

	@Override
	protected final void onPostExecute(final String result)
	{
		try {
			// Connectivity is checked first, so being offline shows the connectivity message even
			// when the fetch itself succeeded.
			if (!SettingsController.isOnline(context)) {
				handleError(context.getString(R.string.connectivity_error_message));
				return;
			}
			if (!result.equals(""))
				handleError(result);
			else {
				//Caricare la preview
				if (mEdicolaListener != null)
					mEdicolaListener.onIssueInfoLoaded(this.issue, this.position, needToDownload,
							previewView, this.mDownloadMode);
			}
		}
		catch (Throwable e) {
			if (!((Activity) context).isFinishing())
				handleError(context.getString(R.string.unhandled_exception_message));
		}
	}

	/**
	 * Shows the message unless the activity is finishing. It then hides the progress bar when the
	 * preview view's tag is an EdicolaViewHolder. Exceptions are swallowed.
	 */
	private void handleError(final String message) {
		try {
			if (!((Activity) context).isFinishing()) {
				MobileReplicaDialog dialog = new MobileReplicaDialog(context, message);
				dialog.show();
			}
			if (this.previewView.getTag() instanceof
					EdicolaFragment.EdicolaViewHolder) {
				EdicolaFragment.EdicolaViewHolder holder = (EdicolaFragment.EdicolaViewHolder) this.previewView.getTag();
				holder.progressBar.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			String err = e.getMessage();
		}
	}
}
