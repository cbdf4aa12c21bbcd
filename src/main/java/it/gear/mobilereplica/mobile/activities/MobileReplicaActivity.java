/*
 * Runs the app's main screen: a toolbar, a navigation drawer whose sections swap Edicola,
 * Scaffale, bookmarks and news fragments into one holder, and floating buttons for QR, beacon and
 * speech search. Drawer rows are built by initDrawerLayout and initDrawerSections. A tap queues
 * the chosen section on the drawer toggle, onDrawerClosed swaps the fragment in through
 * setFragment, and handleFragmentsNavigation and the options-menu callbacks then adjust visibility
 * based on mCurrentSection. Filters for area, language, category, order, QR code and beacon are
 * routed to whichever EdicolaFragment or ScaffaleFragment is current, and much of the shared state
 * lives in DataHolder static fields. Background work (collection downloads, issue checks, beacon
 * ranging and scanning) reports back through this activity's listener callbacks. The lifecycle
 * methods register and release receivers, beacon bindings and the thread-pool listener.
 */
package it.gear.mobilereplica.mobile.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.radaee.pdf.Global;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MaintenanceController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.NewsController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.PermissionsController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.fragments.BookmarksNotesFragment;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.NewsFragment;
import it.gear.mobilereplica.mobile.fragments.ScaffaleFragment;
import it.gear.mobilereplica.mobile.fragments.SearchDialogFragment;
import it.gear.mobilereplica.mobile.fragments.TutorialDialogFragment;
import it.gear.mobilereplica.mobile.presenter.CategoryFilterPresenter;
import it.gear.mobilereplica.mobile.presenter.DrawerSectionPresenter;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.tasks.AutomaticDownloadTask;
import it.gear.mobilereplica.tasks.AutomaticDownloadTaskBeacon;
import it.gear.mobilereplica.tasks.DownloadCollectionTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.tasks.FTSMigrationTask;
import it.gear.mobilereplica.tasks.GetIssueDetailTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.utils.AlarmTagHandler;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.SocialHandler;
import it.gear.mobilereplica.utils.beacon.BeaconsAssociation;
import it.gear.mobilereplica.utils.beacon.BeaconsManager;
import it.gear.mobilereplica.utils.exceptionhandler.ExceptionHandler;
import it.gear.mobilereplica.utils.fcm.FCMManager;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialActionBarDrawerToggle;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialDrawerSection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.apache.commons.lang3.StringUtils;

