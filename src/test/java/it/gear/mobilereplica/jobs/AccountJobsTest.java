package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.ListRow;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.BillingStandIn;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.mobile.activities.SubscriptionActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tv.activities.AuthenticationActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.presenter.ConfigCard;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import server.MRServer;

/**
 * Jobs 20-24: accounts (login, logout, registration, single sign-on, device registration) and purchases,
 * from the launcher against the server replacement and the billing stand-in, which stays unpaid unless a
 * test pays.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final String ATLAS = "it.gear.mobilereplica.base.atlas";
	private static final String CLUB_MONTH = "it.gear.mobilereplica.base.club.month";
	private static final String CLUB_YEAR = "it.gear.mobilereplica.base.club.year";
	private static final long DAY = 24 * 3600000L;

	private MRServer mServer;
	private Application mApp;
	/** the last AuthenticationActivity that authenticate started */
	private ActivityController<AuthenticationActivity> mAuth;

	@Before
	public void setUp() {
		// a fresh process: no task, base URL, user or products from an earlier test in this JVM
		quiet();
		DataHolder.mBaseUrl = null;
		DataHolder.sBaseExternalUrl = null;
		DataHolder.mUser = "";
		DataHolder.mSessionKey = "";
		DataHolder.mEdicolaProducts = null;
		DataHolder.setShowDialogRefresh(true);
		BillingStandIn.reset();
		mApp = RuntimeEnvironment.getApplication();
		mServer = MRServer.start(0);
	}

	@After
	public void tearDown() {
		quiet();
		BillingStandIn.reset();
		mServer.stop();
	}

	/** Job 20 on phones: register, log in from the drawer header, switch account, log out. */
	@Test
	public void job20LoginLogoutFromTheDrawer() throws Exception {
		MobileReplicaActivity main = phone();
		assertFalse(StartApp.shows(main).contains("Premium Atlas"));  // the store lacks it

		main.findViewById(R.id.user_login).performClick();
		press(DialogAction.NEGATIVE);  // Register
		((EditText) dialog().findViewById(R.id.email_edit)).setText("new@gear.example");
		press(DialogAction.POSITIVE);
		// the registration runs in the background; its answer comes in a new dialog
		until(() -> main.getString(R.string.registration_ok).equals(content()));

		main.findViewById(R.id.user_login).performClick();
		press(DialogAction.POSITIVE);  // Log in
		MaterialDialog login = dialog();
		press(DialogAction.POSITIVE);
		assertEquals("Username is not valid", ((EditText) login.findViewById(R.id.username_edit)).getError().toString());
		((EditText) login.findViewById(R.id.username_edit)).setText("mario");
		((EditText) login.findViewById(R.id.password_edit)).setText("rossi");
		press(DialogAction.POSITIVE);
		TextView header = main.findViewById(R.id.login_text);
		until(() -> header.getText().toString().equals("Welcome mario"));
		// the password travels and stays as md5(password + the user's token)
		String token = new JSONObject(get("getUserToken/user/mario")).getString("token");
		assertEquals(Common.md5("rossi" + token), user()[1]);
		assertEquals(0, new JSONObject(get("validateSession/user/mario/sessionKey/" + DataHolder.mSessionKey)).getInt("err_code"));
		assertEquals("A", device());  // the login registered the device

		// another account asks first, then wipes the library
		download(main, "Beta Guide");
		boolean[] switched = {false};
		new LoginTask(main, "anna", "bianchi", (result, message) -> switched[0] = result == 1, false)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		until(() -> main.getString(R.string.delete_all_warning_message).equals(content()));
		assertNotNull(PDFController.getInstance().getAllIssues(main));
		press(DialogAction.POSITIVE);
		assertTrue(switched[0]);
		assertNull(PDFController.getInstance().getAllIssues(main));
		assertEquals("anna", user()[0]);

		// log out: user, session, expiry, device and the user's preferences are cleared
		String session = DataHolder.mSessionKey;
		main.findViewById(R.id.user_login).performClick();
		press(DialogAction.POSITIVE);
		press(DialogAction.POSITIVE);  // all documents will be deleted: Continue
		until(() -> header.getText().toString().equals(main.getString(R.string.no_user_text)));
		assertEquals("null", user()[0]);
		assertEquals("", DataHolder.mUser);
		assertFalse(session.equals(DataHolder.mSessionKey));  // an anonymous one since
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("UNBLOCK_END_DATE", -1));
		assertEquals("", mApp.getSharedPreferences(mApp.getString(R.string.user_prefs_file_key), 0)
				.getString(mApp.getString(R.string.username_pref_key), null));
		until(() -> deviceSync() == null);
		assertEquals("N", device());
	}

	/** Job 20: a stored password the server refuses asks for the password again at the start, with its recovery. */
	@Test
	public void job20WrongStoredPasswordIsAskedAgain() {
		MobileReplicaController.saveUserData(mApp, "luca@gear.example", "changed", true);
		MRConstants.ACTIVATION_URL = mServer.activationUrl();
		Robolectric.buildActivity(SplashActivity.class).setup();
		until(() -> DataHolder.mWrongPasswordDialogShown);
		MaterialDialog again = dialog();
		press(DialogAction.POSITIVE);
		assertEquals("Password is not valid", ((EditText) again.findViewById(R.id.password_edit)).getError().toString());

		again.findViewById(R.id.forgot_password).performClick();
		((EditText) dialog().findViewById(R.id.email)).setText("luca@gear.example");
		press(DialogAction.POSITIVE);
		until(() -> mApp.getString(R.string.retrieve_password_success).equals(content()));

		((EditText) again.findViewById(R.id.password_edit)).setText("verdi");
		again.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(mApp.getString(R.string.main_activity_action), StartApp.nextStartedActivity(30).getAction());
		assertEquals("luca@gear.example", DataHolder.mUser);
		assertEquals(32, user()[1].length());  // the new hash replaced the refused password
	}

	/** Job 20: credentials an older version kept are migrated through migrateCredentials and JNCryptor at the start. */
	@Test
	public void job20LegacyCredentialsAreMigrated() throws Exception {
		String key = MobileReplicaController.getPasswordEncryptionKay(mApp);
		String legacy = Base64.encodeToString(new AES256JNCryptor().encryptData("rossi".getBytes(StandardCharsets.UTF_8),
				key.toCharArray()), Base64.NO_WRAP);
		MobileReplicaController.saveUserData(mApp, "mario", legacy, true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		prefs.edit().putString("userName", "mario").putString("userPassword", legacy).commit();
		phone();
		assertEquals("mario", DataHolder.mUser);
		assertEquals("rossi", user()[1]);
		assertFalse(prefs.contains("userName") || prefs.contains("userPassword"));
	}

	/** Job 20 on TV: the config row's Login and Logout cards run AuthenticationActivity and refresh the rows. */
	@Test
	public void job20TvLoginLogout() {
		TVMainActivity main = (TVMainActivity) StartApp.launch(mServer, true);
		BrowseSupportFragment browse = (BrowseSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
		GuidedStepFragment step = authenticate(browse, TVMainActivity.LOGIN_ACTION);
		List<GuidedAction> actions = step.getActions();
		actions.get(0).setDescription("mario");
		step.onGuidedActionClicked(actions.get(0));
		actions.get(1).setDescription("rossi");
		step.onGuidedActionClicked(actions.get(1));
		step.onGuidedActionClicked(actions.get(2));  // Continue
		until(() -> TVMainActivity.LOGOUT_ACTION.equals(accountCard(browse)));
		assertEquals("mario", user()[0]);
		assertTrue(step.getActivity().isFinishing());

		step = authenticate(browse, TVMainActivity.LOGOUT_ACTION);
		step.onGuidedActionClicked(step.getActions().get(0));
		until(() -> TVMainActivity.LOGIN_ACTION.equals(accountCard(browse)));
		assertEquals("null", user()[0]);

		// the next login step starts empty: Continue asks for the fields, it does not log the last user in again
		step = authenticate(browse, TVMainActivity.LOGIN_ACTION);
		actions = step.getActions();
		step.onGuidedActionClicked(actions.get(2));
		assertEquals(mApp.getString(R.string.password_field_hint) + " " + mApp.getString(R.string.not_valid_message),
				ShadowToast.getTextOfLatestToast());
		// the user goes back while the login runs: the login still ends, and the rows show it
		actions.get(0).setDescription("mario");
		step.onGuidedActionClicked(actions.get(0));
		actions.get(1).setDescription("rossi");
		step.onGuidedActionClicked(actions.get(1));
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		step.onGuidedActionClicked(actions.get(2));
		ShadowPausedAsyncTask.overrideExecutor(null);
		mAuth.pause().stop().destroy();
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		until(() -> TVMainActivity.LOGOUT_ACTION.equals(accountCard(browse)));
		assertEquals("mario", DataHolder.mUser);
	}

	/**
	 * Job 21: the single sign-on page opens in the browser; its deep link logs the user in; an expired session
	 * renews. This build has use_msad_login off, so the test makes the two calls the header makes with it on.
	 */
	@Test
	public void job21SingleSignOn() throws Exception {
		MobileReplicaActivity main = phone();
		Common.goToExternalBrowser(main, new LoginDialog().createLoginURL(main, null));
		signInByBrowser(main);
		TextView header = main.findViewById(R.id.login_text);
		until(() -> header.getText().toString().equals("Welcome mario"));
		assertEquals(mApp.getPackageName(), user()[1]);
		// the login lasts login_expiring_hours
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		long hours = mApp.getResources().getInteger(R.integer.login_expiring_hours);
		assertEquals(System.currentTimeMillis() + hours * 3600000L, prefs.getLong("UNBLOCK_END_DATE", 0), 60000);
		assertFalse(MobileReplicaController.isUserExpired(mApp));

		prefs.edit().putLong("UNBLOCK_END_DATE", System.currentTimeMillis() - 1).commit();
		assertTrue(MobileReplicaController.isUserExpired(mApp));
		MSADUserController.onMSADSessionExpired(main);
		assertEquals(mApp.getString(R.string.renew_user_session, "mario"), content());
		press(DialogAction.POSITIVE);  // Renew
		signInByBrowser(main);
		until(() -> !MobileReplicaController.isUserExpired(mApp));
	}

	/** Job 22: device actions queued while offline are sent at the start and leave the SyncDevice table. */
	@Test
	public void job22QueuedDeviceActionsAreSent() throws Exception {
		MobileReplicaController.saveUserData(mApp, "anna", "bianchi", true);
		MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(mApp, "add", "anna");
		assertEquals(1, deviceSync().length);
		phone();
		until(() -> deviceSync() == null);
		assertEquals("A", device());
	}

	/** Job 23: the purchase button stays unpaid; only a payment the test makes unlocks the product. */
	@Test
	public void job23BuyAProduct() throws Exception {
		MobileReplicaController.saveUserData(mApp, "mario", "rossi", true);
		BillingStandIn.addSkuDetails("inapp", ATLAS, "4,99 €");
		MobileReplicaActivity main = phone();
		assertEquals("4,99 €", product("Premium Atlas").getPriceToShow());  // the store's price
		TextView buy = cell(main, "Premium Atlas").findViewById(R.id.purchase_button);
		assertEquals(main.getString(R.string.purchase_btn), buy.getText().toString());
		buy.performClick();
		assertTrue(content().startsWith(main.getString(R.string.inapp_purchase_canceled)));
		assertNull(purchases());
		assertEquals("inapp_non_consumable", product("Premium Atlas").getType());

		BillingStandIn.payNextPurchase();
		cell(main, "Premium Atlas").findViewById(R.id.purchase_button).performClick();
		until(() -> cell(main, "Premium Atlas").findViewById(R.id.button_open).getVisibility() == View.VISIBLE);
		assertEquals("non_consumable", product("Premium Atlas").getType());
		assertTrue(purchases().get(0).isSyncd());
	}

	/** Job 24: the subscription formulas stay unpaid; a subscription bought elsewhere is restored on a list load. */
	@Test
	public void job24SubscribeAndRestore() throws Exception {
		MobileReplicaController.saveUserData(mApp, "mario", "rossi", true);
		BillingStandIn.addSkuDetails("subs", CLUB_MONTH, "2,99 €");
		BillingStandIn.addSkuDetails("subs", CLUB_YEAR, "29,99 €");
		MobileReplicaActivity main = phone();
		cell(main, "Gear Club").findViewById(R.id.purchase_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
		RecyclerView formulas = subscription.findViewById(R.id.subscription_formulas);
		assertEquals(2, formulas.getAdapter().getItemCount());
		assertEquals("29.99 €", ((TextView) formulas.getChildAt(1).findViewById(R.id.total_price)).getText().toString());
		formulas.getChildAt(0).findViewById(R.id.purchase_button).performClick();
		press(DialogAction.POSITIVE);  // canceled: OK
		assertTrue(subscription.isFinishing());
		assertNull(purchases());

		// bought on another device: the next list load restores it and sends its receipt
		long bought = System.currentTimeMillis() - 10 * DAY;
		BillingStandIn.addPurchase("subs", CLUB_YEAR, bought, "club-year-1");
		swipeDown(main.findViewById(R.id.grid_view));
		until(() -> purchases() != null && purchases().get(0).isSyncd());
		// the subscription lasts its subscription_days from the purchase time
		assertEquals(bought + 365 * DAY, purchases().get(0).getPurchaseExpireDate().getTime());
		until(() -> cell(main, "Gear Club").findViewById(R.id.button_open).getVisibility() == View.VISIBLE);
		assertEquals("subscription", product("Gear Club").getType());
	}

	/** Plays the browser: opens the login URL the app started, signs in as mario at the identity provider, follows its deep link. */
	private void signInByBrowser(MobileReplicaActivity main) throws Exception {
		Intent browser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(mServer.baseUrl() + "verifyLoginDevice/user/dummyuserMSAD/"));
		HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("sso_user=mario&sso_pwd=rossi".getBytes(StandardCharsets.UTF_8));
		}
		Uri link = Uri.parse(c.getHeaderField("Location"));
		assertTrue(link.toString().contains(main.getString(R.string.login_url_finish_msad)));
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW, link));
	}

	/** Runs the launcher to the phone's main screen and closes the first-run tour. */
	private MobileReplicaActivity phone() {
		MobileReplicaActivity main = (MobileReplicaActivity) StartApp.launch(mServer, false);
		DialogFragment tutorial = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TutorialDialog");
		if (tutorial != null) tutorial.dismiss();
		for (int i = 0; i < 10 && main.isMainCaseViewShown(); i++) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			idle();
		}
		return main;
	}

	/** Clicks the account card of the TV config row and returns the guided step of the AuthenticationActivity it starts. */
	private GuidedStepFragment authenticate(BrowseSupportFragment browse, String card) {
		ListRow row = (ListRow) browse.getAdapter().get(browse.getAdapter().size() - 1);
		assertEquals(card, accountCard(browse));
		browse.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(0), null, row);
		mAuth = Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
		return GuidedStepFragment.getCurrentGuidedStepFragment(mAuth.get().getFragmentManager());
	}

	private static String accountCard(BrowseSupportFragment browse) {
		ListRow row = (ListRow) browse.getAdapter().get(browse.getAdapter().size() - 1);
		return ((ConfigCard) row.getAdapter().get(0)).getTitle();
	}

	/** Taps the product in the newsstand, once its list is loaded, and waits for its download. */
	private static void download(MobileReplicaActivity main, String title) {
		GridView grid = main.findViewById(R.id.grid_view);
		until(() -> !((SwipeRefreshLayout) grid.getParent()).isRefreshing());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Product) grid.getAdapter().getItem(i)).getProductTitle().equals(title)) {
				grid.performItemClick(cell(main, title), i, i);
				until(() -> product(title).isDownloaded());
				return;
			}
		}
		throw new AssertionError(title);
	}

	/** The newsstand's cell of the product, scrolled into view. */
	private static View cell(MobileReplicaActivity main, String title) {
		GridView grid = main.findViewById(R.id.grid_view);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Product) grid.getAdapter().getItem(i)).getProductTitle().equals(title)) {
				grid.setSelection(i);
				idle();
				return grid.getChildAt(i - grid.getFirstVisiblePosition());
			}
		}
		throw new AssertionError(title + " not in the newsstand");
	}

	private static Product product(String title) {
		for (int i = 0; DataHolder.mEdicolaProducts != null && i < DataHolder.mEdicolaProducts.size(); i++) {
			if (DataHolder.mEdicolaProducts.get(i).getProductTitle().equals(title)) return DataHolder.mEdicolaProducts.get(i);
		}
		return null;
	}

	/**
	 * A pull-to-refresh gesture on the grid's SwipeRefreshLayout, the grid scrolled to its top. The layout
	 * calls its listener at the end of its spinner animation, which runs only when drawn: the test calls it.
	 */
	private static void swipeDown(GridView grid) throws Exception {
		grid.setSelection(0);
		idle();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) grid.getParent();
		long t = SystemClock.uptimeMillis();
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 1000; y += 30) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
		assertTrue(swipe.isRefreshing());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	private String[] user() {
		return MobileReplicaController.getNewInstance().getUserData(mApp);
	}

	private Object[] deviceSync() {
		MRDBAdapter db = new MRDBAdapter();
		db.createOrOpenDB(mApp);
		try {
			return db.getSyncDevice();
		} finally {
			db.close();
		}
	}

	private List<PurchaseInfo> purchases() {
		MRDBAdapter db = new MRDBAdapter();
		db.createOrOpenDB(mApp);
		try {
			return db.queryPurchaseInfo(false);
		} finally {
			db.close();
		}
	}

	/** The server's registration status of this device: "A" registered, "N" not. */
	private String device() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + "checkDeviceType").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("uuid=" + Common.getDeviceUniqueId(mApp)).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(read(c.getInputStream())).getString("status");
	}

	private String get(String route) throws Exception {
		return read(new URL(mServer.baseUrl() + route).openStream());
	}

	private static String read(InputStream in) {
		try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	private static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	/** The text of the latest dialog. */
	private static String content() {
		TextView text = dialog().getContentView();
		return text == null ? null : text.getText().toString();
	}

	private static void press(DialogAction which) {
		dialog().getActionButton(which).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until no background task of the app runs: they write statics the next test starts from. */
	private static void quiet() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Lets the main looper and the app's background tasks run until the condition holds, for at most 30 s. */
	private static void until(BooleanSupplier done) {
		StartApp.until(done, 30);
	}
}
