package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.FTSController;

/**
 * Extracts the full-text-search data of a downloaded issue.
 * Params: Context, pdf file name, issue country, sku, signature, tags, isOnlyShop, isReserved.
 */
public class FTSParseTask extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		// Expects eight params in the listed order. Fewer throw ArrayIndexOutOfBoundsException,
		// and a wrong type throws ClassCastException.
		FTSController.extractIssueFTS((Context) params[0], (String) params[1], (String) params[2], (String) params[3],
				(String) params[4], (String) params[5], (Boolean) params[7], (Boolean) params[6]);
		return null;
	}
}
