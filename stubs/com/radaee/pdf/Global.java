// Stand-in for the Radaee PDF library, written from the app's callers; the document work is
// handed to PDFBox. No native library is loaded and no licence is activated.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

/**
 * Library set-up and the viewer settings the app writes before opening a document.
 */
public class Global {

	/** Licence owner: left empty, so MobileReplicaActivity never loads the native library. */
	public static String mCompany = "", mEmail = "", mKey = "";

	/** Writable folder for the cache files the callers name in {@link Document#SetCache}. */
	public static String tmp_path;
	/** View mode: 2 = single page (curl), 3 = single page, 4 = dual, 6 = two pages in landscape. */
	public static int def_view = 3;
	public static float zoomLevel = 3;
	public static float zoomStep = 1;
	/** Highest zoom of the layout (1 = no zoom). */
	public static float layoutZoomLevel = 3;
	public static float fling_dis = 1;
	public static float fling_speed = 0.1f;
	/** Colours as ARGB. */
	public static int selColor = 0x400000C0;
	public static int findPrimaryColor = 0x400000FF;
	public static int findSecondaryColor = 0x400000FF;
	public static int annotTransparencyColor = 0x80FFFF00;
	public static int thumbViewBgColor = 0x40CCCCCC;
	public static int thumbViewHeight = 100;
	public static boolean debug_mode;
	public static boolean highlight_annotation = true;
	public static boolean useSelIcons = true;
	public static boolean fit_different_page_size;

	/**
	 * Prepares the folder for temporary files. No licence is activated, so the answer is false.
	 */
	public static boolean Init(Context context) {
		File tmp = new File(context.getCacheDir(), "rdtmp");
		tmp.mkdirs();
		tmp_path = tmp.getPath();
		return false;
	}

	/** Hands the settings to the renderer; the stand-in reads the fields directly. */
	public static void default_config() {
	}

	/** Deletes the temporary files. */
	public static void RemoveTmp() {
		File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
		if (files != null) {
			for (File f : files) f.delete();
		}
	}

	public static float sqrtf(float v) {
		return (float) Math.sqrt(v);
	}
}
