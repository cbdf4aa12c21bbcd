/*
 * Searches the remote catalogue of level-1 products for a term behind a progress dialog.
 * Connectivity is checked before the search runs. If the session key has expired, the user is
 * logged in again with the stored password before the query. An empty response string means
 * success and triggers a reorder of the loaded products. Any other string is an error message
 * passed to the listener.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.tv.fragments.SearchFragment;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

public class SearchTask extends AsyncTask<String, Void, String>
{
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private SearchFragment.SearchListener mSearchListener;

	public SearchTask(Context context, SearchFragment.SearchListener listener)
	{
		mContext = context;
		this.mSearchListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		mProgressDialog = ProgressDialog.show(mContext, "",
				mContext.getString(R.string.search_wait_message), true);

		// When offline, the dialog is dismissed and the task is cancelled, so onPostExecute is not
		// delivered. The listener is told only on TV devices.
		if (!SettingsController.isOnline(mContext)) {
			mProgressDialog.dismiss();
			handleNoConnection();
			cancel(true);
		}
	}

	@Override
	protected String doInBackground(String... params)
	{
		MobileReplicaController mController = MobileReplicaController.getNewInstance();

		if (mController.isSessionKeyExpired(mContext, DataHolder.mUser)) {
			String usr;
			String pw;
			String[] userData = MobileReplicaController.getNewInstance().getUserData(mContext);

			usr = DataHolder.mUser;
			// The password is the second element of the stored user data; the user name comes from
			// DataHolder.
			pw = userData[1];
			mController.verifyLogin(mContext, usr, pw);
		}

		String response = mController.getEdicolaLevel1Products(mContext, DataHolder.mUser, params[0]);

		if (response.equals("")) {
			mController.orderLoadedProducts(mContext, true);
		}

		return response;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (mProgressDialog != null) mProgressDialog.dismiss();

		if (!result.equals("")) {
			if(mSearchListener != null) mSearchListener.onError(result);
		}
		else {
			if (mSearchListener != null) {
				// On success null is passed rather than a result list.
				mSearchListener.onSearchFinished(null);
			}
		}
	}

	private void handleNoConnection()
	{
		if (Common.isTV(mContext)) {
			if (mSearchListener != null) {
				mSearchListener.onError(mContext.getString(R.string.connection_problem_message));
			}
		}
	}
}
