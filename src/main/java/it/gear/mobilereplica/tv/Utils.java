package it.gear.mobilereplica.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityOptionsCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tv.activities.DialogActivity;
import it.gear.mobilereplica.tv.activities.PlaybackOverlayActivity;
import it.gear.mobilereplica.tv.fragments.DialogErrorFragment;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

/**
 * Static helpers for TV screens. Several of them cast the Context to Activity, so those callers
 * must pass an Activity.
 */
public class Utils {

	/**
	 * Launch browser fragment with error.
	 * 
	 * @param context
	 *            the context
	 * @param errorMessage
	 *            the error message
	 */
	public static void launchBrowserFragmentWithError(Context context, String errorMessage) {

		Intent intent = new Intent(context.getString(R.string.main_activity_action_tv));
		intent.putExtra("ERROR", errorMessage);
		// NEW_TASK allows starting from a non-Activity context. CLEAR_TOP removes activities above
		// an existing instance, so the error is delivered to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);

	}

	/**
	 * Darken bitmap.
	 * 
	 * @param bitmap
	 *            the bitmap
	 * @return the bitmap
	 */
	public static Bitmap darkenBitmap(Bitmap bitmap) {

		// Works on a mutable ARGB_8888 copy, because Canvas needs a mutable bitmap, and the input
		// bitmap is left unchanged. The filter scales each RGB channel by 0x7F/0xFF. For example,
		// a channel of 200 becomes 99 (200*127/255 = 99.6). Alpha is not changed.
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(copy);
		Paint bitmapPaint = new Paint(-1);
		bitmapPaint.setColorFilter(new LightingColorFilter(0xFF7F7F7F, 0x00000000));
		canvas.drawBitmap(copy, new Matrix(), bitmapPaint);
		return copy;
	}

	/**
	 * Play video.
	 * 
	 * @param context
	 *            the context
	 * @param issue
	 *            the issue
	 */
	public static void playVideo(Context context, Issue issue) {

		// YOUTUBE issues are handed to Common.goToYouTube. Every other style opens
		// PlaybackOverlayActivity, which needs the Issue to be Parcelable, or the cast throws.
		if (issue.getRenderStyle() == MRConstants.RenderStyle.YOUTUBE) {
			Common.goToYouTube(context, issue.getUri(), issue);
		} else {
			Intent intent = new Intent(context, PlaybackOverlayActivity.class);
			intent.putExtra(PlaybackOverlayActivity.VIDEO, (Parcelable) issue);
			context.startActivity(intent);
		}
	}

	/**
	 * Show error fragment.
	 * 
	 * @param context
	 *            the context
	 * @param message
	 *            the message
	 * @param buttonLabel
	 *            the button label
	 * @param resId
	 *            the container view id
	 */
	public static void showErrorFragment(Context context, String message, String buttonLabel, int resId) {

		// Replaces whatever is in the resId container and adds the change to the back stack, so
		// Back returns to the previous fragment. Context must be an Activity.
		DialogErrorFragment errorFragment = new DialogErrorFragment();
		Bundle args = new Bundle();
		args.putString("Message", message);
		args.putString("ButtonLabel", buttonLabel);
		errorFragment.setArguments(args);
		((Activity) context).getFragmentManager().beginTransaction().replace(resId, errorFragment).addToBackStack(null).commit();
	}

	/**
	 * Opens the HTML activity retrieving the contents from a web url
	 *
	 * @param context
	 *            the context
	 * @param contentUrl
	 *            the web url from where retrieving the HTML content
	 * @param title
	 *            the title of the webview
	 */
	public static void showWebView(Context context, String contentUrl, String title) {
		Intent htmlIntent = new Intent(context.getString(R.string.html_activity_action));
		htmlIntent.putExtra("ContentUrl", contentUrl);
		htmlIntent.putExtra("Title", title);
		// makeSceneTransitionAnimation needs an Activity, so a non-Activity context throws
		// ClassCastException here.
		Bundle mBundleAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context).toBundle();
		context.startActivity(htmlIntent, mBundleAnimation);
		
	}

	/**
	 * Shows a dialog activity with specified properties
	 *
	 * @param context the context
	 * @param title the title
	 * @param message the message
	 * @param positiveLabel the positive label
	 * @param negativeLabel the negative label
	 */
	public static void showDialog(Context context, String title, String message, String positiveLabel, String negativeLabel) {
		Intent dialog = new Intent(context, DialogActivity.class);
		dialog.putExtra(DialogActivity.TITLE, title);
		dialog.putExtra(DialogActivity.MESSAGE, message);
		dialog.putExtra(DialogActivity.POSITIVE_LABEL, positiveLabel);
		dialog.putExtra(DialogActivity.NEGATIVE_LABEL, negativeLabel);
		Bundle mBundleAnimation = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context).toBundle();
		context.startActivity(dialog, mBundleAnimation);
	}

	/**
	 * Starts CheckIssueVersionTask on the thread pool with the local PDF path, then keeps the
	 * screen on. Any exception is only printed, so the caller gets no failure signal. The task may
	 * already be running if the Activity cast fails afterwards.
	 */
	public static void processIssue(Context context, Issue issue, boolean checkVersion, Callbacks.IssueVersionUpdateListener listener, Callbacks.DownloadProgressListener progressListener) {
		try {
			PDFController controller = PDFController.getInstance();
			String filePath = controller.getAppPdfFolderPath(context, issue.getPdfFileName());
			// The folder path and the file name are joined with no separator added here.
			filePath += issue.getPdfFileName();
			new CheckIssueVersionTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue, filePath, -1, 0, 0, checkVersion, listener, progressListener);

			// keep the screen on
			Window window = ((Activity) context).getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
