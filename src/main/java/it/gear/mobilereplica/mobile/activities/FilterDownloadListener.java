/*
 * Mirrors download progress in a ProgressDialog, then on completion dismisses the dialog and opens
 * the filter through IssuesController, whatever the reported status.
 */
package it.gear.mobilereplica.mobile.activities;

import android.app.ProgressDialog;

import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.utils.Callbacks;

import org.apache.commons.lang3.StringUtils;

class FilterDownloadListener implements Callbacks.DownloadProgressListener
{

	final MobileReplicaActivity activity;
	final ProgressDialog progressDialog;
	final String filter;


	FilterDownloadListener(MobileReplicaActivity activity, ProgressDialog progressDialog, String filter)
	{
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.filter = filter;
	}

	@Override
	public void onProgressUpdate(int downloadID, int percent, String downloaded, String fileLength)
	{

		progressDialog.setProgress(percent);

	}

	@Override
	public void onProgressFinished(int status, String message, boolean successStatus, String url)
	{

		progressDialog.dismiss();
		// substringAfter keeps the text after the first ':', e.g. "tag:news" gives "news"; without
		// a ':' it gives an empty string.
		IssuesController.handleOpenFilter(activity, StringUtils.substringAfter(filter, ":"),
				null);
	}

}
