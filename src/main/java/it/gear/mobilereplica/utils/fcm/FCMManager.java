package it.gear.mobilereplica.utils.fcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import it.gear.mobilereplica.base.R;

/**
 * Firebase Cloud Messaging registration
 */
public class FCMManager {
	private static final String TAG = "FCMManager";
	private static final String FCM_TOKEN_KEY = "FCM_TOKEN";

	/**
	 * Asks Firebase for the push token of this installation and stores it in the app preferences.
	 * Without a configured Firebase app (no google-services) nothing happens.
	 */
	public static void getInstanceId(final Activity activity) {
		try {
			// The listener is bound to the activity and is dropped when the activity stops. A
			// token arriving after that is stored by onNewToken instead.
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(activity, task -> {
				if (!task.isSuccessful() || task.getResult() == null) {
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}
				String token = task.getResult().getToken();
				Log.d(TAG, "FCM token: " + token);
				saveToken(activity, token);
			});
		} catch (IllegalStateException e) {
			Log.w(TAG, "Firebase not initialised: " + e.getMessage());
		}
	}

	/** Stores the push token in the app preferences. */
	static void saveToken(Context context, String token) {
		// apply writes asynchronously. onNewToken stores through here too, so both paths use the
		// same file and key.
		context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE)
				.edit().putString(FCM_TOKEN_KEY, token).apply();
	}
}
