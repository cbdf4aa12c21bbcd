package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.radaee.pdf.Document;

import it.gear.mobilereplica.StartApp;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.MRServer;

/** The rules jobs 6-9 rest on: the version check, signature renewal, PDF passwords, the preview cap and error answers. */
@RunWith(RobolectricTestRunner.class)
public class ReadRulesTest {

	private MRServer mServer;
	private Activity mActivity;

	@Before
	public void setUp() {
		// The test server is started fresh for each test and stopped in tearDown, so no issue
		// state carries over.
		mServer = MRServer.start(0);
		mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Both base URLs point at the test server, so every request the controllers make reaches
		// it.
		DataHolder.mBaseUrl = DataHolder.sBaseExternalUrl = mServer.baseUrl();
		DataHolder.mUser = "";
		MobileReplicaController.getNewInstance().verifyLogin(mActivity, "", "");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The server's version decides: the same one opens, a newer one asks; the server's end date refuses an expired issue. */
	@Test
	public void versionCheck() {
		Issue weekly = issue("weekly_01", "NEWS", "", "1.0");
		check(weekly);
		// The check refuses the issue through its end date while the local version still matches
		// the server's.
		assertEquals(mActivity.getString(R.string.doc_expired_removed, mActivity.getString(R.string.app_name)), dialogText());
		// A refused issue starts no screen, so the reader is never opened.
		assertNull(shadowOf(mActivity.getApplication()).getNextStartedActivity());
		// Raising the server's version makes the local "1.0" older, so the next check asks to
		// update instead.
		mServer.setIssueVersion("weekly_01", 11);
		check(weekly);
		assertEquals(mActivity.getString(R.string.new_issue_version), dialogText());
	}

	/** A reserved issue's signature is renewed once less than half of its validity is left, not before. */
	@Test
	public void signatureRenewedAtHalfValidity() {
		Issue weekly = issue("weekly_02", "WEEKLY", "MRWEEK02", "1.0");
		weekly.setReserved(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Half of a six-day validity: 3 × 24 × 3,600,000 = 259,200,000 ms.
		long half = 3 * 24 * 3600000L;
		// The stored end is one minute short of now + half, so less than half is left and the
		// check must renew.
		prefs.edit().putString("MRWEEK02", String.valueOf(System.currentTimeMillis() + half - 60000))
				.putString("MRWEEK02half", String.valueOf(half)).commit();
		check(weekly);
		long end = Long.parseLong(prefs.getString("MRWEEK02", null));
		// A renewed end lies more than 2 × half, about six days, ahead.
		assertTrue(end > System.currentTimeMillis() + 2 * half);
		assertEquals(Common.md5("signature:MRWEEK02").substring(0, 16), weekly.getSignature());
		// more than half left: kept
		prefs.edit().putString("MRWEEK02half", String.valueOf((end - System.currentTimeMillis()) / 2)).commit();
		// A marker value that shows whether the check replaced the signature.
		weekly.setSignature("kept");
		check(weekly);
		assertEquals(String.valueOf(end), prefs.getString("MRWEEK02", null));
		assertEquals("kept", weekly.getSignature());
	}

	/** An encrypted PDF is opened again with the sku's password; a wrong one shows the invalid-password message. */
	@Test
	public void passwordRetry() {
		String path = download(StartApp.issueId("alpha_2024") + ".pdf");
		DataHolder.mIssueToView = issue("alpha_2024", "ALPHA", "MRALPHA1X", "1.2");
		// Element [1] is "0" when the sku's password opens the file and "-1" when it does not.
		assertEquals("0", PDFController.getInstance().openDocument(mActivity, new Document(), path)[1]);
		DataHolder.mIssueToView.setSku("MRALPHA2X");
		assertEquals("-1", PDFController.getInstance().openDocument(mActivity, new Document(), path)[1]);
		// The reader opens the same file with the wrong sku still set.
		PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class,
				new android.content.Intent().putExtra("PDFPath", path)).setup().get();
		assertEquals(reader.getString(R.string.failed_invalid_password), dialogText());
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		// Confirming the invalid-password dialog closes the reader.
		assertTrue(reader.isFinishing());
	}

	/** The reader caps the pages at sample_pages only when the document has that many. */
	@Test
	public void previewPageCap() {
		String path = download(StartApp.issueId("alpha_2024") + ".pdf");
		DataHolder.mIssueToView = issue("alpha_2024", "ALPHA", "MRALPHA1X", "1.2");
		DataHolder.mIssueToView.setSamplePages(2);
		// The file has three pages, so a cap of 2 shows two pages.
		assertEquals(2, pages(path));
		DataHolder.mIssueToView.setSamplePages(5);
		// A cap above the page count leaves all three pages.
		assertEquals(3, pages(path));
	}

	/** The missing-file text or a JSON error leaves no folder behind and gives a failure or the error's message. */
	@Test
	public void errorAnswersLeaveNothing() {
		// A withdrawn issue makes the server answer with its missing-file text, and the download
		// returns "".
		mServer.withdraw("beta_2024");
		assertEquals("", PDFController.getInstance().downloadPDF(mActivity, "downloadPdf/file/" + StartApp.issueId("beta_2024") + ".pdf", StartApp.issueId("beta_2024") + ".pdf", 1000, (Callbacks.TaskUpdateListener) null));
		assertFalse(new File(Common.getAppFolderPath(mActivity), StartApp.issueId("beta_2024")).exists());
		// An unknown session key makes the server answer with a JSON error, and its message is
		// returned.
		DataHolder.mSessionKey = "expired";
		assertEquals("Session expired", PDFController.getInstance().downloadPDF(mActivity, "downloadPdf/file/" + StartApp.issueId("alpha_2024") + ".pdf", StartApp.issueId("alpha_2024") + ".pdf", 1000, (Callbacks.TaskUpdateListener) null));
		assertFalse(new File(Common.getAppFolderPath(mActivity), StartApp.issueId("alpha_2024")).exists());
	}

	/** An issue as the newsstand holds it. */
	private static Issue issue(String id, String prodCode, String sku, String version) {
		Issue issue = new Issue();
		issue.setId(StartApp.issueId(id));
		issue.setProdCode(prodCode);
		issue.setSku(sku);
		issue.setIssueVersion(version);
		issue.setLastIssueHash(Common.md5("mr:" + id));
		issue.setPdfFileName(StartApp.issueId(id) + ".pdf");
		return issue;
	}

	/** Runs the version check of the issue and lets its answer show. */
	private void check(Issue issue) {
		new CheckIssueVersionTask(mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue, "unused", -1, 0, 0, false, null, null);
		StartApp.idle(2);
	}

	private String download(String file) {
		// A download counts only if it reports "DONE". The file then sits in the PDF folder under
		// its own name.
		assertEquals("DONE", PDFController.getInstance().downloadPDF(mActivity, "downloadPdf/file/" + file, file, 1000, (Callbacks.TaskUpdateListener) null));
		return PDFController.getInstance().getAppPdfFolderPath(mActivity, file) + file;
	}

	/** The pages the reader shows for the file. */
	private static int pages(String path) {
		PDFViewerActivity reader = Robolectric.buildActivity(PDFViewerActivity.class, new android.content.Intent().putExtra("PDFPath", path)).setup().get();
		return ((MRPDFLayoutView) reader.findViewById(R.id.pdf_layout)).PDFGetDoc().GetPageCount();
	}

	private static String dialogText() {
		MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or it is already dismissed.
		return d != null && d.isShowing() ? d.getContentView().getText().toString() : null;
	}
}
