/*
 * Runs a full-text or tag search over all stored documents in the background and appends the
 * matches to the shared static list FTSController.sFtsResult, which it does not clear. After the
 * search, each entry's cover bytes are decoded into a bitmap. The listener is then called with no
 * arguments, so callers read the results from that shared list.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.LanguageController;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A task that search keywords in all documents
 */
public class SearchAllDocumentsTask extends AsyncTask<Object, Void, String>
{
	private WeakReference<Context> mContextWeakRef;
	private OnSearchAllDocumentsTaskListener onSearchAllDocumentsTaskListener;

	public SearchAllDocumentsTask(Context context, OnSearchAllDocumentsTaskListener listener)
	{
		mContextWeakRef = new WeakReference<Context>(context);
		this.onSearchAllDocumentsTaskListener = listener;
	}

	@Override
	protected String doInBackground(Object... params)
	{
		// params[0] must be the keyword string and params[1] a list of filter strings.
		String keywords = (String) params[0];
		List<String> filterBy = (List<String>) params[1];

		String myLanguage = LanguageController.getSavedLanguage(mContextWeakRef.get());
		// A saved language of "all", in any letter case, becomes null and is passed in place of a
		// language filter.
		if (myLanguage.equalsIgnoreCase("all")) myLanguage = null;

		try {
			FTSController.sFtsResult.addAll(FTSController.searchAllDocumentFTSorTags(
					mContextWeakRef.get(),
					keywords,
					myLanguage,
					filterBy));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fill bitmap cover
		for (int i = 0; i < FTSController.sFtsResult.size(); i++) {
			// Runs over the whole shared list, including entries from earlier searches, and still
			// runs when the search above threw.
			FTSController.sFtsResult.get(i).setCover(BitmapFactory.decodeByteArray(FTSController.sFtsResult.get(i)
					.getDocumentCover(), 0, FTSController.sFtsResult.get(i).getDocumentCover().length));
		}

		if (FTSController.sFtsResult != null) {
			return "Done";
		}
		return "NoMatch";
	}

	@Override
	protected void onPostExecute(String result)
	{
		onSearchAllDocumentsTaskListener.onSearchAllDocumentsTaskCompleted();
	}

	public interface OnSearchAllDocumentsTaskListener
	{
		void onSearchAllDocumentsTaskCompleted();
	}
}
