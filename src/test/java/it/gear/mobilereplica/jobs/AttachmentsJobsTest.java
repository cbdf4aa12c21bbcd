package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.radaee.reader.PDFLayoutView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.MRNoteActivity;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.BookmarksNotesDialog;
import it.gear.mobilereplica.mobile.activities.videoplayer.MediaRecorder;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import server.MRServer;

/** Jobs 15 to 18: bookmarks and notes, page videos and their sync, sharing, email and print, from the reader. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsJobsTest {

	/**
	 * Bookmark and note lookups take the file name PDF, while video files are named from the bare
	 * id BETA.
	 */
	private static final String BETA = StartApp.issueId("beta_2024"), PDF = BETA + ".pdf";

	private MRServer mServer;
	private MobileReplicaActivity mMain;

	/** FileProvider keeps the roots of the first run's folders: a fresh process has none. */
	@Before
	public void setUp() throws Exception {
		// getDeclaredField throws NoSuchFieldException if the library drops or renames this
		// private static field, and then every test here fails in setUp.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void tearDown() {
		// largePageImagesAskBeforeTheEmail never starts a server, so mServer can still be null
		// here.
		if (mServer != null) mServer.stop();
	}

	/** From the launcher: downloads the Beta Guide by its cover, then taps the cover again to read it. */
	private PDFViewerActivity openReader() {
		mServer = MRServer.start(0);
		mMain = SearchJobsTest.start(mServer);
		SearchJobsTest.download(mMain, "Beta Guide");
		SearchJobsTest.tapCover(mMain, "Beta Guide");
		Intent intent = StartApp.nextStartedActivity(20);
		PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
		// The showcase covers the reader on its first opening; Back ends it so that the FABs get
		// the clicks.
		if (reader.isShowCaseActive()) reader.onBackPressed();
		StartApp.idle(1);
		return reader;
	}

	/**
	 * Idling first lets a dialog that was posted rather than shown at once become the latest one.
	 * The cast fails if the latest dialog is not a MaterialDialog.
	 */
	private static MaterialDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** The note FAB, then the note screen: types the text and saves it (or deletes the note), then hands its result back. */
	private void note(PDFViewerActivity reader, String text, DialogAction button) {
		reader.findViewById(R.id.action_note).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		SearchJobsTest.drain(reader);
		MRNoteActivity screen = Robolectric.buildActivity(MRNoteActivity.class, intent).setup().get();
		MaterialDialog dialog = latestDialog();
		((EditText) dialog.getCustomView()).setText(text);
		dialog.getActionButton(button).performClick();
		// The button must have closed the screen, or the result read next is not the one the
		// button set.
		assertTrue(screen.isFinishing());
		shadowOf(reader).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void bookmarksAndNotesFromTheReaderAndTheDrawer() {
		PDFViewerActivity reader = openReader();
		PDFController pdf = PDFController.getInstance();
		// the FAB toggles the bookmark of the page shown (the first)
		reader.findViewById(R.id.action_bookmarks).performClick();
		assertTrue(pdf.doesBookmarkExists(reader, PDF, 1));
		reader.findViewById(R.id.action_bookmarks).performClick();
		assertFalse(pdf.doesBookmarkExists(reader, PDF, 1));
		// The third click leaves page 1 bookmarked, so the lists below count two pages.
		reader.findViewById(R.id.action_bookmarks).performClick();

		note(reader, "Check the rollers", DialogAction.POSITIVE);
		assertEquals("Check the rollers", pdf.getPageNote(reader, PDF, 1));
		note(reader, "Check the plates", DialogAction.POSITIVE);
		assertEquals("Check the plates", pdf.getPageNote(reader, PDF, 1));
		// an emptied note is not kept, Delete drops it
		note(reader, "", DialogAction.POSITIVE);
		assertEquals("", pdf.getPageNote(reader, PDF, 1));
		note(reader, "Calibrate weekly", DialogAction.POSITIVE);
		// NEGATIVE is Delete: the typed text is ignored and the saved note is removed.
		note(reader, "ignored", DialogAction.NEGATIVE);
		assertEquals("", pdf.getPageNote(reader, PDF, 1));
		// Saved again so that the "weekly" search in the drawer finds page 1.
		note(reader, "Calibrate weekly", DialogAction.POSITIVE);

		// a bookmark on the second page too
		((PDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGotoPage(1);
		reader.findViewById(R.id.action_bookmarks).performClick();
		assertTrue(pdf.doesBookmarkExists(reader, PDF, 2));

		// the reader's list: its note button reopens the note of the page
		shadowOf(reader).clickMenuItem(R.id.mainmenu_show_bookmarks);
		// clickMenuItem only records the start; the list's activity is built from that intent.
		Robolectric.buildActivity(BookmarksNotesDialog.class, StartApp.nextStartedActivity(10)).setup();
		ListView rows = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Page 1 with its bookmark and note, and page 2 with its bookmark.
		assertEquals(2, rows.getAdapter().getCount());
		((PDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGotoPage(0);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_note_btn).performClick();
		assertEquals("Calibrate weekly", shadowOf(reader).getNextStartedActivityForResult().intent.getStringExtra("OldNote"));

		// the drawer's section lists both pages, searches the notes, opens a page and deletes a bookmark
		reader.finish();
		SearchJobsTest.drain(mMain);
		SearchJobsTest.section(mMain, R.string.show_bookmarks_and_notes);
		GridView grid = mMain.findViewById(R.id.bookmarks_notes_grid);
		assertEquals(2, grid.getAdapter().getCount());
		Toolbar toolbar = mMain.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.fav_search).getActionView()).setQuery("weekly", true);
		grid = mMain.findViewById(R.id.bookmarks_notes_grid);
		assertEquals(1, grid.getAdapter().getCount());
		((SearchView) toolbar.getMenu().findItem(R.id.fav_search).getActionView()).setQuery("", false);
		grid = mMain.findViewById(R.id.bookmarks_notes_grid);
		// The test does not rely on the grid's order: it takes the position of page 2's item and
		// passes it as both position and id.
		int second = ((PageAttachments) grid.getAdapter().getItem(0)).getPageNum() == 2 ? 0 : 1;
		grid.performItemClick(null, second, second);
		// PageToShow counts from 0: page 2 opens as 1.
		assertEquals(1, StartApp.nextStartedActivity(20).getIntExtra("PageToShow", -1));
		// A long press asks to delete; the positive button confirms it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, second, second);
		latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertFalse(pdf.doesBookmarkExists(mMain, PDF, 2));
		// Page 2 had only a bookmark, so deleting it removes its item and leaves page 1's.
		assertEquals(1, ((GridView) mMain.findViewById(R.id.bookmarks_notes_grid)).getAdapter().getCount());
	}

	/**
	 * Jobs 16 and 17 on a docked industrial device with its user: the sync downloads the issues; in the reader the
	 * video FAB starts the recorder (no camera here: it closes) and the recorded page video is kept with a bookmark;
	 * the next sync uploads both and brings in another device's newer note and its video.
	 */
	@Test
	public void pageVideoAndItsSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// sync() needs the toolbar's sync button, which job30IndustrialSync shows visible on a
		// docked device with a saved user.
		MiscJobsTest.dock("Generic", "ND52");
		// The permissions let the recorder start; with no camera it finishes at once.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		MobileReplicaController.saveUserData(app, "mario", "rossi", true);
		mServer = MRServer.start(0);
		mMain = SearchJobsTest.start(mServer);
		sync();
		// the sync asks to restart the app; the Library (named Edicola here) shown again lists the downloads
		SearchJobsTest.section(mMain, R.string.show_bookmarks_and_notes);
		SearchJobsTest.section(mMain, R.string.edicola_title);
		GridView library = mMain.findViewById(R.id.fragment_holder).findViewById(R.id.grid_view);
		int beta = 0;
		while (!((TextView) library.getChildAt(beta).findViewById(R.id.image_title)).getText().toString().startsWith("Beta")) beta++;
		library.performItemClick(library.getChildAt(beta), beta, beta);
		PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class, StartApp.nextStartedActivity(20)).setup().get();
		if (reader.isShowCaseActive()) reader.onBackPressed();

		reader.findViewById(R.id.action_add_video).performClick();
		Intent record = shadowOf(reader).getNextStartedActivityForResult().intent;
		// The FAB asks for mode 0, and the result below echoes the same value.
		assertEquals(0, record.getIntExtra("MEDIA_MODE", -1));
		File video = new File(record.getStringExtra("OUTPUT_FILE_NAME"));
		// Id, underscore, page index from 0: page 1 is _0, page 2 is _1.
		assertEquals(BETA + "_0.mp4", video.getName());
		assertTrue(Robolectric.buildActivity(MediaRecorder.class, record).setup().get().isFinishing());
		// what the camera would have recorded
		Files.write(video.toPath(), "recorded".getBytes());
		shadowOf(reader).receiveResult(record, Activity.RESULT_OK, new Intent().putExtra("MEDIA_MODE", 0));
		assertTrue(AttachmentsController.doesVideoExist(reader, PDF, 1));
		// The recorded page also gets a bookmark, so the server later returns both under page key
		// "0".
		reader.findViewById(R.id.action_bookmarks).performClick();
		reader.finish();

		// meanwhile another device of the user wrote a note and recorded a video on the second page
		String hash = PDFController.getInstance().getIssueInfo(app, BETA).getLastIssueHash();
		// One minute, 60000 ms, past this device's clock, so the other device's note is the newer
		// one in the merge.
		long later = System.currentTimeMillis() + 60000;
		// Shape: issue hash, then page key from 0, then bookmark, note and video, each with date
		// and val. The note text is Base64 with NO_WRAP so no line break enters the JSON string.
		String other = "{\"" + hash + "\":{\"1\":{\"bookmark\":null,\"note\":{\"date\":\"" + later + "\",\"val\":\""
				+ Base64.encodeToString("Night shift: rollers done".getBytes(), Base64.NO_WRAP) + "\"},\"video\":{\"date\":\"" + later + "\",\"val\":\"" + BETA + "_1.mp4\"}}}}";
		Map<String, String> params = new HashMap<>();
		params.put("user", "mario");
		// The whole JSON is Base64 too, again without line breaks.
		params.put("json", Base64.encodeToString(other.getBytes(), Base64.NO_WRAP));
		WebserviceController.getNewInstance().callWebService(mServer.baseUrl() + "syncAttachments", true, params);
		// The path carries the hash, the file name and the user. The body is a one-part multipart
		// form whose boundary x matches the header.
		HttpURLConnection upload = (HttpURLConnection) new URL(mServer.baseUrl() + "uploadVideo/hash/" + hash + "/file/" + BETA + "_1.mp4/user/mario").openConnection();
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data;boundary=x");
		// "--x" opens the part and "--x--" ends the body, with CRLF line ends. The content "night"
		// is checked on the device at the end.
		upload.getOutputStream().write("--x\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nnight\r\n--x--\r\n".getBytes());
		assertEquals(200, upload.getResponseCode());

		sync();
		// This device's upload reached the server: the same bytes written after recording.
		assertEquals("recorded", new String(new URL(mServer.baseUrl() + "downloadVideo/hash/" + hash + "/file/" + BETA + "_0.mp4").openStream().readAllBytes()));
		// An empty JSON adds nothing; the answer's "favorites" shows what the server holds for
		// this user.
		params.put("json", Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP));
		JSONObject mine = WebserviceController.getNewInstance().callWebService(mServer.baseUrl() + "syncAttachments", true, params)
				.getJSONObject("favorites").getJSONObject(hash).getJSONObject("0");
		assertEquals(1, mine.getJSONObject("bookmark").getInt("val"));
		assertEquals(BETA + "_0.mp4", mine.getJSONObject("video").getString("val"));
		// Page key "1" in the other device's JSON is page 2 here.
		assertEquals("Night shift: rollers done", PDFController.getInstance().getPageNote(app, PDF, 2));
		assertTrue(AttachmentsController.doesVideoExist(app, PDF, 2));
		// The other device's video is downloaded into the same folder as this device's.
		assertEquals("night", new String(Files.readAllBytes(new File(video.getParent(), BETA + "_1.mp4").toPath())));
	}

	/** The sync's merge: of the two sides' note on a page, the later one wins, on the server and on the device. */
	@Test
	public void syncKeepsTheLaterNoteOfEachPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		mServer = MRServer.start(0);
		// No activity is launched here, so the static base URL and user are set as a started app
		// would have them.
		DataHolder.mBaseUrl = mServer.baseUrl();
		DataHolder.mUser = "anna";
		Issue issue = new Issue();
		issue.setId(BETA);
		issue.setPdfFileName(PDF);
		issue.setIssueTitle("Beta Guide 2024");
		// "h1" keys both the server's JSON and the device's issue; the merge matches the two by
		// it.
		issue.setLastIssueHash("h1");
		issue.setCover(new byte[] {1});
		issue.setRenderStyle(MRConstants.RenderStyle.SINGLE_PAGE);
		PDFController pdf = PDFController.getInstance();
		pdf.insertIssue(app, issue);
		// another device synced page 1 early and page 2 late; this one wrote page 1 late and page 2 early
		Map<String, String> params = new HashMap<>();
		params.put("user", "anna");
		// Server side: page key "0" (page 1) at 100, page key "1" (page 2) at 300.
		params.put("json", Base64.encodeToString(("{\"h1\":{\"0\":" + note(100, "theirs, early") + ",\"1\":" + note(300, "theirs, late") + "}}").getBytes(), Base64.NO_WRAP));
		WebserviceController.getNewInstance().callWebService(mServer.baseUrl() + "syncAttachments", true, params);
		// Device side: page 1 at 200, page 2 at 150. Expected: page 1 200 > 100 keeps mine, page 2
		// 300 > 150 takes theirs.
		pdf.insertNote(app, PDF, 1, "mine, late", "Beta Guide", "Beta Guide 2024", "BETA", 200);
		pdf.insertNote(app, PDF, 2, "mine, early", "Beta Guide", "Beta Guide 2024", "BETA", 150);

		// as AutomaticDownloadTask builds it
		JSONObject pages = new JSONObject();
		for (PageAttachments page : AttachmentsController.getAttachmentsToSync(app))
			pages.put(String.valueOf(page.getPageNum()), AttachmentsController.processAttachment(app, page, null));
		AttachmentsController.synchronizeAttachments(app, new JSONObject().put("h1", pages));
		assertEquals("mine, late", pdf.getPageNote(app, PDF, 1));
		assertEquals("theirs, late", pdf.getPageNote(app, PDF, 2));
	}

	/**
	 * The date goes in as a JSON string, and the text as NO_WRAP Base64, as in the sync's own
	 * JSON.
	 */
	private static String note(long date, String text) {
		return "{\"note\":{\"date\":\"" + date + "\",\"val\":\"" + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "\"}}";
	}

	/** The Library's sync button, until the sync has ended. */
	private void sync() {
		SharedPreferences prefs = mMain.getSharedPreferences(mMain.getString(R.string.shared_pref_name), 0);
		// With the date removed, 0 means "not ended yet"; the sync writes the date when it ends.
		prefs.edit().remove(mMain.getString(R.string.last_sync_date_pref_key)).commit();
		mMain.onOptionsItemSelected(((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sync_btn));
		// At most 30 rounds. If the sync never ends the loop just stops, and the assertions after
		// it fail.
		for (int i = 0; i < 30 && prefs.getLong(mMain.getString(R.string.last_sync_date_pref_key), 0) == 0; i++) StartApp.idle(1);
		// One more round runs what the sync posted after writing the date.
		StartApp.idle(1);
	}

	/** Job 18: the document's share link and the page by email, the PDF to another app, print, the social apps. */
	@Test
	public void shareEmailAndPrintFromTheReader() throws Exception {
		PDFViewerActivity reader = openReader();
		Application app = reader.getApplication();
		// The page image and the print copy go to external storage, so the permissions and the
		// mounted state come before the menu items.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SearchJobsTest.drain(reader);

		shadowOf(reader).clickMenuItem(R.id.share_document);
		// A chooser is started; the email intent is its EXTRA_INTENT.
		Intent mail = StartApp.nextStartedActivity(20).getParcelableExtra(Intent.EXTRA_INTENT);
		// (?s) lets . cross line ends, and the greedy leading .* picks the last run starting with
		// "http". With no match the whole text stays and the assertion shows it.
		String link = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replaceAll("(?s).*(http\\S*).*", "$1");
		assertTrue(link, link.startsWith(mServer.baseUrl() + "downloadPdf/file/" + PDF + "/share/"));
		File pdf = new File(PDFController.getInstance().getAppPdfFolderPath(app, PDF), PDF);
		// The link serves the whole PDF: the same byte count as the local file.
		assertEquals(pdf.length(), new URL(link).openStream().readAllBytes().length);

		// the page shown, as an image small enough to be sent at once
		shadowOf(reader).clickMenuItem(R.id.mainmenu_send_by_mail);
		mail = StartApp.nextStartedActivity(20).getParcelableExtra(Intent.EXTRA_INTENT);
		Uri page = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		// The issue title with the page shown, numbered 1 here, URL-encoded: spaces become %20.
		assertTrue(page.toString(), page.toString().endsWith("Beta%20Guide%202024_1.jpg"));
		assertTrue(app.getContentResolver().openInputStream(page).readAllBytes().length > 0);

		shadowOf(reader).clickMenuItem(R.id.share_message_document);
		// No chooser this time: the started intent carries the stream itself.
		Uri document = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		// The FileProvider authority, whose cached roots setUp clears.
		assertEquals(app.getPackageName() + ".provider", document.getAuthority());
		assertEquals(pdf.length(), app.getContentResolver().openInputStream(document).readAllBytes().length);

		// print hands a copy to the print manager (no print service here)
		shadowOf(reader).clickMenuItem(R.id.print);
		// The copy lands in the app's temp folder in external storage, byte for byte.
		assertEquals(pdf.length(), new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/temp/" + PDF).length());

		// Twitter: the installed app gets the page; Facebook: its app is missing
		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Composer");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(twitter);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(twitter, send);
		shadowOf(reader).clickMenuItem(R.id.share_twitter);
		Intent tweet = shadowOf(app).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).contains("Beta Guide"));
		shadowOf(reader).clickMenuItem(R.id.share_facebook);
		// "§" in the string resource stands for the app's name.
		assertEquals(reader.getString(R.string.share_failed_app_not_found).replace("§", "Facebook"),
				shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** The size check of SendByMailTask's page images: from 500 KB on, the email waits for the user's OK. */
	@Test
	public void largePageImagesAskBeforeTheEmail() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PDFController pdf = PDFController.getInstance();
		// eight bookmarked A2 pages: white, so each image is small, together they pass the limit
		Issue issue = new Issue();
		issue.setId("big");
		issue.setPdfFileName("big.pdf");
		DataHolder.mIssueToView = issue;
		try (PDDocument doc = new PDDocument()) {
			// Pages 1 to 8, each bookmarked with its own number.
			for (int i = 1; i <= 8; i++) {
				doc.addPage(new PDPage(PDRectangle.A2));
				pdf.insertBookmark(activity, "big.pdf", i, "Big", "1", "BIG", true, i);
			}
			// Saved in the app's PDF folder under the name sendByMail is given.
			doc.save(new File(pdf.getAppPdfFolderPath(activity, "big.pdf"), "big.pdf"));
		}
		// "Done" comes back while the email still waits on the dialog.
		assertEquals("Done", pdf.sendByMail(activity, "big.pdf", "Big", 0, new Handler(Looper.getMainLooper()), ""));
		MaterialDialog check = latestDialog();
		assertEquals(activity.getString(R.string.send_email_attachments_size_check), check.getContentView().getText().toString());
		// Nothing starts before the OK.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		check.getActionButton(DialogAction.POSITIVE).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// One image per bookmarked page: eight.
		assertEquals(8, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	/** The first view of that class in the tree. */
	static <T extends View> T find(View root, Class<T> type) {
		// Depth first, the root before its children; null when nothing matches. A view that is not
		// a ViewGroup ends the loop at once.
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
