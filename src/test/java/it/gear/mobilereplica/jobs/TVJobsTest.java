package it.gear.mobilereplica.jobs;

import static it.gear.mobilereplica.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.vr.sdk.widgets.video.VrVideoView;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.SplashActivity;
import it.gear.mobilereplica.mobile.activities.videoplayer.GvrVideoPlayer;
import it.gear.mobilereplica.mobile.activities.videoplayer.YoutubeWebViewPlayerActivity;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.tv.activities.AuthenticationActivity;
import it.gear.mobilereplica.tv.activities.DialogActivity;
import it.gear.mobilereplica.tv.activities.PlaybackOverlayActivity;
import it.gear.mobilereplica.tv.activities.SearchActivity;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.activities.TVLauncherActivity;
import it.gear.mobilereplica.tv.activities.TVSecondLevelActivity;
import it.gear.mobilereplica.tv.fragments.DialogErrorFragment;
import it.gear.mobilereplica.tv.presenter.ConfigCard;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.ExoPlayerMediaSource;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;
import server.MRServer;

/**
 * Jobs 32 (play video) and 33 (TV details and related items) from the TV start, and the TV path of the
 * shared jobs (rows, collection, search, login, download, open, delete), against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class TVJobsTest {

	private MRServer mServer;

	@Before
	public void setUp() {
		// a 1080p television's screen; StartApp adds the television qualifier
		RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-xhdpi");
		mServer = MRServer.start(0);
		// what a fresh process has: the base URL of an earlier test's server is gone
		DataHolder.mBaseUrl = null;
		DataHolder.sBaseExternalUrl = null;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void tvStartShowsRowsWithIconsCoversAndConfigRow() {
		// on a TV the phone launcher only hands over to the TV launcher: it opens no main screen of its own
		RuntimeEnvironment.setQualifiers("+television");
		MRConstants.ACTIVATION_URL = mServer.activationUrl();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(TVLauncherActivity.class.getName(), StartApp.nextStartedActivity(1).getComponent().getClassName());
		StartApp.idle(5);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Activity main = StartApp.launch(mServer, true);
		assertTrue(StartApp.shows(main), StartApp.shows(main).matches(
				"(?s)Manuals:\n  Alpha Manual\n.*News:\n  Gear Weekly\n.*Settings:\n  Log in\n  Refresh\n  Information\n  Copyright\n"));
		assertTrue(new File(main.getFilesDir(), "loaderImage.webp").exists());
		assertTrue(new File(main.getFilesDir(), "categories/cat_NEWS.png").exists());
		// the News row's placeholder (Gear Weekly) is filled in and gets its cover once its card shows
		BrowseSupportFragment browse = browse(main);
		browse.setSelectedPosition(2);
		until(() -> {
			Product weekly = (Product) ((ListRow) browse.getAdapter().get(2)).getAdapter().get(0);
			return weekly.getDetailStatus() == AbstractProduct.DetailStatus.COMPLETE && weekly.getCover() != null;
		}, 10);
		// the cover is asked for with its crc (handle_cover_with_crc)
		String crc = ((Product) ((ListRow) browse.getAdapter().get(2)).getAdapter().get(0)).getCoverCrc();
		assertTrue(ShadowLog.getLogsForTag("--dvd7--").stream().anyMatch(log -> log.msg.equals("crc : " + crc)));
		// the config row: Information opens the about page, Refresh loads the rows again
		browse.setSelectedPosition(3);
		idle();
		click(main, main.getString(R.string.case_6_title));
		assertEquals(main.getString(R.string.html_activity_action), StartApp.nextStartedActivity(1).getAction());
		click(main, main.getString(R.string.refresh));
		assertEquals(null, DataHolder.mEdicolaProducts);
		until(() -> DataHolder.mEdicolaProducts != null && StartApp.shows(main).contains("Gear Weekly"), 10);
	}

	@Test
	public void offlineTvStartShowsTheErrorDialog() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity main = StartApp.launch(mServer, true);
		DialogErrorFragment error = (DialogErrorFragment) main.getFragmentManager().findFragmentById(R.id.main_frame);
		assertEquals(main.getString(R.string.connection_problem_message), error.getMessage());
		click(main, main.getString(R.string.button_ok));
		assertTrue(error.isRemoving() || !error.isAdded());
	}

	@Test
	public void job33DetailsActionsAndReaderSearch() {
		FragmentActivity main = (FragmentActivity) StartApp.launch(mServer, true);
		login(main, "mario", "rossi");
		select(main, "Beta Guide", "Beta Guide 2024");
		click(main, "Beta Guide 2024");
		TVDetailViewActivity details = next(TVDetailViewActivity.class);
		// Download, held in the background, shows Cancel, which stops it
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		click(details, "Download");
		ShadowPausedAsyncTask.overrideExecutor(null);
		click(details, "Cancel");
		assertEquals(1, held.size());
		assertNotNull(view(details, "Download"));
		// Download with progress, then Read opens the reader, whose search key opens the search in the document
		click(details, "Download");
		until(() -> view(details, "Read") != null, 10);
		assertEquals("100%", ((TextView) details.findViewById(R.id.description_percent)).getText().toString());
		click(details, "Read");
		PDFViewerActivity reader = next(PDFViewerActivity.class);
		assertTrue(reader.getIntent().getStringExtra("PDFPath").endsWith(StartApp.issueId("beta_2024") + ".pdf"));
		reader.onSearchRequested();
		SearchActivity inDocument = next(SearchActivity.class);
		assertEquals(reader.getIntent().getStringExtra("PDFPath"), inDocument.getIntent().getStringExtra("FILE_PATH"));
		// a word of the second page gives that page's card, which turns the reader to it
		((SearchSupportFragment) inDocument.getSupportFragmentManager().findFragmentById(R.id.search_fragment)).setSearchQuery("folding", true);
		String page2 = main.getString(R.string.text_page, 2);
		until(() -> view(inDocument, page2) != null, 5);
		click(inDocument, page2);
		assertTrue(inDocument.isFinishing());
		assertEquals(1, ((MRPDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGetCurrPage());
		// Delete asks through DialogActivity, then removes the document
		click(details, "Delete");
		DialogActivity dialog = next(DialogActivity.class);
		((GuidedStepFragment) dialog.getFragmentManager().findFragmentById(android.R.id.content)).getActionItemView(0).performClick();
		until(() -> view(details, "Download") != null, 5);
		assertTrue(dialog.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void job33CollectionRelatedRowsAndServerSearch() throws Exception {
		FragmentActivity main = (FragmentActivity) StartApp.launch(mServer, true);
		select(main, "Gear Weekly", "Gear Weekly");
		// a collection opens its second level; an issue's details relate the collection's other issues
		click(main, "Gear Weekly");
		ActivityController<TVSecondLevelActivity> opened = start(TVSecondLevelActivity.class);
		TVSecondLevelActivity level2 = opened.get();
		until(() -> view(level2, "Gear Weekly 3") != null, 5);
		click(level2, "Gear Weekly 3");
		assertEquals("[Gear Weekly 2, Gear Weekly 1]", related(next(TVDetailViewActivity.class)));
		// the second level, once left, is no longer called back with the details that come
		Object grid = level2.getSupportFragmentManager().findFragmentById(R.id.vertical_grid_fragment);
		opened.pause().stop().destroy();
		Field listeners = EdicolaThreadPoolManager.class.getDeclaredField("mEdicolaThreadListenerWeakReference");
		listeners.setAccessible(true);
		for (WeakReference<?> listener : (List<WeakReference<?>>) listeners.get(EdicolaThreadPoolManager.getInstance()))
			assertTrue(listener.get() != grid);
		// a single issue's details relate the other single issues of its category
		until(() -> view(main, "Gear on YouTube") != null, 1);
		click(main, "Gear on YouTube");
		assertEquals("[Plant in 360]", related(next(TVDetailViewActivity.class)));
		// the user leaves the search before its answer (nothing found), which then shows nowhere
		main.findViewById(androidx.leanback.R.id.title_orb).performClick();
		ActivityController<SearchActivity> left = start(SearchActivity.class);
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((SearchSupportFragment) left.get().getSupportFragmentManager().findFragmentById(R.id.search_fragment)).setSearchQuery("zzzz", true);
		ShadowPausedAsyncTask.overrideExecutor(null);
		left.pause().stop().destroy();
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		StartApp.idle(2);
		// the search finds a collection's issue; its details add the collection's other issues (LoadRelatedIssueTask)
		// to the related issues of its category
		main.findViewById(androidx.leanback.R.id.title_orb).performClick();
		SearchActivity search = next(SearchActivity.class);
		((SearchSupportFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_fragment)).setSearchQuery("live", true);
		until(() -> view(search, "Plant live") != null, 5);
		click(search, "Plant live");
		TVDetailViewActivity details = next(TVDetailViewActivity.class);
		until(() -> related(details).equals("[Gear on YouTube, Plant in 360, Press at work]"), 5);
	}

	@Test
	public void job32PlayVideo() {
		FragmentActivity main = (FragmentActivity) StartApp.launch(mServer, true);
		login(main, "mario", "rossi");
		select(main, "Gear Weekly", "Plant in 360");
		// a YouTube issue plays in the YouTube player
		click(main, "Gear on YouTube");
		TVDetailViewActivity details = next(TVDetailViewActivity.class);
		click(details, "Play");
		YoutubeWebViewPlayerActivity youtube = next(YoutubeWebViewPlayerActivity.class);
		assertTrue(shadowOf((WebView) youtube.findViewById(R.id.youtube_view)).getLastLoadDataWithBaseURL().data.contains("videoId:'gearclip03'"));
		// a 360 degree stream plays in the VR player; a tap pauses it
		click(main, "Plant in 360");
		click(next(TVDetailViewActivity.class), "Play");
		GvrVideoPlayer vr = next(GvrVideoPlayer.class);
		assertTrue(vr.getIntent().getStringExtra("VIDEO_PATH").endsWith("clip_dome.mp4"));
		VrVideoView sphere = vr.findViewById(R.id.gvr_video_player);
		until(() -> sphere.getCurrentPosition() > 0, 5);
		sphere.performClick();
		long paused = sphere.getCurrentPosition();
		idle();
		assertEquals(paused, sphere.getCurrentPosition());
		// a stream (found by the search) plays in the playback activity over ExoPlayer, to its end
		main.findViewById(androidx.leanback.R.id.title_orb).performClick();
		SearchActivity search = next(SearchActivity.class);
		((SearchSupportFragment) search.getSupportFragmentManager().findFragmentById(R.id.search_fragment)).setSearchQuery("live", true);
		until(() -> view(search, "Plant live") != null, 5);
		click(search, "Plant live");
		TVDetailViewActivity stream = next(TVDetailViewActivity.class);
		click(stream, "Play");
		PlaybackOverlayActivity playback = next(PlaybackOverlayActivity.class);
		until(playback::isFinishing, 10);
		// a video issue of a collection, once downloaded, plays from its local file to its end
		select(main, "Gear Clips", "Gear Clips");
		click(main, "Gear Clips");
		TVSecondLevelActivity clips = next(TVSecondLevelActivity.class);
		until(() -> view(clips, "Press at work") != null, 5);
		click(clips, "Press at work");
		TVDetailViewActivity video = next(TVDetailViewActivity.class);
		click(video, "Download");
		until(() -> view(video, "Play") != null, 10);
		click(video, "Play");
		PlaybackOverlayActivity local = next(PlaybackOverlayActivity.class);
		Issue clip = local.getIntent().getParcelableExtra(PlaybackOverlayActivity.VIDEO);
		assertTrue(new File(PDFController.getInstance().getAppPdfFolderPath(local, clip.getPdfFileName()), "clip_press.mp4").exists());
		until(local::isFinishing, 10);
	}

	@Test
	public void mediaSourceIsChosenByType() {
		Context c = RuntimeEnvironment.getApplication();
		assertTrue(ExoPlayerMediaSource.buildMediaSource(c, Uri.parse("http://127.0.0.1/v.mpd"), null) instanceof DashMediaSource);
		assertTrue(ExoPlayerMediaSource.buildMediaSource(c, Uri.parse("http://127.0.0.1/v.m3u8"), null) instanceof HlsMediaSource);
		assertTrue(ExoPlayerMediaSource.buildMediaSource(c, Uri.parse("http://127.0.0.1/v.ism/Manifest"), null) instanceof SsMediaSource);
		assertTrue(ExoPlayerMediaSource.buildMediaSource(c, Uri.parse("/files/v.mp4"), null) instanceof ProgressiveMediaSource);
		assertTrue(ExoPlayerMediaSource.buildMediaSource(c, Uri.parse("http://127.0.0.1/live"), "m3u8") instanceof HlsMediaSource);
	}

	@Test
	public void detailsActionsFollowTheIssueState() {
		assertEquals("[Read, Delete]", actions(issue(MRConstants.RenderStyle.SINGLE_PAGE, true)));
		assertEquals("[Download]", actions(issue(MRConstants.RenderStyle.SINGLE_PAGE, false)));
		assertEquals("[Play, Delete]", actions(issue(MRConstants.RenderStyle.VIDEO, true)));
		assertEquals("[Play]", actions(issue(MRConstants.RenderStyle.STREAMING_MODE, false)));
		assertEquals("[Start, Delete]", actions(issue(MRConstants.RenderStyle.WEBAPP, false)));
		// with no login (or an expired one) Download does nothing
		TVDetailViewActivity details = Robolectric.buildActivity(TVDetailViewActivity.class, new Intent()
				.putExtra("Issue", (Parcelable) issue(MRConstants.RenderStyle.SINGLE_PAGE, false))).setup().get();
		idle();
		click(details, "Download");
		assertNotNull(view(details, "Download"));
	}

	@Test
	public void vrPlayerReportsAnUnreadableVideoAsALoadError() {
		Robolectric.buildActivity(GvrVideoPlayer.class, new Intent().putExtra("VIDEO_PATH", "/nowhere/clip.mp4")).setup();
		until(() -> ShadowLog.getLogsForTag("--GRV--").size() == 1, 5);
	}

	private static Issue issue(MRConstants.RenderStyle style, boolean downloaded) {
		Issue issue = new Issue();
		issue.setIssueTitle("Clip");
		issue.setRenderStyle(style);
		issue.setAlreadyDownloaded(downloaded);
		return issue;
	}

	/** The labels of the actions the details show for the issue. */
	private static String actions(Issue issue) {
		TVDetailViewActivity details = Robolectric.buildActivity(TVDetailViewActivity.class, new Intent().putExtra("Issue", (Parcelable) issue)).setup().get();
		ObjectAdapter actions = ((DetailsOverviewRow) ((DetailsSupportFragment) details.getSupportFragmentManager()
				.findFragmentById(R.id.details_fragment)).getAdapter().get(0)).getActionsAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < actions.size(); i++)
			labels.add(((Action) actions.get(i)).getLabel1().toString());
		return labels.toString();
	}

	/** Logs in through the config row's Log in card: the user types each field, then Continue. */
	private static void login(FragmentActivity main, String user, String pwd) {
		select(main, main.getString(R.string.login_btn_enter), main.getString(R.string.login_btn_enter));
		click(main, main.getString(R.string.login_btn_enter));
		AuthenticationActivity auth = next(AuthenticationActivity.class);
		GuidedStepFragment step = (GuidedStepFragment) auth.getFragmentManager().findFragmentById(android.R.id.content);
		String[] values = {user, pwd};
		for (int i = 0; i < values.length; i++) {
			step.getActionItemView(i).performClick();
			idle();
			TextView field = step.getActionItemView(i).findViewById(androidx.leanback.R.id.guidedactions_item_description);
			field.setText(values[i]);
			field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
			idle();
		}
		step.getActionItemView(2).performClick();
		until(() -> StartApp.shows(main).contains("Log out"), 10);
		assertTrue(auth.isFinishing());
		select(main, "Alpha Manual", "Alpha Manual 2024");
	}

	/** The titles of the related row of the details. */
	private static String related(FragmentActivity details) {
		ObjectAdapter rows = ((DetailsSupportFragment) details.getSupportFragmentManager().findFragmentById(R.id.details_fragment)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; rows.size() > 1 && i < ((ListRow) rows.get(1)).getAdapter().size(); i++)
			titles.add(((Issue) ((ListRow) rows.get(1)).getAdapter().get(i)).getIssueTitle());
		return titles.toString();
	}

	/** Moves the selection to the row of the item with the title (as a user does with the arrows), until the card shows. */
	private static void select(FragmentActivity main, String item, String card) {
		// a scene transition to another activity suppresses the layout of the rows until that activity answers, which
		// Robolectric's activities never do
		((ViewGroup) main.getWindow().getDecorView()).suppressLayout(false);
		ObjectAdapter rows = browse(main).getAdapter();
		for (int r = 0; r < rows.size(); r++) {
			ObjectAdapter row = ((ListRow) rows.get(r)).getAdapter();
			for (int c = 0; c < row.size(); c++) {
				Object o = row.get(c);
				if (item.equals(o instanceof Product ? ((Product) o).getProductTitle() : ((ConfigCard) o).getTitle())) {
					browse(main).setSelectedPosition(r == 0 ? 1 : 0);
					idle();
					browse(main).setSelectedPosition(r);
				}
			}
		}
		until(() -> view(main, card) != null, 5);
	}

	private static BrowseSupportFragment browse(Activity main) {
		return (BrowseSupportFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_frame);
	}

	/** The card with the title, or the text view with the text, shown by the activity. */
	private static View view(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		if (v instanceof ImageCardView && text.equals(String.valueOf(((ImageCardView) v).getTitleText()))
				|| !(v.getParent() instanceof ImageCardView) && v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks the card or the button with the text. */
	private static void click(Activity activity, String text) {
		View v = view(activity, text);
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	/** Runs the activity of the class that the app starts next (other started intents are passed over). */
	private static <T extends Activity> T next(Class<T> cls) {
		return start(cls).get();
	}

	/** Runs the activity of the class that the app starts next, held by its controller (which can destroy it). */
	private static <T extends Activity> ActivityController<T> start(Class<T> cls) {
		Intent intent = StartApp.nextStartedActivity(10);
		while (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			intent = StartApp.nextStartedActivity(10);
		}
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
