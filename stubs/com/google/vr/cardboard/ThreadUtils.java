// Stand-in for ThreadUtils of the Google VR SDK (com.google.vr.cardboard), which no registry
// serves. Written from the app's only caller, PDFViewerController.
package com.google.vr.cardboard;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/** Posts the runnable to the main looper. */
	public static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
