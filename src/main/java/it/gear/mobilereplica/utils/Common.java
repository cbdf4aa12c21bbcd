package it.gear.mobilereplica.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.activities.videoplayer.GvrVideoPlayer;
import it.gear.mobilereplica.mobile.activities.videoplayer.YoutubeWebViewPlayerActivity;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.PdfOptimizationTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the whole app: device checks, navigation to the viewers,
 * files and cover cache, bitmaps, dates and hashes.
 */
public final class Common {

	private static final String TAG = "Common";

	/** Image extensions tried, in order, for popup and slide images. */
	private static final String[] IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "gif", "webp"};

	/**
	 * Captures the id after youtu.be/, watch?...v=, embed/ or v/. The id stops at the first
	 * character outside letters, digits, _ and -, so "youtu.be/abc_12-X?t=5" gives "abc_12-X".
	 */
	private static final Pattern YOUTUBE_ID = Pattern.compile(
			"(?:youtu\\.be/|youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/))([\\w-]+)");

	/**
	 * One shared instance, because abandonAudioFocus identifies the request by the listener that
	 * requestAudioFocus registered. Focus changes are ignored.
	 */
	private static final AudioManager.OnAudioFocusChangeListener sAudioFocusListener = focusChange -> {
	};

	private Common() {
	}

	/***************************************************************************
	 * ############################### DEVICE ################################ *
	 ***************************************************************************/

	/** True when the app runs with the TV resources (R.bool.tv, the television qualifier). */
	public static boolean isTV(Context context) {
		return context.getResources().getBoolean(R.bool.tv);
	}

	/** True on screens whose smallest width is at least 600dp. */
	public static boolean isTablet(Context context) {
		// 600dp is the smallest-width tablet threshold. A 411dp phone is not a tablet, whatever
		// its orientation.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** True on Amazon Fire TV devices. */
	public static boolean isFireTV(Context context) {
		return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
	}

	/** True for the "Direct to TV" build (R.bool.direct_to_tv). */
	public static boolean isDirectToTV(Context context) {
		return context.getResources().getBoolean(R.bool.direct_to_tv);
	}

	/** The id that identifies this installation to the web services. */
	public static String getDeviceUniqueId(Context context) {
		return DeviceStatController.getDeviceId(context);
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/** Takes the music stream focus for playback. */
	public static void requestAudioFocus(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(sAudioFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	public static void abandonAudioFocus(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(sAudioFocusListener);
	}

	/***************************************************************************
	 * ############################# NAVIGATION ############################## *
	 ***************************************************************************/

	/**
	 * Opens a downloaded item with the viewer of its render style: web app in the web view,
	 * YouTube in the YouTube player, video and streams in the video player, anything else as a PDF
	 * (through PdfOptimizationTask, which then calls goToPdfViewer).
	 * An expired item is refused with the same dialog as CheckIssueVersionTask. With
	 * R.bool.use_qr_to_unblock the item opens only when reached through a QR code
	 * (PDFUtils.sJumpOpenQRValidation) or when the user may bypass the QR check.
	 * The preview is carried by the issue itself (sample pages, read by PDFViewerActivity).
	 */
	public static void processProduct(Context context, Issue issue, String pdfPath, int pageToShow, boolean previewMode,
			FTS ftsResult, String textQuery) {
		// An issue with no end date never expires. This check runs before the QR check, so an
		// expired item shows only the expiry dialog.
		if (issue.getIssueEndDate() != null && issue.getIssueEndDate().getTime() < System.currentTimeMillis()) {
			new MobileReplicaDialog(context, context.getResources().getBoolean(R.bool.delete_expired_issues)
					? context.getString(R.string.doc_expired_removed, context.getString(R.string.app_name))
					: context.getString(R.string.doc_expired)).show();
			return;
		}
		// DataHolder.sUser is dereferenced here, so it must be set whenever use_qr_to_unblock is
		// true.
		if (context.getResources().getBoolean(R.bool.use_qr_to_unblock) && !DataHolder.sUser.canBypassQr()
				&& !PDFUtils.sJumpOpenQRValidation) {
			new MobileReplicaDialog(context, context.getString(R.string.qr_scan_filter)).show();
			return;
		}

		MRConstants.RenderStyle style = issue.getRenderStyle();
		if (style == MRConstants.RenderStyle.WEBAPP) {
			PDFController.getInstance().openWebView(context, issue.getUri());
		} else if (style == MRConstants.RenderStyle.YOUTUBE) {
			goToYouTube(context, issue.getUri(), issue);
		} else if (style == MRConstants.RenderStyle.VIDEO || MRConstants.STREAM_MODE.contains(style)) {
			// VIDEO plays the downloaded file at pdfPath. The stream modes play the issue's uri
			// instead.
			goToVideoPlayer(context, style == MRConstants.RenderStyle.VIDEO ? pdfPath : issue.getUri(), issue);
		} else {
			// THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it behind other
			// AsyncTasks on the serial default. The varargs are positional: issue, page, path, FTS
			// result, query.
			new PdfOptimizationTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					issue, pageToShow, pdfPath, ftsResult, textQuery);
		}
	}

	/** Starts the PDF reader on the given file. */
	public static void goToPdfViewer(Context context, String pdfPath, int pageToShow, Issue issue, FTS ftsResult,
			String textQuery) {
		// Set before the activity starts. goToVideoPlayer falls back to this issue when it is
		// given none.
		DataHolder.mIssueToView = issue;
		Intent intent = new Intent(context, PDFViewerActivity.class);
		intent.putExtra("PDFPath", pdfPath);
		intent.putExtra("PageToShow", pageToShow);
		intent.putExtra("FTS_RESULT_ITEM", ftsResult);
		intent.putExtra("TextQuery", textQuery);
		context.startActivity(intent);
	}

	/**
	 * Plays a video: 360° items (the issue, or the one in the reader) in the VR player, issues in
	 * the app's player (tv.Utils.playVideo), other local files (reader media) in an external player.
	 */
	public static void goToVideoPlayer(Context context, String mediaPath, Issue issue) {
		// With a null issue, the issue open in the reader decides whether the media is 360°.
		Issue shown = issue != null ? issue : DataHolder.mIssueToView;
		if (shown != null && shown.is360()) {
			Intent intent = new Intent(context, GvrVideoPlayer.class);
			intent.putExtra("VIDEO_PATH", mediaPath);
			context.startActivity(intent);
		} else if (issue != null) {
			Utils.playVideo(context, issue);
		} else {
			// The authority must match the provider declared as packageName + ".provider", and the
			// file must lie under a path it exposes. Otherwise getUriForFile throws
			// IllegalArgumentException. The read grant lets the external player open the content
			// uri.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(mediaPath));
			context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		}
	}

	/** Plays a YouTube url in the app's YouTube player; the issue may be null. */
	public static void goToYouTube(Context context, String url, Issue issue) {
		Bundle data = new Bundle();
		data.putParcelable("Issue", issue);
		Intent intent = new Intent(context, YoutubeWebViewPlayerActivity.class);
		intent.putExtra("YOUTUBEURL", url);
		intent.putExtra("YTDataBundle", data);
		context.startActivity(intent);
	}

	public static void goToExternalBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Starts the QR scanner; the result comes back to the activity's onActivityResult. */
	public static void launchQRScanner(Activity activity, String prompt) {
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.addExtra("PROMPT_MESSAGE", prompt);
		// QR_CODE_TYPES restricts the scanner to QR codes.
		integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	}

	/***************************************************************************
	 * ############################### FILES ################################# *
	 ***************************************************************************/

	/** Root folder of documents and reader resources, ending with a separator. */
	public static String getAppFolderPath(Context context) {
		// Callers append file names directly, which is why the path ends in a separator.
		return context.getFilesDir().getAbsolutePath() + File.separator;
	}

	/** Folder of the SQLite database, ending with a separator. */
	public static String getDBFolderPath(Context context) {
		// The databases folder sits next to files in the app's data folder, so it is built from
		// the parent of getFilesDir().
		return context.getFilesDir().getParent() + File.separator + "databases" + File.separator;
	}

	/** Saves the stream in the files folder. */
	public static void saveFile(Context context, InputStream in, String fileName) {
		writeStream(in, new File(context.getFilesDir(), fileName));
	}

	/** Saves the bitmap as WEBP in the files folder. */
	public static void saveFile(Context context, Bitmap bitmap, String fileName) {
		try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
			bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "saveFile: " + e.getMessage());
		}
	}

	/** Saves the stream to the path unless it is empty or a JSON answer; true if saved. */
	public static boolean checkAndSaveFile(InputStream in, String fullPath) {
		// The caller keeps ownership of in. Neither this method nor writeStream closes it.
		BufferedInputStream bin = new BufferedInputStream(in);
		try {
			// Peeks at one byte and then resets. An empty body, or one starting with '{' (a JSON
			// answer), is not written.
			bin.mark(1);
			int first = bin.read();
			if (first == -1 || first == '{') {
				return false;
			}
			bin.reset();
		} catch (IOException e) {
			return false;
		}
		// Writes bin rather than in, because the peeked byte is held in bin's buffer.
		return writeStream(bin, new File(fullPath));
	}

	/** Saves a downloaded cover in the cover cache (the files folder). */
	public static void saveFileInCache(Context context, InputStream in, String name) {
		saveFile(context, in, name);
	}

	/** The cached cover, or null. */
	public static Bitmap loadBitmapFromCache(Context context, String name) {
		return BitmapFactory.decodeFile(new File(context.getFilesDir(), name).getAbsolutePath());
	}

	/** True when the cached cover exists and is not empty. */
	public static boolean isBitmapCacheFileValid(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		return file.exists() && file.length() > 0;
	}

	/** The cached TV card cover of the issue hash, or null. */
	public static Bitmap loadBitmap(Context context, String coverHash) {
		return loadBitmapFromCache(context, coverHash);
	}

	public static boolean isValid(Context context, String coverHash) {
		return isBitmapCacheFileValid(context, coverHash);
	}

	/** CRC32 of the file (stored as "%08x" next to the cached cover), 0 on error. */
	public static long checksumBufferedInputStream(String filePath) {
		try (CheckedInputStream in = new CheckedInputStream(new BufferedInputStream(new FileInputStream(filePath)), new CRC32())) {
			byte[] buffer = new byte[8192];
			// The data is read only to feed the CRC and is discarded.
			while (in.read(buffer) != -1) {
			}
			return in.getChecksum().getValue();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * With R.bool.handle_cover_with_crc, drops the cached cover of the product's last issue
	 * (cached by issue hash) when its stored CRC differs from the product's, so it is downloaded again.
	 */
	public static void handleCoverCrc(Context context, Product product) {
		if (!context.getResources().getBoolean(R.bool.handle_cover_with_crc) || product.getLastIssue() == null) {
			return;
		}
		String coverName = product.getLastIssue().getLastIssueHash();
		MobileReplicaController controller = MobileReplicaController.getNewInstance();
		String storedCrc = controller.getCoverCrc(context, coverName);
		// A cover with no stored CRC is kept. The hex comparison ignores case, so "0a1b2c3d"
		// equals "0A1B2C3D". Both the stored CRC record and the file are removed.
		if (!TextUtils.isEmpty(storedCrc) && !storedCrc.equalsIgnoreCase(product.getCoverCrc())) {
			controller.deleteCover(context, coverName);
			new File(context.getFilesDir(), coverName).delete();
		}
	}

	/**
	 * Extracts folderPath + zipFileName into folderPath. With renamePdf the PDF entry is written
	 * as zipFileName.replace("zip", "pdf"), the name the caller gives the issue afterwards.
	 */
	public static void unzip(String folderPath, String zipFileName, boolean renamePdf) {
		// replace changes every "zip" in the name, not only the extension: "a.zip" becomes
		// "a.pdf", and "zipa.zip" becomes "pdfa.pdf".
		unzip(new File(folderPath + zipFileName), new File(folderPath), renamePdf ? zipFileName.replace("zip", "pdf") : null);
	}

	public static void unzip(File zipFile, File destFolder) {
		unzip(zipFile, destFolder, null);
	}

	private static void unzip(File zipFile, File destFolder, String pdfName) {
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
			// Entries whose canonical path falls outside this folder (for example "../x") are
			// skipped. The trailing separator stops a sibling such as "dest2" from passing as
			// inside "dest".
			String destPath = destFolder.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String name = entry.getName();
				// Every PDF entry gets the same name. With several PDFs in the archive, the last
				// one written is the one that remains.
				if (pdfName != null && name.toLowerCase().endsWith(".pdf")) {
					name = pdfName;
				}
				File file = new File(destFolder, name);
				if (!file.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Entries can arrive without their directory entries, so the parent folders
					// are created here.
					file.getParentFile().mkdirs();
					// Reads zin only up to the end of the current entry, where it returns -1. The
					// stream stays open for the next getNextEntry.
					writeStream(zin, file);
				}
			}
		} catch (IOException e) {
			// An error stops the extraction. Entries already written stay on disk.
			Log.e(TAG, "unzip: " + e.getMessage());
		}
	}

	public static void deleteRecursive(File file) {
		removeDirectory(file);
	}

	/** Deletes the file or folder with its content; true if it is gone. */
	public static boolean removeDirectory(File directory) {
		// listFiles returns null for a plain file or an unreadable folder, which is then just
		// deleted. Children go first because delete fails on a non-empty folder. Their results are
		// ignored.
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				removeDirectory(child);
			}
		}
		return directory.delete();
	}

	public static void copyFile(String src, String dst) {
		try (InputStream in = new FileInputStream(src)) {
			writeStream(in, new File(dst));
		} catch (IOException e) {
			Log.e(TAG, "copyFile: " + e.getMessage());
		}
	}

	/** Saves the bitmap as JPEG; the file, or null on error. */
	public static File saveBitmapToFile(Bitmap bitmap, String fullPath) {
		File file = new File(fullPath);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file;
		} catch (IOException e) {
			return null;
		}
	}

	/** The file's text (UTF-8), or null. */
	public static String readFileAsString(String path) {
		try (InputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static void deleteCache(Context context) {
		// Removes the cache folder itself along with its content.
		deleteRecursive(context.getCacheDir());
	}

	/** The text after the last dot, or "". */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// "archive.tar.gz" gives "gz", and "README" gives "".
		return dot == -1 ? "" : fileName.substring(dot + 1);
	}

	/** folder + baseName + "." + the first image extension that exists, or null. */
	public static String checkFileExtension(String folder, String baseName) {
		String ext = getPopExtension(folder + baseName);
		return ext == null ? null : folder + baseName + "." + ext;
	}

	/** The extension of the image that exists for the path without extension, or null. */
	public static String getPopExtension(String pathWithoutExt) {
		// Order matters: the first existing extension in IMAGE_EXTENSIONS wins, so png is chosen
		// over jpg.
		for (String ext : IMAGE_EXTENSIONS) {
			if (new File(pathWithoutExt + "." + ext).exists()) {
				return ext;
			}
		}
		return null;
	}

	/** The embedded file name of a rich media movie name or uri (no path, no query, no %20). */
	public static String getRichMediaName(String richMedia) {
		// "movies/My%20Clip.mp4?v=2" gives "My Clip.mp4". Only %20 is decoded.
		String name = richMedia.substring(richMedia.lastIndexOf('/') + 1);
		if (name.contains("?")) {
			name = name.substring(0, name.indexOf('?'));
		}
		return name.replace("%20", " ");
	}

	public static String getMimeType(String fileName) {
		// Lower-cased because MimeTypeMap matches lower-case extensions, so "JPG" would find
		// nothing. A name without an extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fileName).toLowerCase());
	}

	/** The video id of a YouTube url, or null. */
	public static String getYouTubeId(String url) {
		Matcher matcher = YOUTUBE_ID.matcher(url);
		// find, not matches, so the id can sit anywhere in the url. Only the first occurrence is
		// returned.
		return matcher.find() ? matcher.group(1) : null;
	}

	/***************************************************************************
	 * ############################## BITMAPS ################################ *
	 ***************************************************************************/

	/** JPEG bytes of the bitmap, for the cover and thumbnail columns. */
	public static byte[] convertBitmapToByteArray(Context context, Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
		// The casts truncate, so a width of 199.7 becomes 199.
		return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
	}

	/** Scales the bitmap to the given fraction of the screen, keeping its aspect ratio. */
	public static Bitmap scaleBitmapFullScreen(Context context, Bitmap bitmap, float fraction) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller ratio fits both sides. On a 1920x1080 screen with fraction 0.5, an 800x600
		// bitmap gets min(1.2, 0.9) = 0.9 and becomes 720x540.
		float scale = Math.min(metrics.widthPixels * fraction / bitmap.getWidth(),
				metrics.heightPixels * fraction / bitmap.getHeight());
		return scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
	}

	/***************************************************************************
	 * ############################### MISC ################################## *
	 ***************************************************************************/

	/**
	 * The string resource for a server err_code, or -1 to show the server's err_descr.
	 * No code has a local text, so the server's description is always shown.
	 * Code 2 (wrong password) raises {@link DataHolder#mWrongPasswordDetected}, which verifyLogin clears.
	 */
	public static int getErrorDescr(int errorCode) {
		// Raises the flag as a side effect, even though the return value is the same for every
		// code.
		if (errorCode == 2) {
			DataHolder.mWrongPasswordDetected = true;
		}
		return -1;
	}

	/** True when the answer is a JSON document instead of a file. */
	public static boolean responseIsAJsonOriginal(InputStream in) {
		try {
			// Consumes the first byte, so the stream no longer starts at the content. A null
			// stream gives false.
			return in != null && in.read() == '{';
		} catch (IOException e) {
			return false;
		}
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x on a byte adds 256 when the byte is negative, so -1 gives "ff". The 16-byte
				// digest becomes 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * User password of an encrypted PDF: md5(sku + ":" + packageName), lower-case hex.
	 * The caller passes the SKU cut to an even length.
	 */
	public static String getPdfPassword(String sku, String packageName) {
		return md5(sku + ":" + packageName);
	}

	/**
	 * User password of an only-shop or reserved PDF:
	 * md5(sku + ":" + signature + ":" + packageName), lower-case hex.
	 */
	public static String getOnlyShopPassword(Context context, String sku, String signature) {
		return md5(sku + ":" + signature + ":" + context.getPackageName());
	}

	public static boolean isEmailValid(String email) {
		// Null or empty input gives false without running the pattern.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static int getYearFromDate(Date date) {
		// Uses the default time zone, so a date near midnight can fall in the neighbouring year.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	/** The date in the default locale's medium format. */
	public static String getStringFromDate(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	public static String formatFileSize(Context context, long bytes) {
		return Formatter.formatFileSize(context, bytes);
	}

	/** Index of the product whose last issue has the hash, or -1. */
	public static int getProductIndexFromHash(List<Product> products, String issueHash) {
		// A null list gives -1. issueHash must be non-null, because equals is called on it.
		for (int i = 0; products != null && i < products.size(); i++) {
			Issue lastIssue = products.get(i).getLastIssue();
			if (lastIssue != null && issueHash.equals(lastIssue.getLastIssueHash())) {
				return i;
			}
		}
		return -1;
	}

	/** A LinkedHashMap with the entries ordered by value. */
	public static Map<String, String> sortMapByValues(Map<String, String> map) {
		List<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
		// The comparison ignores case, and values must be non-null. The sort is stable, so equal
		// values keep the input map's order.
		Collections.sort(entries, (a, b) -> a.getValue().compareToIgnoreCase(b.getValue()));
		// LinkedHashMap keeps the insertion order, which here is the sorted order.
		Map<String, String> sorted = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	private static boolean writeStream(InputStream in, File file) {
		// Overwrites any existing file. in is not closed here.
		try (OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "writeStream: " + e.getMessage());
			return false;
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// Copies until end of stream. Neither stream is closed.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
