/*
 * Tests MRDBAdapter's full-text table on a freshly opened database. setUp stores one Issue, DOC1,
 * whose Documenti row the cross-document searches join for its title. It then adds text blocks on
 * pages 2 and 4 and one TAG block. The tests search within the document, across documents by words
 * or tags, and with stemming; the stemming depends on the static DataHolder.mAppId, which each
 * test sets before searching.
 */
package it.gear.mobilereplica.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The full-text index as FTSController fills and searches it, argument order included. */
@RunWith(RobolectricTestRunner.class)
public class FTSTableTest {
	/**
	 * Opened in setUp and closed in tearDown for each test.
	 */
	private MRDBAdapter mDb;

	@Before
	public void setUp() {
		mDb = new MRDBAdapter();
		// Stops setUp at once if no database handle came back, since every later call needs one.
		assertNotNull(mDb.createOrOpenDB(RuntimeEnvironment.getApplication()));

		// the searches across documents join the Documenti row of the document
		Issue issue = new Issue();
		issue.setId("DOC1");
		issue.setPdfFileName("DOC1.pdf");
		issue.setIssueTitle("Pump manual");
		issue.setCover(new byte[]{1});
		issue.setRenderStyle(MRConstants.RenderStyle.SINGLE_PAGE);
		mDb.insertIssue(issue);

		mDb.insertIntoFTS(block("The engine runs smoothly", 2, null));
		mDb.insertIntoFTS(block("Oil change", 4, null));
		// Type TAG makes "maintenance" a document tag, which listStoredTags returns and the tag
		// search matches.
		mDb.insertIntoFTS(block("maintenance", 0, "TAG"));
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	/** A row as FTSController.parseFTSJson / storeDocumentTags build it. */
	private static FTS block(String text, int page, String type) {
		FTS fts = new FTS();
		fts.setDocument("DOC1");
		fts.setLanguage("en");
		fts.setPageIndex(page);
		fts.setText(text);
		fts.setType(type);
		// The rectangle is stored with the row; the search test reads rectLeft back as 20.
		fts.setRectTop(10);
		fts.setRectLeft(20);
		fts.setRectRight(30);
		fts.setRectBottom(40);
		return fts;
	}

	@Test
	public void rowsAreFoundByWordPrefixAndTag() {
		// An app id that does not stem the query, so "smooth" can only match "smoothly" as a word
		// prefix.
		DataHolder.mAppId = "it.gear.mobilereplica.base";
		assertTrue(mDb.doesFTSDocumentExist("DOC1"));

		List<FTS> inDocument = mDb.searchInDocument("DOC1", "smooth");
		assertEquals(1, inDocument.size());
		assertEquals(2, inDocument.get(0).getPageIndex());
		assertEquals(20, inDocument.get(0).getRectLeft(), 0);
		// The snippet bolds the whole matched word, smoothly, not only the prefix typed.
		assertTrue(inDocument.get(0).getSnippet().contains("<b>smoothly</b>"));

		// SearchAllDocumentsTask: (keywords, language, tags)
		List<FTS> all = mDb.searchAllDocumentFTSorTags("oil", null, Collections.<String>emptyList());
		assertEquals(1, all.size());
		assertEquals("DOC1", all.get(0).getDocument());
		assertEquals("Pump manual", all.get(0).getDocumentTitle());
		assertEquals(4, all.get(0).getPageIndex());

		assertEquals(Collections.singletonList("maintenance"), mDb.listStoredTags());
		// An empty keyword string with one tag finds the document through its TAG block alone.
		List<FTS> tagged = mDb.searchAllDocumentFTSorTags("", null, Collections.singletonList("maintenance"));
		assertEquals(1, tagged.size());
		assertEquals("DOC1", tagged.get(0).getDocument());

		mDb.deleteFromFTS("DOC1");
		assertFalse(mDb.doesFTSDocumentExist("DOC1"));
		// Once the document's rows are gone, searchInDocument returns null, not an empty list.
		assertNull(mDb.searchInDocument("DOC1", "smooth"));
	}

	@Test
	public void stemmedSearchFindsAnInflectedWord() {
		// only these apps stem the query (NLP.stemWord, English and Italian) before the MATCH
		DataHolder.mAppId = "com.biesse.bdrive";
		// "running" is no prefix of any block, so only its stem "run" can match, here "runs" on
		// page 2.
		List<FTS> found = mDb.searchAllDocumentFTSorTags("running", null, new ArrayList<String>());
		assertNotNull(found);
		assertEquals(1, found.size());
		assertEquals("DOC1", found.get(0).getDocument());
		assertEquals(2, found.get(0).getPageIndex());
		// several words: a block matches when it holds all of them in English or all of them in Italian
		found = mDb.searchAllDocumentFTSorTags("engine running", null, new ArrayList<String>());
		assertNotNull(found);
		assertEquals(1, found.size());
	}
}
