/*
 * Tests MRDBAdapter on a database opened in setUp from the application context and closed in
 * tearDown. One test checks the tables and the DB_VERSION preference a fresh install ends with,
 * and that a second adapter reads what the first one wrote. The others take issues, bookmarks and
 * notes, and news through insert, read, update and delete. They read back each stored field and
 * the counts after each change.
 */
package it.gear.mobilereplica.model.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database as the controllers use it: a new MRDBAdapter opened on the app's context. */
@RunWith(RobolectricTestRunner.class)
public class MRDBAdapterTest {
	/**
	 * Compared with assertArrayEquals, because the bytes read back come in another array.
	 */
	private static final byte[] COVER = {1, 2, 3};

	private Context mContext;
	private MRDBAdapter mDb;
	private SQLiteDatabase mSqlite;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mDb = new MRDBAdapter();
		// The handle createOrOpenDB returns, used for the raw sqlite_master query.
		mSqlite = mDb.createOrOpenDB(mContext);
		assertNotNull(mSqlite);
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	@Test
	public void freshAppCopiesTheAssetAndUpgradesIt() {
		List<String> tables = new ArrayList<>();
		// sqlite_master lists every table in the database file, so the check sees tables however
		// they were created.
		Cursor cursor = mSqlite.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		while (cursor.moveToNext())
			tables.add(cursor.getString(0));
		cursor.close();

		// from the asset, then from upgradeDB and the flags in bools.xml
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("Documenti", "Attachments", "Users", "Config",
				"Purchases", "ProductCover", "FTS", "Beacons", "News", "Action",
				"SyncDevice", "Social", "SearchManager", "SearchFields", "Covers")));
		// The -1 default makes a missing version fail; 6 is the version expected after the
		// upgrades.
		assertEquals(6, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("DB_VERSION", -1));

		// a second open (every controller call opens it again) finds the same database
		mDb.insertConfigValue("BaseUrl", "https://example.org/");
		MRDBAdapter again = new MRDBAdapter();
		assertNotNull(again.createOrOpenDB(mContext));
		assertEquals("https://example.org/", again.getBaseUrl());
		again.close();
	}

	@Test
	public void issueIsInsertedReadUpdatedAndDeleted() {
		Issue issue = new Issue();
		issue.setId("ISSUE1");
		issue.setProdCode("PROD1");
		issue.setPdfFileName("ISSUE1.pdf");
		issue.setIssueTitle("March");
		issue.setLastIssueHash("hash1");
		issue.setCover(COVER);
		issue.setIssueVersion("1");
		issue.setRenderStyle(MRConstants.RenderStyle.DOUBLE_PAGE);
		mDb.insertIssue(issue);

		Issue stored = mDb.getIssueInfo("ISSUE1");
		assertNotNull(stored);
		assertEquals("PROD1", stored.getProdCode());
		assertEquals("ISSUE1.pdf", stored.getPdfFileName());
		assertEquals("March", stored.getIssueTitle());
		assertEquals("hash1", stored.getLastIssueHash());
		assertArrayEquals(COVER, stored.getCover());
		assertEquals(MRConstants.RenderStyle.DOUBLE_PAGE, stored.getRenderStyle());
		assertEquals("1", stored.getIssueVersion());
		// getAllIssues(false) returns an array; with nothing stored it returns null, as the end of
		// the test shows.
		assertEquals(1, mDb.getAllIssues(false).length);

		// a refresh from the server keeps the downloaded version, a new download stores it
		stored.setIssueTitle("April");
		stored.setIssueVersion("2");
		// With false the new title is saved but the stored version stays "1"; the one-argument
		// update then writes "2".
		mDb.updateIssue(stored, false);
		assertEquals("April", mDb.getIssueInfo("ISSUE1").getIssueTitle());
		assertEquals("1", mDb.getIssueInfo("ISSUE1").getIssueVersion());
		mDb.updateIssue(stored);
		assertEquals("2", mDb.getIssueInfo("ISSUE1").getIssueVersion());

		mDb.updateLastOpenedPage("ISSUE1", 7);
		assertEquals(7, mDb.getLastOpenedPage("ISSUE1"));

		mDb.deleteIssue("ISSUE1");
		assertNull(mDb.getIssueInfo("ISSUE1"));
		// With no issue left the array result is null, not empty.
		assertNull(mDb.getAllIssues(false));
	}

	@Test
	public void bookmarksAndNotesAreListedPerPage() {
		// argument order as PDFController passes it
		mDb.insertBookmark(3, "ISSUE1.pdf", "Product", "March", "PROD1", true, 1000L);
		mDb.insertNote(5, "Check the valve", "ISSUE1.pdf", "Product", "March", "PROD1", 2000L);
		mDb.insertBookmark(5, "ISSUE1.pdf", "Product", "March", "PROD1", true, 3000L);
		mDb.insertBookmark(3, "OTHER.pdf", "Other", "May", "PROD2", true, 4000L);

		// One PageAttachments per page of this file, so page 5's note and bookmark come back as a
		// single entry.
		Vector<PageAttachments> pages = mDb.getNotesAndBookmarks("ISSUE1.pdf");
		assertEquals(2, pages.size());
		assertEquals(3, pages.get(0).getPageNum());
		assertTrue(pages.get(0).isBookmarked());
		assertNull(pages.get(0).getNote());
		assertEquals(5, pages.get(1).getPageNum());
		assertTrue(pages.get(1).isBookmarked());
		assertEquals("Check the valve", pages.get(1).getNote());
		assertTrue(mDb.doesBookmarkExists(3, "ISSUE1.pdf"));
		assertFalse(mDb.doesBookmarkExists(4, "ISSUE1.pdf"));
		assertEquals("Check the valve", mDb.getPageNote("ISSUE1.pdf", 5));
		// Also counted per page and file: 4 inserts give 3 entries, ISSUE1 pages 3 and 5 and OTHER
		// page 3.
		assertEquals(3, mDb.getAllNotesAndBookmarks().length);

		mDb.deleteBookmark(3, "ISSUE1.pdf");
		mDb.deleteNote("ISSUE1.pdf", 5);
		assertFalse(mDb.doesBookmarkExists(3, "ISSUE1.pdf"));
		// A page without a note gives an empty string, not null.
		assertEquals("", mDb.getPageNote("ISSUE1.pdf", 5));
		pages = mDb.getNotesAndBookmarks("ISSUE1.pdf");
		assertEquals(1, pages.size());
		assertEquals(5, pages.get(0).getPageNum());
		// Deleting by page and file leaves the same page of another file alone.
		assertTrue(mDb.doesBookmarkExists(3, "OTHER.pdf"));
	}

	@Test
	public void newsIsStoredArchivedAndDeleted() {
		News first = new News("tag1", "Title 1", "Body 1", "N", 100L);
		News second = new News("tag2", "Title 2", "Body 2", "N", 200L);
		mDb.insertIntoNews(first);
		mDb.insertIntoNews(second);
		assertTrue(mDb.isNewsRecordPresent(first));
		// New records count as unread until archived.
		assertEquals(2, mDb.getUnreadNews().size());
		assertTrue(mDb.getArchivedNews().isEmpty());

		mDb.markAsArchived(first);
		List<News> archived = mDb.getArchivedNews();
		assertEquals(1, archived.size());
		assertEquals("tag1", archived.get(0).getTag());
		assertEquals("Title 1", archived.get(0).getTitle());
		assertEquals("Body 1", archived.get(0).getBody());
		assertEquals(100L, archived.get(0).getDate());
		assertEquals(1, mDb.getUnreadNews().size());
		assertEquals("tag2", mDb.getUnreadNews().get(0).getTag());

		// markAsDeleted returns true here; the deleted record drops out of getAllNews, leaving
		// only first.
		assertTrue(mDb.markAsDeleted(second, 5000L));
		assertEquals(1, mDb.getAllNews().size());
		// second was marked deleted at 5000, before 6000, so it is removed; first was never
		// deleted and stays.
		mDb.removeDeletedNewsOlderThanDate(6000L);
		assertFalse(mDb.isNewsRecordPresent(second));
		assertTrue(mDb.isNewsRecordPresent(first));
	}
}