public class MobileReplicaActivity extends AppCompatActivity implements LocationListener, BeaconConsumer, EdicolaThreadPoolManager.EdicolaThreadListener,
		EdicolaFragment.EdicolaFragmentListener, DownloadCollectionTask.DownloadCollectionListener, BeaconsManager.BeaconsManagerListener
{

	/**
	 * Static because onMainContentScrolled and its helpers are static and must compare against the
	 * last state without an instance. The toolbar is animated only when the requested state
	 * differs from this flag, so repeated scroll events in the same direction do nothing.
	 */
	private static boolean mActionBarShown			= true;
	/**
	 * Static so the static auto-hide methods can animate it. Each onCreate reassigns it, so it
	 * always points at the toolbar of the most recently created instance.
	 */
	private static Toolbar mToolbar;
	static {
		// Load the PDF library only when its license data is set
		if (Global.mCompany != "" && Global.mEmail != "" && Global.mKey != "") {
			System.loadLibrary("rdpdf");
		}
	}

	/**
	 * Section whose target fragment is in the holder. isLibraryCurrentSection,
	 * isEdicolaCurrentSection and the similar checks all derive the current screen from its target
	 * fragment's type, so this must be updated before any of them is consulted.
	 */
	MaterialDrawerSection											mCurrentSection;
	/**
	 * Set by syncSectionsState to the section that was current before a tap. onDrawerClosed passes
	 * its fragment to setFragment so the old fragment is removed in the same transaction.
	 */
	private MaterialDrawerSection									mOldSection;
	private MaterialDrawerSection									mOrderSection;
	private MaterialDrawerSection									mCatSubSection;
	private MaterialDrawerSection									mDateSubSection;
	private MaterialDrawerSection									mTitleSubSection;
	/**
	 * View id of the divisor added after the order subsections. showHideOrderSection looks it up
	 * with findViewById to hide or show it together with those rows.
	 */
	private int																mOrderSectionId;
	private List<MaterialDrawerSection>								mSectionList;
	private List<MaterialDrawerSection>								mBottomSectionList;
	private MaterialDrawerSection									mInforSection;
	private MaterialDrawerSection									mGuideSection;
	/**
	 * Read in pixels from dimension resources in onCreate. Because they are static, the most
	 * recently created activity's values are the ones used.
	 */
	private static int												mActionBarAutoHideMinY;
	private static int												mActionBarAutoHideSensivity;
	/**
	 * Running sum of clamped scroll deltas. It restarts from the new delta whenever the scroll
	 * direction reverses.
	 */
	private static int												mActionBarAutoHideSignal;
	/**
	 * Index into mSectionList of the section selectDefaultSection opens at start. The drawer-tour
	 * step that needs the default section compares this index with the current section's position.
	 */
	private int																														mDefaultSection;

	private RelativeLayout									mDrawer;
	private ImageView											mUsercover;
	private RelativeLayout										mUserLoginSec;
	private DrawerLayout										mDrawerLayout;
	private LinearLayout										mDrawerSections;
	private LinearLayout										mBottomSections;
	MaterialActionBarDrawerToggle								mDrawerToggle;
	private EdicolaFragment										mEdicolaFragment;
	private MaterialDrawerSection								mEdicolaSection;
	private ScaffaleFragment									mScaffaleFragment;
	MaterialDrawerSection										mLibrarySection;
	private MaterialDrawerSection mFavNoteSection;
	/**
	 * Read by onPrepareOptionsPanel to put a progress view in the refresh item. CheckIssuesTask
	 * sets it before running and clears it afterwards, and each change is followed by
	 * invalidateOptionsMenu.
	 */
	boolean showSpinner = false;
	private CheckIssuesTask											mCheckIssuesTask;
	private NewsFragment											mNewsFragment;
	private MaterialDrawerSection									mNewsSection;
	protected FirebaseAnalytics mFirebaseAnalytics;
	private SearchView searchView;
	private SearchDialogFragment mSearchDialogFragment;
	/**
	 * Stays -1 until the area or language divisor has been added, so the visibility code can skip
	 * a findViewById for a view that does not exist. onEdicolaReloaded resets both values before
	 * the drawer is rebuilt.
	 */
	private int																														mAreaSectionId = -1;
	private int																														mLangSectionId = -1;
	private ShowcaseView mEdicolaShowCase;

	/**
	 * Step of the main drawer tour. The tour's click listener branches on this value and
	 * increments it after every click, so steps 0 to 6 run in order.
	 */
	private int																														mCaseViewCounter = 0;
	/**
	 * Set at tour step 4 when the Edicola step cannot follow. Step 5 then hides the tour instead
	 * of pointing at the first Edicola item.
	 */
	private boolean																													mShouldHideCaseView = false;
	private ShowcaseView mMainShowCaseView;
	/**
	 * Order last applied to Scaffale, kept separately from DataHolder.currentOrder, which tracks
	 * Edicola. The initial 5 equals the value the date subsection carries as its tag, so the date
	 * order is highlighted first.
	 */
	private int																														mLibraryLastOrder	= 5;
	private SocialHandler																												socialHandler;
	private Menu menu;
	private BeaconManager beaconManager;
	/**
	 * Set by a long press on the beacon button before BeaconsAssociation starts a scan.
	 * onBeaconsDetected clears it and hands that one batch of results to association instead of
	 * filtering.
	 */
	private boolean mBeaconAssociationRunning = false;

	/**
	 * Time of the last back press that showed the exit toast. A second press inside
	 * MRConstants.BACK_BUTTON_PRESS_INTERVAL lets the activity close.
	 */
	private long															lastBackPressTime = 0;
	private Toast															closeToast;

	/**
	 * Toolbar navigation handler. On a child level (an Edicola detail or an inactive Scaffale) it
	 * runs the back logic, which returns to the first level. On the first level it does nothing
	 * here, because the drawer toggle handles the tap.
	 */
	private View.OnClickListener mToolbarToggleListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(isCurrentFragmentChild())    {
				MobileReplicaActivity.this.onBackPressed();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The last-open date is recorded first, before anything in the try block can throw.
		SettingsController.updateLastOpenDate(this);

		//Obtain the FirebaseAnalytics instance
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Everything that builds the UI sits in one try, so an exception from any step is only
		// printed and the remaining steps in the block are skipped.
		try
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MobileReplicaActivity.this);
			// Both flags are static and shared with the controllers. They are loaded from
			// preferences before initBeacon or any sync code reads them.
			MobileReplicaController.enableWiFiSync = sharedPrefs.getBoolean(
					getString(R.string.enable_wifisync), false);

			BeaconController.enableBeacon = sharedPrefs.getBoolean(
					getString(R.string.enable_ibeacon), false);

			// The receiver is registered before the first initBeacon, so later settings changes
			// can start or stop ranging. onDestroy unregisters it.
			registerReceiver(beaconStateChanged, new IntentFilter("SETTINGS_BEACON_STATE_CHANGED_EVENT"));

			// Ranging starts only when the build enables beacons and the user has switched them on
			// in settings.
			if (getResources().getBoolean(R.bool.ibeacon)) {
				if (BeaconController.enableBeacon)
					initBeacon();
			}
			// The layout must be inflated before any findViewById below. The toolbar must be set
			// as the support action bar before initDrawer asks for getSupportActionBar.
			setContentView(R.layout.main);

			mToolbar = (Toolbar) findViewById(R.id.toolbar);

			setSupportActionBar(mToolbar);

			// handleSocial configures these buttons, so they must be assigned before it runs here
			// and before handleFragmentsNavigation calls it later.
			mSocialFABOne = findViewById(R.id.floating_btn_one_social);
			mSocialFABMore = findViewById(R.id.floating_btn_more_social);
			if (getResources().getBoolean(R.bool.show_twitter))
				handleSocial();

			ExceptionHandler.register(this, MRConstants.TRACE_URL);

			mActionBarAutoHideMinY = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_min_y);
			mActionBarAutoHideSensivity = getResources().getDimensionPixelSize(R.dimen.action_bar_auto_hide_sensivity);

			if (getResources().getBoolean(R.bool.enable_push_notification))
				FCMManager.getInstanceId(this);

			// true selects and shows the default section immediately. onEdicolaReloaded passes
			// false so the existing fragment stays in place.
			initDrawer(true);
			if(getResources().getBoolean(R.bool.drawer_opened_by_default))
			{
				mDrawerLayout.openDrawer(mDrawer);
			}

			if (getResources().getBoolean(R.bool.enable_shocase_view))
				initMainShowCaseView();

			// The full-text table is upgraded on the thread pool only when upgradeFTSTableNeeded
			// reports an old schema.
			if(getResources().getBoolean(R.bool.enable_fts_search_in_pdf))   {
				final boolean isMigrationNeeded = FTSController.upgradeFTSTableNeeded(this);

				if(isMigrationNeeded)
					new FTSMigrationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			findViewById(R.id.qr_filter_fab).setOnClickListener(new View.OnClickListener()   {
				@Override
				public void onClick(View v) {
					handleQRFilter();
				}
			});

			findViewById(R.id.beacon_filter_fab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//Scan for nearby beacons
					handleBeaconsFilter();
				}
			});
			// Returning true consumes the long press, so the click listener does not also start a
			// normal beacon scan.
			findViewById(R.id.beacon_filter_fab).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					//Associate a nearby beacon with a content
					mBeaconAssociationRunning = true;
					BeaconsAssociation.startBeaconAssociation(MobileReplicaActivity.this, MobileReplicaActivity.this, MobileReplicaActivity.this);
					return true;
				}
			});

			findViewById(R.id.speech_fab).setOnClickListener(new View.OnClickListener()   {
				@Override
				public void onClick(View v) {
					// The search mode is set before the permission check, so whichever path
					// reaches the search dialog sees Online in Edicola and Offline elsewhere.
					FTSController.sStatus = isEdicolaCurrentSection() ? FTSController.Status.Online : FTSController.Status.Offline;

					// If permission is missing and a rationale should be shown, a dialog explains
					// first and its OK button requests again. Otherwise the request goes straight
					// out. The answer arrives in onRequestPermissionsResult under
					// MY_PERMISSIONS_RECORD_AUDIO.
					if(ContextCompat.checkSelfPermission(MobileReplicaActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)    {
						if(ActivityCompat.shouldShowRequestPermissionRationale(MobileReplicaActivity.this, Manifest.permission.RECORD_AUDIO))    {
							showPermissionMessageDialog(false);
						}
						else    {
							ActivityCompat.requestPermissions(MobileReplicaActivity.this, new String[] { Manifest.permission.RECORD_AUDIO }, MY_PERMISSIONS_RECORD_AUDIO);
						}
					}
					else    {
						launchAndroidVoiceRecognizer();
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Replaces the synchronized list from the field initializer with a plain ArrayList. The
		// callbacks below add to it, iterate it and remove from it.
		mCollectionDownloadQueue = new ArrayList<DownloadCollectionTask>();

		// Parallel arrays: flag i decides whether permission i is requested. Both calendar
		// permissions depend on the maintenance flag. The answer comes back with code 15964, which
		// falls through to the default branch of onRequestPermissionsResult.
		String[] permissions = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
		boolean[] requestFlags = { getResources().getBoolean(R.bool.ask_for_phone_state_permission), getResources().getBoolean(R.bool.enable_maintenance_behavior), getResources().getBoolean(R.bool.enable_maintenance_behavior) };
		PermissionsController.requestIfNeeded(this, permissions, requestFlags, 15964);

		//Open tutorial if required
		if(getResources().getBoolean(R.bool.show_tutorial) && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.tutorial_show_key), false))    {
			// The tutorial opens until its preference key is true. On phones it is drawn without a
			// frame in the MY_DIALOG style, and on tablets it keeps the default dialog frame.
			final boolean isItTablet = Common.isTablet(this);
			FragmentManager fm = getSupportFragmentManager();
			DialogFragment tutorial = TutorialDialogFragment.newInstance(isItTablet);
			if(!isItTablet)
				tutorial.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MY_DIALOG);

			tutorial.show(fm, "TutorialDialog");
		}
	}

	/**
	 * Request code for the RECORD_AUDIO permission, used by the speech button and the rationale
	 * dialog and matched in onRequestPermissionsResult.
	 */
	private final int MY_PERMISSIONS_RECORD_AUDIO = 58468;

	/**
	 * Starts the system speech recognizer with the free-form model. The recognized text returns in
	 * onActivityResult under RECORD_AUDIO_PERMISSIONS_REQUEST_CODE, and the first match opens the
	 * search dialog.
	 */
	private void launchAndroidVoiceRecognizer() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, MRConstants.RECORD_AUDIO_PERMISSIONS_REQUEST_CODE);
	}

	/**
	 * Builds the drawer, then picks the default section. The order checkbox and the area and
	 * language checkboxes are synced 500 ms later, once the section rows exist.
	 */
	private void initDrawer(boolean shouldBlockUi)    {
		initDrawerLayout();
		selectDefaultSection(shouldBlockUi);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Edicola's saved order is highlighted first. handleFragmentsNavigation switches
				// to mLibraryLastOrder when Scaffale is shown.
				if (getResources().getBoolean(R.bool.handle_order_by))    {
					highlightCorrectOrder(DataHolder.currentOrder);
				}

				// Handle filters section
				DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, AreaCategoryController.getSavedArea(MobileReplicaActivity.this), SECTIONS_TAG_AREAS);
				DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, LanguageController.getSavedLanguage(MobileReplicaActivity.this), SECTIONS_TAG_LANGUAGE);
			}
		}, 500);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{try
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			// Code 2 is the one onCheckCoarseLocationPermission uses for the location request.
			// When it is granted, the scan or ranging that needed it is resumed.
			case 2:
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						if (getResources().getBoolean(R.bool.support_beacon_filter)) {
							// In filter mode a one-off scan runs. If startScan reports no beacon,
							// the user is told and the scanner is stopped and unbound at once,
							// because no callback will do it.
							final boolean isBeaconFound = BeaconsManager.startScan(this, this);
							if (!isBeaconFound) {
								new MobileReplicaDialog(this, getString(R.string.beacon_not_found)).show();

								//Detection doesn't work. Release resources
								BeaconsManager.stopScan();
								BeaconsManager.sBeaconManager.unbind(this);
							}
						} else
							initBeacon();
					}
					else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
					{
						// On denial, the only way forward is the app's settings page.
						// mDirectToSettings makes onResume retry the scan or initBeacon when the
						// user comes back.
						new androidx.appcompat.app.AlertDialog.Builder(this)
								.setTitle(R.string.permission_request)
								.setMessage(R.string.location_permission_denied_msg)
								.setPositiveButton(R.string.modify_permission, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										mDirectToSettings = true;
										Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
										settings.addCategory(Intent.CATEGORY_DEFAULT);
										settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(settings);
									}
								}).setCancelable(false).show();
					}
				}
				break;
			case MY_PERMISSIONS_RECORD_AUDIO: {
				// An empty result array means the request was cancelled. That case is treated as a
				// denial and leads to the settings dialog.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					launchAndroidVoiceRecognizer();
				} else {
					showPermissionMessageDialog(true);
				}
				break;
			}

			default:
				// Any other code, including the one used in onCreate, goes to
				// PermissionsController. The framework handler is called only when the controller
				// reports that it ignored the result.
				if (PermissionsController.onRequestPermissionsResultIgnored(this, requestCode, permissions, grantResults)) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
		}
	} catch (Exception e)
	{
		e.printStackTrace();
	}
	}

	/**
	 * With directToSettings false (a rationale before the first request), OK asks for the
	 * permission again. With true (after a denial), OK opens this app's system settings page in a
	 * new task.
	 */
	private void showPermissionMessageDialog(final boolean directToSettings) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.permission_request)
				.setMessage(R.string.audio_permission_request_message)
				.setPositiveButton(directToSettings ? R.string.modify_permission : android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if(directToSettings) {
							Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
							settings.addCategory(Intent.CATEGORY_DEFAULT);
							settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(settings);
						}
						else    {
							ActivityCompat.requestPermissions(MobileReplicaActivity.this, new String[] { Manifest.permission.RECORD_AUDIO }, MY_PERMISSIONS_RECORD_AUDIO);
						}
					}
				}).setCancelable(false).show();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)    {
		super.onPostCreate(savedInstanceState);

		// Syncs the hamburger or arrow icon with the drawer state after a restore. The check
		// matters because a failure inside onCreate's try could leave the toggle unset.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	protected void onNewIntent(Intent intent)    {
		super.onNewIntent(intent);

		// A deep link delivered to the running activity is handled at once. onStart handles the
		// one the activity was launched with.
		if(intent.getData() != null)
			onDeepLink(intent.getData());
	}

	@Override
	protected void onStart()    {
		// Runs before super.onStart so that after 30 or more minutes away the relaunch is
		// requested before this start goes on.
		checkSessionState();
		super.onStart();

		Intent intent = getIntent();
		if(intent != null && intent.getData() != null)
		{
			onDeepLink(intent.getData());
			// The data is cleared after handling, so the same link is not processed again on the
			// next onStart of this activity.
			intent.setData(null);
		}

		getResources().getBoolean(R.bool.use_easy_tracker);
	}

	@Override
	protected void onPause() {
		//Save start session time
		SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.shared_pref_name), 0).edit();
		editor.putLong("PauseTime", System.currentTimeMillis());
		editor.commit();

		super.onPause();

		// While paused, a bound beacon manager switches to background scan periods. An unbound one
		// is bound again.
		if (getResources().getBoolean(R.bool.ibeacon)) {
			if (beaconManager != null) {
				if (beaconManager.isBound(this))
					beaconManager.setBackgroundMode(true);
				else
					beaconManager.bind(this);
			}
		}
		try   {
			// mNetworkReceiver is registered only for industrial devices in onResume. The try
			// keeps an unregister of a receiver that is not registered from ending onPause.
			if (DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this)) {
				unregisterReceiver(mNetworkReceiver);
			}
		}catch (Exception e)   {
			String s = e.getMessage();
		}
	}

	@Override
	protected void onResume()    {
		super.onResume();

		if (DeviceStatController.isIndustrialDevice(this)) {
			// Both receivers run only on industrial devices. Power and network changes there
			// trigger the automatic issue check.
			registerReceiver(mPowerReceiver, new IntentFilter("POWER_STATUS_CHANGED_ACTION"));
			registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		if (BeaconsManager.isBeaconSupportEnabled(this))
			BeaconsManager.setBeaconsManagerListener(this);

		// Set when a dialog sent the user to location or app settings. Coming back retries the
		// beacon scan or ranging that was waiting, then clears the flag so it retries once.
		if(mDirectToSettings)   {
			if (getResources().getBoolean(R.bool.support_beacon_filter))
				BeaconsManager.startScan(this, this);
			else
				initBeacon();

			mDirectToSettings = false;
		}

		if (getResources().getBoolean(R.bool.ibeacon)) {
			if (beaconManager != null) {
				if (beaconManager.isBound(this))
					beaconManager.setBackgroundMode(false);
				else
					beaconManager.bind(this);
			}
		}
		// The thread-pool listener receives detail and cover results while the activity is in the
		// foreground. It is removed in onDestroy.
		EdicolaThreadPoolManager.getInstance().addThreadListener(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
	Log.d("MRWEB", "onActivityResult - MobileReplicaActivity");
	// Routes results by request code: purchases, the Bluetooth enable request (code 1, from
	// onLaunchEnableBluetoothRequest), the QR scanner result parsed by IntentIntegrator, and
	// everything else to the Edicola fragment or speech search.
	if(requestCode == 12575)   {
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
	}
	else if (requestCode == 1) {
		if (resultCode == RESULT_OK) {
			if (getResources().getBoolean(R.bool.support_beacon_filter))
				BeaconsManager.startScan(this, this);
			else
				initBeacon();
		} else {
			Toast.makeText(this, R.string.bluetooth_enable_denied, Toast.LENGTH_SHORT).show();
		}
	}
	else if (requestCode == 49374)
		 {
	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	if (scanResult != null) {
	// The scanner returns null contents when nothing was read, and the user is told so. Otherwise
	// the text goes to the listener registered in handleQRFilter.
	if (scanResult.getContents() == null) {
	Toast.makeText(this, R.string.qr_scan_timeout, Toast.LENGTH_SHORT).show();
	} else {
	Callbacks.onQRCodeDetected(scanResult.getContents());
	}
	}
		 }
	else {
		// Because && binds tighter than ||, code 11111 always goes to the first fragment. Any
		// other code except the speech code goes there only when the first fragment is an
		// EdicolaFragment.
		if (requestCode == 11111
				|| requestCode != MRConstants.RECORD_AUDIO_PERMISSIONS_REQUEST_CODE && getSupportFragmentManager().getFragments().get(0) instanceof EdicolaFragment)  {
			((EdicolaFragment) getSupportFragmentManager().getFragments().get(0)).onActivityResult(requestCode, resultCode, data);
		}

		else if(requestCode == MRConstants.RECORD_AUDIO_PERMISSIONS_REQUEST_CODE && resultCode == RESULT_OK) {
			// The recognizer orders matches by confidence, so index 0 is the best guess. It is
			// passed to SearchDialogFragment through the AUDIO_SEARCH_MODE argument.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String recognizedText = matches.get(0);

			FragmentManager fragmentManager = getSupportFragmentManager();
			mSearchDialogFragment = new SearchDialogFragment();
			Bundle args = new Bundle();
			args.putString("AUDIO_SEARCH_MODE", recognizedText);
			mSearchDialogFragment.setArguments(args);

			//Show search dialog
			if(!Common.isTablet(this))
				mSearchDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar);
			mSearchDialogFragment.show(fragmentManager, "dialog");
		}
	}
	}

	@Override
	protected void onDestroy() {
		getResources().getBoolean(R.bool.use_easy_tracker);

		// The power receiver unregister and the notification clearing share a try, so a failure in
		// the first skips cancelAll.
		try {
			if (DeviceStatController.isIndustrialDevice(this))
				unregisterReceiver(mPowerReceiver);

			NotificationManager mNotificationManager	= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancelAll();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Notifiers are removed before unbinding so no ranging callback can reach this destroyed
		// activity.
		if (getResources().getBoolean(R.bool.ibeacon)) {
			if (beaconManager != null) {
				beaconManager.removeAllMonitorNotifiers();
				beaconManager.removeAllRangeNotifiers();
				beaconManager.unbind(this);
			}
		}
		try {
			if (beaconStateChanged != null)
				unregisterReceiver(beaconStateChanged);
		}catch (Exception e) {
			e.getMessage();
		}
		EdicolaThreadPoolManager.getInstance().removeThreadListener(this);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Hardware Enter advances whichever tutorial overlay is active by clicking its button. The
		// order sets the priority: the Edicola showcase, then the main tour, then the Scaffale or
		// bookmarks fragment showcase.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			if(mEdicolaShowCase != null && mEdicolaShowCase.isShowing() && mEdicolaShowCase.getButton() != null)
			{
				mEdicolaShowCase.getButton().performClick();
				return true;
			}
			if (isMainCaseViewShown() && mMainShowCaseView.getButton() != null)
			{
				mMainShowCaseView.getButton().performClick();
				return true;
			}

			if(isLibraryCurrentSection())    {
				ScaffaleFragment scaffaleFragment = (ScaffaleFragment) mCurrentSection.getTargetFragment();
				if(scaffaleFragment != null && scaffaleFragment.isShowCaseActive())   {
					if(scaffaleFragment.performShowCaseClick())
						return true;
				}
			}

			if(isFavoritesCurrentSection())    {
				BookmarksNotesFragment favoritesFragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
				if(favoritesFragment != null && favoritesFragment.isShowCaseActive())   {
					if(favoritesFragment.performShowCaseClick())
						return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// The Edicola showcase is hidden and rebuilt 150 ms later, so it is laid out again for the
		// new orientation.
		if(mEdicolaShowCase != null && mEdicolaShowCase.isShown())
		{
			mEdicolaShowCase.hide();

			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showEdicolaCaseView();
				}
			}, 150);
		}

		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);

		if (mDrawer != null)
		{
			// The drawer is resized only after the next layout pass, when getWidth returns the new
			// width. The listener removes itself so it runs once.
			mDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					adjustDrawerLayout(false);
					mDrawer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
		// An open social dialog is closed, the handler is rebuilt, and the dialog is reopened so
		// it fits the new configuration.
		if (getResources().getBoolean(R.bool.show_twitter))
			if(socialHandler != null && socialHandler.isShowing())   {
				socialHandler.closeDialog();
				handleSocial();
				socialHandler.initDialog(this);
			}
	}

	private void onDeepLink(Uri uri)    {
		String uriString = uri.toString();
		String scheme = uri.getScheme();

		// Only bdrive links that contain the configured MSAD finish URL and no privacy path are
		// treated as a login return.
		if(scheme.equals("bdrive") && uriString.contains(getString(R.string.login_url_finish_msad)) && !uriString.contains("privacy"))   {

			// Takes everything after the first username= as the name; for example …?username=abc
			// yields abc. If the text is missing, the result is empty.
			String userName = StringUtils.substringAfter(uriString, "username=");

			MSADUserController.onMSADLoginReceived(this, userName, getPackageName(), isLoggedIn -> {
				if(isLoggedIn)   {
					//Update user name
					((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, DataHolder.mUser));
				}
				else   {
					((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.no_user_text));
				}

				//Inform the system that login status changed and required updates
				onLoginStatusChanged(isLoggedIn);
			});
		}
	}

	/**
	 * Sizes the header to a 16:9 strip and places the bottom sections. Example at density 2 with a
	 * 640 px drawer: the header is 640·9/16 = 360 px, plus 48 px on Lollipop and later, so 408.
	 * The divider is 32+1 px, and one bottom section adds 96 px, giving 537 px plus the section
	 * list's height to compare with the screen height.
	 */
	private void adjustDrawerLayout(boolean shouldBlockUi) {
		int drawerWidth = mDrawer.getWidth();
		float scale = getResources().getDisplayMetrics().density;

		int imageHeight = drawerWidth * 9 / 16;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Statusbar is always translucent on Lollipop and up
			imageHeight += (int) (24 * scale);
		}

		RelativeLayout.LayoutParams lm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight);
		mUsercover.setLayoutParams(lm);

		int sectionHeight = mDrawerSections.getHeight();
		float bottomHeight = 48 * scale * mBottomSectionList.size();
		// User_Login item height
		int userLogin = imageHeight;
		float lineHeight = 16 * scale;

		int totalHeight = (int) (lineHeight + 1 + userLogin + sectionHeight + bottomHeight);

		View v = new View(this);
		v.setBackgroundColor(Color.parseColor("#e0e0e0"));

		// When shouldBlockUi is true (the first layout after the drawer is built), the bottom rows
		// are appended in either branch. Later calls re-append only when the children they check
		// for show the layout is not already in place.
		if (totalHeight >= Common.getScreenHeight(this))    {
			if(shouldBlockUi)
				handleBottomSections(v);
			else if(mBottomSections.getChildCount() > 0) {
				mBottomSections.removeAllViews();
				handleBottomSections(v);
			}
		}
		else    {
			if(shouldBlockUi)
				handleBottomSections(v);
			else if(mBottomSections.getChildCount() == 0)   {
				// The last two children are the divider and the one bottom section that
				// handleBottomSections appended. They are removed so the append below does not
				// duplicate them.
				mDrawerSections.removeViewAt(mDrawerSections.getChildCount() - 1);
				mDrawerSections.removeViewAt(mDrawerSections.getChildCount() - 1);
				handleBottomSections(v);
			}
		}
	}

	/**
	 * Appends a 1 px divider with 8 dp margins, then every bottom section at a height of 48 dp, to
	 * the main section list.
	 */
	private void handleBottomSections(View v) {
		try   {
			float scale = getResources().getDisplayMetrics().density;

			// Add divider
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			int vertical = (int) (8 * scale);
			lp.setMargins(0, vertical, 0, vertical);
			mDrawerSections.addView(v, lp);

			// Add bottom sections
			for (MaterialDrawerSection mds : mBottomSectionList)
			{
				int height = (int) (48 * scale);
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				mDrawerSections.addView(mds.getView(), lp);
			}
		}
		catch (Exception e){
			String s = e.getMessage();
		}
	}

	/**
	 * The title is written into the toolbar's own title TextView, not the action bar title, so
	 * every setTitle call in this class goes through here.
	 */
	@Override
	public void setTitle(CharSequence title)    {
		((TextView) MobileReplicaActivity.mToolbar.findViewById(R.id.title)).setText(title);
	}

	/**
	 * Static flag with public accessors, readable by code that has no reference to this activity.
	 */
	private static boolean	shouldResetScaffale;

	public static boolean isShouldResetScaffale() {
		return shouldResetScaffale;
	}

	public static void setShouldResetScaffale(boolean shouldResetScaffale) {
		MobileReplicaActivity.shouldResetScaffale = shouldResetScaffale;
	}

	@Override // Inflate the menu; this adds items to the action bar if it is present.
	public boolean onCreateOptionsMenu(Menu menu)   {
		getMenuInflater().inflate(R.menu.digital_replica_menu, menu);

		// The menu is kept so toggleDrawerIndicator, isCurrentFragmentChild and updateBeaconIcon
		// can change items outside the menu callbacks. Until this runs it is null.
		this.menu = menu;

		// mutate gives each icon its own drawable state, so the tint does not spread to other uses
		// of the same resource.
		if(isLibraryCurrentSection())
			menu.findItem(R.id.sync_btn).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.sync_mode_availability_status).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);

		// The language item gets a custom action view only in Edicola. onPrepareOptionsPanel later
		// fills that view with a globe or a flag.
		if(getResources().getBoolean(R.bool.support_multi_language_docs))
			if (isEdicolaCurrentSection())
				this.menu.findItem(R.id.language_filter_item).setActionView(R.layout.menu_item_icon);

		menu.findItem(R.id.category_filter_item).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.qr_filter_item).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.beacon_filter_item).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
		menu.findItem(R.id.maintenance_item).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);

		//Customize FTS search menu item
		final MenuItem ftsSearchItem = menu.findItem(R.id.fts_search);
		ftsSearchItem.getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
		ftsSearchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Each tap rebuilds the search dialog with the mode for the current section. On
				// phones it is full-screen and without a title bar.
				FTSController.sStatus = isEdicolaCurrentSection() ? FTSController.Status.Online : FTSController.Status.Offline;

				mSearchDialogFragment = new SearchDialogFragment();

				//Show search dialog
				if(!Common.isTablet(MobileReplicaActivity.this))
					mSearchDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar);
				mSearchDialogFragment.show(getSupportFragmentManager(), "search_dialog");
				return false;
			}
		});

		// Customize SearchView
		final MenuItem menuItem = menu.findItem(R.id.fav_search);
		searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setSubmitButtonEnabled(true);

		int hint;
		// The hint depends only on whether search goes through the server or runs as local
		// full-text search.
		if(getResources().getBoolean(R.bool.enable_search_with_server))   {
			hint = R.string.search;
		}
		else   {
			hint = R.string.search_full_text;
		}
		searchView.setQueryHint(getString(hint));

		// The submit listener is attached only for server search in Edicola's first level.
		// invalidateOptionsMenu rebuilds the menu, so this condition is checked again after each
		// section change.
		if(getResources().getBoolean(R.bool.enable_search_with_server) && isEdicolaCurrentSection() && !isCurrentFragmentChild()) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(final String query) {
					// showCloseSearch makes the menu show the close-search item in place of the
					// search field until the search is closed.
					DataHolder.showCloseSearch = true;

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

					// The search runs 100 ms later, after the keyboard is hidden. The query is
					// URL-encoded as UTF-8, so "a b" is sent as "a+b". If encoding fails, the raw
					// text is used.
					new Handler().postDelayed(new Runnable()   {
						@Override
						public void run() {
							String encodedQuery = query;
							try   {
								encodedQuery = URLEncoder.encode(query, "UTF-8");
							}
							catch (UnsupportedEncodingException ex)   {
								ex.printStackTrace();
							}
							DataHolder.isSearchingWithCall = true;
							((EdicolaFragment)mCurrentSection.getTargetFragment()).handleSearch(encodedQuery);
						}}, 100);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});

			// Closing the search view only clears the flag. Results are reset by
			// closeSearchAction.
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					DataHolder.showCloseSearch = false;
					return false;
				}
			});
		}
		return true;
	}

	/**
	 * Runs before each display of the options panel and decides which items are visible from the
	 * current section, the build flags and DataHolder state. Any exception is printed, and the
	 * panel is still shown because the method returns true.
	 */
	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu)
	{
		try
		{
			if (getResources().getBoolean(R.bool.support_multi_language_docs)) {
				// The language filter shows only in Edicola, when no reload is pending and the
				// build has no category filter. If the build has a category filter, the next
				// branch shows it in Edicola or Scaffale instead.
				if (isEdicolaCurrentSection() && !DataHolder.mShouldReloadEdicola && !getResources().getBoolean(R.bool.category_filter)) {
					MenuItem languageItem = menu.findItem(R.id.language_filter_item);
					menu.findItem(R.id.category_filter_item).setVisible(false);
					languageItem.setVisible(true);

					SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_pref_name), 0);
					// A missing COUNTRY_FILTER falls back to "all", which shows the globe. Any
					// other id shows its flag, but only if the image file decodes.
					String countryID = prefs.getString(
							"COUNTRY_FILTER", "all");

					if (countryID.equals("all")) {
						((ImageView) languageItem.getActionView()).setImageResource(R.drawable.ic_globe);
					} else {
						String imgPath = LanguageController.getLangImageName(this, countryID, true);
						Bitmap b = BitmapFactory.decodeFile(imgPath);

						if (b != null)
							((ImageView) languageItem.getActionView()).setImageBitmap(b);
					}


					languageItem.getActionView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loadLanguagesProperties(v);
						}
					});
				} else if ((isEdicolaCurrentSection() || isLibraryCurrentSection()) && (!DataHolder.mShouldReloadEdicola || DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this)) && getResources().getBoolean(R.bool.category_filter)) {
					MenuItem categoryItem = menu.findItem(R.id.category_filter_item);
					categoryItem.setVisible(true);
					menu.findItem(R.id.language_filter_item).setVisible(false);
				} else {
					MenuItem languageItem = menu.findItem(R.id.language_filter_item);
					languageItem.setVisible(false);

					MenuItem categotyItem = menu.findItem(R.id.category_filter_item);
					categotyItem.setVisible(false);
				}
			} else {
				MenuItem languageItem = menu.findItem(R.id.language_filter_item);
				languageItem.setVisible(false);

				MenuItem categotyItem = menu.findItem(R.id.category_filter_item);
				categotyItem.setVisible(false);
			}

			// The progress spinner replaces the refresh item only while CheckIssuesTask is running
			// in Scaffale with a connected industrial device.
			if (isLibraryCurrentSection() && SettingsController.isIndustrialDeviceConnected(this, MobileReplicaController.enableWiFiSync) && showSpinner)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				menu.findItem(R.id.refresh)
						.setVisible(true)
						.setActionView(inflater.inflate(R.layout.progress, null));
			}
			else
			{
				menu.findItem(R.id.refresh)
						.setVisible(false)
						.setActionView(null);
			}

			// The sync controls need Scaffale, a logged-in user and a connected industrial device.
			// Outside that case maintenance shows only in Edicola with a user, and only if the
			// build enables it.
			if (isLibraryCurrentSection() && StringUtils.isNotEmpty(DataHolder.mUser) && SettingsController.isIndustrialDeviceConnected(this, MobileReplicaController.enableWiFiSync))
			{
				MenuItem btnSync = menu.findItem(R.id.sync_btn);
				MenuItem lastSyncDateLabel = menu.findItem(R.id.last_sync_date);
				btnSync.setVisible(true);
				menu.findItem(R.id.sync_mode_availability_status).setVisible(true);
				menu.findItem(R.id.maintenance_item).setVisible(getResources().getBoolean(R.bool.enable_maintenance_behavior));
				lastSyncDateLabel.setVisible(true);

				SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
				SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_pref_name), 0);
				long lastSync = prefs.getLong(getString(R.string.last_sync_date_pref_key), 0);
				// A stored 0 means no sync has finished. Otherwise the label adds a line break and
				// the date, for example "…\n05/03/2021 14:07:09" in dd/MM/yyyy HH:mm:ss.
				lastSyncDateLabel.setTitle(lastSync == 0 ?
						getString(R.string.sync_not_completed) :
						getString(R.string.last_sync_date) + '\n' + dateFormat.format(new Date(lastSync)).trim());

				// The icon reflects the sync route: the server address takes precedence, then a
				// responding cloud URL, otherwise the no-network icon. The tint is applied again
				// because setIcon installs a fresh drawable.
				if(DataHolder.sUseServerAddress)   {
					menu.findItem(R.id.sync_mode_availability_status).setIcon(R.drawable.ic_network_plug);
				}
				else   {
					if(DataHolder.sCloudUrlIsResponding)    {
						menu.findItem(R.id.sync_mode_availability_status).setIcon(R.drawable.ic_cloud);
					}
					else   {
						menu.findItem(R.id.sync_mode_availability_status).setIcon(R.drawable.ic_clear_network);
					}
				}
				menu.findItem(R.id.sync_mode_availability_status).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
			}
			else
			{
				MenuItem btnSync = menu.findItem(R.id.sync_btn);
				MenuItem lastSyncDateLabel = menu.findItem(R.id.last_sync_date);
				btnSync.setVisible(false);
				lastSyncDateLabel.setVisible(false);
				menu.findItem(R.id.sync_mode_availability_status).setVisible(false);
				menu.findItem(R.id.maintenance_item).setVisible(isEdicolaCurrentSection() && StringUtils.isNotEmpty(DataHolder.mUser) && getResources().getBoolean(R.bool.enable_maintenance_behavior));
			}

			// By precedence this reads (Edicola and online FTS) or Scaffale, so Scaffale always
			// gets the item when the menu flag is on.
			if(getResources().getBoolean(R.bool.enable_fts_search_menu))
				menu.findItem(R.id.fts_search).setVisible(isEdicolaCurrentSection() && getResources().getBoolean(R.bool.enable_online_fts) || isLibraryCurrentSection());

			if(getResources().getBoolean(R.bool.enable_search_with_server)) {
				if (isLibraryCurrentSection() || isCurrentFragmentChild())
					menu.findItem(R.id.fav_search).setVisible(false);
				else {
					menu.findItem(R.id.fav_search).setVisible(true);
					// While a server search is active, the close item replaces the search field,
					// and its handler runs closeSearchAction after 150 ms.
					if(DataHolder.showCloseSearch)   {
						menu.findItem(R.id.fav_search).setVisible(false);

						MenuItem closeSearchItem = menu.findItem(R.id.close_search);
						closeSearchItem.setVisible(true);
						closeSearchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										closeSearchAction();
									}
								}, 150);
								return false;
							}
						});
					}
				}
			}

			//Handle QR Filter menu option
			MenuItem qrCodeMenu = menu.findItem(R.id.qr_filter_item);
			qrCodeMenu.setVisible(getResources().getBoolean(R.bool.support_qr_filter) && (isEdicolaCurrentSection() || isLibraryCurrentSection()) && !getResources().getBoolean(R.bool.is_phone));

			//Handle beacon menu option
			MenuItem beaconMenu = menu.findItem(R.id.beacon_filter_item);
			// The tablet version of the beacon filter: visible in Edicola's first level or in an
			// active Scaffale, but never on phones, which use the floating button.
			beaconMenu.setVisible(BeaconsManager.isBeaconSupportEnabled(this) &&
					(isEdicolaCurrentSection() &&
							((EdicolaFragment)mCurrentSection.getTargetFragment()).firstLevel ||
							(isLibraryCurrentSection() && ((ScaffaleFragment)mCurrentSection.getTargetFragment()).isScaffaleActive())) && !getResources().getBoolean(R.bool.is_phone));
			// An empty sBeaconId shows the start-scan icon, and a set id shows the remove icon.
			updateBeaconIcon(StringUtils.isEmpty(DataHolder.sBeaconId));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * A null search term makes Edicola drop the search results. The flag is cleared so the search
	 * field comes back on the next menu refresh.
	 */
	public void closeSearchAction()   {
		EdicolaFragment ef = (EdicolaFragment)mCurrentSection.getTargetFragment();
		ef.handleSearch(null);
		DataHolder.showCloseSearch = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// On a child level the drawer toggle is skipped, so the home arrow reaches the back
		// handler below instead of opening the drawer.
		if (!isCurrentFragmentChild() && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		int id = item.getItemId();
		if (id == android.R.id.home) {
			mToolbarToggleListener.onClick(null);
			return true;
		}
		else if(id == R.id.category_filter_item) {
			final String savedCategory = AreaCategoryController.getSavedCategory(this);

			// The categories are loaded on first use. false selects categories rather than areas,
			// matching the true used in initAreaSection.
			if(AreaCategoryController.sCategoriesMap == null || AreaCategoryController.sCategoriesMap.size() == 0) {
				AreaCategoryController.loadAreaCategory(this, false);
			}

			CategoryFilterPresenter.loadCategoryFilters(this, findViewById(R.id.category_filter_item), AreaCategoryController.sCategoriesMap, savedCategory, new CategoryFilterPresenter.OnCategoryItemClickListener() {
				@Override
				public void onCategoryItemClick(String categoryName) {
					// A category that is already selected, or an Edicola that is downloading or
					// refreshing, is ignored. Otherwise an active beacon filter is cleared first
					// so the two filters do not stack.
					if(!categoryName.equals(AreaCategoryController.getSavedCategory(MobileReplicaActivity.this)) && !stopFilterAction()) {
						//Reset searches (QR and Beacons)
						if(StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
							DataHolder.sBeaconId = null;
							updateBeaconIcon(true);
						}
						if (isEdicolaCurrentSection()) {
							EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
							if (ef != null) {
								ef.handleFilters(categoryName, CATEGORIES_FILTER);
							}
						} else if (isLibraryCurrentSection()) {
							ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
							if (sf != null) {
								sf.handleFilters(categoryName, CATEGORIES_FILTER);
							}
						}
					}
				}
			});

			return true;
		}
		else if (id == R.id.sync_btn)
		{
			// Manual sync starts an AutomaticDownloadTask. The field keeps it so mPowerReceiver
			// can cancel it when the charger is unplugged.
			mAutomaticDownloadTask = new AutomaticDownloadTask(MobileReplicaActivity.this);
			mAutomaticDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		else if(id == R.id.qr_filter_item) {
			handleQRFilter();
			return true;
		}
		else if (id == R.id.beacon_filter_item) {
			//Scan for nearby beacons
			handleBeaconsFilter();
			return true;
		}
		else if (id == R.id.maintenance_item) {
			MaintenanceController.launchMaintenancePwa(this);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// While the drawer is open the options menu is emptied. It is rebuilt when the drawer
		// callbacks call invalidateOptionsMenu.
		if (mDrawerLayout.isDrawerOpen(mDrawer))
			menu.clear();

		// Each menu preparation also refreshes the drawer indicator and filter rows for the
		// current level.
		toggleDrawerIndicator();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()	{
		boolean applyCurrentAction = true;
		// An open tour consumes back: the Edicola showcase closes first, otherwise the main tour
		// closes and the screen orientation is unlocked.
		if (isMainCaseViewShown())
		{
			if (mEdicolaShowCase != null && mEdicolaShowCase.isShown())   {
				mEdicolaShowCase.hide();
				return;
			}

			mMainShowCaseView.hide();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			return;
		}

		//In Scaffale, if Action Mode is active, close it
		if(isLibraryCurrentSection())   {
			ScaffaleFragment sf = (ScaffaleFragment)mCurrentSection.getTargetFragment();
			if(sf != null && sf.actionMode != null && sf.isActionModeON)   {
				sf.closeActionMode();
				applyCurrentAction = false;
			}
		}

		if(applyCurrentAction)   {
			//Close tutorial view on back press (if active)
			if (isFavoritesCurrentSection()) {
				BookmarksNotesFragment bnFragment = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
				if (bnFragment != null && bnFragment.isShowCaseActive()) {
					bnFragment.hideShowCase();
					return;
				}
			}

			// Back button force towards first level
			if (!applyBackAction(true)) {
				if (getResources().getBoolean(R.bool.enable_inapp_purchase))
					PurchaseManager.disposeIap();

				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns true when this press was consumed. With a download running it only warns. Otherwise
	 * it hides a showcase, returns Scaffale or Edicola to their first level, or shows the exit
	 * toast.
	 */
	private boolean applyBackAction(boolean shouldShowMessage){
		if (isLibraryCurrentSection())
		{

			ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
			if (sf != null)
			{
				if(sf.checkDownloadInProgress())
				{
					new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
					return true;
				}

				if(sf.isShowCaseActive())
				{
					sf.hideShowCase();
					return true;
				}

				// An inactive Scaffale is a detail view. Going back reloads the first-level data,
				// restores the title and hamburger, and clears the two QR flags set when a QR code
				// opened content.
				if (!sf.isScaffaleActive())
				{
					sf.prepareScaffaleFragmentData(this, true);
					setTitle(R.string.scaffale_title);
					mDrawerToggle.setDrawerIndicatorEnabled(true);

					PDFUtils.sFilterQRCollection = false;
					PDFUtils.sJumpOpenQRValidation = false;

					return true;
				}
			}
		} else if (isEdicolaCurrentSection()) {
			EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();

			if (ef != null) {
				if(ef.checkDownloadInProgress())
				{
					new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
					return true;
				}

				if (!ef.firstLevel) {
					ef.setImagesToShow(null);
					// reloadOnBack, set by handleLanguageChange, forces a network refresh.
					// Otherwise the first-level list is restored from the backup the controller
					// keeps.
					if (ef.reloadOnBack)
					{
						ef.onRefreshEdicola(false, null);
						ef.reloadOnBack = false;
					}
					else
					{
						DataHolder.mEdicolaProducts = MobileReplicaController.getEdicolaProductsBackup();
						ef.updateDataToShow();
					}
					setTitle(R.string.edicola_title);
					mDrawerToggle.setDrawerIndicatorEnabled(true);
					return true;
				}
			}
		}

		// Example with an interval of 2000 ms: a press at t=10000 shows the toast and records the
		// time. A press at t=11500 fails 10000 < 9500, so it cancels the toast and returns false.
		// A press at t=13000 would show the toast again.
		if (shouldShowMessage && lastBackPressTime < System.currentTimeMillis() - MRConstants.BACK_BUTTON_PRESS_INTERVAL) {
			closeToast = Toast.makeText(this, R.string.close_app_message,Toast.LENGTH_LONG);
			closeToast.show();
			lastBackPressTime = System.currentTimeMillis();
			return true;
		}

		if (closeToast != null) {
			closeToast.cancel();
		}
		return false;
	}

	/**
	 * Relaunches the app task when 30 or more minutes passed since the last onPause. Example:
	 * PauseTime 45 minutes old gives 45 and a relaunch. With no PauseTime stored, the default is
	 * the current time, so the difference is 0.
	 */
	private void checkSessionState()    {
		//Get previous session time
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.shared_pref_name), 0);
		long lastPauseTime = sharedPref.getLong("PauseTime", System.currentTimeMillis());
		long diffTime = System.currentTimeMillis() - lastPauseTime;
		long diffInMinute = TimeUnit.MILLISECONDS.toMinutes(diffTime);

		//If elapsed time is 30 minutes or more, reload the application
		if(diffInMinute >= 30)   {
			Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
			// CLEAR_TASK with NEW_TASK drops the current task, so the launch activity starts
			// fresh.
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mStartActivity);
		}
	}

	/**
	 * Static and shared by the whole process through the static accessors.
	 */
	private static Bundle bundle = new Bundle();

	public static Bundle getBundle() {
		return bundle;
	}

	public static void setBundle(Bundle bundle) {
		MobileReplicaActivity.bundle = bundle;
	}

	// /////////////////////////////////////////////////////////////////
	// //////////////////////// INIT DRAWER LAYOUT /////////////////////
	// /////////////////////////////////////////////////////////////////

	// Init the layout sections
	public void initDrawerLayout()
	{
		// Looks up the drawer views, creates fresh section lists and the drawer toggle, then
		// builds the sections and the login row. onEdicolaReloaded runs this again after clearing
		// the views.
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawer = findViewById(R.id.drawer);
		mDrawerSections = findViewById(R.id.sections);
		mBottomSections = findViewById(R.id.bottom_sections);
		mUsercover = findViewById(R.id.user_cover);
		mUserLoginSec = findViewById(R.id.user_login);

		mSectionList = new LinkedList<MaterialDrawerSection>();
		mBottomSectionList = new LinkedList<MaterialDrawerSection>();

		// Width includes the right side blank space for proper overlay appearance
		DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) mDrawer.getLayoutParams();
		// The width comes from getDrawerWidth and keeps a margin on the right so the content
		// behind stays visible.
		lp.width = getDrawerWidth(getResources());
		mDrawer.setLayoutParams(lp);

		// Both accessibility strings are the same placeholder resource.
		mDrawerToggle = new MaterialActionBarDrawerToggle(this, mDrawerLayout, R.string.nothing, R.string.nothing) {

			@Override
			public void onDrawerClosed(View view)
			{
				invalidateOptionsMenu(); // creates call to
				// onPrepareOptionsMenu()

				setDrawerTouchable(true);
				// Sections are swapped only after the close animation. The queued section's
				// fragment replaces the old section's fragment, then the request is removed so it
				// runs once.
				if (hasRequest())
				{
					MaterialDrawerSection mds = getRequestedSection();
					setFragment((Fragment) mds.getTargetFragment(), mds.getTitle(), (Fragment) mOldSection.getTargetFragment());
					removeRequest();
				}
				mDrawerToggle.syncState();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				invalidateOptionsMenu(); // creates call to
				// onPrepareOptionsMenu()
				// hide the virtual keyboard if present
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// hideSoftInputFromWindow needs a window token. With nothing focused, a temporary
				// view is used as the target.
				View view = getCurrentFocus();
				if (view == null)
				{
					view = new View(getApplicationContext());
				}
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				mDrawerToggle.syncState();
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				toggleDrawerIndicator();
				// On a child level the offset is pinned to 1, so the toggle keeps showing the back
				// arrow while the drawer slides.
				super.onDrawerSlide(drawerView, isCurrentFragmentChild() ? 1 : slideOffset);
			}

			@Override
			public void onDrawerStateChanged(int newState)
			{
				super.onDrawerStateChanged(newState);
			}
		};

		// Toolbar taps while the drawer indicator is disabled (on a child level) go to
		// mToolbarToggleListener.
		mDrawerToggle.setToolbarNavigationClickListener(mToolbarToggleListener);

		mDrawerToggle.syncState();

		mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_left_arrow_2);

		mDrawerLayout.addDrawerListener(mDrawerToggle);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// adjustDrawerLayout needs the measured drawer width, so it waits for the first layout and
		// then removes itself.
		mDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout()
			{
				adjustDrawerLayout(true);
				mDrawer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// Header scale type 0 stretches the image, and any other value crops it to fill.
		mUsercover.setScaleType(getResources()
				.getInteger(R.integer.header_scale_type) == 0 ? ImageView.ScaleType.FIT_XY
				: ImageView.ScaleType.CENTER_CROP);
		mUsercover.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header, null));

		initDrawerSections();
		initUserLoginSection();
	}

	/**
	 * Phones in portrait get the screen width minus 56 dp, and larger screens or landscape get 320
	 * dp. Example: 1080 px wide at density 3 gives 1080−168 = 912 px. At density 2 in landscape
	 * the result is 640 px.
	 */
	public static int getDrawerWidth(Resources resources)
	{
		int drawerMinOnePanelWidth = 600; // if width is smaller than this, drawer should be as wide as a smartphone
		int drawerWidth;
		if (resources.getConfiguration().smallestScreenWidthDp < drawerMinOnePanelWidth && resources.getConfiguration().orientation!= Configuration.ORIENTATION_LANDSCAPE)
			drawerWidth = (int) (resources.getDisplayMetrics().widthPixels - resources.getDisplayMetrics().density * 56); // 56 is the right side blank space for proper default overlay appearance
		else
			drawerWidth = (int) (320 * resources.getDisplayMetrics().density); // hardcoded drawer width
		return drawerWidth;
	}

	// Adds a section to the Drawer Layout
	private MaterialDrawerSection addSection(MaterialDrawerSection mds)
	{
		// The position equals the index the section takes in mSectionList, because it is read
		// before the add. syncSectionsState compares these positions.
		mds.setPosition(mSectionList.size());

		int height = (int) (48 * getResources().getDisplayMetrics().density);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);

		mSectionList.add(mds);
		mDrawerSections.addView(mds.getView(), lp);

		return mds;
	}

	/**
	 * Builds the drawer in a fixed order: content sections, a divisor, order options, area and
	 * language filters, help and info. About goes only into the bottom list. Existing section
	 * objects are reused, so rebuilding keeps the same fragments.
	 */
	private void initDrawerSections()    {
		// Init the listener
		DrawerSectionPresenter.setMaterialSectionListener(mMaterialSectionListener);

		// Industrial devices have no Edicola row, so Scaffale becomes index 0 and takes the
		// Edicola title and home icon.
		boolean isItIndustrialDevice = DeviceStatController.isIndustrialDevice(this);

		// Show Edicola if this is not an industrial device
		if(!isItIndustrialDevice)   {
			if(mEdicolaSection == null) {
				// Edicola - two status buttons (active/unactive)
				mEdicolaFragment = new EdicolaFragment();
				mEdicolaFragment.setEdicolaFragmentListener(this);
				mEdicolaSection = DrawerSectionPresenter.newSectionTwoStates(this, getString(R.string.edicola_title),
						R.drawable.ic_home,
						mEdicolaFragment);
				addSection(mEdicolaSection);
			}
			else    {
				addSection(mEdicolaSection);
			}
		}

		// Library - two status buttons (active/unactive)
		if(mLibrarySection == null) {
			mScaffaleFragment = new ScaffaleFragment();
			mLibrarySection = DrawerSectionPresenter.newSectionTwoStates(this,
					getString(isItIndustrialDevice ? R.string.edicola_title : R.string.scaffale_title),
					isItIndustrialDevice ? R.drawable.ic_home : R.drawable.ic_book,
					mScaffaleFragment);
			addSection(mLibrarySection);
		}
		else    {
			addSection(mLibrarySection);
		}

		if(getResources().getBoolean(R.bool.show_bookmarks_and_notes_section))   {
			if(mFavNoteSection == null) {
				// Bookmarks & Notes - two status buttons (active/unactive)
				mFavNoteSection = DrawerSectionPresenter.newSectionTwoStates(this,
						getString(R.string.show_bookmarks_and_notes),
						R.drawable.ic_bookmark_2,
						new BookmarksNotesFragment());
				addSection(mFavNoteSection);
			}
			else    {
				addSection(mFavNoteSection);
			}

		}

		if(getResources().getBoolean(R.bool.enable_news))   {
			if(mNewsSection == null) {
				// News - two status buttons (active/unactive)
				mNewsFragment = new NewsFragment();
				// When every news item is read, the icon is rebuilt from the plain news image with
				// separate tints for the unselected and selected states, replacing the unread
				// sticker.
				mNewsFragment.setOnNewsInfoUpdateListener(new NewsFragment.OnNewsInfoUpdateListener() {
					@Override
					public void onAllNewsRead() {
						//Removes the sticker
						Drawable drawable = AppCompatResources.getDrawable(MobileReplicaActivity.this, R.drawable.ic_news);
						Drawable unSelectableDrawable = DrawableCompat.wrap(AppCompatResources.getDrawable(MobileReplicaActivity.this, R.drawable.ic_news));
						DrawableCompat.setTint(unSelectableDrawable, getResources().getColor(R.color.drawer_color_filter));
						Drawable selectableDrawable = DrawableCompat.wrap(drawable);
						DrawableCompat.setTint(selectableDrawable, getResources().getColor(R.color.documents_button_color));
						mNewsSection.setIcon(unSelectableDrawable, selectableDrawable);
						mNewsSection.select();
					}
				});
				mNewsSection = DrawerSectionPresenter.newSectionTwoStates(this,
						getString(R.string.news_title),
						R.drawable.ic_news,
						mNewsFragment);
				addSection(mNewsSection);

				// The sticker is shown from stored unread news first, then again if the download
				// task reports new unread items.
				List<News> unreadNewsList = NewsController.getUnreadNews(this);
				if(unreadNewsList != null && unreadNewsList.size() > 0)   {
					if(mNewsSection != null)
						mNewsSection.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.news_sticker_icon, null),
								ResourcesCompat.getDrawable(getResources(), R.drawable.news_sticker_sel_icon, null));
				}

				NewsController.launchDownloadTask(this, new Callbacks.OnDownloadAllNewsListener() {
					@Override
					public void onUnreadNewsReceived(List<News> newsList) {
						if(newsList.size() > 0)   {
							if(mNewsSection != null)
								mNewsSection.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.news_sticker_icon, null),
										ResourcesCompat.getDrawable(getResources(), R.drawable.news_sticker_sel_icon, null));
						}
					}

					@Override
					public void onDisabledNewsReceived(List<News> disabledNewsList) {
					}
				});
			}
			else    {
				addSection(mNewsSection);
			}
		}

		DrawerSectionPresenter.addDivisor(this, mDrawerSections);

		if (getResources().getBoolean(R.bool.handle_order_by))
		{
			// Ordina
			mOrderSection = addSection(DrawerSectionPresenter.newSection(this,
					getString(R.string.menu_ordina), R.drawable.ic_replay_2));

			// The values 4, 5 and 6 become the view tags mOrderSectionListener reads, and
			// highlightCorrectOrder switches on them.
			mCatSubSection = addSection(DrawerSectionPresenter.newSection(this,
					getString(R.string.order_by_category), 4,
					mOrderSectionListener));

			mDateSubSection = addSection(DrawerSectionPresenter.newSection(this,
					getString(R.string.order_by_date), 5,
					mOrderSectionListener));

			mTitleSubSection = addSection(DrawerSectionPresenter.newSection(this,
					getString(R.string.order_by_title), 6,
					mOrderSectionListener));

			// The divisor's id is kept so the whole order block can be hidden on child levels.
			mOrderSectionId = DrawerSectionPresenter.addDivisor(this, mDrawerSections);
		}

		if (getResources().getBoolean(R.bool.enable_filter_by_area))
			initAreaSection();

		if (getResources().getBoolean(R.bool.enable_filter_by_language))
			initLanguageSection();

		// Help section
		mGuideSection = addSection(DrawerSectionPresenter.newSectionTwoStates(this,
				getString(R.string.help),
				R.drawable.ic_lifebelt,
				mGuideSectionListener));

		// Setup settings intent
		mInforSection = addSection(DrawerSectionPresenter.newSection(this,
				getString(R.string.info), R.drawable.ic_info_point,
				new Intent(getString(R.string.settings_activity_action))));

		// About item
		Intent intent = new Intent(
				getString(R.string.html_activity_action));

		// The About page uses the Italian URL when the device language is it, and the English one
		// otherwise.
		intent.putExtra(
				"ContentUrl",
				Locale.getDefault().getLanguage().equalsIgnoreCase("it") ? MRConstants.ABOUT_US_IT
						: MRConstants.ABOUT_US_EN);
		intent.putExtra("Title", getString(R.string.about));

		MaterialDrawerSection ds = DrawerSectionPresenter.newSection(
				this,
				getString(R.string.about),
				R.drawable.about,
				R.drawable.about, intent);
		// Bottom positions start at 10000, so they never equal a main-list position in
		// syncSectionsState.
		ds.setPosition(mBottomSectionList.size() + 10000);
		mBottomSectionList.add(ds);
	}

	private void initAreaSection()    {
		// Load areas from file if null
		if(AreaCategoryController.sAreasMap == null || AreaCategoryController.sAreasMap.size() == 0)   {
			// true loads areas rather than categories. If the map is still empty afterwards, the
			// area block is not added at all.
			AreaCategoryController.loadAreaCategory(this, true);  // true to load areas
		}

		if(AreaCategoryController.sAreasMap != null && AreaCategoryController.sAreasMap.size() > 0)   {
			// Add section name
			addSection(DrawerSectionPresenter.newSection(this,
					getString(R.string.area), R.drawable.ic_layers, R.drawable.ic_layers, ContextCompat.getColor(this, R.color.drawer_color_filter),
					"TAG"));

			// Each area row is tagged AREAS plus its key, for example AREASnorth. The area
			// listener and DrawerSectionPresenter recover the key by removing that prefix.
			for (Map.Entry<String, String> entry : AreaCategoryController.sAreasMap.entrySet())   {
				addSection(DrawerSectionPresenter.newSection(this,
						entry.getValue(), SECTIONS_TAG_AREAS + entry.getKey(), mAreaSectionListener));
			}

			mAreaSectionId = DrawerSectionPresenter.addDivisor(this, mDrawerSections);
		}
	}

	private void initLanguageSection() {
		// Load languages from file if null
		if(LanguageController.sLanguagesMap == null || LanguageController.sLanguagesMap.size() == 0)   {
			LanguageController.loadLanguages(this);
		}

		if(LanguageController.sLanguagesMap != null && LanguageController.sLanguagesMap.size() > 0) {
			// Add section name
			addSection(DrawerSectionPresenter.newSection(this,
					getString(R.string.language), R.drawable.ic_globe, R.drawable.ic_globe, ContextCompat.getColor(this, R.color.drawer_color_filter),
					"TAG"));

			for (Map.Entry<String, String> entry : LanguageController.sLanguagesMap.entrySet()) {
				String flagPath = LanguageController.getLangImageName(this, entry.getKey(), true);
				Bitmap flagBmp = null;
				// A language with no flag image, or one that does not decode, gets a row without
				// an icon.
				if (!flagPath.isEmpty())
					flagBmp = BitmapFactory
							.decodeFile(flagPath);

				if (flagBmp != null) {
					addSection(DrawerSectionPresenter.newSection(this,
							entry.getValue(), SECTIONS_TAG_LANGUAGE + entry.getKey(), mLangSectionListener, flagBmp));
				} else {
					addSection(DrawerSectionPresenter.newSection(this,
							entry.getValue(), SECTIONS_TAG_LANGUAGE + entry.getKey(), mLangSectionListener));
				}
			}

			mLangSectionId = DrawerSectionPresenter.addDivisor(this, mDrawerSections);
		}
	}

	/**
	 * Offers a restart. OK schedules the launch activity 100 ms ahead through AlarmManager and
	 * then ends the process, so the alarm relaunches the app. Cancel only refreshes the current
	 * section's data.
	 */
	public void doRestart() {
		try {
			TextView restartMessage = new TextView(this);
			restartMessage.setText(R.string.message_restart);

			final Context context =  this;
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setTitle(R.string.permission_request)
					.setMessage(R.string.message_restart)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							if (context != null){
								PackageManager packageManager = context.getPackageManager();
								if (packageManager != null) {
									Intent mStartActivity = packageManager.getLaunchIntentForPackage(context.getPackageName());
									if (mStartActivity != null) {
										mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										int mPendingIntentId = 223344;
										// FLAG_CANCEL_CURRENT replaces any earlier pending intent
										// with the same request code, so only this restart stays
										// scheduled.
										PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
										AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
										mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
										System.exit(0);
									}
									else {
										String tag = "RESTART";
										Log.e(tag, "Was not able to restart application, mStartActivity null");
									}
								}
								else {
									String tag = "RESTART";
									Log.e(tag, "Was not able to restart application, PM null");
								}
							}
							else {
								String tag = "RESTART";
								Log.e(tag, "Was not able to restart application, Context null");
							}
						}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refreshEdicolaScaffale();
					dialog.dismiss();
				}
			}).show();

		} catch (Exception ex) {
			String tag = "RESTART";
			Log.e(tag, "Was not able to restart application");
		}
	}

	private void showHideOrderSection(boolean show)
	{
		try
		{
			// All four order rows and their divisor are shown or hidden together. An exception,
			// for example from an id that was never added, is swallowed.
			if (getResources().getBoolean(R.bool.handle_order_by))    {
				if (show)    {
					mOrderSection.getView().setVisibility(View.VISIBLE);
					mCatSubSection.getView().setVisibility(View.VISIBLE);
					mDateSubSection.getView().setVisibility(View.VISIBLE);
					mTitleSubSection.getView().setVisibility(View.VISIBLE);
					mDrawerLayout.findViewById(mOrderSectionId).setVisibility(View.VISIBLE);
				}
				else {
					mOrderSection.getView().setVisibility(View.GONE);
					mCatSubSection.getView().setVisibility(View.GONE);
					mDateSubSection.getView().setVisibility(View.GONE);
					mTitleSubSection.getView().setVisibility(View.GONE);
					mDrawerLayout.findViewById(mOrderSectionId).setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e) {
			String s = e.getMessage();
		}

	}

	/**
	 * The Edicola showcase has no target and is built only when the fragment says it can show one.
	 * Building it displays it.
	 */
	private void showEdicolaCaseView()  {
		EdicolaFragment ef = (EdicolaFragment)mCurrentSection.getTargetFragment();
		if(ef != null && ef.canShowCaseView())    {
			mEdicolaShowCase = new ShowcaseView.Builder(MobileReplicaActivity.this)
					.setStyle(R.style.MRShowcaseTheme)
					.setTarget(Target.NONE)
					.setContentTitle(R.string.case_edicola_title)
					.setContentText(R.string.case_edicola_message)
					.build();
		}
	}

	/**
	 * Drawer rows are disabled while a section change is pending, so a second tap cannot queue
	 * another request before onDrawerClosed.
	 */
	private void setDrawerTouchable(boolean isTouchable)
	{
		for (MaterialDrawerSection mds : mSectionList)
		{
			mds.setTouchable(isTouchable);
		}
		for (MaterialDrawerSection mds : mBottomSectionList)
		{
			mds.setTouchable(isTouchable);
		}
	}

	/**
	 * Moves the current section to old, makes curr current, and unselects every other row in both
	 * lists by position.
	 */
	private void syncSectionsState(MaterialDrawerSection curr)
	{
		mOldSection = mCurrentSection;
		mCurrentSection = curr;
		int position = curr.getPosition();

		for (MaterialDrawerSection mds : mSectionList)
		{
			if (position != mds.getPosition())
				mds.unSelect();
		}

		for (MaterialDrawerSection mds : mBottomSectionList)
		{
			if (position != mds.getPosition())
				mds.unSelect();
		}
	}

	/**
	 * Adds a 1 px grey rule with 8 dp vertical margins and a generated id, and returns the id so
	 * the caller can find the view later.
	 */
	private int addDivisor()   {
		View v = new View(this);
		v.setBackgroundColor(Color.parseColor("#e0e0e0"));
		v.setId(Common.generateViewId());

		float scale = getResources().getDisplayMetrics().density;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		int vertical = (int) (8 * scale);
		lp.setMargins(0, vertical, 0, vertical);
		mDrawerSections.addView(v, lp);

		return v.getId();
	}

	/**
	 * Closes a Scaffale selection mode before its fragment leaves. The title and visibility state
	 * are updated, then the old fragment is removed and the new one placed in the holder in one
	 * commit.
	 */
	private void setFragment(final Fragment fragment, String title, Fragment old)    {
		try   {
			if (old != null)    {
				if (old instanceof ScaffaleFragment) {
					ScaffaleFragment sf = (ScaffaleFragment) old;

					if (sf.actionMode != null && sf.isActionModeON)
						sf.closeActionMode();
				}
			}

			setTitle(title);
			handleFragmentsNavigation();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Remove the old fragment if necessary
			if (old != null && old != fragment)	{
				transaction.remove(old);
			}

			transaction.replace(R.id.fragment_holder, fragment)
					.commit();
		}
		catch (Exception e) {
			String s = e.getMessage();
		}
	}

	public boolean isLibraryCurrentSection()    {
		return mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof ScaffaleFragment;
	}

	public boolean isEdicolaCurrentSection()    {
		return	mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof EdicolaFragment;
	}

	public boolean isFavoritesCurrentSection()  {
		return	mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof BookmarksNotesFragment;
	}

	public boolean isNewsCurrentSection()  {
		return	mCurrentSection != null && mCurrentSection.getTargetFragment() != null && mCurrentSection.getTargetFragment() instanceof NewsFragment;
	}

	/**
	 * Function to handle views' visibility based on the sections action
	 */
	private void handleFragmentsNavigation()   {
		// Adjusts buttons and the fragment state for the section that just became current. It
		// reads mCurrentSection, so syncSectionsState must run first.
		if (isLibraryCurrentSection())
		{
			if(getResources().getBoolean(R.bool.show_twitter))   {
				// Clearing the handler makes handleSocial rebuild the social button for this
				// section.
				socialHandler = null;
				handleSocial();
			}

			ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();

			if (sf != null)   {
				// An active Scaffale reloads its first-level data when shown again. A detail view
				// is left as it is.
				if (sf.isScaffaleActive()) {
					sf.prepareScaffaleFragmentData(this, false);
				}
			}

			if (getResources().getBoolean(R.bool.handle_order_by))
				highlightCorrectOrder(mLibraryLastOrder);
		}
		else if (isEdicolaCurrentSection())
		{
			if(getResources().getBoolean(R.bool.show_twitter))   {
				socialHandler = null;
				handleSocial();
			}

			EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();

			if (ef != null)
			{
				ef.updateScreenTitle();
				ef.renewSession(null);
			}

			if (getResources().getBoolean(R.bool.handle_order_by))
				highlightCorrectOrder(DataHolder.currentOrder);
		}
		else if(isFavoritesCurrentSection())   {
			// The bookmarks section hides both social buttons.
			FloatingActionButton socialBtn = (FloatingActionButton) findViewById(R.id.floating_btn_one_social);
			socialBtn.setVisibility(View.GONE);

			FloatingActionsMenu moreMenu = (FloatingActionsMenu) findViewById(R.id.floating_btn_more_social);
			moreMenu.setVisibility(View.GONE);
		}

		//Check if we have to show QR and Speech to text floating buttons (it depends on parameters and section)
		findViewById(R.id.qr_filter_fab).setVisibility(getResources().getBoolean(R.bool.support_qr_filter) &&
				(isEdicolaCurrentSection() || isLibraryCurrentSection()) && getResources().getBoolean(R.bool.is_phone) ? View.VISIBLE : View.GONE);

		// Speech search shows in Edicola only with online FTS, and always in Scaffale when the
		// build supports it. The QR button above is shown on phones only, and tablets use the menu
		// item.
		findViewById(R.id.speech_fab).setVisibility(getResources().getBoolean(R.bool.support_speech_to_text) && (isEdicolaCurrentSection() && getResources().getBoolean(R.bool.enable_online_fts) || isLibraryCurrentSection()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ticks exactly one of the three order rows. Values other than 4, 5 and 6 leave the checkboxes
	 * as they are.
	 */
	private void highlightCorrectOrder(int curOrder)
	{
		if (getResources().getBoolean(R.bool.handle_order_by)) {

			switch (curOrder)
			{
				case 4: // Categoria
				{
					mCatSubSection.changeCheckBoxState(true);
					mDateSubSection.changeCheckBoxState(false);
					mTitleSubSection.changeCheckBoxState(false);
					break;
				}

				case 5: // Data
				{
					mDateSubSection.changeCheckBoxState(true);
					mCatSubSection.changeCheckBoxState(false);
					mTitleSubSection.changeCheckBoxState(false);
					break;
				}

				case 6: // Titolo
				{
					mTitleSubSection.changeCheckBoxState(true);
					mDateSubSection.changeCheckBoxState(false);
					mCatSubSection.changeCheckBoxState(false);
					break;
				}
			}
		}
	}

	/**
	 * Clamps deltaY to ±sensitivity and folds it into the running signal. Visibility depends only
	 * on the absolute scroll position. Example with a 48 px threshold: currentY 30 shows the
	 * toolbar and currentY 200 hides it.
	 */
	public static void onMainContentScrolled(int currentY, int deltaY) {
		if (deltaY > mActionBarAutoHideSensivity) {
			deltaY = mActionBarAutoHideSensivity;
		} else if (deltaY < -mActionBarAutoHideSensivity) {
			deltaY = -mActionBarAutoHideSensivity;
		}
		if (Math.signum(deltaY) * Math.signum(mActionBarAutoHideSignal) < 0) {
			// deltaY is a motion opposite to the accumulated signal, so reset signal
			mActionBarAutoHideSignal = deltaY;
		} else {
			// add to accumulated signal
			mActionBarAutoHideSignal += deltaY;
		}
		boolean shouldShow = currentY < mActionBarAutoHideMinY;

		autoShowOrHideActionBar(shouldShow);
	}

	private static void autoShowOrHideActionBar(boolean show) {
		if (show == mActionBarShown) {
			return;
		}

		mActionBarShown = show;
		onActionBarAutoShowOrHide(show);
	}

	private static void onActionBarAutoShowOrHide(boolean shown) {
		if (mToolbar != null) {
			if (shown) {
				mToolbar.animate().translationY(0).alpha(1).setDuration(500).setInterpolator(new DecelerateInterpolator());
			}
			else {
				// Hiding slides the toolbar up by its own bottom edge and fades it out over 500
				// ms. Showing reverses both.
				mToolbar.animate().translationY(-mToolbar.getBottom()).alpha(0).setDuration(500).setInterpolator(new DecelerateInterpolator());
			}
		}
	}

	private void initUserLoginSection()    {
		String[] userData = MobileReplicaController.getNewInstance().getUserData(this);
		// getUserData returns the text "null" for missing fields, so a user counts as logged in
		// only when both entries differ from it.
		if (!userData[0].equals("null") && !userData[1].equals("null"))   {
			DataHolder.mUser = userData[0];
			((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, userData[0]));
		}

		// A tap closes the drawer and, unless Edicola is busy, starts a login. MSAD opens a login
		// URL in the browser, where the sentinel "LOGOUT" means the call logged the user out
		// instead. Otherwise the in-app dialog is shown. Both paths update the label and call
		// onLoginStatusChanged.
		mUserLoginSec.setOnClickListener(v -> {
			mDrawerLayout.closeDrawer(mDrawer);

			if (!stopFilterAction())   {
				LoginDialog loginDialog = new LoginDialog();
				if (getResources().getBoolean(R.bool.use_msad_login))   {
					String loginUrl = loginDialog.createLoginURL(this, isLoggedIn -> {
						if (isLoggedIn)   {
							((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, DataHolder.mUser));
						}
						else   {
							((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.no_user_text));
						}
						onLoginStatusChanged(isLoggedIn);
					});

					// Open the login page unless the user has been logged out
					if (!loginUrl.equals("LOGOUT"))
						Common.goToExternalBrowser(this, loginUrl);
				}
				else   {
					loginDialog.createLoginDialog(this, isLoggedIn -> {
						if (isLoggedIn)   {
							((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.welcome_user_text, DataHolder.mUser));
						}
						else   {
							((TextView) mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.no_user_text));
						}
						onLoginStatusChanged(isLoggedIn);
					});
				}
			}
		});
	}

	// Inits the listener
	MaterialDrawerSection.MaterialSectionListener mMaterialSectionListener = new MaterialDrawerSection.MaterialSectionListener()
	{
		@Override
		public void onClick(MaterialDrawerSection ms)
		{
			try
			{
				// Section taps are ignored while a tutorial overlay is shown.
				if (isMainCaseViewShown()) {
					return;
				}

				// Target 0 is a fragment section, 1 launches the section's intent, and 2 only
				// closes the drawer and disables the rows until onDrawerClosed enables them again.
				switch (ms.getTarget())
				{
					case 0:
						if (ms == mCurrentSection) {
							mDrawerLayout.closeDrawer(mDrawer);
						}
						else {
							// While Edicola is refreshing, the change is refused. Calling
							// syncSectionsState with the current section unselects the row that
							// was just tapped.
							if (isEdicolaCurrentSection() && ((EdicolaFragment) mCurrentSection.getTargetFragment()).isRefreshing())  {
								Toast.makeText(MobileReplicaActivity.this, R.string.refresh_wait_text, Toast.LENGTH_SHORT).show();
								mDrawerLayout.closeDrawer(mDrawer);
								syncSectionsState(mCurrentSection);
							}
							else {
								// The request is queued and synced before the close animation
								// ends. onDrawerClosed then uses the new mOldSection to swap the
								// fragments.
								setDrawerTouchable(false);
								mDrawerToggle.addRequest(ms);
								mDrawerLayout.closeDrawer(mDrawer);
								syncSectionsState(ms);
							}
						}
						break;
					case 2:
						mDrawerLayout.closeDrawer(mDrawer);
						setDrawerTouchable(false);

						break;
					case 1:
						startActivity(ms.getTargetIntent());
						mDrawerLayout.closeDrawer(mDrawer);
						break;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	// Inits the listener
	private MaterialDrawerSection.MaterialSectionListener mAreaSectionListener = new MaterialDrawerSection.MaterialSectionListener()    {
		@Override
		public void onClick(MaterialDrawerSection ms)    {
			// The area key is the tag with its AREAS prefix removed. With no current fragment,
			// only the checkboxes are updated.
			View sectionView = ms.getView();
			String tag = (String) sectionView.getTag();
			String newCategory = StringUtils.substringAfter(tag, SECTIONS_TAG_AREAS);

			// The listener returns early, leaving the checkboxes as they were, when the area is
			// already current, when Edicola is busy, or when the section is neither Edicola nor
			// Scaffale.
			if (mCurrentSection != null && mCurrentSection.getTargetFragment() != null)    {
				String currentCategory = AreaCategoryController.getSavedArea(MobileReplicaActivity.this);

				//Don't do anything if it is current category or actions have to be stopped (downloads or filter transitions)
				if (currentCategory.equals(newCategory) || stopFilterAction())
					return;

				//Reset searches (QR and Beacons)
				if(StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
					DataHolder.sBeaconId = null;
					updateBeaconIcon(true);
				}

				if (isEdicolaCurrentSection())  {
					EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
					if (ef != null) {
						ef.handleFilters(newCategory, "AREAS_FILTER");
					}
				}
				else if (isLibraryCurrentSection()) {
					ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
					if (sf != null) {
						sf.handleFilters(newCategory, "AREAS_FILTER");
					}
				}
				else
					return;
			}

			// Handle filters section
			DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, newCategory, SECTIONS_TAG_AREAS);
		}
	};

	private MaterialDrawerSection.MaterialSectionListener mLangSectionListener = new MaterialDrawerSection.MaterialSectionListener()     {
		@Override
		public void onClick(MaterialDrawerSection ms)     {
			// Works like the area listener. The language key comes from the LANGUAGES prefix, and
			// the filter is applied under LANGUAGE_FILTER.
			View sectionView = ms.getView();
			String tag = (String) sectionView.getTag();
			String newLanguage = StringUtils.substringAfter(tag, SECTIONS_TAG_LANGUAGE);

			if (mCurrentSection != null && mCurrentSection.getTargetFragment() != null)     {
				String currentLanguage = LanguageController.getSavedLanguage(MobileReplicaActivity.this);

				//Don't do anything if it is current language or actions have to be stopped (downloads or filter transitions)
				if (currentLanguage.equals(newLanguage) || stopFilterAction())
					return;

				//Reset searches (QR and Beacons)
				if(StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
					DataHolder.sBeaconId = null;
					updateBeaconIcon(true);
				}

				if (isEdicolaCurrentSection())     {
					EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
					if (ef != null) {
						ef.handleFilters(newLanguage, "LANGUAGE_FILTER");
					}
				}
				else if (isLibraryCurrentSection())     {
					ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
					if (sf != null) {
						sf.handleFilters(newLanguage, "LANGUAGE_FILTER");
					}
				}
				else
					return;
			}

			// Handle filters section
			DrawerSectionPresenter.changeSectionsCheckBoxState(mSectionList, newLanguage, SECTIONS_TAG_LANGUAGE);
		}
	};

	// Inits the listener
	private MaterialDrawerSection.MaterialSectionListener mOrderSectionListener = new MaterialDrawerSection.MaterialSectionListener()
	{
		@Override
		public void onClick(MaterialDrawerSection ms)
		{
			// Get the tag
			View sectionView = ms.getView();
			// The tag is the Integer 4, 5 or 6 set when the order rows were built.
			int newOrder = (Integer) sectionView.getTag();

			if (mCurrentSection != null && mCurrentSection.getTargetFragment() != null)
			{
				if(isLibraryCurrentSection()) {
					ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();

					if (sf != null && sf.actionMode != null && sf.isActionModeON)
						sf.closeActionMode();

					// Scaffale ignores a repeated order or a detail view. Edicola also requires
					// the first level and no running download. Each side stores its own last
					// order, and the checkbox moves only after the order is applied.
					if (mLibraryLastOrder == newOrder)
						return;

					if (sf == null || !sf.isScaffaleActive())
						return;

					sf.orderScreenContent(newOrder);
					mLibraryLastOrder = newOrder;
				}
				else if(isEdicolaCurrentSection())    {
					if (DataHolder.currentOrder == newOrder)
						return;

					EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();

					if (ef == null || !ef.firstLevel)
						return;

					if(ef.checkDownloadInProgress())
					{
						new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
						return;
					}

					ef.orderScreenContent(newOrder);
					DataHolder.currentOrder = newOrder;
				}
				else
					return;

				// Highlight the correct order option in the sidebar
				highlightCorrectOrder(newOrder);
			}
		}
	};

	// Inits the listener
	private MaterialDrawerSection.MaterialSectionListener mGuideSectionListener = new MaterialDrawerSection.MaterialSectionListener()
	{
		@Override
		public void onClick(MaterialDrawerSection ms)
		{
			if (isMainCaseViewShown())    {
				return;
			}

			try
			{
				// The help row acts as a button: it is unselected at once and starts the showcase
				// of the current section.
				ms.unSelect();

				if(isLibraryCurrentSection()) {
					ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
					if (sf != null) {
						if (sf.actionMode != null && sf.isActionModeON)
							sf.closeActionMode();

						if (sf.isScaffaleActive())
							sf.showCaseView(true);
					}
				}
				else if(isFavoritesCurrentSection())   {
					BookmarksNotesFragment bnf = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
					if (bnf != null) {
						bnf.showCaseView(true);
					}
				}
				else if(isEdicolaCurrentSection())    {
					showEdicolaCaseView();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Set before sending the user to system settings, and read and cleared in onResume to retry
	 * the beacon action.
	 */
	private boolean											mDirectToSettings	= false;

	private static final String SECTIONS_TAG_LANGUAGE = "LANGUAGES";
	private static final String SECTIONS_TAG_AREAS = "AREAS";
	private static final String CATEGORIES_FILTER = "CATEGORIES_FILTER";

	/**
	 * Returns true, after telling the user, when Edicola is downloading or refreshing. Filter and
	 * login actions use it as a guard. Sections other than Edicola never block.
	 */
	private boolean stopFilterAction()    {
		if (isEdicolaCurrentSection()) {
			EdicolaFragment edicolaFragment = (EdicolaFragment) mCurrentSection.getTargetFragment();
			if (edicolaFragment != null) {
				if (edicolaFragment.checkDownloadInProgress()) {
					new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
					return true;
				}
				if (edicolaFragment.isRefreshing()) {
					Toast.makeText(MobileReplicaActivity.this, R.string.refresh_wait_text, Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Region that matches every beacon, used by the continuous ranging loop when beacon filtering
	 * is off.
	 */
	Region						allRegion	= null;
	private AutomaticDownloadTask	mAutomaticDownloadTask;

	/**
	 * Memory of beacons seen by ranging. notifAdapter creates it on first use and reads it to
	 * decide when a beacon may trigger content again.
	 */
	public ArrayBeacon		lastSeenBeacons		= null;

	/**
	 * Per-beacon record. A last-seen time of -1 means never stamped; unknownID marks an id with no
	 * matching content; openedID marks content already opened for this beacon.
	 */
	private class lastSeenBeacon {
		private String								sUUID		= "";
		private long								lLastSeen	= -1;
		private boolean								unknownID					= false;
		private boolean								openedID					= false;
	}

	/**
	 * List of beacon records searched linearly by id, ignoring case. Each lookup returns the first
	 * match, and AddBeacon refuses duplicates, so every id has at most one record.
	 */
	private class ArrayBeacon extends ArrayList<lastSeenBeacon>
	{
		void AddBeacon(String uuid, long tick)
		{

			lastSeenBeacon fOElement = new lastSeenBeacon();

			fOElement.sUUID = uuid;
			fOElement.lLastSeen = tick;

			if (!containsBeacon(uuid))
				add(fOElement);
		}

		/**
		 * Returns -1 for an unknown id, the same value AddBeacon stores for a beacon that has not
		 * been stamped.
		 */
		long getTimeStamp(String uuid)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					return me.lLastSeen;
				}
			}
			return -1;
		}

		/**
		 * Stamps the current time on an existing record. It returns false, adding nothing, when
		 * the id is absent.
		 */
		boolean setTimeStamp(String uuid)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					me.lLastSeen = System.currentTimeMillis();
					return true;
				}
			}
			return false;
		}

		boolean setOpenedPDF(String uuid, boolean opened)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					me.openedID = opened;
					return true;
				}
			}
			return false;
		}

		boolean getOpenedPDF(String uuid)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					return me.openedID;
				}
			}
			return false;
		}

		boolean setUnknownID(String uuid, boolean opened)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					me.unknownID = opened;
					return true;
				}
			}
			return false;
		}

		boolean getUnknownID(String uuid)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					return me.unknownID;
				}
			}
			// An id not in the list counts as unknown. notifAdapter adds each id before asking, so
			// this default is never reached from there.
			return true;
		}

		boolean containsBeacon(String uuid)
		{
			for (lastSeenBeacon me : this)
			{
				if (me.sUUID.equalsIgnoreCase(uuid))
				{
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void onBeaconServiceConnect() {
		// In filter mode the shared BeaconsManager handles the connection. Otherwise this activity
		// ranges every beacon continuously.
		if (getResources().getBoolean(R.bool.support_beacon_filter)) {
			BeaconsManager.onBeaconServiceConnect();
		}
		else {
			allRegion = new Region("myRangingUniqueId", null, null, null);
			beaconManager.addRangeNotifier((beacons, region) -> {

				Log.i("Beacon", "Enter notifier");
				try {
					// Each callback stops ranging, processes the batch, waits 100 ms on the
					// notifier's thread and starts ranging again. A batch is therefore handled
					// before the next one arrives.
					beaconManager.stopRangingBeaconsInRegion(allRegion);

				} catch (RemoteException ex) {
					ex.printStackTrace();
				}

				if (beacons.size() > 0) {
					notifAdapter(beacons, region);
				}
				try {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					beaconManager.startRangingBeaconsInRegion(allRegion);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			});


			try {
				beaconManager.startRangingBeaconsInRegion(allRegion);

			} catch (RemoteException ex) {
				String s = ex.getMessage();
			}
		}
	}

    /**
     * Opens content for a beacon about 1 m away that has not been acted on within the expiration
     * time. The beacon id is matched against the ids known to BeaconController and either
     * downloads a product or opens a local issue.
     */
    private void notifAdapter(Collection<Beacon> beacons, Region region)
    {
	if (lastSeenBeacons == null){
		lastSeenBeacons = new ArrayBeacon();
	}

	// The history is created before this check, so it exists even when beacons are disabled.
	if (!getResources().getBoolean(R.bool.ibeacon) || !BeaconController.enableBeacon)
		return;

	try {
		int numBeacons = beacons.size();
		for (Beacon beacon : beacons) {
			Identifier id1 = beacon.getId1(); // Id1 -> uuid
			Identifier id2 = beacon.getId2(); // Id2 -> major
			beacon.getServiceUuid();

			double distance = beacon.getDistance();

			// The UUID loses its dashes before any lookup. lastSeen is read before the beacon is
			// added, so a new beacon reads -1.
			String id = id1.toString().replace("-", "");
			long lastSeen = lastSeenBeacons.getTimeStamp(id);


			Log.i("---Beacon", "--id: " + id1 + " id2 = " + id2 + " address = " + beacon.getBluetoothAddress());

			if (!lastSeenBeacons.containsBeacon(id)) {
				lastSeenBeacons.AddBeacon(id, -1);
			}

			// Example with an expiration of 30 s: a beacon stamped 40 s ago passes, one stamped 10
			// s ago does not, and a new one (-1) always passes.
			boolean shouldCheck = lastSeen < System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(getResources().getInteger(R.integer.beacon_expiration));

			if (lastSeen == -1 || shouldCheck) {
				Log.i("Beacon", "isPdfOpenViaBeacon: " + BeaconController.isPdfOpenViaBeacon);
				String uuid;
				Log.i("Beacon", "Distance: " + String.valueOf(beacon.getDistance()));

				// getDistance is the library's estimated distance in meters. Nothing runs while
				// content opened by a beacon is still flagged as open.
				if (beacon.getDistance() < 1.0 && !BeaconController.isPdfOpenViaBeacon) {

					uuid = id;

					lastSeenBeacons.setTimeStamp(uuid);

					// When reloading on expiry is enabled, the opened mark is cleared at each new
					// sighting, so the same beacon can open its content again.
					if (getResources().getBoolean(R.bool.beacon_expiration_reloading)) {
						lastSeenBeacons.setOpenedPDF(uuid, false);
					}

					Log.d("Beacon", "UUID: " + uuid + " Distance: " + distance);

					ArrayList<String> downloadId = BeaconController.getNewInstance().getDownloadPdfId(this);

					// The first branch covers ids already marked unknown or opened, and a
					// download-id list that is null or empty. Marked ids are skipped. The rest try
					// handleDownloadOpen, and any id it cannot place is marked unknown so later
					// sightings skip it.
					if (lastSeenBeacons.getUnknownID(uuid) || downloadId == null
							|| downloadId.size() <= 0
							|| lastSeenBeacons.getOpenedPDF(uuid)) {
						if (lastSeenBeacons.getUnknownID(uuid) || lastSeenBeacons.getOpenedPDF(uuid))
							continue;

						BeaconController.isPdfOpenViaBeacon = true;

						if (!handleDownloadOpen(id)) {
							lastSeenBeacons.setUnknownID(uuid, true);
						}
					} else {

						Log.d("Beacon", "Contains: " + uuid + " - " + downloadId.contains(uuid));

						// An id absent from the download list goes through the download path. A
						// listed id opens its local issue, unless that issue is the one just
						// opened.
						if (!downloadId.contains(uuid)) {
							BeaconController.isPdfOpenViaBeacon = true;

							if (!handleDownloadOpen(id)) {
								lastSeenBeacons.setUnknownID(uuid, true);
							}
						} else {
							Log.i("Beacon", "UUID: " + id1 + " Distance: " + distance);
							Issue issue = PDFController.getInstance().getIssueInfoBeacon(this, uuid);

							if (issue != null && !BeaconController.isPdfOpenViaBeacon) {
								if (BeaconController.justOpenedPdfID != issue.getId()) {
									lastSeenBeacons.setOpenedPDF(uuid, true);
									BeaconController.getNewInstance().openIssue(this, issue);
									BeaconController.isPdfOpenViaBeacon = true;
								}
							} else
								BeaconController.isPdfOpenViaBeacon = false;
						}
					}
				}

			}
		}
	}catch (Error err){
		// Only Errors are caught here. Exceptions propagate to the range notifier.
		Log.i("Beacon", err.toString());
	}
    }

	/**
	 * Returns true when the id is one of BeaconController.allPdfId. The download starts only if a
	 * product is found, but true is returned either way. Otherwise the open flag is reset so later
	 * beacons can trigger, and false is returned.
	 */
	private boolean handleDownloadOpen(String uuid) {
		if (BeaconController.allPdfId != null && BeaconController.allPdfId.size() > 0 && BeaconController.allPdfId.contains(uuid)) {
			Product curr = BeaconController.getNewInstance().getProductFromId(uuid);
			if (curr != null) {
				AutomaticDownloadTaskBeacon task = new AutomaticDownloadTaskBeacon(this, curr);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return true;
		}

		BeaconController.isPdfOpenViaBeacon = false;
		return false;
	}

	/**
	 * Ranging needs API 19, working Bluetooth and coarse location. When a check fails,
	 * BeaconsManager calls back into this activity to request it, and the resulting flows call
	 * initBeacon again. bind leads to onBeaconServiceConnect.
	 */
	private void initBeacon() {
		if (Build.VERSION.SDK_INT >= 19) {
			if (BeaconsManager.verifyBluetooth(this)) {
				if (BeaconsManager.checkLocationCoarsePermission()) {
					beaconManager = BeaconManager.getInstanceForApplication(this);
					beaconManager.getBeaconParsers().clear();
					beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
					beaconManager.setRegionStatePersistenceEnabled(true); // Ranging
					// In the background, each scan lasts 10 s with 5 s between scans.
					// updateScanPeriods applies the new periods to a service that is already
					// running.
					beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(10));
					beaconManager.setBackgroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(5));
					beaconManager.bind(this);
					BeaconManager.setDebug(true);
					try {
						beaconManager.updateScanPeriods();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					final BackgroundPowerSaver backgroundPowerSaver = new BackgroundPowerSaver(this);
				}
			}
		}
	}

	/**
	 * Callback when bluetooth is not enabled but we must be able to detect beacons (enable bluetooth).
	 */
	@Override
	public void onLaunchEnableBluetoothRequest() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The answer returns to onActivityResult with code 1. Refusal shows a toast, and
		// acceptance resumes the scan or ranging.
		startActivityForResult(enableBtIntent, 1);
	}

	/**
	 * Callback when application doesn't manage coarse location permission.
	 *
	 * @return true if coarse location permission is granted, false otherwise
	 */
	@Override
	public boolean onCheckCoarseLocationPermission() {
		// Returns false while the permission is missing and starts the request. A rationale dialog
		// comes first if the system asks for one. The grant arrives in onRequestPermissionsResult
		// with code 2.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.permission_request);
				builder.setMessage(R.string.permission_request_message);
				builder.setPositiveButton(android.R.string.ok, (dialog1, id1) -> ActivityCompat.requestPermissions(MobileReplicaActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 2));
				builder.setCancelable(false);
				builder.show();
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
			}
			return false;
		}
		return true;
	}

	/**
	 * Callback when the services that allow to detect beacons are not enabled.
	 *
	 * @return true if the services are enabled, false otherwise
	 */
	@Override
	public boolean onCheckLocationProviderEnabled() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try	{
			// Either GPS or network location is enough. Otherwise a non-cancelable dialog opens
			// location settings and sets mDirectToSettings so onResume retries.
			if (manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				return true;
			}
			new androidx.appcompat.app.AlertDialog.Builder(this)
					.setMessage(R.string.enable_location_message)
					.setPositiveButton(R.string.enable_location, (dialog, which) -> {
						mDirectToSettings = true;
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}).setCancelable(false).show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Callback called when the research detects nearby beacons.
	 * It provides the list of beacons detected as paramaters
	 *
	 * @param beacons
	 */
	@Override
	public void onBeaconsDetected(final Collection<Beacon> beacons) {
		// A long-press scan hands its one batch to BeaconsAssociation and clears the flag. Other
		// results are applied on the UI thread.
		if (mBeaconAssociationRunning) {
			mBeaconAssociationRunning = false;
			BeaconsAssociation.onBeaconsDetected(this, beacons);
		}
		else runOnUiThread(new Runnable() {
			public void run() {
				if(beacons != null && beacons.size() > 0) {
					String uniqueId = "";
					Beacon closerBeacon = null;

					for (Beacon beaconElement : beacons){
						if (getResources().getBoolean(R.bool.support_beacon_filter))   {
							// The id joins the first and second identifiers, drops "0x" and
							// uppercases. For example "0x0a1b" and "7" give "0A1B7". Only the
							// closest beacon's id is kept.
							final String beaconID = (beaconElement.getId1().toString() + beaconElement.getId2().toString()).replace("0x", "").toUpperCase();
							final double currentDistance = beaconElement.getDistance();

							if(closerBeacon == null || closerBeacon.getDistance() > currentDistance)   {
								closerBeacon = beaconElement;
								uniqueId = beaconID;
							}
						}
					}
					// With filtering off in the build no id is computed, so the filter is applied
					// with an empty id.
					DataHolder.sBeaconId = uniqueId;
					applyCurrentBeaconFilter();
					updateBeaconIcon(false);
				}
				else    {
					final MobileReplicaDialog dialog = new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.beacon_not_found));
					dialog.show();
				}
			}
		});

		// Scanning is one-shot: the scanner is stopped and unbound right after a result, without
		// waiting for the posted UI work.
		BeaconsManager.stopScan();
		BeaconsManager.sBeaconManager.unbind(this);
	}

	/**
	 * Location callbacks are required by LocationListener but unused here.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Reloads the visible list of the current section, refreshes the menu and rebuilds the drawer.
	 * A detail level in Edicola is refreshed in place instead of returning to the first level.
	 */
	public void refreshEdicolaScaffale()   {
		if (isLibraryCurrentSection())
		{
			ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();

			if (sf != null)
				sf.refreshScaffale();

			invalidateOptionsMenu();
			onEdicolaReloaded();
		}
		else if(isEdicolaCurrentSection())   {
			EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();

			if (ef != null) {
				if (ef.firstLevel)
					ef.updateDataToShow();
				else
					ef.updateDetailDataToShow();
			}

			invalidateOptionsMenu();
			onEdicolaReloaded();
		}
	}

	//********************** RELOAD EDICOLA **********************
	public void onEdicolaReloaded()    {
		// Clears both section lists and their views and rebuilds the drawer with shouldBlockUi
		// false, so the current fragment is not replaced. Existing section objects are reused by
		// initDrawerSections.
		mAreaSectionId = -1;
		mLangSectionId = -1;

		if(mBottomSections != null)
			mBottomSections.removeAllViews();
		if(mDrawerSections != null)
			mDrawerSections.removeAllViews();
		if(mSectionList != null)
			mSectionList.clear();
		if(mBottomSectionList != null)
			mBottomSectionList.clear();


		// Build all drawer layout's section
		initDrawer(false);
		handleSocial();
	}

	//********************** SYNC TASK **********************
	@Override
	public void onDetailTaskCompleted(String book, Object detail, AbstractProduct product)   {
		// An open search dialog takes priority, otherwise Edicola receives the result. In any
		// other section the result is dropped.
		if(mSearchDialogFragment != null && mSearchDialogFragment.isVisible())    {
			mSearchDialogFragment.updateDetail(detail);
		}
		else if(isEdicolaCurrentSection())    {
			((EdicolaFragment)mCurrentSection.getTargetFragment()).onDetailTaskCompleted(book, detail);
		}
	}

	@Override
	public void onCoverTaskCompleted(Bitmap bmp, byte[] data, String bid, String issue, AbstractProduct product)   {
		if(mSearchDialogFragment != null && mSearchDialogFragment.isVisible())    {
			mSearchDialogFragment.updateCover(bmp, data, product);
		}
		else if(isEdicolaCurrentSection())    {
			((EdicolaFragment)mCurrentSection.getTargetFragment()).onCoverTaskCompleted(bmp, data, bid, issue, product);
		}
	}
	//********************** SYNC TASK **********************

	//********************** COLLECTIONS DOWNLOAD **********************
	List<DownloadCollectionTask>			mCollectionDownloadQueue	= Collections.synchronizedList(new ArrayList<DownloadCollectionTask>());

	/**
	 * Each collection download is queued before it starts, so cancel and finish callbacks can find
	 * it by collection hash.
	 */
	@Override
	public void onCollectionDownloadRequested(Product collection)   {
		DownloadCollectionTask downloadTask = new DownloadCollectionTask(this, collection);
		downloadTask.setCollectionListener(this);
		mCollectionDownloadQueue.add(downloadTask);
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCancelCollectionDownloadRequested(Product collection)    {
		// Every queued task with the same hash is cancelled without interrupting its thread and
		// removed from the queue.
		ListIterator<DownloadCollectionTask> iter = mCollectionDownloadQueue.listIterator();
		while (iter.hasNext()) {
			DownloadCollectionTask task = iter.next();

			// Caso in cui si voglia cancellare il download di una collection già in download.
			if (task.getCollectionHash().equals(collection.getHash()))    {
				task.cancel(false);
				iter.remove();
			}
		}
	}

	@Override
	public void onCollectionDownloadProgressUpdate(String hash, int progress, int failProgress, int max)    {
		if(mEdicolaFragment != null)   {
			mEdicolaFragment.updateDownloadCollectionProgressInfo(hash, progress, failProgress, max);
		}
	}

	@Override
	public void onCollectionDownloadTaskFinished(String hash, ArrayList<String> failedIssues, boolean notLoggedIn)    {
		// The task leaves the queue first, so the size check below counts only downloads still
		// running.
		removeCollectionDownloadTask(hash);
		if(notLoggedIn && getResources().getBoolean(R.bool.use_msad_login))   {
			MSADUserController.onMSADSessionExpired(this);
		}

		if(mEdicolaFragment != null)   {
			// Edicola is told the collection succeeded only when the user was logged in and no
			// issue failed.
			mEdicolaFragment.notifyDownloadCollectionTaskFinished(hash, !notLoggedIn && failedIssues.size() == 0);
		}

		if(!notLoggedIn)   {
			//Add collection ID to failed download list or show dialog with failed downloads
			if(failedIssues.size() > 0)   {
				// Failed collections accumulate across downloads. The report dialog appears once,
				// when the last queued download ends with any failure recorded.
				DataHolder.sFailedDownloads.add(hash);
			}
			if(mCollectionDownloadQueue.size() == 0 && DataHolder.sFailedDownloads.size() > 0)   {
				showFailedDownloadsReportDialog();
			}
		}

		//Update Scaffale if it is visible
		if (mScaffaleFragment != null && mScaffaleFragment.isVisible())
			mScaffaleFragment.updateScaffale();
	}

	@Override
	public void onCollectionDownloadTaskAborted(String collectionHash, String message) {
		// An aborted download leaves the queue, shows its message with an OK button, and is
		// flagged as failed in Edicola.
		removeCollectionDownloadTask(collectionHash);
		new MobileReplicaDialog(MobileReplicaActivity.this, message, getString(R.string.ok), null).show();

		// Flag that the download has failed
		if(mEdicolaFragment != null)
			mEdicolaFragment.notifyDownloadCollectionTaskFinished(collectionHash, false);
	}

	private void removeCollectionDownloadTask(String hash)    {
		ListIterator<DownloadCollectionTask> iter = mCollectionDownloadQueue.listIterator();
		while (iter.hasNext()) {
			if (iter.next().getCollectionHash().equals(hash))
				iter.remove();
		}
	}

	private void showFailedDownloadsReportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.folder_download_error, DataHolder.sFailedDownloads.size()));
		// Report clears the list after sending. Cancel keeps it, so the failures appear again in
		// the next report.
		builder.setPositiveButton(R.string.report, (dialog, id) -> {
			SettingsController.reportAProblem(MobileReplicaActivity.this);
			DataHolder.sFailedDownloads.clear();
		});
		builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.dismiss());
		builder.create().show();
	}
	//********************** COLLECTIONS DOWNLOAD **********************

	//************************ LANGUAGES **************************
	private void loadLanguagesProperties(View v)     {
		try   {
			// The map is sorted by display name, so the popup lists languages alphabetically after
			// the fixed all-countries entry.
			LanguageController.sLanguagesMap = (LinkedHashMap<String, String>) Common.sortMapByValues(LanguageController.sLanguagesMap);
			Iterator mapIterator = LanguageController.sLanguagesMap.entrySet().iterator();

			PopupMenu popup = new PopupMenu(MobileReplicaActivity.this, v);
			// Each entry refuses to act during a download. Otherwise it updates the menu icon to
			// the globe or the flag and applies the choice through handleLanguageChange.
			popup.getMenu().add(R.string.all_countries).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()   {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
					if (ef != null) {
						if(ef.checkDownloadInProgress())
						{
							new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
							return true;
						}
						else {
							((ImageView) menu.findItem(R.id.language_filter_item).getActionView()).setImageResource(R.drawable.ic_globe);
							handleLanguageChange("all");
						}
					}
					return true;
				}});

			 while (mapIterator.hasNext())     {
				 final Map.Entry mMapEntry = (Map.Entry) mapIterator.next();
				 popup.getMenu().add((String) mMapEntry.getValue()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					 @Override
					 public boolean onMenuItemClick(MenuItem menuItem) {
						 EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
						 if (ef != null) {
							 if(ef.checkDownloadInProgress())
							 {
								 new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.download_in_progess_warning)).show();
								 return true;
							 }
							 else {
								 String imgPath = LanguageController.getLangImageName(MobileReplicaActivity.this, (String) mMapEntry.getKey(), true);
								 Bitmap b = BitmapFactory.decodeFile(imgPath);
								 if (b != null)
									 ((ImageView) menu.findItem(R.id.language_filter_item).getActionView()).setImageBitmap(b);
								 handleLanguageChange((String) mMapEntry.getKey());
							 }
						 }
						 return true;
					 }});
			}

			popup.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleLanguageChange(String countryID)   {
		LanguageController.saveLanguage(this, countryID);

		// On the first level Edicola reloads from the database with the current search filter. On
		// a detail level it is marked to reload on back, and onBackPressed leaves the detail, so
		// applyBackAction runs the refresh.
		EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
		if (ef != null) {
			if (ef.firstLevel)
				ef.onRefreshEdicola(true, DataHolder.mSearchFilter);   // true to read data from DB
			else {
				DataHolder.setShowDialogRefresh(true);
				ef.reloadOnBack = true;
				onBackPressed();
			}
		}
	}

	private void onLoginStatusChanged(boolean isLoggedIn)	{

		try
		{
			// Login changes reset cached Edicola products and refresh the current section. Logging
			// in on Scaffale also starts an issue check unless one is already pending, and logging
			// out clears the pending flag.
			if(isLibraryCurrentSection())    {
				DataHolder.mEdicolaProducts = null;
				// Industrial devices have no Edicola section, so no reload is requested there.
				DataHolder.mShouldReloadEdicola = DeviceStatController.isIndustrialDevice(MobileReplicaActivity.this) ? false : true; // Don't reload Edicola for industrial device

				ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();

				if (sf != null)
					sf.refreshScaffale();

				if(isLoggedIn && !DataHolder.sIssuesToProcess)
					startIssuesCheck();
				else if(!isLoggedIn)
					DataHolder.sIssuesToProcess = false;
			}
			else if(isFavoritesCurrentSection())   {
				DataHolder.mEdicolaProducts = null;
				DataHolder.mShouldReloadEdicola = true;

				BookmarksNotesFragment bf = (BookmarksNotesFragment) mCurrentSection.getTargetFragment();
				// Bookmarks are refreshed only on logout.
				if (bf != null && !isLoggedIn)
					bf.refreshContent();
			}
			else if(isEdicolaCurrentSection())    {
				EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
				if (ef != null)
					ef.onRefreshEdicola(true, null);   // true to read data from DB
			}

			// The news screen reloads itself when it is current. Otherwise a login only refreshes
			// the unread sticker.
			if(getResources().getBoolean(R.bool.enable_news))   {
				if(isNewsCurrentSection())    {
					if(mNewsFragment != null)    {
						mNewsFragment.refreshUI();
						mNewsFragment.launchDownloadTask();
					}
				}
				else if(isLoggedIn)   {
					NewsController.launchDownloadTask(this, new Callbacks.OnDownloadAllNewsListener() {
						@Override
						public void onUnreadNewsReceived(List<News> newsList) {
							if(newsList.size() > 0)   {
								if(mNewsSection != null)
									mNewsSection.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.news_sticker_icon, null),
											ResourcesCompat.getDrawable(getResources(), R.drawable.news_sticker_sel_icon, null));
							}
						}

						@Override
						public void onDisabledNewsReceived(List<News> disabledNewsList) {
						}
					});
				}
			}

			invalidateOptionsMenu();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the drawer only when Scaffale is current. The login label is reset to "no user"
	 * whenever no user name is set.
	 */
	public void refreshScaffale()
	{
		if (isLibraryCurrentSection())    {
			ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();

			if (sf != null)
				sf.refreshScaffale();

			invalidateOptionsMenu();
			onEdicolaReloaded();
		}

		if(StringUtils.isEmpty(DataHolder.mUser))
			((TextView)mUserLoginSec.findViewById(R.id.login_text)).setText(getString(R.string.no_user_text));
	}

	private void hideAreaLangSections()    {
		//Change check status and visibility
		DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, "-2", true, SECTIONS_TAG_AREAS);
		// Hides every area and language row, then hides both divisors if they were added. The
		// bookmarks section uses this instead of filters.
		DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, "-2", true, SECTIONS_TAG_LANGUAGE);

		//Hide the back arrow
		mDrawerToggle.setDrawerIndicatorEnabled(true);

		if(mAreaSectionId != -1)
			mDrawerLayout.findViewById(mAreaSectionId).setVisibility(View.GONE);

		if(mLangSectionId != -1)
			mDrawerLayout.findViewById(mLangSectionId).setVisibility(View.GONE);
	}

	/**
	 * Picks a row index in mSectionList. With issues in the library, index 1 (Scaffale after
	 * Edicola) is used, or index 0 on industrial devices where Scaffale is first. A notification
	 * launch with news enabled uses index 3 unless the library check overrides it.
	 */
	private void selectDefaultSection(boolean shouldBlockUi) {
		mDefaultSection = 0; // Sets the default section to select

		//Default navigation item handling
		int intValue = getResources().getInteger(R.integer.default_selected_navigation_item);
		// goToScaffale is one-shot: it forces the library check and is cleared here.
		if(DataHolder.goToScaffale)   {
			intValue = 0;
			DataHolder.goToScaffale = false;
		}
		else if(DataHolder.sApplicationLaunchedFromNotification && getResources().getBoolean(R.bool.enable_news))   {
			mDefaultSection = 3;
		}

		if(intValue == 0)    {
			//Check if there are issues inside library
			DataHolder.mLibraryIssues = IssuesController.getLibraryLevel1Issues(this, AreaCategoryController.getSavedCategory(this), AreaCategoryController.getSavedArea(this), LanguageController.getSavedLanguage(this));
			if(DataHolder.mLibraryIssues != null && DataHolder.mLibraryIssues.length > 0)  {
				mDefaultSection = (!DeviceStatController.isIndustrialDevice(this)) ? 1 : 0;
			}
		}

		// The section is applied only on the blocking path and only when the index exists. A
		// rebuild keeps the current fragment.
		if(shouldBlockUi && mSectionList.size() > mDefaultSection)    {
			mCurrentSection = mSectionList.get(mDefaultSection);
			mCurrentSection.select();

			Fragment targetFragment = (Fragment) mCurrentSection.getTargetFragment();
			setFragment(targetFragment, mCurrentSection.getTitle(), null);
		}
	}

	private void initMainShowCaseView()    {
		View showcaseView = mToolbar;
		// The tour starts at the first ImageButton in the toolbar (the navigation button), or at
		// the whole toolbar if there is none.
		for (int i = 0; i < mToolbar.getChildCount(); i++)
		{
			if (ImageButton.class.isInstance(mToolbar.getChildAt(i)))
			{
				showcaseView = mToolbar.getChildAt(i);
				break;
			}
		}
		ViewTarget vt = new ViewTarget(showcaseView);

		// singleShot makes the library show this tour once for the given id. While it is shown,
		// the orientation is locked to the current one.
		mMainShowCaseView = new ShowcaseView.Builder(MobileReplicaActivity.this)
				.setStyle(R.style.MRShowcaseTheme)
				.setTarget(vt)
				.setContentTitle(R.string.case_1_title)
				.setContentText(R.string.case_1_message)
				.singleShot(42)
				.setShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}

					@Override
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						}
					}

					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {

					}
				})
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View showcaseView = null;
						// Steps 0 to 4 open the drawer and point at Edicola, Scaffale, bookmarks,
						// help and info in turn. Step 5 closes the drawer and either ends or moves
						// to the first Edicola item. Step 6 ends the tour.
						switch (mCaseViewCounter) {
							case 0:
								// Drawer to open, put drawer indicator
								if (!mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.openDrawer(mDrawer);
								if (mEdicolaSection != null) {
									if (mEdicolaSection.getView() != null) {
										showcaseView = mEdicolaSection.getView();
										mMainShowCaseView.setShowcase(new ViewTarget(showcaseView), true);
										mMainShowCaseView.setContentTitle(getString(R.string.case_2_title));
										mMainShowCaseView.setContentText(getString(R.string.case_2_message));
									}
								}
								break;
							case 1:
								// Drawer to open, put drawer indicator
								if (!mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.openDrawer(mDrawer);
								if (mLibrarySection != null) {
									if (mLibrarySection.getView() != null) {
										showcaseView = mLibrarySection.getView();
										mMainShowCaseView.setShowcase(new ViewTarget(showcaseView), true);
										mMainShowCaseView.setContentTitle(getString(R.string.case_3_title));
										mMainShowCaseView.setContentText(getString(R.string.case_3_message));
									}
								}
								break;
							case 2:
								// Drawer to open, put drawer indicator
								if (!mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.openDrawer(mDrawer);
								if (mFavNoteSection != null) {
									if (mFavNoteSection.getView() != null) {
										showcaseView = mFavNoteSection.getView();
										mMainShowCaseView.setShowcase(new ViewTarget(showcaseView), true);
										mMainShowCaseView.setContentTitle(getString(R.string.case_4_title));
										mMainShowCaseView.setContentText(getString(R.string.case_4_message));
									}
								}
								break;
							case 3:
								// Help button to show
								if (!mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.openDrawer(mDrawer);
								if (mGuideSection != null) {
									if (mGuideSection.getView() != null) {
										showcaseView = mGuideSection.getView();
										// The help row can sit below the visible area of the
										// drawer, so the scroll view is moved to it first.
										findViewById(R.id.drawer_Scroll).scrollTo(mGuideSection.getView()
												.getLeft(), mGuideSection.getView().getBottom());
										mMainShowCaseView.setShowcase(new ViewTarget(showcaseView), true);
										mMainShowCaseView
												.setContentTitle(getString(R.string.case_5_title));
										mMainShowCaseView
												.setContentText(getString(R.string.case_5_message));
									}
								}
								break;
							case 4:
								// Drawer to open, set as home
								if (!mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.openDrawer(mDrawer);
								if (mInforSection != null) {
									if (mInforSection.getView() != null) {
										showcaseView = mInforSection.getView();
										mMainShowCaseView.setShowcase(new ViewTarget(showcaseView), true);
										mMainShowCaseView.setContentTitle(getString(R.string.case_6_title));
										mMainShowCaseView.setContentText(getString(R.string.case_6_message));
									}
								}
								// The Edicola step needs the default section. If the user switched
								// section during the tour, it is selected again here.
								if(mDefaultSection != mCurrentSection.getPosition())   {
									//Make sure to select correct section to make edicola showcase case work
									selectDefaultSection(true);
								}
								if(isEdicolaCurrentSection())    {
									EdicolaFragment ef = (EdicolaFragment)mCurrentSection.getTargetFragment();
									if(ef == null || !ef.canShowCaseView())    {
										mMainShowCaseView.setButtonText(getString(R.string.drawer_close));
										mShouldHideCaseView = true;
									}
								}
								break;
							case 5:
								// Drawer to close, remove drawer indicator
								if (mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.closeDrawer(mDrawer);
								// Ends at step 5 when the Edicola step cannot be shown. Otherwise
								// it targets the first Edicola item and the following click, at
								// step 6, ends the tour.
								if(mShouldHideCaseView)    {
									mShouldHideCaseView = false;
									mMainShowCaseView.hide();
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
								}
								else    {
									if(isEdicolaCurrentSection())    {
										EdicolaFragment ef = (EdicolaFragment)mCurrentSection.getTargetFragment();
										if(ef != null && ef.canShowCaseView())    {
											mMainShowCaseView.setShowcase(new ViewTarget(ef.getFirstItemButton()), true);
											mMainShowCaseView.setContentTitle(getString(R.string.case_edicola_title));
											mMainShowCaseView.setContentText(getString(R.string.case_edicola_message));
										}
									}
									mMainShowCaseView.setButtonText(getString(R.string.drawer_close));
								}
								break;
							case 6:
								if (mDrawerLayout.isDrawerOpen(mDrawer))
									mDrawerLayout.closeDrawer(mDrawer);
								mMainShowCaseView.hide();
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
								break;
							default:
								break;
						}
						mCaseViewCounter++;
					}
				}).build();
		mMainShowCaseView.setButtonText(getString(R.string.next));
	}

	/**
	 * True while either the main tour or the Edicola showcase is on screen. Section taps, help and
	 * back use it to stay out of the way.
	 */
	public boolean isMainCaseViewShown() {
		return (mMainShowCaseView != null && mMainShowCaseView.isShown()) || (mEdicolaShowCase != null && mEdicolaShowCase.isShown());
	}

	/**
	 * Besides answering whether Edicola or Scaffale shows a detail level, each call updates beacon
	 * visibility. The floating button is for phones only and the menu item for tablets only, and
	 * both require the first level.
	 */
	private boolean isCurrentFragmentChild() {
		//Show beacon button only on first level and on phones
		findViewById(R.id.beacon_filter_fab).setVisibility(BeaconsManager.isBeaconSupportEnabled(this) &&
				(isEdicolaCurrentSection() && ((EdicolaFragment)mCurrentSection.getTargetFragment()).firstLevel ||
						isLibraryCurrentSection() && ((ScaffaleFragment)mCurrentSection.getTargetFragment()).isScaffaleActive())
				&& getResources().getBoolean(R.bool.is_phone) ? View.VISIBLE : View.GONE);

		// The menu may not exist yet during onCreate, so its item is updated only after
		// onCreateOptionsMenu stored it.
		if(menu != null)   {
			//Handle beacon menu option
			MenuItem beaconMenu = menu.findItem(R.id.beacon_filter_item);
			final boolean beaconMenuVisible = BeaconsManager.isBeaconSupportEnabled(this) &&
					(isEdicolaCurrentSection() &&
							((EdicolaFragment)mCurrentSection.getTargetFragment()).firstLevel ||
							(isLibraryCurrentSection() && ((ScaffaleFragment)mCurrentSection.getTargetFragment()).isScaffaleActive())) && !getResources().getBoolean(R.bool.is_phone);
			beaconMenu.setVisible(beaconMenuVisible);
		}

		// Child means a Scaffale that is not active or an Edicola that is not on its first level.
		// Other sections never count as child.
		if(isLibraryCurrentSection())    {
			ScaffaleFragment sf = (ScaffaleFragment)mCurrentSection.getTargetFragment();
			return sf != null && !sf.isScaffaleActive();
		}
		else if(isEdicolaCurrentSection())    {
			EdicolaFragment ef = (EdicolaFragment)mCurrentSection.getTargetFragment();
			return ef != null && !ef.firstLevel;
		}

		return false;
	}

	/**
	 * Matches the drawer to the current level. Bookmarks hides all filters. Child levels hide
	 * search and order, show only the saved area and language, and turn the hamburger into a back
	 * arrow. First levels restore search, order and the hamburger, and hide the filters while
	 * Edicola waits to reload.
	 */
	public void toggleDrawerIndicator() {
		if(isFavoritesCurrentSection())    {
			hideAreaLangSections();
		}
		else if (isCurrentFragmentChild()) {

			// Only the menu items are checked for null here. On a child level the menu itself must
			// already exist.
			if(getResources().getBoolean(R.bool.enable_search_with_server))   {
				if(menu.findItem(R.id.close_search) !=  null)
					menu.findItem(R.id.close_search).setVisible(false);

				if(menu.findItem(R.id.fav_search) !=  null)
					menu.findItem(R.id.fav_search).setVisible(false);
			}

			//Order section
			showHideOrderSection(false);

			// Change check status and visibility
			DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, AreaCategoryController.getSavedArea(this), true, SECTIONS_TAG_AREAS);
			DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, LanguageController.getSavedLanguage(this), true, SECTIONS_TAG_LANGUAGE);

			// Change drawer indicator
			mDrawerToggle.setDrawerIndicatorEnabled(false);

			if(mAreaSectionId != -1)
				mDrawerLayout.findViewById(mAreaSectionId).setVisibility(View.VISIBLE);

			if(mLangSectionId != -1)
				mDrawerLayout.findViewById(mLangSectionId).setVisibility(View.VISIBLE);

		}
		else {

			// The close-search item and its delayed handler are wired again here, so they work
			// even when toggleDrawerIndicator runs without a menu preparation.
			if(getResources().getBoolean(R.bool.enable_search_with_server) && menu != null)   {
				if(DataHolder.showCloseSearch)   {
					if(menu.findItem(R.id.close_search) !=  null)   {
						menu.findItem(R.id.close_search).setVisible(true);
						menu.findItem(R.id.close_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										closeSearchAction();
									}
								}, 150);
								return false;
							}
						});
					}
					if(menu.findItem(R.id.fav_search) !=  null)   {
						menu.findItem(R.id.fav_search).setVisible(false);
					}
				}
				else   {
					if(menu.findItem(R.id.close_search) !=  null)   {
						menu.findItem(R.id.close_search).setVisible(false);
					}
					if(menu.findItem(R.id.fav_search) !=  null)   {
						menu.findItem(R.id.fav_search).setVisible(true);
					}
				}
			}

			//Order section
			showHideOrderSection(true);

			//When Edicola is reloading reset values of edicola filters and hide filter area
			boolean reloadingEdicola = DataHolder.mShouldReloadEdicola && !DeviceStatController.isIndustrialDevice(this);

			// Change check status and visibility
			DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, reloadingEdicola ? "-2" : AreaCategoryController.getSavedArea(this), reloadingEdicola, SECTIONS_TAG_AREAS);
			// While a reload is pending the filters are reset and hidden, and the divisors below
			// follow the same flag.
			DrawerSectionPresenter.changeSectionsVisibilityState(mSectionList, reloadingEdicola ? "-2" : LanguageController.getSavedLanguage(this), reloadingEdicola, SECTIONS_TAG_LANGUAGE);

			// Change the drawer indicator
			mDrawerToggle.setDrawerIndicatorEnabled(true);

			if(mAreaSectionId != -1)
				mDrawerLayout.findViewById(mAreaSectionId).setVisibility(reloadingEdicola ? View.GONE : View.VISIBLE);

			if(mLangSectionId != -1)
				mDrawerLayout.findViewById(mLangSectionId).setVisibility(reloadingEdicola ? View.GONE : View.VISIBLE);
		}

	}
	private FloatingActionButton													mSocialFABOne;
	private FloatingActionsMenu														mSocialFABMore;

	/**
	 * Builds the social button once per handler. Only one stored social item is handled, and a
	 * direct link is chosen when it has a URL, otherwise its HTML. handleFragmentsNavigation
	 * clears the handler to rebuild.
	 */
	public void handleSocial() {
		if(socialHandler == null) {
			SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_pref_name), 0);
			boolean showSocialFAB = prefs.getBoolean("SocialTableExist", false);
			if (showSocialFAB)   {
				SocialItem[] social = MobileReplicaController.getNewInstance().getSocial(this);
				if (social.length == 1) {

					mSocialFABOne.setVisibility(View.VISIBLE);
					mSocialFABMore.setVisibility(View.GONE);

					mSocialFABOne.setImageResource(
							R.drawable.composer_icn_plus_normal);

					String descr = social[0].getDescr(), height = social[0].getHeight(), width = social[0].getWidth(), socialName = social[0].getSocialName(), url;
					boolean directlink;
					if (social[0].getUrl().length() != 0) {
						url = social[0].getUrl();
						directlink = true;
					} else {
						url = social[0].getHtml();
						directlink = false;
					}

					socialHandler = new SocialHandler(descr, url, width, height,
							directlink);

					mSocialFABOne.setColorNormal(Color.parseColor(social[0].getBackgroundColor()));

					// A tap opens the social dialog when online, otherwise an alert naming the
					// social network.
					mSocialFABOne.setOnClickListener(v -> {
						if (SocialHandler.isOnline(this))
							socialHandler.initDialog(MobileReplicaActivity.this);
						else
							socialHandler.initAlertDialog(MobileReplicaActivity.this, getString(R.string.no_internet_connection_social) + socialName + "!");
					});

				}
			}
		}
	}

	/**
	 * The button toggles: with a beacon filter active it clears the filter and resets the icon,
	 * otherwise it scans unless Edicola is busy.
	 */
	private void handleBeaconsFilter() {
		if(StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
			DataHolder.sBeaconId = null;
			applyCurrentBeaconFilter();
			updateBeaconIcon(true);
		}
		else if (!stopFilterAction()) {
			BeaconsManager.startScan(MobileReplicaActivity.this, this);
		}
	}

	/**
	 * The same id, or null after clearing, goes to whichever first-level fragment is current under
	 * the BEACON filter type.
	 */
	private void applyCurrentBeaconFilter() {
		if (isLibraryCurrentSection()) {
			ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
			if (sf != null) {
				sf.handleFilters(DataHolder.sBeaconId, "BEACON");
			}
		} else if (isEdicolaCurrentSection()) {
			EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
			if (ef != null) {
				ef.handleFilters(DataHolder.sBeaconId, "BEACON");
			}
		}
	}

	/**
	 * true shows the start-scan icon, false shows the remove icon. Phones change the floating
	 * button, and other devices change the menu item, which needs the stored menu.
	 */
	private void updateBeaconIcon(boolean addBeacon) {
		final int icon = addBeacon ? R.drawable.ic_wifi_tethering : R.drawable.ic_remove;
		if(getResources().getBoolean(R.bool.is_phone))   {
			((com.google.android.material.floatingactionbutton.FloatingActionButton)findViewById(R.id.beacon_filter_fab)).setImageResource(icon);
		}
		else    {
			menu.findItem(R.id.beacon_filter_item).setIcon(icon);
			menu.findItem(R.id.beacon_filter_item).getIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.menu_item_tint), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Registers the listener first, so the result that onActivityResult forwards finds it. A
	 * validated code prefixed F: opens content, A: triggers the alarm tag, and anything else shows
	 * a retry dialog.
	 */
	private void handleQRFilter() {
		Callbacks.setQRCodeDetectorListener(qrCode -> {
			final String validatedFilter = QRController.validateFilterQRCode(qrCode);
			if(StringUtils.isNotEmpty(validatedFilter))    {
				if(validatedFilter.startsWith("F:"))   {
					MobileReplicaActivity.this.handleContentFilter(validatedFilter);
				}
				else if(validatedFilter.startsWith("A:"))    {
					MobileReplicaActivity.this.handleAlarmFilter(validatedFilter);
				}
				else   {
					MobileReplicaActivity.this.handleQRFilterError(getString(R.string.qr_not_valid));
				}
			}
			else    {
				MobileReplicaActivity.this.handleQRFilterError(getString(R.string.qr_not_valid));
			}
		});

		Common.launchQRScanner(this, getString(R.string.qr_scan_filter));
	}

	/**
	 * The dialog is posted to the UI thread because callers may run elsewhere. Retry starts a new
	 * scan.
	 */
	private void handleQRFilterError(final String text) {
		try{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final MobileReplicaDialog dialog = new MobileReplicaDialog(MobileReplicaActivity.this, text, getString(R.string.retry), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MobileReplicaActivity.this.handleQRFilter();
						}
					},  getString(R.string.cancel),null);
					dialog.show();
				}
			});
		}
		catch (Exception ex){
			String s = ex.getMessage();
		}
	}

	/**
	 * First tries to open the coded content locally; the callback refreshes Scaffale, or moves to
	 * Scaffale from Edicola. If nothing is local, a 32-character code is fetched as an issue and
	 * downloaded with a progress dialog. Any other code is matched against Edicola product codes
	 * and opened on Edicola's second level.
	 */
	private void handleContentFilter(final String qrCodeFilter) {
		try   {
			runOnUiThread(() -> {
				final boolean result = IssuesController.handleOpenFilter(MobileReplicaActivity.this, parseContentCode(qrCodeFilter), updateDataToShow -> runOnUiThread(() -> {
					if(isLibraryCurrentSection()) {
						ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
						if (sf != null)
							sf.updateDetailDataToShow(false);
					}
					else if(isEdicolaCurrentSection())    {
						Issue[] libraryIssues = DataHolder.mLibraryIssues;
						// The section switch reuses the tap path, and onDrawerClosed is called
						// directly after 100 ms to run the queued swap. The issue array captured
						// before the switch is then put back into DataHolder.
						mMaterialSectionListener.onClick(mLibrarySection);
						new Handler().postDelayed(new Runnable()    {
							@Override
							public void run() {
								mDrawerToggle.onDrawerClosed(null);
								mLibrarySection.select();
								DataHolder.mLibraryIssues = libraryIssues;
							}}, 100);
					}
				}));

				// The content is not available locally: download and open it
				if (!result) {
					final ProgressDialog progressDialog = new ProgressDialog(MobileReplicaActivity.this);
					progressDialog.setMessage(getText(R.string.pb_download_text));
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setMax(100);

					final Callbacks.DownloadProgressListener downloadListener = new Callbacks.DownloadProgressListener() {
						@Override
						public void onProgressUpdate(int position, int progress, String prodCode, String issueId) {
							progressDialog.setProgress(progress);
						}

						@Override
						public void onProgressFinished(int position, String prodCode, final boolean downloadResult, final String issue) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							// A true downloadResult leads to the error dialog. Otherwise the issue
							// is loaded, Scaffale is reloaded if current, and the reader opens
							// with the QR and beacon flags set.
							if (downloadResult) {
								//No SD card, no internet connection or corrupted file
								final MobileReplicaDialog dialog = new MobileReplicaDialog(MobileReplicaActivity.this, getString(R.string.generic_error_message));
								MobileReplicaActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										dialog.show();
									}
								});
							} else {
								Issue newIssue = IssuesController.getProductFromIssue(MobileReplicaActivity.this, issue);
								if(isLibraryCurrentSection()) {
									ScaffaleFragment sf = (ScaffaleFragment) mCurrentSection.getTargetFragment();
									sf.prepareScaffaleFragmentData(MobileReplicaActivity.this, false);
								}
								PDFUtils.sJumpOpenQRValidation = true;
								BeaconController.isPdfOpenViaBeacon = true;
								PDFUtils.startPdfReader(MobileReplicaActivity.this, newIssue, null, progressDialog);
							}
						}
					};

					GetIssueDetailTask.OnGetIssueDetailTaskListener listener = issue -> {
						if (issue != null) {

							//Show download dialog
							progressDialog.show();

							DownloadPdfTask task = new DownloadPdfTask(MobileReplicaActivity.this, issue, 0, null, downloadListener, 3);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							handleQRFilterError(getString(R.string.qr_no_content_found, getString(R.string.app_name)));
						}
					};

					//Download the document
					String idOrHash = parseContentCode(qrCodeFilter);
					// Only a 32-character value goes to the issue lookup. Other lengths are
					// treated as product codes, and the last matching product in the list wins.
					if(idOrHash.length() == 32) {
						GetIssueDetailTask getProductTask = new GetIssueDetailTask(MobileReplicaActivity.this, listener, idOrHash);
						getProductTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else    {
						//Title filter
						Product targetProduct = null;
						for(Product curProd: DataHolder.mEdicolaProducts)   {
							if(curProd.getProductCode().equals(idOrHash))   {
								targetProduct = curProd;
							}
						}
						if(targetProduct == null) {
							handleQRFilterError(getString(R.string.qr_no_content_found, getString(R.string.app_name)));
						}
						else {
							// From another section, Edicola is selected first and the second-level
							// load waits 100 ms for the swap.
							if(!(mCurrentSection.getTargetFragment() instanceof EdicolaFragment)) {
								mMaterialSectionListener.onClick(mEdicolaSection);
								final Product product = targetProduct;
								new Handler().postDelayed(()-> {
										mDrawerToggle.onDrawerClosed(null);
										mCurrentSection.select();
										EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
										LoadEdicolaLevel2Task load2 = new LoadEdicolaLevel2Task(MobileReplicaActivity.this, product, ef,  false);
										load2.execute();
									}, 100);
							}
							else {
								EdicolaFragment ef = (EdicolaFragment) mCurrentSection.getTargetFragment();
								LoadEdicolaLevel2Task load2 = new LoadEdicolaLevel2Task(MobileReplicaActivity.this, targetProduct, ef,  false);
								load2.execute();
							}
						}
					}
				}
			});

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns everything after the first colon, so "F:ABC" yields "ABC". Without a colon the
	 * result is empty.
	 */
	private String parseContentCode(String qrCodeFilter) {
		return StringUtils.substringAfter(qrCodeFilter, ":");
	}

	/**
	 * The alarm tag handler reports a missing match through the callback, which shows the retry
	 * dialog.
	 */
	private void handleAlarmFilter(final String qrCodeFilter) {
		final String identifier = parseContentCode(qrCodeFilter);

		//Handle QR Code alarm filter
		AlarmTagHandler.onAlarmTagDetected(this, identifier, "ALARM", () -> MobileReplicaActivity.this.handleQRFilterError(getString(R.string.qr_no_content_found, getString(R.string.app_name))));
	}

	/**
	 * Runs only for a logged-in user on a connected industrial device. The null check on
	 * mCheckIssuesTask keeps a second check from starting while one runs.
	 */
	private void startIssuesCheck() {
		//Launch issues check when the app connects and logs-in to the network
		if(StringUtils.isNotEmpty(DataHolder.mUser) && SettingsController.isIndustrialDeviceConnected(this, MobileReplicaController.enableWiFiSync) && mCheckIssuesTask == null) {
			mCheckIssuesTask = new CheckIssuesTask();
			mCheckIssuesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class CheckIssuesTask extends AsyncTask<Void, Void, Boolean>    {
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread, so the spinner appears before the background
			// work starts.
			showSpinner = true;
			invalidateOptionsMenu();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (StringUtils.isNotEmpty(DataHolder.mUser) && SettingsController.isIndustrialDeviceConnected(MobileReplicaActivity.this, MobileReplicaController.enableWiFiSync)) {

				// The app is activated first if there is no base URL, then the server address is
				// validated. If the languages endpoint gives no stream, the check stops and
				// returns false.
				if (StringUtils.isEmpty(DataHolder.mBaseUrl)) {
					//Activate the app
					MobileReplicaController.getNewInstance().activateApp(MobileReplicaActivity.this);
				}

				MobileReplicaController.getNewInstance().validateServerAddress(MobileReplicaActivity.this);
				// Server not reachable
				if (WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + "downloadLanguages") == null)
					return false;

				IssuesController.checkIssuesToDownload(MobileReplicaActivity.this, DataHolder.mUser, true);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isConnected) {
			// Clearing the field lets startIssuesCheck launch again.
			showSpinner = false;
			invalidateOptionsMenu();
			mCheckIssuesTask = null;
		}
	}

	private BroadcastReceiver										mNetworkReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// On each connectivity broadcast, an Ethernet connection starts an issue check unless
			// issues are already queued for processing.
			boolean isConnected = SettingsController.isEthernetConnected(context);
			if (isConnected) {
				if (!DataHolder.sIssuesToProcess)
					startIssuesCheck();
			}
		}
	};

	// Receiver of power connection intent
	private BroadcastReceiver										mPowerReceiver		= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Plugging in starts an issue check. Unplugging drops pending issues, refreshes
			// Scaffale and the menu, and cancels a running automatic download.
			if (SettingsController.isBatteryPlugged(context))
				startIssuesCheck();
			else   {
				DataHolder.sIssuesToProcess = false;
				refreshScaffale();
				invalidateOptionsMenu();

				if(mAutomaticDownloadTask != null) {
					mAutomaticDownloadTask.cancel(true);
					mAutomaticDownloadTask = null;
					// The screen is allowed to turn off again once the automatic download is
					// cancelled.
					MobileReplicaActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	};

	// Receiver of beacon state broadcast message
	BroadcastReceiver										beaconStateChanged		= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The broadcast comes after the beacon setting changed. Switching it on starts ranging
			// and refreshes the menu, and switching it off removes the notifiers and unbinds the
			// manager.
			if (getResources().getBoolean(R.bool.ibeacon)) {
				if (BeaconController.enableBeacon) {
					initBeacon();
					invalidateOptionsMenu();
				} else if (getResources().getBoolean(R.bool.ibeacon)) {

					if (beaconManager != null) {
						beaconManager.removeAllMonitorNotifiers();
						beaconManager.removeAllRangeNotifiers();
						beaconManager.unbind(MobileReplicaActivity.this);
					}
				}
			}
		}
	};
}
