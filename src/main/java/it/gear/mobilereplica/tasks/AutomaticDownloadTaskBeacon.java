/*
 * Runs in the background to fetch a product's latest issue from the web service, save it, get its
 * cover, download its PDF and attachments, and then open it. onPreExecute shows a spinner dialog
 * with an interrupt button. doInBackground returns an empty string on success or a message to
 * show. onPostExecute either shows that message in an error dialog or broadcasts completion and
 * opens the issue. mIssue is set in the background step and read by the later callbacks, and the
 * Context must be a MobileReplicaActivity.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Background process that manages the download of the PDF file of the last
 * release and display a progress dialog for each download status
 * 
 */
public class AutomaticDownloadTaskBeacon extends AsyncTask<Void, Integer, String>
{
	private Context mContext;
	/**
	 * Stays null until doInBackground parses "last_issue"; the success branch of onPostExecute
	 * dereferences it.
	 */
	private Issue mIssue;
	private ProgressDialog mProgressDialog;
	private Product mProduct;
	
	public AutomaticDownloadTaskBeacon(Context context, Product product)
	{
		mContext = context;
		mProduct = product;
	}

	@Override
	protected void onPreExecute()
	{
		/*progress dialog to show user that the download is processing. */
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getString(R.string.loading_wait_message));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(true);
		// cancel(false) only flags the task, and the progress listener passes isCancelled() back
		// to the download; onExitTask refreshes the menu and shelf at once. A cancelled AsyncTask
		// skips onPostExecute.
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.interrupt), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				cancel(false);
				onExitTask();
			}
		});
		mProgressDialog.show();
	}

	/**
	 * Manage the automatic download in background and update the dialog.
	 */
	@SuppressWarnings("Deprecation")
	@Override
	protected String doInBackground(Void... params)
	{
		Callbacks.AutomaticDownloadListener automaticDownloadListener = new Callbacks.AutomaticDownloadListener()
		{
			@Override
			public boolean onProgressUpdate(int total, int progress)
			{
				// Total goes first and progress second, matching newProgress[0] and newProgress[1]
				// in onProgressUpdate.
				publishProgress(total, progress);
				return isCancelled();
			}
			
		};
		
		try
		{
			// call the service and get the JSONObject response
			String url = DataHolder.mBaseUrl + mProduct.getIssuesUrl() + "/sessionKey/" + DataHolder.mSessionKey;
			WebserviceController wsc = WebserviceController.getNewInstance();
			JSONObject response = wsc.callWebService(url, true);
			
			// A null response means the call itself failed, so the generic error is returned.
			if (response == null)
			{
				return mContext.getString(R.string.operation_error);
				
			} else if (!response.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) && response.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) != 0)
			{
				// Common.getErrorDescr maps a nonzero error code to a string resource; -1 means
				// there is no mapping, so the server's own description is returned instead. A
				// missing or zero code falls through to the success branch.
				int resource = Common.getErrorDescr(response.getInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
				if (resource == -1)
					return response.getString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
				else
					return mContext.getString(resource);
				
			} else
			{
				JSONObject issue = response.getJSONObject("last_issue");
				mIssue = IssuesController.saveFromJsonIntoIssue(mContext, issue, mProduct.getProductCode(), mProduct.getProductTitle(), mProduct.getCrc());
				mIssue.setSamplePages(issue.optInt("sample_pages"));
				
				// A cover already held by the product is reused; otherwise it is downloaded, and a
				// failed download leaves the issue without a cover.
				if (mProduct.getCover() == null)
				{
					Bitmap cover = MobileReplicaController.getNewInstance().downloadIssueCover(mContext, DataHolder.mBaseUrl + mIssue.getImageUrl(), mIssue.getLastIssueHash());
					if (cover != null)
					{
						byte[] coverData = Common.convertBitmapToByteArray(mContext, cover);
						mIssue.setCover(coverData);
					}
				} else
					mIssue.setCover(mProduct.getCover());
				
				// begin download
				String errMessage = PDFController.getInstance().downloadPDF(mContext, mIssue.getPdfUrl(), mIssue.getPdfFileName(), mIssue.getPdfSize(), (percentage, bytes) -> automaticDownloadListener.onProgressUpdate(100, percentage));
				
				// downloadPDF returns "DONE" on success, "" for an unspecified failure and any
				// other text as an error message. Its progress callback reports a total of 100
				// with the percentage.
				if (errMessage.equals("DONE"))
				{
					// Download all the issue's attached contents
					PDFController.getInstance().manageDocumentsAttachments(mContext, mIssue);
					
					// issue must be marked as downloaded
					PDFController.getInstance().insertIssue(mContext, mIssue);
					// An empty string is the success signal that onPostExecute tests for.
					return "";
					
				} else if (errMessage.equals(""))
					return mContext.getString(R.string.download_pdf_failure);
				else
					return errMessage;
			}
			
		} catch (Exception e)
		{
			// Any exception, such as a missing JSON key, becomes the generic operation error.
			return mContext.getString(R.string.operation_error);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... newProgress)
	{
		@SuppressWarnings("unused")
		String wait = mContext.getString(R.string.download_in_progess_warning);
		wait += StringUtils.isNotEmpty(mIssue.getIssueTitle()) ? mIssue.getIssueTitle() : "";
		
		mProgressDialog.setMax(newProgress[0]);
		mProgressDialog.setProgress(newProgress[1]);
	}

	@Override
	protected void onPostExecute(String result)
	{
		try
		{
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			
			// Connectivity is checked first, so being offline at this moment shows the
			// connectivity error even after a successful download.
			if (!SettingsController.isOnline(mContext))
			{
				handleError(mContext.getString(R.string.connectivity_error_message));
				
			} else if (!result.equals(""))
			{
				handleError(result);
				
			} else
			{
				Intent i = new Intent("it.gear.mobilereplica.DOWNLOAD_FINISHED");
				i.putExtra("PROD_CODE", mIssue.getProdCode());
				mContext.sendBroadcast(i);
				// The index is -1 when no kiosk product matches the issue id, and the flag is then
				// not set.
				int productIndex = IssuesController.getEdicolaProductIndex(mIssue.getId());
				if (productIndex != -1)
					DataHolder.mEdicolaProducts.get(productIndex).setDownloaded(true);
				
				onExitTask();
				
				// opening the issue
				BeaconController.getNewInstance().openIssue(mContext, mIssue);
			}
			
		} catch (Throwable e)
		{
			// The Activity cast assumes the context is an Activity; no dialog is shown once it is
			// finishing.
			if (!((Activity) mContext).isFinishing())
				handleError(mContext.getString(R.string.unhandled_exception_message));
		}
	}

	/**
	 * Both casts fail unless the context is a MobileReplicaActivity. The method rebuilds the
	 * options menu and refreshes the shelf.
	 */
	private void onExitTask()
	{
		((Activity) mContext).invalidateOptionsMenu();
		((MobileReplicaActivity) mContext).refreshEdicolaScaffale();
	}

	/**
	 * Skips the dialog if the activity is finishing, and swallows any exception raised while
	 * showing it.
	 */
	private void handleError(String error)
	{
		try
		{
			if (!((Activity) mContext).isFinishing())
			{
				MobileReplicaDialog errorDialog = new MobileReplicaDialog(mContext, error);
				errorDialog.show();
			}
			
		} catch (Exception e)
		{
			e.getMessage();
		}
	}
}
