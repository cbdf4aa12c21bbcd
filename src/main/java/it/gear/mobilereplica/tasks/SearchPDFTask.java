/*
 * Searches a PDF for a query in the background behind a cancelable progress dialog. The
 * enable_fts_search_in_pdf resource chooses between a full-text search by issue hash and a direct
 * search of the open document. Results go to a SearchFragment listener when one was passed;
 * otherwise a search-result activity is started. A back press on the dialog cancels the task.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.radaee.pdf.Document;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.tv.fragments.SearchFragment;

import java.util.Vector;

public class SearchPDFTask extends AsyncTask<Object, Void, String>
{
	private ProgressDialog progressDialog;
	private Context context;
	private String query;
	private Document pdfDoc;
	private Vector<PDFSearchResult> mSearchResults;
	private SearchFragment.SearchListener mSearchListener;
	private boolean mAudioMode;
	private String filePath;

	/**
	 * Meant for the direct-search path. The other constructor leaves pdfDoc and filePath null, and
	 * those values reach searchPDF when full-text search is off.
	 */
	public SearchPDFTask(Context context, Document pdf_doc, String query, String filePath)
	{
		this.context = context;
		this.pdfDoc = pdf_doc;
		this.query = query;
		this.filePath = filePath;

		// Overriding onBackPressed ties closing the dialog to cancelling the task with
		// interruption of the background thread.
		progressDialog = new ProgressDialog(context)
		{
			@Override
			public void onBackPressed()
			{
				cancelTask();
				super.onBackPressed();
			}
		};
	}

	public SearchPDFTask(Context context, String query)
	{
		this.context = context;
		this.query = query;

		progressDialog = new ProgressDialog(context)
		{
			@Override
			public void onBackPressed()
			{
				cancelTask();
				super.onBackPressed();
			}
		};
	}

	@Override
	protected void onPreExecute()
	{
		try {
			progressDialog.setMessage(context.getString(R.string.search_wait_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		catch (Throwable e) {
			new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
		}
	}

	@Override
	protected String doInBackground(Object... params)
	{
		// params[0] is the issue hash. An optional params[1] is either a listener or a Boolean
		// audio-mode flag, so a run can set only one of them.
		if (params != null && params.length > 1) {
			if (params[1] instanceof SearchFragment.SearchListener) {
				mSearchListener = (SearchFragment.SearchListener) params[1];
			}
			else if (params[1] instanceof Boolean) {
				mAudioMode = (Boolean) params[1];
			}
		}

		if (context.getResources().getBoolean(R.bool.enable_fts_search_in_pdf)) {
			String issueHash = (params != null ? (String) params[0] : null);
			mSearchResults = IssuesController.searchDocument(context, issueHash, query);
		}
		else {
			mSearchResults = PDFController.getInstance().searchPDF(context, this.pdfDoc, query, filePath);
		}

		// Only a null result counts as no match; an empty vector still reports "Done" and goes on
		// to the results.
		if (mSearchResults != null)
			return "Done";

		return "NoMatch";
	}

	@Override
	protected void onPostExecute(String result)
	{
		try {
			progressDialog.dismiss();
			if (isCancelled()) return;

			if (result.equals("NoMatch")) {

				if (mSearchListener != null)
					mSearchListener.onError(context.getString(R.string.empty_search_result));
				else
					new MobileReplicaDialog(context, context.getString(R.string.empty_search_result)).show();
			}
			else {
				if (mSearchListener != null)
					mSearchListener.onSearchFinished(mSearchResults);
				else {
					// The intent carries only the query and the audio flag. FLAG_ACTIVITY_NEW_TASK
					// lets it start from a context that is not an activity.
					Intent i = new Intent(context, PDFSearchResultActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("QUERY", query);
					i.putExtra("AUDIO_MODE", mAudioMode);

					context.startActivity(i);
				}
			}
		}
		catch (Throwable e) {
			if (!((Activity) context).isFinishing())
				new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
		}
	}

	private void cancelTask() {
		cancel(true);
	}
}
