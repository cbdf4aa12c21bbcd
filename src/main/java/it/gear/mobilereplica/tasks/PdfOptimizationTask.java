/*
 * Optimizes an issue's PDF on a background thread behind a spinner dialog, then opens the PDF
 * viewer. onPreExecute keeps the screen on and shows the dialog. doInBackground unpacks the
 * arguments and runs the optimization, then saves URLs and commands. onPostExecute dismisses the
 * dialog, clears the screen flag and opens the viewer. The arguments are kept in fields because
 * only onPostExecute, on the main thread, uses them to open the viewer. The context is cast to
 * Activity, so callers must pass one.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;

import java.lang.ref.WeakReference;

public final class PdfOptimizationTask extends AsyncTask<Object, Void, Void>
{
	/**
	 * Held weakly so a destroyed screen can be collected while the work runs; each callback skips
	 * its work once the reference is cleared.
	 */
	private WeakReference<Context> mWeakContext;
	private MaterialDialog mProgressDialog;

	private Issue mIssue;
	private int mPageToShow;
	private String mPdfPath;
	private FTS mFtsResult;
	private String mTextQuery;


	public PdfOptimizationTask(Context context)
	{
		mWeakContext = new WeakReference<>(context);
	}

	@Override
	protected void onPreExecute()
	{
		final Context context = mWeakContext.get();
		if (context != null) {
			((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mProgressDialog = new MaterialDialog.Builder(context)
					.content(R.string.pdf_optimization_msg)
					.progress(true, 0)
					.show();
		}
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		final Context context = mWeakContext.get();
		if (context == null) return null;

		// Arguments are positional: issue, page number, PDF path, search result and query text.
		// Passing them in another order fails with ClassCastException.
		mIssue = (Issue) params[0];
		mPageToShow = (int) params[1];
		mPdfPath = (String) params[2];
		mFtsResult = (FTS) params[3];
		mTextQuery = (String) params[4];

		PDFController.getInstance().startPdfOptimization(context, mIssue);
		PDFController.getInstance().saveUrlAndCommands(context, mIssue);

		return null;
	}

	@Override
	protected void onPostExecute(Void param)
	{
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		final Context context = mWeakContext.get();

		if (context != null) {
			((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Common.goToPdfViewer(context, this.mPdfPath, this.mPageToShow,
					this.mIssue, this.mFtsResult, this.mTextQuery);
		}

	}
}
