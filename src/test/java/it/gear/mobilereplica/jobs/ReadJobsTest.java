package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.BillingStandIn;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFSearchResultActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.PhotoViewerActivity;
import it.gear.mobilereplica.mobile.activities.TocActivity;
import it.gear.mobilereplica.mobile.activities.WebViewActivity;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.ScaffaleFragment;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;
import it.gear.mobilereplica.utils.pdfviewer.ReaderHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import server.MRServer;

/**
 * Jobs 6-12, 14 and 19 from the launcher against the server replacement: download, preview, collection,
 * open, read, links, search, full-text index and Library.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadJobsTest {

	private MRServer mServer;
	private MobileReplicaActivity mMain;
	/**
	 * Kept so a test can take the reader through pause, stop and destroy, which is when the last
	 * page read is stored.
	 */
	private ActivityController<PDFViewerActivity> mReader;

	@Before
	public void setUp() {
		// what a fresh process has: no base URL, user, session or products from an earlier test in this JVM
		DataHolder.mBaseUrl = null;
		DataHolder.sBaseExternalUrl = null;
		DataHolder.mUser = "";
		DataHolder.mSessionKey = "";
		DataHolder.mEdicolaProducts = null;
		DataHolder.issues = null;
		DataHolder.setShowDialogRefresh(true);
		// Clears store details a test added, such as those added in previewIsCapped.
		BillingStandIn.reset();
		mServer = MRServer.start(0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Jobs 6 and 19: downloads (a zipped one unzipped) are indexed and listed in the Library, after a login too, sorted and
	 * deleted; an expired one goes; Edicola brings the newsstand back.
	 */
	@Test
	public void downloadsInLibrary() {
		// Set before the download, so the issue arrives zipped and must end up as the pdf with no
		// zip left.
		mServer.setZipped("beta_2024");
		phone();
		Issue beta = download("Beta Guide", "beta_2024");
		assertEquals(StartApp.issueId("beta_2024") + ".pdf", beta.getPdfFileName());
		String folder = PDFController.getInstance().getAppPdfFolderPath(mMain, StartApp.issueId("beta_2024") + ".pdf");
		assertTrue(new File(folder, StartApp.issueId("beta_2024") + ".pdf").length() > 0);
		assertFalse(new File(folder, StartApp.issueId("beta_2024") + ".zip").exists());
		assertNotNull(beta.getCover());
		download("Alpha Manual", "alpha_2024");
		// an issue of the collection whose end date has passed
		cell("Gear Weekly").findViewById(R.id.cover).performClick();
		// Up to 100 rounds for the collection's issues to load and the cover at position 2 to
		// arrive. The null check comes first because issues is unset until the load ends.
		for (int i = 0; i < 100 && (DataHolder.issues == null || DataHolder.issues[2].getCover() == null); i++) {
			StartApp.idle(1);
		}
		GridView level2 = mMain.findViewById(R.id.fragment_holder).findViewById(R.id.grid_view);
		// Selecting and idling lets the grid lay out that cell. Child indexes count from the first
		// visible position, so that position is subtracted.
		level2.setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		level2.getChildAt(2 - level2.getFirstVisiblePosition()).findViewById(R.id.cover).performClick();
		downloaded("weekly_01");
		// a login from the drawer header reloads the newsstand, which stays the current section
		mMain.findViewById(R.id.user_login).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText("mario");
		((EditText) login.findViewById(R.id.password_edit)).setText("rossi");
		login.getActionButton(DialogAction.POSITIVE).performClick();
		StartApp.until(() -> "Welcome mario".equals(((TextView) mMain.findViewById(R.id.login_text)).getText().toString()), 30);
		StartApp.idle(2);

		clickSection(R.string.scaffale_title);
		// After the reload the expired issue is gone, with no record and no folder.
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("weekly_01")));
		assertFalse(new File(Common.getAppFolderPath(mMain), StartApp.issueId("weekly_01")).exists());
		// The downloads were Beta then Alpha. Ordering by title reverses them; ordering by
		// category or by date keeps them.
		assertEquals("[Beta Guide, Alpha Manual]", library());
		clickSection(R.string.order_by_title);
		assertEquals("[Alpha Manual, Beta Guide]", library());
		clickSection(R.string.order_by_category);
		assertEquals("[Beta Guide, Alpha Manual]", library());
		clickSection(R.string.order_by_date);
		assertEquals("[Beta Guide, Alpha Manual]", library());
		// select both, delete, confirm
		GridView grid = mMain.findViewById(R.id.fragment_holder).findViewById(R.id.grid_view);
		grid.setItemChecked(0, true);
		grid.setItemChecked(1, true);
		ScaffaleFragment library = (ScaffaleFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		library.actionMode.getMenu().performIdentifierAction(210584, 0);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		StartApp.idle(1);
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("beta_2024")));
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("alpha_2024")));
		// The whole folder of the Beta pdf is removed, not only the file.
		assertFalse(new File(folder).exists());
		assertEquals("[]", library());
		clickSection(R.string.edicola_title);
		assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof EdicolaFragment);
	}

	/** Job 9: a newer version on the server is asked for, downloaded, then the reader opens it. */
	@Test
	public void openAsksForNewVersion() {
		phone();
		download("Beta Guide", "beta_2024");
		// The server's version 11 is stored as "1.1", and the first page then reads v1.1.
		mServer.setIssueVersion("beta_2024", 11);
		cell("Beta Guide").findViewById(R.id.cover).performClick();
		// The constant comes first because dialogText() returns null when no dialog of that kind
		// is showing.
		for (int i = 0; i < 100 && !mMain.getString(R.string.new_issue_version).equals(dialogText()); i++) {
			StartApp.idle(1);
		}
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		PDFViewerActivity reader = reader();
		assertEquals("1.1", PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("beta_2024")).getIssueVersion());
		// the optimization extracted the embedded files
		assertTrue(new File(PDFController.getInstance().getAppPdfFolderPath(mMain, StartApp.issueId("beta_2024") + ".pdf"), "mr_popup.json").exists());
		assertTrue(pageText(reader, 0).startsWith("Beta Guide 2024 - v1.1"));
	}

	/** Job 10: pages, thumbnails, table of contents, view modes, last page read and speech. */
	@Test
	public void readInViewer() {
		phone();
		download("Beta Guide", "beta_2024");
		PDFViewerActivity reader = open("Beta Guide");
		MRPDFLayoutView view = reader.findViewById(R.id.pdf_layout);
		assertEquals(2, view.PDFGetDoc().GetPageCount());
		assertTrue(pageText(reader, 1).contains("Calibration of the folding plates."));
		// Global.def_view is static, so it holds what the reader opened last set. It is checked
		// right after each open.
		assertEquals(3, Global.def_view);
		assertEquals("PDFDualLayout", view.getPDFLayout().getClass().getSimpleName());
		// thumbnails bar: a tap on the page shows it, a tap on a thumbnail turns the page
		reader.OnPDFBlankTapped();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.pdf_thumb).getVisibility());
		reader.OnPageClicked(1);
		StartApp.idle(1);
		assertEquals(1, view.PDFGetCurrPage());
		// table of contents, back to the first page
		shadowOf(reader).clickMenuItem(R.id.show_toc);
		// Robolectric records started activities without launching them. The table of contents is
		// therefore built here, and its result is handed back to the reader by hand.
		Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;
		TocActivity tocActivity = Robolectric.buildActivity(TocActivity.class, toc).setup().get();
		// The list is in a dialog's window, not in the activity's content, so the search starts
		// from the latest dialog's decor view.
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.row_cell_text_multilevel).performClick();
		shadowOf(reader).receiveResult(toc, shadowOf(tocActivity).getResultCode(), shadowOf(tocActivity).getResultIntent());
		StartApp.idle(1);
		assertEquals(0, view.PDFGetCurrPage());
		// the page read last is stored when leaving and shown on reopening
		reader.OnPageClicked(1);
		StartApp.idle(1);
		// Page 1 is 0-based, the second page. It was shown at destroy, so the reopened reader must
		// start there.
		mReader.pause().stop().destroy();
		// with the curl effect setting the reader scrolls (view 2)
		PreferenceManager.getDefaultSharedPreferences(mMain).edit().putBoolean(mMain.getString(R.string.page_curl_effect), true).commit();
		reader = open("Beta Guide");
		view = reader.findViewById(R.id.pdf_layout);
		assertEquals(1, view.PDFGetCurrPage());
		assertEquals(2, Global.def_view);
		// text-to-speech reads the page's text
		ReaderHandler.startTextToSpeech(view.getPDFLayout(), view.PDFGetPos(0, 0), view.PDFGetDoc(), "en", reader, 3, null);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow never calls the init listener. It is called here with SUCCESS so the queued
		// text is spoken.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("[Beta Guide 2024 - v1.0 Beta folder: unpacking and setup.]", tts.getSpokenTextList().toString());
	}

	/** The first view of the class under root. */
	private static <T extends View> T find(View root, Class<T> cls) {
		// Depth-first in child order, and the root itself counts. Returns null when no view of the
		// class is found.
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		// The instanceof check in the condition ends the loop at once for leaf views.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Job 11: a tap on each kind of page link. */
	@Test
	public void pageLinks() {
		phone();
		download("Beta Guide", "beta_2024");
		PDFViewerActivity reader = open("Beta Guide");
		String app = mMain.getString(R.string.app_name);
		// http: asks, then the browser
		tapLink(reader, 0, mServer.baseUrl());
		assertEquals(mMain.getString(R.string.open_link, app), dialogText());
		assertEquals(mServer.baseUrl(), confirm().getDataString());
		// YouTube: the app's player
		tapLink(reader, 0, "https://www.youtube.com/watch?v=gearclip01");
		assertEquals(mMain.getString(R.string.open_link_youtube), dialogText());
		// The watch link is rewritten to its embed form with rel=0 and passed to the player as the
		// YOUTUBEURL extra.
		assertEquals("https://www.youtube.com/embed/gearclip01?rel=0", confirm().getStringExtra("YOUTUBEURL"));
		// mailto:
		tapLink(reader, 0, "mailto:service@gear.example");
		assertEquals(Intent.ACTION_VIEW, confirm().getAction());
		// cached page: the app's WebView
		tapLink(reader, 0, mServer.baseUrl() + "?mr_cache=1");
		Intent web = StartApp.nextStartedActivity(5);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// gear: web-app command, with no web app installed
		tapLink(reader, 0, "gear://cmd=open");
		assertEquals(mMain.getString(R.string.webapp_not_found), dialogText());
		// popup: the full-screen image of mr_popup.json (on the second page)
		reader.OnPageClicked(1);
		tapLink(reader, 1, "popup://pop1.json");
		assertEquals(PhotoViewerActivity.class.getName(), StartApp.nextStartedActivity(10).getComponent().getClassName());
		assertNotNull(DataHolder.mMediaBitmap);
		// img: the image over its target annotation
		tapLink(reader, 1, "img://pic1.png&Pic");
		assertTrue(reader.findViewById(R.id.reader_layout).findViewWithTag(3) instanceof ImageView);
		// video: the embedded clip in a player
		tapLink(reader, 1, "video://clip.mp4");
		Intent video = StartApp.nextStartedActivity(10);
		assertEquals("video/*", video.getType());
	}

	/** Taps the page link with this URI. */
	private static void tapLink(PDFViewerActivity reader, int pageno, String uri) {
		MRPDFLayoutView view = reader.findViewById(R.id.pdf_layout);
		Page page = view.PDFGetDoc().GetPage(pageno);
		for (int i = 0; i < page.GetAnnotCount(); i++) {
			if (uri.equals(page.GetAnnot(i).GetURI())) {
				reader.OnPDFAnnotTapped(view.getPDFLayout().vGetPage(pageno), page.GetAnnot(i));
				StartApp.idle(1);
				return;
			}
		}
		// A URI that no annotation of the page carries fails with that URI as the message.
		throw new AssertionError(uri);
	}

	/** Confirms the dialog shown and returns the screen it starts. */
	private static Intent confirm() {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		return StartApp.nextStartedActivity(5);
	}

	/** Job 12: a search in the reader lists the hits; a tap shows the hit's page. */
	@Test
	public void searchInDocument() {
		phone();
		download("Beta Guide", "beta_2024");
		PDFViewerActivity reader = open("Beta Guide");
		SearchView search = (SearchView) ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
		search.setQuery("folding", true);
		Intent results = StartApp.nextStartedActivity(20);
		assertEquals(PDFSearchResultActivity.class.getName(), results.getComponent().getClassName());
		// Built by hand, since the started activity is only recorded.
		Robolectric.buildActivity(PDFSearchResultActivity.class, results).setup();
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		StartApp.idle(1);
		// The one hit is on page index 1, as hits() also reports.
		assertEquals(1, ((MRPDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGetCurrPage());
	}

	/** Job 7: the preview opens the sample pages only, with sharing, printing and bookmarks blocked. */
	@Test
	public void previewIsCapped() throws Exception {
		// the store sells the Atlas (unpaid)
		BillingStandIn.addSkuDetails("inapp", "it.gear.mobilereplica.base.atlas", "4,99 EUR");
		phone();
		cell("Premium Atlas").findViewById(R.id.preview_button).performClick();
		PDFViewerActivity reader = reader();
		assertEquals(2, ((MRPDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGetDoc().GetPageCount());
		// A preview stores no issue record.
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("atlas_2024")));
		String blocked = mMain.getString(R.string.blocked_features_message);
		shadowOf(reader).clickMenuItem(R.id.share_document);
		// The pound sign in the message is the placeholder for the blocked feature's text.
		assertEquals(blocked.replace("\u00a3", mMain.getString(R.string.mail_blocked_message)), dialogText());
		shadowOf(reader).clickMenuItem(R.id.print);
		assertEquals(blocked.replace("\u00a3", mMain.getString(R.string.print_blocked_message)), dialogText());
		shadowOf(reader).clickMenuItem(R.id.mainmenu_show_bookmarks);
		assertEquals(blocked.replace("\u00a3", mMain.getString(R.string.bookmarks_notes_blocked_message)), dialogText());
	}

	/**
	 * Job 8: a long press downloads a collection with progress; a reserved issue stops it for an expired login.
	 * Logged in, a whole download reports nothing; an issue the server can't serve is reported by email.
	 */
	@Test
	public void downloadCollection() {
		phone();
		View cell = collection("Gear Weekly");
		GridView grid = mMain.findViewById(R.id.grid_view);
		int position = grid.getPositionForView(cell);
		// Keeps the order of first appearance and drops repeats of the same message.
		Set<String> shown = new LinkedHashSet<>();
		// Up to 6000 steps of 5 ms each, about 30 s, until the cell's button reads Open.
		for (int i = 0; i < 6000 && !mMain.getString(R.string.open).equals(button(grid, position)); i++) {
			// A fresh row from the adapter shows the current state without waiting for the grid to
			// lay out again.
			String progress = ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.download_progress_message)).getText().toString();
			if (!progress.isEmpty()) {
				shown.add(progress);
			}
			// one message at a time, so that each progress step is seen
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				// The real sleep gives the background download time, then the looper clock moves
				// on by the same 5 ms.
				sleep(5);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// The set of messages seen becomes the failure message.
		assertTrue(shown.toString(), shown.contains(mMain.getString(R.string.download_x_of_n, 1, 3)));
		// the first issue is downloaded; the reserved second one stops the download for the anonymous user
		assertNotNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("weekly_03")));
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("weekly_02")));
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("weekly_01")));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The login is saved before the relaunch, so the app starts logged in without the login
		// dialog.
		MobileReplicaController.saveUserData(mMain, "mario", "rossi", true);
		mMain = (MobileReplicaActivity) StartApp.launch(mServer, false);
		clickSection(R.string.edicola_title);
		collection("Gear Clips");
		StartApp.until(() -> mMain.getString(R.string.folder_download_complete).equals(ShadowToast.getTextOfLatestToast()), 30);
		// A complete download leaves no report dialog and no failed downloads.
		assertNull(report());
		assertTrue(DataHolder.sFailedDownloads.isEmpty());

		// Withdrawn now, so only weekly_01 fails, while the reserved weekly_02 downloads for the
		// logged-in user.
		mServer.withdraw("weekly_01");
		collection("Gear Weekly");
		StartApp.until(() -> report() != null, 30);
		// The 1 is the number of failed issues.
		assertEquals(mMain.getString(R.string.folder_download_error, 1), report());
		assertNotNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("weekly_02")));
		assertNull(PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId("weekly_01")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The email intent arrives wrapped as the EXTRA_INTENT of the intent started.
		Intent report = StartApp.nextStartedActivity(5).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mMain.getString(R.string.app_name) + " - " + mMain.getString(R.string.report), report.getStringExtra(Intent.EXTRA_SUBJECT));
		// The failures are emptied once reported.
		assertTrue(DataHolder.sFailedDownloads.isEmpty());
	}

	/** The message of the failed downloads' report dialog, when it shows. */
	private static String report() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The exact class check leaves out AlertDialog subclasses. A dismissed dialog gives null.
		return d != null && d.getClass() == AlertDialog.class && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	/** Long-presses the collection's cover and confirms its download. */
	private View collection(String title) {
		View cell = cell(title);
		cell.findViewById(R.id.cover).performLongClick();
		assertEquals(mMain.getString(R.string.start_collection_massive_download, title), dialogText());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		return cell;
	}

	private static String button(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.button_open)).getText().toString();
	}

	/** Job 14: the download's embedded fts.json and tags are indexed; after an upgrade the start rebuilds the text index. */
	@Test
	public void fullTextIndex() {
		phone();
		download("Beta Guide", "beta_2024");
		assertEquals("[1: Calibration of the folding plates.]", hits("folding"));
		assertTrue(FTSController.listStoredTags(mMain).containsAll(Arrays.asList("guide", "setup")));
		// an index of the former version: no type column
		MRDBAdapter adapter = new MRDBAdapter();
		SQLiteDatabase db = adapter.createOrOpenDB(mMain);
		// Recreated without the type column, so the start sees an index to upgrade. The new table
		// is empty until rebuilt.
		db.execSQL("DROP TABLE FTS");
		db.execSQL("CREATE VIRTUAL TABLE FTS USING fts4 (document TEXT, language TEXT, page INTEGER, rect_left DOUBLE,"
				+ " rect_top DOUBLE, rect_right DOUBLE, rect_bottom DOUBLE, text TEXT)");
		adapter.close();
		assertTrue(FTSController.upgradeFTSTableNeeded(mMain));
		mMain = (MobileReplicaActivity) StartApp.launch(mServer, false);
		// Waits until the rebuilt index finds the text again.
		for (int i = 0; i < 100 && hits("folding").equals("[]"); i++) {
			StartApp.idle(1);
		}
		assertFalse(FTSController.upgradeFTSTableNeeded(mMain));
		assertEquals("[1: Calibration of the folding plates.]", hits("folding"));
	}

	/** The hits of the Beta index: page and text. */
	private String hits(String text) {
		List<String> hits = new ArrayList<>();
		List<FTS> found = FTSController.searchInDocument(mMain, StartApp.issueId("beta_2024"), text);
		// A null result gives "[]".
		for (int i = 0; found != null && i < found.size(); i++) {
			hits.add(found.get(i).getPageIndex() + ": " + found.get(i).getText());
		}
		return hits.toString();
	}

	/** Taps the downloaded product and opens the reader the app starts. */
	private PDFViewerActivity open(String title) {
		drain();
		cell(title).findViewById(R.id.cover).performClick();
		return reader();
	}

	/** Opens the reader the app starts. */
	private PDFViewerActivity reader() {
		Intent intent = StartApp.nextStartedActivity(60);
		assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
		mReader = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup();
		PDFViewerActivity reader = mReader.get();
		// A first-run showcase covers the reader, and back closes it before the test acts.
		if (reader.isShowCaseActive()) {
			reader.onBackPressed();
		}
		StartApp.idle(1);
		return reader;
	}

	/** The text of a page of the document the reader shows. */
	private static String pageText(PDFViewerActivity reader, int pageno) {
		Page page = ((MRPDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGetDoc().GetPage(pageno);
		// Loads the page's text objects, which the character count and the string read after it
		// depend on.
		page.ObjsStart();
		return page.ObjsGetString(0, page.ObjsGetCharCount());
	}

	// ---- helpers

	/** Starts the phone app and closes the first-run tutorial and showcase. */
	private void phone() {
		mMain = (MobileReplicaActivity) StartApp.launch(mServer, false);
		((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("TutorialDialog")).dismiss();
		// Each back press closes one showcase step, so it repeats while one is shown.
		while (mMain.isMainCaseViewShown()) {
			mMain.onBackPressed();
		}
		idle();
		// Screens started during startup are dropped, so the next one found is one the test
		// caused.
		drain();
	}

	/** Forgets the screens started so far. */
	private void drain() {
		while (shadowOf(mMain.getApplication()).getNextStartedActivity() != null) {
			// started before
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newsstand cell of the product, scrolled into view. */
	private View cell(String title) {
		GridView grid = mMain.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((Product) grid.getAdapter().getItem(i)).getProductTitle())) {
				grid.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// The child index counts from the first visible position.
				return grid.getChildAt(i - grid.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(title);
	}

	/** Taps the product's cover and waits for the download of its issue. */
	private Issue download(String title, String id) {
		cell(title).findViewById(R.id.cover).performClick();
		return downloaded(id);
	}

	/** Waits until the issue is in the database and its index is written. */
	private Issue downloaded(String id) {
		// At most 300 rounds. A record alone is not enough: the issue counts only once the FTS_OK
		// file is in its folder.
		for (int i = 0; i < 300; i++) {
			StartApp.idle(0);
			Issue issue = PDFController.getInstance().getIssueInfo(mMain, StartApp.issueId(id));
			if (issue != null && new File(PDFController.getInstance().getAppPdfFolderPath(mMain, issue.getPdfFileName()), "FTS_OK").exists()) {
				return issue;
			}
			StartApp.idle(1);
		}
		throw new AssertionError(id + " not downloaded");
	}

	/** Opens the drawer section with this title. */
	private void clickSection(int titleRes) {
		String title = mMain.getString(titleRes);
		LinearLayout sections = mMain.findViewById(R.id.sections);
		for (int i = 0; i < sections.getChildCount(); i++) {
			View v = sections.getChildAt(i);
			// A section row is a LinearLayout whose second child is its title. Other children are
			// skipped.
			if (v instanceof LinearLayout && title.equals(((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString())) {
				DrawerLayout drawer = mMain.findViewById(R.id.drawer_layout);
				// Opened without animation, so the click lands on an open drawer.
				drawer.openDrawer(mMain.findViewById(R.id.drawer), false);
				idle();
				v.performClick();
				drawer.closeDrawer(mMain.findViewById(R.id.drawer), false);
				StartApp.idle(1);
				return;
			}
		}
		throw new AssertionError(title);
	}

	/** The titles the Library grid shows. */
	private String library() {
		GridView grid = mMain.findViewById(R.id.fragment_holder).findViewById(R.id.grid_view);
		StringBuilder out = new StringBuilder("[");
		// Only the children laid out are read, and only the first line of each title.
		for (int i = 0; i < grid.getChildCount(); i++) {
			out.append(i > 0 ? ", " : "").append(((TextView) grid.getChildAt(i).findViewById(R.id.image_title)).getText().toString().split("\n")[0]);
		}
		return out.append(']').toString();
	}

	/** The message of the dialog shown last. */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when the latest dialog is not a MaterialDialog or is no longer showing.
		return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : null;
	}
}
