/*
 * Robolectric tests that drive the launched app against a local MRServer through the same screens
 * a user would touch. Each test gets its own server from setUp and stops it in tearDown. start
 * brings the app to the newsstand. The static helpers (start, drain, tapCover, download, section)
 * have package access, so other tests in this package can reuse them. The private helpers find
 * whichever fragment the search dialog currently shows and operate its views. Assertions read
 * FTSController's static sStatus and sFtsResult, and the Intent that was started for the reader.
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.cloud.android.speech.SpeechService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.fragments.SearchFragment;
import it.gear.mobilereplica.mobile.fragments.TagsFragment;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Product;
import server.MRServer;

/** Job 13: full-text and tag search across documents, typed in the Library or spoken in the newsstand. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/**
	 * A new server per test, stopped in tearDown, so no test sees another test's server state.
	 */
	private MRServer mServer;
	private MobileReplicaActivity mMain;

	@Before
	public void setUp() {
		mServer = MRServer.start(0);
		mMain = start(mServer);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The launcher up to the newsstand, with the first-run tutorial and showcase closed and the started screens drained. */
	static MobileReplicaActivity start(MRServer server) {
		MobileReplicaActivity main = (MobileReplicaActivity) StartApp.launch(server, false);
		DialogFragment tutorial = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TutorialDialog");
		if (tutorial != null) tutorial.dismiss();
		// Bounded to ten rounds so a showcase that never closes cannot hang the test. Each round
		// sends one ENTER key-up and runs the main looper so the showcase can advance.
		for (int i = 0; i < 10 && main.isMainCaseViewShown(); i++) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			ShadowLooper.idleMainLooper();
		}
		// Clears activities started during launch, so that later getNextStartedActivity checks see
		// only what the test itself caused.
		drain(main);
		return main;
	}

	/** Forgets the screens started so far. */
	static void drain(Activity activity) {
		while (shadowOf(activity.getApplication()).getNextStartedActivity() != null);
	}

	/** Taps the product's cover in the newsstand. */
	static Product tapCover(MobileReplicaActivity main, String title) {
		GridView grid = main.findViewById(R.id.grid_view);
		// Matches by adapter position. A product whose getProductTitle() returns null makes equals
		// throw.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Product p = (Product) grid.getAdapter().getItem(i);
			if (p.getProductTitle().equals(title)) {
				// getChildAt counts from the first visible row, so the adapter position is shifted
				// by getFirstVisiblePosition. A cover scrolled out of view gives a null child and
				// a NullPointerException.
				grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.cover).performClick();
				return p;
			}
		}
		throw new AssertionError(title);
	}

	/** Taps the product's cover in the newsstand and waits for its download. */
	static void download(MobileReplicaActivity main, String title) {
		Product p = tapCover(main, title);
		// Polls at most 60 rounds of StartApp.idle(1). The extra idle after the assertion lets the
		// screen react to the finished download.
		for (int s = 0; s < 60 && !p.isDownloaded(); s++) StartApp.idle(1);
		assertTrue(title, p.isDownloaded());
		StartApp.idle(1);
	}

	/** Clicks the drawer's row with this title. */
	static void section(MobileReplicaActivity main, int titleRes) {
		String title = main.getString(titleRes);
		LinearLayout sections = main.findViewById(R.id.sections);
		for (int i = 0; i < sections.getChildCount(); i++) {
			View v = sections.getChildAt(i);
			// Only LinearLayout rows are considered, and their second child must be the title
			// TextView. Other children of sections are skipped.
			if (v instanceof LinearLayout && title.equals(((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString())) {
				// the section changes once the open drawer has closed
				DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
				// The drawer is opened and closed without animation, with the looper run after
				// each step, so the row click is handled inside a full open-then-close cycle.
				drawer.openDrawer(main.findViewById(R.id.drawer), false);
				ShadowLooper.idleMainLooper();
				v.performClick();
				drawer.closeDrawer(main.findViewById(R.id.drawer), false);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(title);
	}

	private Fragment shownInSearch() {
		// The dialog may be under either tag. If neither is found, dialog is null and the next
		// line throws.
		DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("search_dialog");
		if (dialog == null) dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("dialog");
		return dialog.getChildFragmentManager().findFragmentById(R.id.search_fragment_container);
	}

	private RecyclerView results() {
		RecyclerView list = shownInSearch().getView().findViewById(R.id.search_result_list);
		// Measuring and laying out at 480x800 makes the RecyclerView create its row views. Without
		// this, getChildAt(0) used later would have no child to return.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void search(String text) {
		EditText input = shownInSearch().getView().findViewById(R.id.fts_search_view);
		input.setText(text);
		// Sends the search action directly, as the keyboard's search key would.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		StartApp.idle(2);
	}

	/** The tag list of the search, once its tags are shown. */
	private ListView tags() {
		// The tags button swaps the search container's fragment, so shownInSearch() returns
		// TagsFragment only after the looper and idle have run.
		shownInSearch().getView().findViewById(R.id.tags_list_button).performClick();
		ShadowLooper.idleMainLooper();
		StartApp.idle(2);
		assertTrue(shownInSearch() instanceof TagsFragment);
		// The list is the first child of the fragment's root LinearLayout. The view after it is
		// the one that runs the tag search.
		return (ListView) ((LinearLayout) shownInSearch().getView()).getChildAt(0);
	}

	@Test
	public void libraryTextAndTagSearchOpensTheReaderAtThePage() {
		download(mMain, "Beta Guide");
		section(mMain, R.string.scaffale_title);
		Toolbar toolbar = mMain.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.fts_search, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(FTSController.Status.Offline, FTSController.sStatus);

		// offline the tags are the stored ones of the downloaded issue
		ListView tags = tags();
		assertEquals(Arrays.asList("guide", "setup"), Arrays.asList(tags.getAdapter().getItem(0), tags.getAdapter().getItem(1)));
		// Position 1 is "setup", per the assertion above. Clicking the sibling view after the list
		// then gives exactly one result of type TAG.
		tags.performItemClick(null, 1, 1);
		((LinearLayout) tags.getParent()).getChildAt(1).performClick();
		StartApp.idle(2);
		assertEquals(1, results().getAdapter().getItemCount());
		assertEquals("TAG", FTSController.sFtsResult.get(0).getType());

		// text and tag together: a word prefix found in the tagged issue
		search("calibr");
		assertEquals(1, results().getAdapter().getItemCount());
		FTS hit = FTSController.sFtsResult.get(0);
		assertEquals(StartApp.issueId("beta_2024"), hit.getDocument());
		assertEquals(1, hit.getPageIndex());
		results().getChildAt(0).performClick();
		// The reader must open at the hit's page index 1, and its Intent carries the query along.
		Intent reader = StartApp.nextStartedActivity(20);
		assertEquals(1, reader.getIntExtra("PageToShow", -1));
		assertEquals("calibr", reader.getStringExtra("TextQuery"));
		assertTrue(reader.getStringExtra("PDFPath").endsWith(StartApp.issueId("beta_2024") + ".pdf"));
	}

	@Test
	public void spokenSearchInTheNewsstandOpensTheNamedResultAfterItsDownload() {
		Application app = mMain.getApplication();
		// Routes the app's bind of SpeechService to a real binder from a Robolectric-built
		// service, so the voice command step can connect.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SpeechService.class),
				new ComponentName(app, SpeechService.class), Robolectric.setupService(SpeechService.class).onBind(null));
		// Granting RECORD_AUDIO up front keeps the flow from stopping at a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		mMain.findViewById(R.id.speech_fab).performClick();
		Intent recognizer = shadowOf(mMain).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		drain(mMain);

		// the system recognizer hears the query, then the speech service the command on the results
		SpeechService.setTestTranscript("open the second");
		shadowOf(mMain).receiveResult(recognizer, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("north plant"))));
		Intent reader = StartApp.nextStartedActivity(30);
		assertEquals(FTSController.Status.Online, FTSController.sStatus);
		// "open the second" must pick index 1 of the two results. The reader receives that same
		// FTS item as a parcelable extra.
		assertEquals(2, FTSController.sFtsResult.size());
		FTS second = FTSController.sFtsResult.get(1);
		assertEquals(second, reader.getParcelableExtra("FTS_RESULT_ITEM"));
		assertEquals(1, reader.getIntExtra("PageToShow", -1));
		assertTrue(new java.io.File(reader.getStringExtra("PDFPath")).isFile());

		// online the tags come from the server
		ListView tags = tags();
		List<Object> shown = new ArrayList<>();
		for (int i = 0; i < tags.getAdapter().getCount(); i++) shown.add(tags.getAdapter().getItem(i));
		// containsAll rather than equality, so the server may return extra tags. The failure
		// message shows the full list.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("maps", "safety", "setup")));
	}
}
