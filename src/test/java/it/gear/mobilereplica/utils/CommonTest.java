/*
 * Robolectric tests of Common helpers and the PDFController paths they use. They check that the
 * password helpers change with each input. They check that a zipped issue is unpacked into the
 * app's PDF folder with its PDF renamed after the archive. They also check that processProduct
 * opens a valid PDF issue in PDFViewerActivity but refuses an expired one with a dialog. pdfIssue,
 * zip and read write and read real files in the app's storage, and because processProduct's result
 * arrives later, the viewer test polls the looper for it.
 */
package it.gear.mobilereplica.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, used to set end dates a day ahead
	 * or a day behind.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	public void passwordsDependOnEveryInput() {
		Context context = RuntimeEnvironment.getApplication();
		String pkg = context.getPackageName();

		// Equal inputs give equal passwords, while one changed character in either input changes
		// the result.
		assertEquals(Common.getPdfPassword("ab12", pkg), Common.getPdfPassword("ab12", pkg));
		assertNotEquals(Common.getPdfPassword("ab12", pkg), Common.getPdfPassword("ab13", pkg));
		assertNotEquals(Common.getPdfPassword("ab12", pkg), Common.getPdfPassword("ab12", pkg + ".other"));

		assertEquals(Common.getOnlyShopPassword(context, "ab12", "sig"), Common.getOnlyShopPassword(context, "ab12", "sig"));
		assertNotEquals(Common.getOnlyShopPassword(context, "ab12", "sig"), Common.getOnlyShopPassword(context, "ab13", "sig"));
		assertNotEquals(Common.getOnlyShopPassword(context, "ab12", "sig"), Common.getOnlyShopPassword(context, "ab12", "sig2"));
		// The two helpers give different passwords for the same key.
		assertNotEquals(Common.getPdfPassword("ab12", pkg), Common.getOnlyShopPassword(context, "ab12", "sig"));
	}

	@Test
	public void zippedIssueIsUnzippedWithThePdfRenamed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PDFController controller = PDFController.getInstance();
		Issue issue = new Issue();
		issue.setPdfFileName("0a1b2c.zip");
		// The folder is derived from the file name; the check after unzipping shows that the
		// renamed .pdf maps to the same folder.
		String folder = controller.getAppPdfFolderPath(context, issue.getPdfFileName());
		// An archive holding Edition.pdf and a file under media/; the arguments alternate entry
		// name and content.
		zip(new File(folder + "0a1b2c.zip"), "Edition.pdf", "pdf", "media/clip.txt", "clip");

		// Unzips the archive and renames its PDF after it (0a1b2c.zip gives 0a1b2c.pdf), updating
		// the issue's file name in place.
		controller.manageDocumentsAttachments(context, issue);

		assertEquals("0a1b2c.pdf", issue.getPdfFileName());
		assertEquals(folder, controller.getAppPdfFolderPath(context, issue.getPdfFileName()));
		assertEquals("pdf", read(new File(folder, "0a1b2c.pdf")));
		assertEquals("clip", read(new File(folder, "media/clip.txt")));
		// The PDF is moved rather than copied, and the archive is deleted.
		assertFalse(new File(folder, "Edition.pdf").exists());
		assertFalse(new File(folder, "0a1b2c.zip").exists());

		// resource archives keep their names
		String resFolder = context.getFilesDir() + "/res/";
		zip(new File(resFolder + "res.zip"), "guide.pdf", "g");
		// With false the entries keep their names, so guide.pdf is not renamed after res.zip.
		Common.unzip(resFolder, "res.zip", false);
		assertEquals("g", read(new File(resFolder, "guide.pdf")));
	}

	@Test
	public void pdfIssueIsOptimizedThenOpenedInTheViewer() throws Exception {
		// A bare FragmentActivity hosts the dialogs processProduct shows.
		Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Issue issue = pdfIssue(activity, "d4e5f6.pdf");
		// An end date one day ahead keeps the issue valid; expiredIssueIsRefused sets it one day
		// behind.
		issue.setIssueEndDate(new Date(System.currentTimeMillis() + DAY));
		String pdfPath = PDFController.getInstance().getAppPdfFolderPath(activity, "d4e5f6.pdf") + "d4e5f6.pdf";
		FTS fts = new FTS();
		fts.setPageIndex(3);

		// Page 3, the FTS item and the query "harbour" are expected back as extras of the viewer's
		// intent.
		Common.processProduct(activity, issue, pdfPath, 3, false, fts, "harbour");

		Intent intent = null;
		// Polls up to 500 times with 10 ms sleeps, about 5 seconds in all, idling the looper so
		// work posted back to the main thread can run.
		for (int i = 0; i < 500 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent == null) {
				Thread.sleep(10);
			}
		}
		assertNotNull(intent);
		assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(pdfPath, intent.getStringExtra("PDFPath"));
		assertEquals(3, intent.getIntExtra("PageToShow", -1));
		assertEquals(3, ((FTS) intent.getParcelableExtra("FTS_RESULT_ITEM")).getPageIndex());
		assertEquals("harbour", intent.getStringExtra("TextQuery"));
		// processProduct also stores the issue in DataHolder.mIssueToView, and it is the same
		// object.
		assertSame(issue, DataHolder.mIssueToView);
		// the optimization progress dialog was shown and dismissed
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void expiredIssueIsRefused() throws Exception {
		Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Issue issue = pdfIssue(activity, "a7b8c9.pdf");
		issue.setIssueEndDate(new Date(System.currentTimeMillis() - DAY));
		// Cleared so that the null check below passes only if processProduct leaves it unset.
		DataHolder.mIssueToView = null;

		Common.processProduct(activity, issue, "unused", 0, false, null, null);
		// A short wait before idling lets work posted from another thread reach the main looper.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(DataHolder.mIssueToView);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The expected message fills the app name into the string's format argument.
		assertEquals(activity.getString(R.string.doc_expired_removed, activity.getString(R.string.app_name)),
				dialog.getContentView().getText().toString());
	}

	/** A one-page PDF issue saved where the app keeps it. */
	private static Issue pdfIssue(Context context, String pdfName) throws Exception {
		Issue issue = new Issue();
		// The id is the file name before its first dot: d4e5f6.pdf gives d4e5f6.
		issue.setId(pdfName.substring(0, pdfName.indexOf('.')));
		issue.setSku("sku01");
		issue.setPdfFileName(pdfName);
		issue.setRenderStyle(MRConstants.RenderStyle.SINGLE_PAGE);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			// Saved where PDFController places this name, which is the path the viewer test passes
			// to processProduct.
			doc.save(PDFController.getInstance().getAppPdfFolderPath(context, pdfName) + pdfName);
		}
		return issue;
	}

	private static void zip(File zipFile, String... namesAndTexts) throws Exception {
		// Parent folders are created first, as the target folder may not exist yet.
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// Steps two at a time over name and content pairs; an odd-length list would fail on i
			// + 1.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	/**
	 * Reads the whole file as UTF-8, the encoding zip writes entries with.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
