package it.gear.mobilereplica.jobs;

import static it.gear.mobilereplica.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.radaee.pdf.Page;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.ActionsController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.NewsController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.HtmlActivity;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.SettingsActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.mobile.activities.WebViewActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.DetectedBeaconsDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.TagFilterResultDialog;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.NewsFragment;
import it.gear.mobilereplica.mobile.fragments.ScaffaleFragment;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.presenter.ConfigCard;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;
import it.gear.mobilereplica.utils.fcm.MRFirebaseMessagingService;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;
import server.MRServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Jobs 25-31, 34 and 35 (JOBS.md), each from the launcher against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

	private MRServer mServer;
	private MobileReplicaActivity mMain;

	@Before
	public void setUp() {
		// what a fresh process has: no base URL yet
		DataHolder.mBaseUrl = null;
		DataHolder.sBaseExternalUrl = null;
		DataHolder.sApplicationLaunchedFromNotification = false;
		DataHolder.sBeaconId = null;
		DataHolder.sIssuesToProcess = false;
		BeaconController.enableBeacon = false;
		BeaconController.isPdfOpenViaBeacon = false;
		BeaconsManager.setBeaconsManagerListener(null);
		mServer = MRServer.start(0);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Launches the app and closes the first-run tutorial and showcase. */
	private MobileReplicaActivity start() {
		mMain = (MobileReplicaActivity) StartApp.launch(mServer, false);
		// the QR scanner app
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("TutorialDialog")).dismiss();
		// Back ends the showcase tour
		mMain.onBackPressed();
		newsstand();
		while (shadowOf(mMain).getNextStartedActivity() != null);
		return mMain;
	}

	/** Waits for the newsstand's products, when the newsstand shows. */
	private void newsstand() {
		until(() -> !(shown() instanceof EdicolaFragment) || ((EdicolaFragment) shown()).canShowCaseView(), 20);
	}

	/** Clicks the drawer row with this title. */
	private void section(int title) {
		ViewGroup sections = mMain.findViewById(R.id.sections);
		for (int i = 0; i < sections.getChildCount(); i++) {
			View row = sections.getChildAt(i);
			if (row instanceof ViewGroup && mMain.getString(title).equals(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString())) {
				DrawerLayout drawer = mMain.findViewById(R.id.drawer_layout);
				drawer.openDrawer(mMain.findViewById(R.id.drawer), false);
				row.performClick();
				drawer.closeDrawer(mMain.findViewById(R.id.drawer), false);
				StartApp.idle(1);
				return;
			}
		}
		throw new AssertionError("no section " + mMain.getString(title));
	}

	private Fragment shown() {
		return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	/** Job 25: the News section downloads the news, drops the disabled one, shows, archives and deletes a news, and posts the stats. */
	@Test
	public void job25NewsInbox() {
		start();
		// a news stored earlier that the server now lists as disabled
		NewsController.saveOnDb(mMain, new News(Common.md5("mr:news_old"), "Withdrawn notice", "", "R", 0));
		section(R.string.news_title);
		NewsFragment fragment = (NewsFragment) shown();
		StartApp.idle(3);
		// a shown news is marked as read by a Timer two seconds (real time) later
		until(() -> {
			List<News> read = NewsController.getAllNews(mMain);
			return read.size() == 1 && read.get(0).getStatus().equals("R");
		}, 5);
		RecyclerView list = fragment.mNewsRecyclerView;
		assertEquals(1, list.getAdapter().getItemCount());
		List<News> stored = NewsController.getAllNews(mMain);
		assertEquals("Welcome to the new catalogue", stored.get(0).getTitle());
		assertEquals("R", stored.get(0).getStatus());
		assertEquals(1, stored.size());

		// read it: index.html and the cover, one action stored
		View item = list.findViewHolderForAdapterPosition(0).itemView;
		item.performClick();
		StartApp.idle(1);
		Dialog dialog = ((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("newsItemDialogFragment")).getDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.news_dialog_item_body)).getText().toString().contains("The new catalogue is online"));
		assertNotNull(((ImageView) dialog.findViewById(R.id.news_dialog_item_image)).getDrawable());
		assertEquals(1, ActionsController.getActions(mMain).size());
		dialog.dismiss();

		// archive it: the refresh posts the actions
		newsAction(item, R.id.archive_news_button);
		StartApp.idle(1);
		assertEquals("A", NewsController.getArchivedNews(mMain).get(0).getStatus());
		assertEquals(0, ActionsController.getActions(mMain).size());

		// delete it, and a refresh does not bring it back
		newsAction(list.findViewHolderForAdapterPosition(0).itemView, R.id.delete_news_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		fragment.mSwipeRefreshLayout.setRefreshing(true);
		StartApp.idle(2);
		assertEquals(0, list.getAdapter().getItemCount());
		assertEquals(0, NewsController.getAllNews(mMain).size());
	}

	/** Job 26: no Firebase configuration here, so no token; a push message's notification starts the app on the News section. */
	@Test
	public void job26PushNotification() {
		Application app = RuntimeEnvironment.getApplication();
		Bundle data = new Bundle();
		data.putString("mrid", "MobileReplica");
		data.putString("gcm.n.e", "1");
		data.putString("gcm.n.title", "New notice");
		Robolectric.setupService(MRFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("New notice", shadowOf(notification).getContentTitle());

		// the user taps it
		MRConstants.ACTIVATION_URL = mServer.activationUrl();
		Robolectric.buildActivity(SplashActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
		mMain = Robolectric.buildActivity(MobileReplicaActivity.class, StartApp.nextStartedActivity(60)).setup().get();
		StartApp.idle(2);
		assertTrue(shown() instanceof NewsFragment);
		assertFalse(app.getSharedPreferences(app.getString(R.string.shared_pref_name), 0).contains("FCM_TOKEN"));
	}

	/** Job 27: the start stores the server's command in the Social table; its FAB shows the command's page. */
	@Test
	public void job27SocialCommand() {
		start();
		View fab = mMain.findViewById(R.id.floating_btn_one_social);
		assertEquals(View.VISIBLE, fab.getVisibility());
		fab.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("https://social.example/gear", shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Job 28: a content code downloads and opens its issue, an alarm code lists its pages, any other code is refused. */
	@Test
	public void job28QRCodes() {
		start();
		scan("F:" + Common.md5("mr:beta_2024"));
		assertEquals(PDFViewerActivity.class.getName(), StartApp.nextStartedActivity(20).getComponent().getClassName());

		// a product code of the newsstand opens its collection
		scan("F:WEEKLY");
		until(() -> !((EdicolaFragment) shown()).firstLevel, 10);

		scan("A:E101");
		Intent tags = StartApp.nextStartedActivity(10);
		assertEquals(TagFilterResultDialog.class.getName(), tags.getComponent().getClassName());
		assertEquals(2, tags.getParcelableArrayListExtra(TagFilterResultDialog.LIST_KEY).size());

		scan("https://example.org");
		assertEquals(mMain.getString(R.string.qr_not_valid), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
	}

	/**
	 * Job 29: a beacon is associated to a product through the server, the beacon FAB filters the newsstand by
	 * the nearest beacon, and a beacon nearer than 1 m opens its downloaded issue. Bluetooth is a device: the
	 * test hands the ranging callbacks their beacons.
	 */
	@Test
	public void job29Beacons() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.enable_ibeacon), true).commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
		start();
		Beacon served = beacon("0xedd1ebeac04e5defa017", "0xa1b2c3d4e5f6", -75), mine = beacon("0x11112222333344445555", "0x666677778888", -50);

		// association (long press on the beacon button): the product's QR code, then the beacon picked among the detected ones
		assertTrue(mMain.findViewById(R.id.beacon_filter_fab).performLongClick());
		scanned("F:ALPHA");
		range(served, mine);
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(mMain);
		Activity detected = Robolectric.buildActivity(DetectedBeaconsDialog.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
		ListView list = (ListView) ((ViewGroup) detected.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 0, 0);
		instrumentation.callActivityOnResume(mMain);
		StartApp.idle(1);
		assertEquals("ALPHA", BeaconController.getBeaconRelations(app, "11112222333344445555666677778888").get(0).getFilterCode());

		// filter: the nearest beacon's products
		mMain.findViewById(R.id.beacon_filter_fab).performClick();
		range(served, mine);
		StartApp.idle(2);
		assertEquals("  Alpha Manual\n", StartApp.shows(mMain));

		// proximity (the other beacon configuration, support_beacon_filter off, hands its ranged beacons to notifAdapter)
		Method proximity = MobileReplicaActivity.class.getDeclaredMethod("notifAdapter", Collection.class, Region.class);
		proximity.setAccessible(true);
		scan("F:" + Common.md5("mr:beta_2024"));
		StartApp.nextStartedActivity(20);
		BeaconController.isPdfOpenViaBeacon = false; // the user left the reader
		String uuid = StartApp.issueId("beta_2024").replaceAll("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
		proximity.invoke(mMain, Collections.singletonList(beacon(uuid, "1", -75)), null);
		StartApp.idle(1);
		assertNull(shadowOf(mMain).getNextStartedActivity());
		proximity.invoke(mMain, Collections.singletonList(beacon(uuid, "1", -50)), null);
		assertEquals(PDFViewerActivity.class.getName(), StartApp.nextStartedActivity(10).getComponent().getClassName());
		// a beacon of an issue not yet downloaded downloads it (AutomaticDownloadTaskBeacon); Interrupt, tapped
		// while the PDF comes, stops it, and the issue is not saved
		BeaconController.isPdfOpenViaBeacon = false;
		uuid = StartApp.issueId("alpha_2024").replaceAll("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
		mServer.holdDownloads();
		proximity.invoke(mMain, Collections.singletonList(beacon(uuid, "1", -50)), null);
		until(() -> mServer.heldDownloads() == 1, 10);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mServer.releaseDownloads();
		StartApp.idle(2);
		assertNull(PDFController.getInstance().getIssueInfo(app, StartApp.issueId("alpha_2024")));
		// once beacon_expiration has passed (the test clears the screen's record of the beacons seen, as a minute of
		// waiting would) the beacon is checked again: the issue is downloaded, then opened
		BeaconController.isPdfOpenViaBeacon = false;
		Field seen = MobileReplicaActivity.class.getDeclaredField("lastSeenBeacons");
		seen.setAccessible(true);
		seen.set(mMain, null);
		proximity.invoke(mMain, Collections.singletonList(beacon(uuid, "1", -50)), null);
		assertEquals(PDFViewerActivity.class.getName(), StartApp.nextStartedActivity(20).getComponent().getClassName());
		assertNotNull(PDFController.getInstance().getIssueInfo(app, StartApp.issueId("alpha_2024")));
	}

	/**
	 * Job 30: on a listed industrial model activated by the server, docked (power and Ethernet): the power event
	 * checks the issues, the sync button downloads them, deletes the one the server dropped, ends the sync and
	 * writes the maintenance list into the calendar; a factory_reset command then logs the user out.
	 */
	@Test
	public void job30IndustrialSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		dock("Panasonic", "FZ-A2A");
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		MobileReplicaController.saveUserData(app, "mario", "rossi", true);
		start();
		assertTrue(DeviceStatController.isIndustrialDevice(app));

		File droppedPdf = document("00000000000000000000000000000000", null); // the server no longer has it

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		StartApp.idle(2);
		assertTrue(DataHolder.sIssuesToProcess);

		// the library is the home section here
		assertTrue(shown() instanceof ScaffaleFragment);
		MenuItem sync = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sync_btn);
		assertTrue(sync.isVisible());
		mMain.onOptionsItemSelected(sync);
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shared_pref_name), 0);
		until(() -> prefs.getLong(app.getString(R.string.last_sync_date_pref_key), 0) > 0, 30);
		StartApp.idle(1);
		assertNull(PDFController.getInstance().getIssueByHash(app, "00000000000000000000000000000000"));
		assertFalse(droppedPdf.exists());
		assertNotNull(PDFController.getInstance().getIssueByHash(app, Common.md5("mr:alpha_2024")));
		assertEquals("[Replace the rollers of the Alpha press, Calibrate the folding plates]", calendar.titles().toString());
		// the maintenance web app of the user
		mMain.onOptionsItemSelected(((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.maintenance_item));
		URL pwa = new URL(StartApp.nextStartedActivity(5).getStringExtra("urlToOpen"));
		assertTrue(new Scanner(pwa.openStream(), "UTF-8").useDelimiter("\\A").next().contains("ALPHA: Replace the rollers of the Alpha press"));

		mServer.setSyncCommand("factory_reset");
		mMain.onOptionsItemSelected(sync);
		until(() -> "null".equals(MobileReplicaController.getNewInstance().getUserData(app)[0]), 10);
		assertFalse(prefs.contains(app.getString(R.string.last_sync_date_pref_key)));
	}

	/** The device's calendar: keeps the rows inserted in its tables. */
	public static class Calendar extends ContentProvider {
		private final Map<String, List<ContentValues>> mRows = new HashMap<>();

		List<String> titles() {
			List<String> titles = new ArrayList<>();
			for (ContentValues event : rows(CalendarContract.Events.CONTENT_URI))
				titles.add(event.getAsString(CalendarContract.Events.TITLE));
			return titles;
		}

		private List<ContentValues> rows(Uri uri) {
			if (!mRows.containsKey(uri.getPathSegments().get(0)))
				mRows.put(uri.getPathSegments().get(0), new ArrayList<ContentValues>());
			return mRows.get(uri.getPathSegments().get(0));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < rows(uri).size(); i++)
				cursor.addRow(new Object[] {i + 1L, null, null, null});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows(uri).add(values);
			return ContentUris.withAppendedId(uri, rows(uri).size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int count = rows(uri).size();
			rows(uri).clear();
			return count;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getType(Uri uri) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Job 31: the WEBAPP product starts its web app in the Cordova WebView; a document carrying the web app's
	 * commands (commands_webApp.txt) sends its gear: link to the web app.
	 */
	@Test
	public void job31WebApp() {
		start();
		String webApp = mServer.baseUrl() + "webapp/id/tools_app";
		GridView grid = mMain.findViewById(R.id.grid_view);
		int tools = 0;
		while (!((Product) grid.getAdapter().getItem(tools)).getProductTitle().equals("Gear Tools"))
			tools++;
		grid.setSelection(tools);
		StartApp.idle(1);
		grid.getChildAt(tools - grid.getFirstVisiblePosition()).findViewById(R.id.button_open).performClick();
		Intent start = StartApp.nextStartedActivity(10);
		assertEquals(webApp, start.getStringExtra("urlToOpen"));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
		assertEquals(webApp, shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

		scan("F:" + Common.md5("mr:beta_2024"));
		PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class, StartApp.nextStartedActivity(20)).setup().get();
		assertEquals("cmd=open", DataHolder.mCommandUrls.get("Open the tools"));
		MRPDFLayoutView view = reader.findViewById(R.id.pdf_layout);
		Page page = view.PDFGetDoc().GetPage(0);
		for (int i = 0; i < page.GetAnnotCount(); i++) {
			if ("gear://cmd=open".equals(page.GetAnnot(i).GetURI()))
				reader.OnPDFAnnotTapped(view.getPDFLayout().vGetPage(0), page.GetAnnot(i));
		}
		assertEquals(webApp + "?cmd=open", StartApp.nextStartedActivity(5).getStringExtra("urlToOpen"));
	}

	/**
	 * Job 34: the first start shows the tutorial and the showcase tour, Help shows the newsstand's showcase
	 * again, the Beacons option of Info (the settings) turns the beacon button on, and About shows its page with its title.
	 */
	@Test
	public void job34HelpTutorialSettings() {
		mMain = (MobileReplicaActivity) StartApp.launch(mServer, false);
		newsstand();
		ViewGroup tutorial = (ViewGroup) ((ViewGroup) ((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("TutorialDialog")).getView()).getChildAt(0);
		tutorial.getChildAt(tutorial.getChildCount() - 1).performClick();
		StartApp.idle(1);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mMain).getBoolean(mMain.getString(R.string.tutorial_show_key), false));
		// the tour: the menu button, the drawer's sections, the newsstand
		int steps = 0;
		for (; mMain.isMainCaseViewShown() && steps < 10; steps++)
			enter();
		assertEquals(7, steps);

		section(R.string.help);
		assertTrue(mMain.isMainCaseViewShown());
		enter();
		assertFalse(mMain.isMainCaseViewShown());

		section(R.string.info);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) settings.findPreference(mMain.getString(R.string.enable_ibeacon))).setChecked(true);
		StartApp.idle(1);
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.beacon_filter_fab).getVisibility());

		section(R.string.about);
		HtmlActivity about = Robolectric.buildActivity(HtmlActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
		assertEquals(MRConstants.ABOUT_US_EN, shadowOf((WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
		assertEquals(mMain.getString(R.string.about), about.getTitle().toString());
	}

	/** Job 34 on TV: a click on the config row's Copyright card opens the HTML screen with the licence. */
	@Test
	public void job34TvCopyright() {
		FragmentActivity main = (FragmentActivity) StartApp.launch(mServer, true);
		BrowseSupportFragment browse = (BrowseSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		ListRow config = (ListRow) browse.getAdapter().get(browse.getAdapter().size() - 1);
		for (int i = 0; i < config.getAdapter().size(); i++) {
			if (((ConfigCard) config.getAdapter().get(i)).getTitle().equals(main.getString(R.string.pref_info_copyright)))
				browse.getOnItemViewClickedListener().onItemClicked(null, config.getAdapter().get(i), null, config);
		}
		Intent html = StartApp.nextStartedActivity(5);
		assertEquals(main.getString(R.string.html_activity_action), html.getAction());
		HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, html).setup().get();
		assertEquals(MRConstants.LICENSE_EN, shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
	}

	/**
	 * Job 35: the library deletes an expired document, a crash's trace goes to the collector at the next start,
	 * after 30 minutes in the background the app starts again; analytics get their instance.
	 */
	@Test
	public void job35Housekeeping() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Thread.setDefaultUncaughtExceptionHandler(null); // a fresh process has no handler of the app yet
		MRConstants.TRACE_URL = mServer.traceUrl();
		start();
		assertNotNull(FirebaseAnalytics.getInstance(mMain));

		File expiredPdf = document("11111111111111111111111111111111", new Date(System.currentTimeMillis() - 24 * 3600000L));
		section(R.string.scaffale_title);
		assertNull(PDFController.getInstance().getIssueByHash(app, "11111111111111111111111111111111"));
		assertFalse(expiredPdf.exists());

		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash in the reader"));

		// 30 minutes in the background
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(mMain);
		instrumentation.callActivityOnStop(mMain);
		app.getSharedPreferences(app.getString(R.string.shared_pref_name), 0).edit().putLong("PauseTime", System.currentTimeMillis() - 31 * 60000L).commit();
		instrumentation.callActivityOnRestart(mMain);
		instrumentation.callActivityOnStart(mMain);
		Intent relaunch = shadowOf(mMain).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());

		Robolectric.buildActivity(SplashActivity.class, relaunch).setup();
		Robolectric.buildActivity(MobileReplicaActivity.class, StartApp.nextStartedActivity(60)).setup();
		until(() -> mServer.traces().size() == 1, 10);
		assertTrue(mServer.traces().get(0).contains("crash in the reader"));
	}

	/** A downloaded document of this hash, with its file, ending at this date. */
	private File document(String hash, Date end) throws Exception {
		Issue issue = new Issue();
		issue.setId(hash);
		issue.setPdfFileName(hash + ".pdf");
		issue.setIssueTitle("Old manual");
		issue.setLastIssueHash(hash);
		issue.setRenderStyle(MRConstants.RenderStyle.SINGLE_PAGE);
		issue.setIssueCRC("0badc0de");
		issue.setCover(new byte[1]);
		issue.setIssueEndDate(end);
		PDFController.getInstance().insertIssue(mMain, issue);
		File pdf = new File(PDFController.getInstance().getAppPdfFolderPath(mMain, issue.getPdfFileName()), issue.getPdfFileName());
		Files.write(pdf.toPath(), new byte[1]);
		return pdf;
	}

	/** The Enter key: the showcase's button. */
	private void enter() {
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A beacon ranged at this strength (-59 dBm at 1 m): -50 is at 0.2 m, -75 at 2.8 m. */
	private static Beacon beacon(String id1, String id2, int rssi) {
		return new Beacon.Builder().setId1(id1).setId2(id2).setTxPower(-59).setRssi(rssi).build();
	}

	/** Hands the ranging callbacks the beacons, as a scan would. */
	private static void range(Beacon... beacons) {
		for (RangeNotifier notifier : new ArrayList<>(BeaconsManager.sBeaconManager.getRangingNotifiers()))
			notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), null);
		StartApp.idle(1);
	}

	/** Taps the QR FAB and hands back the scanner's result. */
	private void scan(String code) {
		mMain.findViewById(R.id.qr_filter_fab).performClick();
		scanned(code);
	}

	/** The scanner app (a device here) hands back the code. */
	private void scanned(String code) {
		ShadowActivity.IntentForResult scan = shadowOf(mMain).getNextStartedActivityForResult();
		while (shadowOf(mMain).getNextStartedActivity() != null);
		shadowOf(mMain).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		StartApp.idle(1);
	}

	/** Taps the news card's action button, then the bottom sheet's button. */
	private void newsAction(View item, int button) {
		item.findViewById(R.id.news_recycler_view_item_action_button).performClick();
		StartApp.idle(1);
		((DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("newsBottomSheetFragment")).getDialog().findViewById(button).performClick();
		StartApp.idle(1);
	}

	/** An industrial device of that maker and model in its station: on Ethernet and AC power. */
	static void dock(String manufacturer, String model) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(model);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
	}
}
