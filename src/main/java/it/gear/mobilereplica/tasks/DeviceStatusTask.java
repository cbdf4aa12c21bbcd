package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.DeviceStatus;

/**
 * Background process that sends the current user-device configuration
 * to the backend.
 * 
 */
public class DeviceStatusTask extends AsyncTask<Void, Void, String>
{
	private Context mContext;
	private DeviceStatus[] mDs;
	
	public DeviceStatusTask(Context context, DeviceStatus[] ds)
	{
		mContext = context;
		mDs = ds;
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		// the base URL: at the start this task runs beside the login that activates the app
		if (mDs != null)
		{
			MobileReplicaController.getNewInstance().activateApp(mContext);
			MobileReplicaController.getNewInstance().validateServerAddress(mContext);
		}
		// send device status to backend
		if (mDs != null)
			for (DeviceStatus ds : mDs)
			{
				String key = MobileReplicaController.getNewInstance().sendDeviceStatusToServer(ds);
				// A non-empty key means the server accepted this status and its local sync record
				// is deleted; otherwise the record is left in place.
				if (key != null && !key.isEmpty())
					MobileReplicaController.getNewInstance().deleteDeviceSyncFromKey(mContext, key);
			}
		return null;
	}
}
