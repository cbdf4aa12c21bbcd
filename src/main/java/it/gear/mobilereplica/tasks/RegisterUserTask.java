/*
 * Registers the given user on a background thread through a new controller instance and returns
 * that call's boolean result as the task result.
 */
package it.gear.mobilereplica.tasks;

import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;

public class RegisterUserTask extends AsyncTask<Void, Void, Boolean>
{
	private String mUser;

	public RegisterUserTask(String user) {
		mUser = user;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		MobileReplicaController newInstance = MobileReplicaController.getNewInstance();
		return newInstance.registerUser(mUser);
	}
}
