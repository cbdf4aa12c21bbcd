/*
 * Runs, on the first launch only, the PDF library's map configuration in the background, then sets
 * FIRSTRUN to false in the default preferences. run() just calls execute(), so the task can be
 * handed over wherever a Runnable is expected.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.controller.PDFController;

public class CopyConfiguration extends AsyncTask<Void, Void, Void> implements Runnable
{
	private Context context;
	
	public CopyConfiguration(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void run()
	{
		execute();
		
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing key counts as the first run. The flag is written only after configuration
		// returns, so if configuration throws it is attempted again on the next start.
		if (mPreferences.getBoolean("FIRSTRUN", true) )
		{
			//Init leggibilita'
			PDFController.getInstance().configureRadaeeLibraryMaps(context);
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putBoolean("FIRSTRUN", false);
			edit.commit();
		}
		
		return null;
	}
}
