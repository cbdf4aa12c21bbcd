/*
 * Installs a default uncaught-exception handler that writes each crash's stack trace to a
 * timestamped file and then hands the crash to the handler installed before it, if there was one.
 * register also starts a background thread that posts each file in the traces folder to the given
 * url as a form body. A file is deleted only after an HTTP 200 answer, so files that fail stay for
 * a later register call. The traces folder is the only state that the crash path and the upload
 * path share.
 */
package it.gear.mobilereplica.utils.exceptionhandler;

import android.content.Context;
import android.util.Log;

import it.gear.mobilereplica.utils.MRConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Records the traces of uncaught exceptions under files/traces and sends them to a remote collector at the next start
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";

	private final File mTracesDir;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(File tracesDir, Thread.UncaughtExceptionHandler previous) {
		mTracesDir = tracesDir;
		mPrevious = previous;
	}

	/**
	 * Installs the handler (once) and posts the traces recorded so far to url, deleting the ones sent.
	 */
	public static void register(Context context, final String url) {
		final File tracesDir = new File(context.getFilesDir(), "traces");
		tracesDir.mkdirs();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check stops repeated register calls from wrapping the handler in itself,
		// which would write every trace twice.
		if (!(current instanceof ExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(tracesDir, current));

		final String packageName = context.getPackageName();
		// The upload runs off the calling thread because Android rejects network I/O on the main
		// thread.
		new Thread(() -> {
			File[] traces = tracesDir.listFiles();
			for (int i = 0; traces != null && i < traces.length; i++)
				send(url, packageName, traces[i]);
		}).start();
	}

	private static void send(String url, String packageName, File trace) {
		try {
			byte[] data = new byte[(int) trace.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(trace));
			in.readFully(data);
			in.close();
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(MRConstants.CONNECTION_TIME_OUT);
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			// The body is URL-encoded form data with two fields, package_name and stacktrace.
			out.write(("package_name=" + URLEncoder.encode(packageName, "UTF-8")
					+ "&stacktrace=" + URLEncoder.encode(new String(data, "UTF-8"), "UTF-8")).getBytes("UTF-8"));
			out.close();
			// Any other status, or an exception, leaves the file in place so it is retried later.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
				trace.delete();
			con.disconnect();
		} catch (Exception e) {
			Log.w(TAG, "Trace not sent: " + e.getMessage());
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			// The millisecond timestamp keeps each crash in its own file.
			OutputStream out = new FileOutputStream(new File(mTracesDir, System.currentTimeMillis() + ".stacktrace"));
			out.write(trace.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "Trace not written: " + e.getMessage());
		}
		// The chained handler runs only after the trace is written, so the file is already on disk
		// before that handler (often the one that ends the process) takes over.
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, ex);
	}
}
