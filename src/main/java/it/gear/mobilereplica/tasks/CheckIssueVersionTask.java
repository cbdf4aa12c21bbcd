/*
 * Checks, before an issue is opened, whether the server has a newer version, refreshing along the
 * way the user's QR bypass permission and the issue's time-limited signature. doInBackground
 * returns "DOWNLOAD" when the server reports a download URL, "DONE" in every other handled case,
 * and null when the context is gone. onPostExecute either calls finishTask, which opens the issue
 * or warns that it has expired, or asks the user whether to start a DownloadNewIssueVersionTask
 * with the same opening parameters. The Context is held weakly and fetched again in each callback.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background process that manages files updates.
 * 
 */
public class CheckIssueVersionTask extends AsyncTask<Object, Void, String>
{
	/**
	 * A weak reference keeps the task from holding the activity alive, and every callback returns
	 * early when it has been cleared.
	 */
	private WeakReference<Context> mWeakContext;
	private ProgressDialog mProgressDialog;
	private String mPdfPath;
	private int mPageToShow;
	private int mPositionInList;
	private int mPosition;
	private boolean mPreviewMode = false;
	/**
	 * Holds the server's version of the issue and is used as the source when starting a new
	 * download.
	 */
	private Issue updatedIssue;
	private Issue mIssue;
	private Callbacks.DownloadProgressListener mDownloadProgressListener;
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
	private FTS mFtsResult;
	private String mTextQuery;
	
	public CheckIssueVersionTask(Context context)
	{
		mWeakContext = new WeakReference<Context>(context);
	}

	@Override
	protected void onPreExecute()
	{
		/*progress dialog to show user that the version check is processing. */
		Context context = mWeakContext.get();
		if (context != null)
			mProgressDialog = ProgressDialog.show(context, "", context.getString(R.string.checking_issue_version), true);
	}

