package it.gear.mobilereplica.controller;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions that the app configuration asks for at start
 */
public class PermissionsController {
	/**
	 * Stays -1 until a request is actually sent.
	 */
	private static int sRequestCode = -1;

	/**
	 * Requests the permissions whose flag is set and that are not granted yet.
	 */
	public static void requestIfNeeded(Activity activity, String[] permissions, boolean[] requestFlags, int requestCode) {
		List<String> toRequest = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			// Each flag pairs with the permission at the same index, so requestFlags must be at
			// least as long as permissions.
			if (requestFlags[i] && ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
				toRequest.add(permissions[i]);
		}
		if (!toRequest.isEmpty()) {
			// The code is stored only when a request is really sent.
			sRequestCode = requestCode;
			ActivityCompat.requestPermissions(activity, toRequest.toArray(new String[0]), requestCode);
		}
	}

	/**
	 * @return true when the result does not belong to {@link #requestIfNeeded}, so the caller handles it
	 */
	public static boolean onRequestPermissionsResultIgnored(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Only the request code is compared. The permissions and grant results are not inspected.
		return requestCode != sRequestCode;
	}
}
