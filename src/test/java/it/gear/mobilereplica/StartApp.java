package it.gear.mobilereplica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.AdapterView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.tv.activities.TVLauncherActivity;
import it.gear.mobilereplica.tv.presenter.ConfigCard;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import server.MRServer;

/**
 * The app's start under Robolectric, its host here: starts the server replacement, points the app's
 * activation setting at it, runs the launcher activity until the main screen shows, then prints what the
 * newsstand shows. The real activities, tasks and controllers do the work.
 * <p>Run: {@code mvn -B -ntp -q test -Dtest=StartApp} (phone), add {@code -Dtv=true} for the TV launcher.</p>
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Reads the -Dport system property, or 0 when it is unset.
		MRServer server = MRServer.start(Integer.getInteger("port", 0));
		try {
			// Boolean.getBoolean is false unless -Dtv=true is given, so the phone launcher is the
			// default.
			Activity main = launch(server, Boolean.getBoolean("tv"));
			System.out.println("Main screen: " + main.getClass().getSimpleName());
			System.out.print(shows(main));
		} finally {
			// Stops the server even when the launch or the printing throws.
			server.stop();
		}
	}

	/** Runs the launcher (TV: the television qualifier and TVLauncherActivity) and returns the main screen it opens. */
	public static Activity launch(MRServer server, boolean tv) {
		if (tv) {
			// Set before any activity is built, so the launcher and its resources resolve with the
			// television qualifier.
			RuntimeEnvironment.setQualifiers("+television");
		}
		// Runs first, so tasks of an earlier test finish and their started activities are cleared
		// before this launch is watched.
		freshProcess();
		// Must point at the server before the launcher is built.
		MRConstants.ACTIVATION_URL = server.activationUrl();
		Class<? extends SplashActivity> launcher = tv ? TVLauncherActivity.class : SplashActivity.class;
		Robolectric.buildActivity(launcher).setup();
		// Robolectric records the main screen's intent instead of starting it, so the test builds
		// that activity from the intent itself.
		Intent intent = nextStartedActivity(60);
		Application app = RuntimeEnvironment.getApplication();
		try {
			// Maps the intent to the activity class the manifest declares for it. resolveActivity
			// returns null when nothing matches, which ends here in a NullPointerException.
			Class<? extends Activity> cls = Class.forName(app.getPackageManager().resolveActivity(intent, 0)
					.activityInfo.name).asSubclass(Activity.class);
			Activity main = Robolectric.buildActivity(cls, intent).setup().get();
			// Gives the main screen's first loads three seconds before the caller inspects it.
			idle(3);
			return main;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits for the app's background tasks, then gives its static state the values a new process starts with
	 * (Robolectric keeps statics between the tests of a class).
	 */
	private static void freshProcess() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// At most 100 rounds of 100 ms of looper time plus a 50 ms sleep, about 15 s of real time.
		// The loop ends as soon as no task is active or queued, and goes on without failing if
		// tasks are still running.
		for (int i = 0; i < 100 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep();
		}
		// Otherwise nextStartedActivity would return an activity the earlier test started.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		DataHolder.mBaseUrl = DataHolder.sBaseExternalUrl = null;
		DataHolder.mUser = DataHolder.mSessionKey = "";
		DataHolder.mEdicolaProducts = null;
		DataHolder.currentOrder = 0;
		DataHolder.isSearchingWithCall = DataHolder.showCloseSearch = DataHolder.mWrongPasswordDetected = false;
		DataHolder.sUser = new User();
		// the screens of earlier tests are never destroyed: their receivers would answer this test's broadcasts;
		// the file provider keeps the paths of the data folder of the test that used it first
		try {
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			// With the singleton cleared, the next getInstance builds a manager with no receivers.
			broadcasts.set(null, null);
			// Clearing the cache makes the provider read its paths again, now for this test's data
			// folder.
			Field paths = FileProvider.class.getDeclaredField("sCache");
			paths.setAccessible(true);
			((Map<?, ?>) paths.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the main looper and the app's background tasks run until an activity is started, for at most the given seconds. */
	public static Intent nextStartedActivity(int seconds) {
		Application app = RuntimeEnvironment.getApplication();
		// seconds * 10 rounds, each 100 ms of looper time plus a 50 ms real sleep. For example, 60
		// s gives 600 rounds and about 90 s of real time.
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Checked after every round, so the first started activity is returned as soon as it
			// appears; any later ones stay queued.
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			// The real sleep gives the background threads time to work; idleFor only moves the
			// main looper.
			sleep();
		}
		throw new IllegalStateException("no activity started in " + seconds + " s");
	}

	/** Lets the main looper and the app's background tasks run for the given seconds. */
	public static void idle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep();
		}
	}

	/** Lets the main looper and the app's background tasks run until the condition holds, for at most the given seconds. */
	public static void until(BooleanSupplier condition, int seconds) {
		// The condition is checked before each round, so one that already holds costs no waiting;
		// the assert checks it once more after the last round.
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep();
		}
		assertTrue("condition not met in " + seconds + " s", condition.getAsBoolean());
	}

	/** The products the main screen shows: the newsstand's grid on phones, the browse rows on TV. */
	public static String shows(Activity main) {
		StringBuilder out = new StringBuilder();
		// On TV main_frame holds a BrowseSupportFragment; otherwise the grid is read.
		Fragment browse = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_frame);
		if (browse instanceof BrowseSupportFragment) {
			ObjectAdapter rows = ((BrowseSupportFragment) browse).getAdapter();
			// rows is null until the browse fragment has an adapter, and then nothing is listed.
			for (int r = 0; rows != null && r < rows.size(); r++) {
				// Every row is expected to be a ListRow; a row of any other type throws
				// ClassCastException.
				ListRow row = (ListRow) rows.get(r);
				out.append(row.getHeaderItem().getName()).append(":\n");
				for (int i = 0; i < row.getAdapter().size(); i++) {
					out.append("  ").append(title(row.getAdapter().get(i))).append('\n');
				}
			}
			return out.toString();
		}
		AdapterView<?> grid = main.findViewById(R.id.grid_view);
		for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
			out.append("  ").append(title(grid.getAdapter().getItem(i))).append('\n');
		}
		return out.toString();
	}

	/** The app's id of a catalogue PDF issue: the server names the file by the issue hash, and the id is the file's name. */
	public static String issueId(String catalogueId) {
		// The "mr:" prefix is part of the hashed text: catalogue id 42 hashes "mr:42".
		return Common.md5("mr:" + catalogueId);
	}

	private static String title(Object item) {
		if (item instanceof Product) {
			return ((Product) item).getProductTitle();
		}
		if (item instanceof ConfigCard) {
			return ((ConfigCard) item).getTitle();
		}
		// Any other item prints by its toString, and a null item prints as "null".
		return item instanceof Issue ? ((Issue) item).getIssueTitle() : String.valueOf(item);
	}

	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the wait loops carry on regardless.
			Thread.currentThread().interrupt();
		}
	}
}
