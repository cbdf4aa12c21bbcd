/*
 * Robolectric tests of the main activity's navigation drawer. setUp turns the network off and asks
 * the controller for the main screen through goToScaffale. It then builds MobileReplicaActivity
 * from the intent that call started, and clears the first-run tutorial and showcase so the drawer
 * can be reached. Each test drives the drawer through clickSection, which finds a row by its title
 * text. The tests then check the fragment in fragment_holder, the next started intent, or the
 * order checkboxes.
 */
package it.gear.mobilereplica.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.mobile.fragments.BookmarksNotesFragment;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.mobile.fragments.NewsFragment;
import it.gear.mobilereplica.mobile.fragments.ScaffaleFragment;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * Built in setUp from the intent goToScaffale started; every helper reads views, fragments and
	 * started intents through it.
	 */
	private MobileReplicaActivity mActivity;
	private DrawerLayout mDrawerLayout;
	private View mDrawer;

	@Before
	public void setUp() {
		// Assigned before the controller call, so any activation request built from it targets the
		// local host.
		MRConstants.ACTIVATION_URL = "http://127.0.0.1:9/?key=§&appname=";
		Application app = RuntimeEnvironment.getApplication();
		// Offline, the app opens its main screen through goToScaffale
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// goToScaffale starts the activity instead of returning it, so the next line takes the
		// intent from the application's shadow.
		MobileReplicaController.getNewInstance().goToScaffale(app);
		// Building from that intent gives the activity the same extras the controller put on it;
		// setup() runs it through create, start and resume.
		mActivity = Robolectric.buildActivity(MobileReplicaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Runs the work posted during startup, so the tutorial dialog exists before it is looked
		// up by tag.
		idle();
		// First run: close the tutorial, then walk the showcase tour with its button (Enter)
		((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TutorialDialog")).dismiss();
		// Allows at most ten Enter presses, idling after each so the showcase can advance; a
		// showcase that never ends makes the assert below fail instead of hanging.
		for (int i = 0; i < 10 && mActivity.isMainCaseViewShown(); i++) {
			mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			idle();
		}
		assertFalse(mActivity.isMainCaseViewShown());
		mDrawerLayout = mActivity.findViewById(R.id.drawer_layout);
		mDrawer = mActivity.findViewById(R.id.drawer);
	}

	/**
	 * Runs the tasks queued on the main looper, which clicks and drawer calls only post.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the drawer, clicks the row with this title, then lets the drawer close (no animation under Robolectric). */
	private View clickSection(int titleRes) {
		String title = mActivity.getString(titleRes);
		LinearLayout sections = mActivity.findViewById(R.id.sections);
		View row = null;
		// A section row is a LinearLayout whose child 1 is its title TextView; other children of
		// sections fail the instanceof check, and the loop stops at the first match.
		for (int i = 0; i < sections.getChildCount() && row == null; i++) {
			View v = sections.getChildAt(i);
			if (v instanceof LinearLayout && title.equals(((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString()))
				row = v;
		}
		// The title is the failure message, so a missing row names the section that was not found.
		assertNotNull(title, row);
		// false turns the animation off, so the drawer is open as soon as the looper idles.
		mDrawerLayout.openDrawer(mDrawer, false);
		idle();
		row.performClick();
		mDrawerLayout.closeDrawer(mDrawer, false);
		idle();
		return row;
	}

	private Fragment shownFragment() {
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	/**
	 * resolveActivity finds the target from the intent's action or component, so the check holds
	 * whichever way the section built the intent.
	 */
	private Intent startedIntent(int titleRes, Class<?> screen) {
		clickSection(titleRes);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.resolveActivity(mActivity.getPackageManager()).getClassName());
		return intent;
	}

	@Test
	public void fragmentSectionsReplaceTheFragment() {
		assertTrue(shownFragment() instanceof EdicolaFragment);
		clickSection(R.string.scaffale_title);
		assertTrue(shownFragment() instanceof ScaffaleFragment);
		clickSection(R.string.show_bookmarks_and_notes);
		assertTrue(shownFragment() instanceof BookmarksNotesFragment);
		clickSection(R.string.news_title);
		assertTrue(shownFragment() instanceof NewsFragment);
		clickSection(R.string.edicola_title);
		assertTrue(shownFragment() instanceof EdicolaFragment);
	}

	@Test
	public void intentSectionsStartTheirScreens() {
		assertEquals(mActivity.getString(R.string.settings_activity_action), startedIntent(R.string.info, SettingsActivity.class).getAction());
		Intent about = startedIntent(R.string.about, HtmlActivity.class);
		assertEquals(mActivity.getString(R.string.html_activity_action), about.getAction());
		assertEquals(mActivity.getString(R.string.about), about.getStringExtra("Title"));
		assertEquals(MRConstants.ABOUT_US_EN, about.getStringExtra("ContentUrl"));
		assertTrue(shownFragment() instanceof EdicolaFragment);
	}

	@Test
	public void orderSectionShowsTheChosenOrder() {
		// Date then Title: whichever order was current, Title ends chosen
		View date = clickSection(R.string.order_by_date);
		View title = clickSection(R.string.order_by_title);
		// 6 is the value currentOrder holds once title is chosen; each row's checkbox is its child
		// 2, and only the chosen order's box is checked.
		assertEquals(6, DataHolder.currentOrder);
		assertTrue(((CheckBox) ((LinearLayout) title).getChildAt(2)).isChecked());
		assertFalse(((CheckBox) ((LinearLayout) date).getChildAt(2)).isChecked());
	}
}
