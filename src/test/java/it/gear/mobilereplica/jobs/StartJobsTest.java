/*
 * Robolectric tests that drive the phone app from its launcher against a local MRServer and read
 * the results from the newsstand grid, DataHolder's static fields, the config database and the
 * app's dialogs. Each test gets a new server and a reset DataHolder from setUp, and tearDown stops
 * that server. Tests reach the main screen through StartApp.launch or the phone helper, act
 * through the drawer, the grid, the toolbar search or direct controller calls, and then wait with
 * until, because the loads finish on background work and the main looper. The find, titles and
 * product helpers walk the view tree and read the grid's items, so assertions work on what the
 * screen shows.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.BillingStandIn;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.model.AbstractProduct.DetailStatus;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import server.MRServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1-5 on the phone from the launcher against the server replacement: start, activation,
 * auto-login and offline fallback; the newsstand; a collection; order and filters; keyword search.
 * Then the rules they rest on. (The TV's offline start is in TVJobsTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	/**
	 * The same Application that Robolectric gives the app, so the preferences, database and system
	 * services used here are the ones the activities use.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MRServer server;

	@Before
	public void setUp() {
		// what a fresh process has: Robolectric keeps static fields between tests
		DataHolder.mBaseUrl = DataHolder.sBaseExternalUrl = null;
		DataHolder.mUser = DataHolder.mSessionKey = "";
		DataHolder.currentOrder = 0;
		DataHolder.isSearchingWithCall = DataHolder.showCloseSearch = false;
		BillingStandIn.reset();
		// Port 0 asks for any free port, so the tests never fix an address and read it back
		// through baseUrl and activationUrl.
		server = MRServer.start(0);
	}

	@After
	public void tearDown() {
		// Each test stops its own server, so no later test can reach it.
		server.stop();
	}

	@Test
	public void job1StartsLoggedInAsTheStoredUser() {
		// The user is stored before the launch, so the start has credentials to log in with on its
		// own.
		MobileReplicaController.saveUserData(app, "mario", "rossi", true);
		Activity main = StartApp.launch(server, false);
		assertTrue(main instanceof MobileReplicaActivity);
		assertEquals("mario", DataHolder.mUser);
		assertFalse(MobileReplicaController.getNewInstance().isSessionKeyExpired(app, "mario"));
		MRDBAdapter db = new MRDBAdapter();
		db.createOrOpenDB(app);
		// Activation wrote the server's base URL into the config database, where a later start can
		// read it.
		assertEquals(server.baseUrl(), db.getBaseUrl());
		db.close();
		assertTrue(titles(main).contains("Alpha Manual"));
	}

	@Test
	public void job1OfflineShowsAnErrorOrTheLibraryWithDocuments() {
		// With no active network the app sees itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no downloaded document, the offline start stops at the connection dialog instead of
		// opening a main screen.
		splash();
		assertEquals(app.getString(R.string.connection_problem_message), dialogText());

		Issue issue = new Issue();
		issue.setId(StartApp.issueId("alpha_2024"));
		issue.setIssueTitle("Alpha Manual 2024");
		issue.setProdCode("ALPHA");
		issue.setPdfFileName(StartApp.issueId("alpha_2024") + ".pdf");
		issue.setRenderStyle(MRConstants.RenderStyle.SINGLE_PAGE);
		issue.setCover(new byte[] {0});
		// A downloaded issue now exists locally; its cover only needs to be non-null.
		PDFController.getInstance().insertIssue(app, issue);
		// With the same offline state but a document on the device, the start opens the library
		// instead of the error.
		assertTrue(((MobileReplicaActivity) StartApp.launch(server, false)).isLibraryCurrentSection());
	}

	@Test
	public void job2NewsstandFillsThePlaceholderAndLoadsCovers() {
		Activity main = phone();
		List<String> titles = titles(main);
		assertTrue(titles.contains("Alpha Manual") && titles.contains("Beta Guide"));
		// the store stand-in lists no product: the in-app one is not offered
		assertFalse(titles.contains("Premium Atlas"));
		// the collection's placeholder got its details; its cover comes when it scrolls into view
		GridView grid = main.findViewById(R.id.grid_view);
		// Covers load only for cells in view, so the grid is scrolled to the collection's cell
		// first.
		int at = titles.indexOf("Gear Weekly");
		grid.smoothScrollToPosition(at);
		// Waits for both the collection's cover and the first cell's cover.
		until(() -> product(grid, at).getCover() != null && product(grid, 0).getCover() != null);
		assertEquals(DetailStatus.COMPLETE, product(grid, at).getDetailStatus());
		assertEquals("WEEKLY", product(grid, at).getProductCode());
	}

	@Test
	public void job3CollectionOpensItsSecondLevel() {
		Activity main = phone();
		// The product is read before the click because the same grid then shows the second level.
		Product weekly = product(main.findViewById(R.id.grid_view), titles(main).indexOf("Gear Weekly"));
		((GridView) main.findViewById(R.id.grid_view)).performItemClick(null, titles(main).indexOf("Gear Weekly"), 0);
		// its first issue is a placeholder filled in by its details
		until(() -> DataHolder.issues != null && DataHolder.issues[2] != null && DataHolder.issues[2].getDetailStatus() == DetailStatus.COMPLETE
				&& DataHolder.issues[2].getCover() != null);
		GridView level2 = main.findViewById(R.id.grid_view);
		// The collection has three issues on the server.
		assertEquals(3, level2.getCount());
		View cell = level2.getAdapter().getView(0, null, level2);
		assertTrue(((TextView) cell.findViewById(R.id.image_title)).getText().toString().startsWith("Gear Weekly 3"));
		// The collection's background is cached as a file named by its hash plus "_background".
		assertTrue(Common.isBitmapCacheFileValid(app, weekly.getHash() + "_background"));
	}

	@Test
	public void job4OrdersAndFilters() {
		Activity main = phone();
		// the drawer's languages show the flags of the server's zip
		assertFalse(LanguageController.getLangImageName(app, "en", true).isEmpty());
		// Ordering by title must give String's natural order, which Collections.sort reproduces
		// for the check.
		drawer(main, app.getString(R.string.order_by_title));
		List<String> sorted = new ArrayList<>(titles(main));
		Collections.sort(sorted);
		assertEquals(sorted, titles(main));
		// The North filter drops Beta Guide but keeps the other two.
		drawer(main, "North");
		until(() -> !titles(main).contains("Beta Guide"));
		assertTrue(titles(main).contains("Alpha Manual") && titles(main).contains("Gear Weekly"));
		main.findViewById(R.id.category_filter_item).performClick();
		// The category menu opens as a popup window, so its ListView is searched for in the
		// popup's content.
		ListView menu = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i).toString().equals("Manuals")) menu.performItemClick(null, i, 0);
		}
		// The category filter adds to the North filter: only Alpha Manual is in both.
		until(() -> titles(main).equals(Collections.singletonList("Alpha Manual")));
		drawer(main, "English");
		// Adding English leaves nothing; titles is then empty and the empty message shows in the
		// grid's place.
		until(() -> titles(main).isEmpty() && main.findViewById(R.id.empty_message).isShown());
	}

	@Test
	public void job5SearchesKeywordsOnTheServer() {
		Activity main = phone();
		Toolbar toolbar = main.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.fav_search).getActionView()).setQuery("maintenance team", true);
		// Submitting the query sends it to the server, which matches "maintenance team" against
		// Gear Weekly's keywords, not its title.
		until(() -> titles(main).equals(Collections.singletonList("Gear Weekly")));
	}

	@Test
	public void activationKoOrUnreachableKeepsTheStoredBaseUrl() {
		MRDBAdapter db = new MRDBAdapter();
		db.createOrOpenDB(app);
		// The base URL is stored up front, as an earlier activation would have stored it.
		db.insertConfigValue("BaseUrl", server.baseUrl());
		db.close();
		// The server now answers the activation negatively.
		server.setActivated(false);
		assertTrue(titles(StartApp.launch(server, false)).contains("Alpha Manual"));

		// Clearing the in-memory URL makes the second start fall back to the stored one.
		DataHolder.mBaseUrl = null;
		// Drops the intents the first launch left queued.
		shadowOf(app).clearNextStartedActivities();
		MRServer gone = MRServer.start(0);
		// A server started and then stopped gives an address that nothing answers.
		gone.stop();
		assertTrue(titles(StartApp.launch(gone, false)).contains("Alpha Manual"));
		// Neither the negative answer nor the unreachable server replaced the stored base URL.
		assertEquals(server.baseUrl(), DataHolder.mBaseUrl);
	}

	@Test
	public void expiredSessionLogsInAgain() {
		MobileReplicaController.saveUserData(app, "anna", "bianchi", true);
		Activity main = phone();
		// The key is kept so the test can show that a new one was issued.
		String key = DataHolder.mSessionKey;
		// From here the server rejects the current key; the South filter then sends a request that
		// needs it.
		server.expireSessions();
		drawer(main, "South");
		until(() -> !titles(main).isEmpty() && !titles(main).contains("Alpha Manual"));
		// A new key with the same user means the app logged in again with the stored credentials.
		assertNotEquals(key, DataHolder.mSessionKey);
		assertEquals("anna", DataHolder.mUser);
		assertFalse(MobileReplicaController.getNewInstance().isSessionKeyExpired(app, "anna"));
	}

	@Test
	public void productListErrorShowsItsMessage() {
		// The product list request fails with this code and message, and the start must show that
		// message.
		server.setProductListError(9, "Catalogue under maintenance");
		splash();
		assertEquals("Catalogue under maintenance", dialogText());
	}

	@Test
	public void placeholderIsFilledInByItsDetails() {
		MobileReplicaController controller = MobileReplicaController.getNewInstance();
		// The controller is driven directly, without activities, so the activation URL has to be
		// set by hand.
		MRConstants.ACTIVATION_URL = server.activationUrl();
		controller.activateApp(app);
		controller.validateServerAddress(app);
		assertEquals("", controller.getEdicolaLevel1Products(app, "", null));
		int at = -1;
		for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
			// Keeps the last match; with no match at stays -1 and the get below throws.
			if (DataHolder.mEdicolaProducts.get(i).getProductTitle().equals("Gear Weekly")) at = i;
		}
		assertEquals(DetailStatus.PLACEHOLDER, DataHolder.mEdicolaProducts.get(at).getDetailStatus());
		Product full = controller.getProductDetail(app, DataHolder.mEdicolaProducts.get(at));
		assertEquals(3, full.getIssuesCount());
		assertEquals(StartApp.issueId("weekly_03") + ".pdf", full.getLastIssue().getPdfFileName());
		// The details fill in the very Product held in the newsstand list instead of returning a
		// new object.
		assertSame(full, DataHolder.mEdicolaProducts.get(at));
	}

	/** Starts the launcher for a start that opens no main screen. */
	private void splash() {
		// The splash is started without StartApp.launch, so it needs the activation URL set here.
		MRConstants.ACTIVATION_URL = server.activationUrl();
		Robolectric.buildActivity(SplashActivity.class).setup();
	}

	private static String dialogText() {
		// Waits until the latest dialog is a showing MaterialDialog, since another kind of dialog
		// may come first.
		until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
		return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
	}

	/** Runs the launcher to the phone's main screen and closes the first-run tutorial and tour. */
	private MobileReplicaActivity phone() {
		MobileReplicaActivity main = (MobileReplicaActivity) StartApp.launch(server, false);
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TutorialDialog")).dismiss();
		// The tour is stepped through with ENTER, at most 10 times, and the main looper runs after
		// each key.
		for (int i = 0; i < 10 && main.isMainCaseViewShown(); i++) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return main;
	}

	/** Opens the drawer and taps its row with the given title. */
	private static void drawer(Activity main, String title) {
		DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		View drawer = main.findViewById(R.id.drawer);
		// Without animation the drawer opens at once; the click goes to the parent of the matching
		// TextView, which is the row.
		layout.openDrawer(drawer, false);
		((View) find(drawer, v -> v instanceof TextView && title.contentEquals(((TextView) v).getText())).getParent()).performClick();
		// Robolectric draws no frames: the closing slide ends at once
		layout.closeDrawer(drawer, false);
		// Runs the work the row's click posted, such as the new filter.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches depth-first in tree order and returns the first view that matches, or null.
	 */
	private static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The titles the newsstand's grid shows, in order. */
	private static List<String> titles(Activity main) {
		List<String> titles = new ArrayList<>();
		GridView grid = main.findViewById(R.id.grid_view);
		// Returns an empty list when the grid is missing or hidden, so a screen without the grid
		// reads as no titles.
		for (int i = 0; grid != null && grid.isShown() && i < grid.getCount(); i++) {
			titles.add(product(grid, i).getProductTitle());
		}
		return titles;
	}

	private static Product product(GridView grid, int position) {
		return (Product) grid.getItemAtPosition(position);
	}

	/** Lets the app run until the condition holds, for at most 20 s. */
	private static void until(BooleanSupplier condition) {
		// The limit is 20 seconds.
		StartApp.until(condition, 20);
	}
}