	/**
	 * Checks the issue version against the server in background.
	 */
	@Override
	protected String doInBackground(Object... params)
	{
		// Positional parameters: issue, PDF path, page to show, list position, position, preview
		// flag, version listener, progress listener, and optionally the FTS result and the text
		// query. Wrong types fail with ClassCastException.
		mIssue = (Issue) params[0];
		mPdfPath = (String) params[1];
		mPageToShow = (Integer) params[2];
		mPositionInList = (Integer) params[3];
		mPosition = (Integer) params[4];
		mPreviewMode = (Boolean) params[5];
		mIssueVersionUpdateListener = (Callbacks.IssueVersionUpdateListener) params[6];
		mDownloadProgressListener = (Callbacks.DownloadProgressListener) params[7];
		mFtsResult = (params.length > 8) ? (FTS) params[8] : null;
		mTextQuery = (params.length > 9) ? (String) params[9] : null;
		
		Context context = mWeakContext.get();
		// A null result tells onPostExecute nothing more should happen.
		if (context == null)
			return null;
		
		MobileReplicaController.getNewInstance().validateServerAddress(context);
		
		// check whether the user may bypass the QR check
		if (context.getResources().getBoolean(R.bool.use_qr_to_unblock))
		{
			// The QR permission is stored only when err_code is 0. JSON errors are logged and
			// ignored so the version check still runs.
			String sUrl = DataHolder.mBaseUrl + context.getString(R.string.user_qr_api, DataHolder.mUser);
			WebserviceController wsc = WebserviceController.getNewInstance();
			JSONObject response = wsc.callWebService(sUrl, false);
			if (response != null)
			{
				try
				{
					if (response.getInt("err_code") == 0)
					{
						boolean permission = false;
						permission = response.getBoolean("permission");
						DataHolder.sUser.setBypassQr(permission);
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// For each SKU, preferences hold the key's end time in milliseconds and, under SKU+"half",
		// a renewal margin. A shop-only or reserved issue is re-signed when the end is missing
		// (0), past, or within the margin. Example: end = now+3h and margin = 4h gives 3h ≤ 4h, so
		// it renews.
		if (context.getResources().getBoolean(R.bool.async_key))
		{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			String data = sharedPref.getString(mIssue.getSku(), null);
			Long endDiff = 0L;
			// A missing or empty stored value counts as 0.
			Long end = (StringUtils.isEmpty(data)) ? 0L : Long.parseLong(data);
			data = sharedPref.getString(mIssue.getSku() + "half", null);
			Long endHalf = (StringUtils.isEmpty(data)) ? 0L : Long.parseLong(data);
			
			endDiff = endHalf;
			Log.d("..........CIVT+++", "end date diff: " + endDiff);
			Log.d("..........CIVT+++", "end - current: " + (end - System.currentTimeMillis()));
			if (mIssue.isOnlyShop() || mIssue.isReserved())
			{
				if (end == 0L || (end < System.currentTimeMillis()) || ((end - System.currentTimeMillis()) <= endDiff))
				{
					// genData holds [0] the new signature, [1] the new key end time and [2] the
					// new margin. These are written to the issue, persisted with updateIssue, and
					// replace the stored preference values; commit writes them synchronously.
					String[] genData = PDFController.getInstance().updateIssueSignature(context, mIssue.getSku());
					if (genData != null)
					{
						Log.d("..........+++CIVT+++", "Aggiorno chiave  Data: " + Long.parseLong(genData[1]));
						mIssue.setSignature(genData[0]);
						mIssue.setAsyncKeyData(Long.parseLong(genData[1]));
						PDFController.getInstance().updateIssue(context, mIssue);
						// Setta le chiavi in preference
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove(mIssue.getSku());
						editor.remove(mIssue.getSku() + "half");
						editor.putString(mIssue.getSku(), String.valueOf(mIssue.getAsyncKeyData()));
						
						editor.putString(mIssue.getSku() + "half", genData[2]);
						editor.commit();
						
					} else
					{
						
						// Se sono già scadute azzerare comunque
						if (end == 0L || (end < System.currentTimeMillis()))
						{
							// When renewal returns nothing, the key is cleared only if it has
							// already expired. A key that is still valid but inside the margin is
							// kept.
							Log.d("........+++CIVT+++", "NON Aggiorno chiave  Data: ");
							mIssue.setSignature("");
							mIssue.setAsyncKeyData(0L);
							PDFController.getInstance().updateIssue(context, mIssue);
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove(mIssue.getSku());
							editor.remove(mIssue.getSku() + "half");
							editor.commit();
						}
					}
				}
			}
		}
		try
		{
			String deviceType = (DataHolder.mDeviceMode == MRConstants.DeviceMode.TV_MODE) ? "AndroidTV" : "android";
			
			// call webservice
			StringBuilder builder = new StringBuilder();
			builder.append(DataHolder.mBaseUrl);
			// The check_hash template is filled with the URL-encoded user (empty when there is
			// none), app id, product code, SKU, last hash, device id, issue version, default
			// locale and device type.
			builder.append(context.getString(R.string.check_hash,
					(StringUtils.isEmpty(DataHolder.mUser) ? "" : URLEncoder.encode(DataHolder.mUser, "utf-8")),
					DataHolder.mAppId, mIssue.getProdCode(),
					mIssue.getSku(), mIssue.getLastIssueHash(), Common.getDeviceUniqueId(context), mIssue.getIssueVersion(), Locale.getDefault(), deviceType));
			
			String url = builder.toString();
			// URLEncoder encodes spaces as '+'. Every '+' in the whole URL is rewritten to %20,
			// not only those coming from the user name.
			url = url.replace("+", "%20");
			
			WebserviceController wsc = WebserviceController.getNewInstance();
			JSONObject response = wsc.callWebService(url, true);
			// With no response the local issue is opened unchanged.
			if (response != null)
			{
				// parse response
				JSONObject issue = response;
				// The whole response is treated as the issue object. getString throws when product
				// code, title or CRC is missing, and the catch below then turns that into "DONE".
				updatedIssue = IssuesController.saveFromJsonIntoIssue(
						context,
						issue,
						issue.getString(MRConstants.IssueApiKeys.PRODUCT_CODE.toString()),
						issue.getString(MRConstants.IssueApiKeys.PRODUCT_TITLE.toString()),
						issue.getString(MRConstants.IssueApiKeys.ISSUE_CRC.toString()));
				//Aggiungiamo i nuovi tags alle mappe
				FTSController.storeDocumentTags(context, updatedIssue.getPdfFileName().substring(0, updatedIssue.getPdfFileName().lastIndexOf('.')), updatedIssue.getIssueCountry(), updatedIssue.getTags());
				
				// The document tags are already stored before this branch. A "download_url" key
				// means a newer file exists.
				if (response.has(MRConstants.IssueApiKeys.DOWNLOAD_URL.toString()))
					return "DOWNLOAD";
				else
				{
					// Recupero signature ed asyncKeyData dal documento aperto attualmente
					String signature = mIssue.getSignature();
					long asyncKeyData = mIssue.getAsyncKeyData();
					int samplePages = mIssue.getSamplePages();
					
					// The server copy replaces mIssue, but the signature, key end time and sample
					// pages come from the local copy, and the last opened page is re-read, so
					// opening keeps the current access key and position.
					mIssue = updatedIssue;
					// Setto i campi appena recuperati
					mIssue.setSignature(signature);
					mIssue.setAsyncKeyData(asyncKeyData);
					mIssue.setSamplePages(samplePages);
					mIssue.setLastOpenedPage(IssuesController.getLastOpenedPage(context, mIssue.getId()));
					PDFController.getInstance().updateIssue(context, mIssue);
					return "DONE";
				}
			} else
				return "DONE";
			
		} catch (Exception e)
		{
			// Errors are logged and the task falls back to "DONE", so the local copy still opens.
			e.printStackTrace();
		}
		return "DONE";
	}

	@Override
	protected void onPostExecute(String result)
	{
		Context context = mWeakContext.get();
		
		if (context == null)
			return;
		
		try
		{
			// finishTask also dismisses the progress dialog.
			if (result.equals("DONE"))
			{
				mProgressDialog.dismiss();
				finishTask(context);
				
			} else if (result.equals("DOWNLOAD"))
			{
				String done = context.getString(R.string.new_issue_version);
				
				// Tv layout
				if (Common.isTV(context))
				{
					// On TV the dialog is dismissed first, and the answer arrives through the
					// listener registered with Callbacks.setDialogListener. Yes starts the
					// download and No opens the current version.
					mProgressDialog.dismiss();
					Utils.showDialog(context, context.getString(R.string.dialog_title), done, context.getString(R.string.yes), context.getString(R.string.no));
					Callbacks.setDialogListener(new Callbacks.DialogListener()
					{
						@Override
						public void onPositive()
						{
							new DownloadNewIssueVersionTask(context, updatedIssue, mDownloadProgressListener).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, mPdfPath, mPageToShow, null, mPositionInList, mPosition, mPreviewMode, mIssueVersionUpdateListener, mFtsResult, mTextQuery);
						}

						@Override
						public void onNegative()
						{
							finishTask(context);
						}
					});
					
				} else
				{
					// 50 MB
					if (updatedIssue.getDownloadSize() >= 52428800L)
					{
						done = context.getString(R.string.new_issue_version_big_file);
					}
					MobileReplicaDialog newIssueVersionDialog =
							new MobileReplicaDialog(context, done, context.getString(R.string.yes),
									new View.OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											mProgressDialog.dismiss();
											// THREAD_POOL_EXECUTOR runs the download alongside
											// other AsyncTasks instead of queueing it behind them
											// on the serial default.
											new DownloadNewIssueVersionTask(context, updatedIssue, mDownloadProgressListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPdfPath,
													mPageToShow, null, mPositionInList, mPosition, mPreviewMode, mIssueVersionUpdateListener, mFtsResult, mTextQuery);
										}
										
									}, context.getString(R.string.no),
									new View.OnClickListener()
									{
										@Override
										public void onClick(View arg0)
										{
											// Declining the update opens the version already on
											// the device.
											mProgressDialog.dismiss();
											finishTask(context);
										}
										
									});
					
					// Cancelling the dialog only dismisses the progress dialog, so nothing is
					// opened.
					newIssueVersionDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							mProgressDialog.dismiss();
						}
						
					});
					newIssueVersionDialog.show();
				}
			} else
				finishTask(context);
			
		} catch (Exception e)
		{
			// On any failure the issue is still opened, or reported as expired, through
			// finishTask.
			e.printStackTrace();
			finishTask(context);
		}
	}
	
	/**
	 * Opens the product, or warns the user if it has expired.
	 */
	private void finishTask(Context context)
	{
		// Dismisses the progress dialog and notifies any progress listener with -1, the product
		// code, false and the issue id.
		mProgressDialog.dismiss();
		if (mDownloadProgressListener != null)
			mDownloadProgressListener.onProgressFinished(-1, mIssue.getProdCode(), false, mIssue.getId());
		
		String alertMessage;
		// The warning wording depends on whether expired issues are configured to be deleted.
		if (context.getResources().getBoolean(R.bool.delete_expired_issues))
		{
			alertMessage = context.getString(R.string.doc_expired_removed, context.getString(R.string.app_name));
		} else
		{
			alertMessage = context.getString(R.string.doc_expired);
		}
		// A null end date never expires. Otherwise the issue opens at the chosen page with the
		// preview flag, search result and query, or only the expiry warning is shown.
		if (mIssue.getIssueEndDate() != null && mIssue.getIssueEndDate().getTime() < System.currentTimeMillis())
		{
			MobileReplicaDialog alert = new MobileReplicaDialog(context, alertMessage);
			alert.show();
		} else
		{
			Common.processProduct(context, mIssue, mPdfPath, mPageToShow, mPreviewMode, mFtsResult, mTextQuery);
		}
	}
}
