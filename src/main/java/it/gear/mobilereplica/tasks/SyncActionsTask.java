/*
 * Uploads locally recorded user actions to the server and deletes them from the database once the
 * server accepts them. Each action becomes a JSON object holding its hash, meta, type and date.
 * The list is wrapped under "actions", Base64-encoded and sent as the "data" parameter. The
 * endpoint is built from a string resource formatted with the user, a platform name and the device
 * id.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.inappmanager.Base64;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.ActionsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.model.Action;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncActionsTask extends AsyncTask<Void, Void, Void>
{
	private WeakReference<Context> contextWeakReference;

	public SyncActionsTask(Context context) {
		this.contextWeakReference = new WeakReference<>(context);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try {
			ArrayList<Action> actions = ActionsController.getActions(contextWeakReference.get());
			// Nothing is sent when there are no stored actions.
			if (actions != null && actions.size() > 0) {
				JSONArray actionsArray = new JSONArray();
				for (int i = 0; i < actions.size(); i++) {
					Action action = actions.get(i);
					JSONObject actionObj = new JSONObject();
					actionObj.put("object", action.getHash());
					actionObj.put("meta", action.getMeta());
					actionObj.put("type", action.getType());
					actionObj.put("date", action.getDate());
					actionsArray.put(actionObj);
				}

				JSONObject mainObj = new JSONObject();
				mainObj.put("actions", actionsArray);
				//            Now convert the json to base 64
				byte[] inBytes = mainObj.toString().getBytes();
				// The bytes come from getBytes, which uses the platform's default charset.
				String times_base_64 = Base64.encode(inBytes);

				Map<String, String> queryParams = new HashMap<>();
				queryParams.put("data", times_base_64);

				String webserviceUrl = DataHolder.mBaseUrl +
						contextWeakReference.get().getString(R.string.sync_action_api, DataHolder.mUser,
								Common.isTV(contextWeakReference.get()) ? "AndroidTV" : "android",
								Common.getDeviceUniqueId(contextWeakReference.get()));

				JSONObject jsonObj = WebserviceController.getNewInstance().callWebService(
						webserviceUrl,
						true, queryParams);
				if (jsonObj != null) {
					// Only err_code 0 triggers deletion, and only of the actions read above, so
					// actions added during the upload remain. A null response, a missing err_code
					// or any exception leaves everything stored for a later run.
					int errorCode = jsonObj.getInt("err_code");
					if (errorCode == 0) {
						ActionsController.deleteActionsFromDb(contextWeakReference.get(), actions);
					}
				}

			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		return null;
	}
}
