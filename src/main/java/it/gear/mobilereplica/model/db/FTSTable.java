/*
 * Stores and searches per-document text and tag entries in a SQLite FTS4 virtual table. Each row
 * carries a document key, a language, a page index, a rectangle, and either plain text (type NULL)
 * or a tag (type 'TAG'). createTable and upgradeFTSTableNeeded handle the schema, and insert
 * writes rows through buildContentValues. The delete and existence methods find rows by full-text
 * MATCH on the document column. The search methods build their SQL by hand, most of them joining
 * hits with IssuesTable or documenti for Titolo, and turn every cursor row into an FTS through
 * readFromCursor.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.nlp.NLP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

class FTSTable {

	/**
	 * Alias of the highlighted excerpt column; readFromCursor looks it up with the literal
	 * "snippet", so the two spellings must stay equal.
	 */
	private static final String SNIPPET = "snippet";
	
	private static final String COMMA_SEP = ",";
	/**
	 * Each type string starts with a space so it can be appended straight after a column name in
	 * SQL_CREATE_ENTRIES.
	 */
	private static final String INT_TYPE = " INTEGER";
	private static final String DOUBLE_TYPE = " DOUBLE";
	private static final String TEXT_TYPE = " TEXT";
	
	/**
	 * Column order matters: the snippet calls pass column index 7, which in this order (document
	 * 0, language 1, page 2, the four rect columns 3 to 6, text 7, type 8) is the text column.
	 * Adding or moving a column before text shifts that index.
	 */
	private static final String SQL_CREATE_ENTRIES =
		    "CREATE VIRTUAL TABLE " + FTSEntry.TABLE_NAME + " USING fts4 (" +
		    FTSEntry.COLUMN_DOC_NAME + TEXT_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_DOC_LANG + TEXT_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_PAGE_INDEX + INT_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_RECT_LEFT + DOUBLE_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_RECT_TOP + DOUBLE_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_RECT_RIGHT + DOUBLE_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_RECT_BOTTOM + DOUBLE_TYPE + COMMA_SEP +
		    FTSEntry.COLUMN_TEXT + TEXT_TYPE + COMMA_SEP + 
		    FTSEntry.COLUMN_TYPE + TEXT_TYPE +
		    ")";

	/**
	 * Projection used by searchInDocument. The snippet call wraps matched terms in <b>...</b>,
	 * marks cut text with '...', takes its excerpt from column 7 (text) and aims for about 10
	 * tokens.
	 */
	private static final String sProjectionAll[] = { 
											    FTSEntry.COLUMN_DOC_NAME,
											    FTSEntry.COLUMN_DOC_LANG,
											    FTSEntry.COLUMN_TEXT,
											    FTSEntry.COLUMN_PAGE_INDEX,
											    FTSEntry.COLUMN_RECT_TOP,
											    FTSEntry.COLUMN_RECT_LEFT,
											    FTSEntry.COLUMN_RECT_RIGHT,
											    FTSEntry.COLUMN_TYPE,
											    FTSEntry.COLUMN_RECT_BOTTOM,
												"snippet(" + FTSEntry.TABLE_NAME + ", '<b>', '</b>', '...', 7, 10) as " + SNIPPET
	};
	
	/**
	 * Table and column names shared by the DDL and most queries. searchCometStyle writes the same
	 * names as literals (fts, document, page, text, type), so a rename here must be repeated
	 * there. SQLite table names ignore case, so 'fts' there refers to this FTS table.
	 */
	private static final class FTSEntry implements BaseColumns {
		static final String TABLE_NAME = "FTS";
		static final String COLUMN_DOC_NAME = "document";
		static final String COLUMN_DOC_LANG = "language";
		static final String COLUMN_PAGE_INDEX = "page";
		static final String COLUMN_RECT_LEFT = "rect_left";
		static final String COLUMN_RECT_TOP = "rect_top";
		static final String COLUMN_RECT_RIGHT = "rect_right";
		static final String COLUMN_RECT_BOTTOM = "rect_bottom";
		static final String COLUMN_TEXT = "text";
		static final String COLUMN_TYPE = "type";
	}
	
	static void createTable(SQLiteDatabase db) {
		// Checks sqlite_master for a table with this name, so execSQL runs only when the table is
		// absent and a repeated call does nothing.
		Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + FTSEntry.TABLE_NAME + "'", null);
		if(cursor == null || cursor.getCount() == 0) 
			db.execSQL(SQL_CREATE_ENTRIES);
		if(cursor != null) cursor.close();
	}

	static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + FTSEntry.TABLE_NAME);
	}

	static void insert(SQLiteDatabase db, FTS entry) {
		// Exceptions are printed and swallowed, and the row id returned by insert is discarded, so
		// callers get no signal when a row is not written.
		try {
			db.insert(FTSEntry.TABLE_NAME, null, buildContentValues(entry));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses full-text MATCH on the document column rather than equality, so docId is read as FTS
	 * query terms. Every text and tag row of a matching document is removed.
	 */
	static void delete(SQLiteDatabase db, String docId) {
		try {
			db.delete(FTSEntry.TABLE_NAME,
				FTSEntry.COLUMN_DOC_NAME + " MATCH ?",
				new String[]{ 
					docId 
				});
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the same MATCH on document as delete but only removes rows whose type is 'TAG', so the
	 * document's text rows stay.
	 */
	static void deleteTags(SQLiteDatabase db, String docId) {
		try {
			db.delete(FTSEntry.TABLE_NAME,
				FTSEntry.COLUMN_DOC_NAME + " MATCH ? AND " +
					FTSEntry.COLUMN_TYPE + " = 'TAG'",
				new String[]{ 
					docId 
				});
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true when at least one row's document matches documentKey. moveToFirst is false on
	 * an empty cursor, and any exception also leaves the result false.
	 */
	static boolean doesFTSDocumentExist(SQLiteDatabase db, String documentKey) {
		boolean ret = false;
		Cursor cursor = null;

		try {
			cursor = db.query(FTSEntry.TABLE_NAME,
						        new String[]{
						            FTSEntry.COLUMN_DOC_NAME
						        },
						        FTSEntry.COLUMN_DOC_NAME + " MATCH ?",
						        new String[]{
						        	documentKey
						        },
						        null, null, null
						        );
			if(cursor != null) {
				ret = cursor.moveToFirst();
				cursor.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the text rows (type IS NULL) of one document whose text matches the query, one FTS
	 * per hit with its snippet. Rows are ordered by page, then descending rect_top, then
	 * rect_left. Unlike delete, docId is compared here with '='.
	 */
	static List<FTS> searchInDocument(SQLiteDatabase db, String docId, String query) {
		List<FTS> list = null;
		Cursor cursor = null;
		int count;
		try {
			// Turns each whitespace-separated word into a prefix term. 'red car' becomes 'red*
			// car' here and 'red* car*' once the bound argument adds the final '*'; FTS4 treats
			// space-separated terms as an implicit AND.
			query = StringUtils.join(StringUtils.split(query), "* ");

			cursor = db.query(FTSEntry.TABLE_NAME,
							        sProjectionAll,
							        FTSEntry.COLUMN_DOC_NAME + " = ? AND " + FTSEntry.COLUMN_TYPE + " IS NULL AND " + FTSEntry.COLUMN_TEXT + " MATCH ?",
							        new String[]{
							        	docId,
							        	query + "*"
							        },
							        null, null,
							        FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + " DESC, " + FTSEntry.COLUMN_RECT_LEFT);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					// The list is created only when the cursor has a first row, so no hits, like a
					// caught exception, yields null instead of an empty list.
					list = new ArrayList<FTS>();

					count = 0;
					// The counter bound makes the loop read each of the getCount rows once, with
					// moveToNext advancing after each read.
					while (count < cursor.getCount()) {
						FTS entry = FTSTable.readFromCursor(cursor);
						list.add(entry);
						cursor.moveToNext();
						count++;
					}
				}
			
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Searches text rows across all documents, optionally limited to one language, and returns one
	 * FTS per document. It carries first_page (the lowest matching page), Occurrences (the number
	 * of matching rows), and Titolo and Copertina from IssuesTable.
	 */
	static List<FTS> searchAllDocuments(SQLiteDatabase db, String lang, String query) {
		List<FTS> list = null;
		Cursor cursor = null;
		int count;
		try {
			query = StringUtils.join(StringUtils.split(query), "* ");

			// The condition and the args array are chosen by the same test: an empty lang gives
			// one placeholder and one argument, otherwise two with lang first. Changing one
			// without the other breaks binding.
			String condition = StringUtils.isEmpty(lang) ?
					FTSEntry.COLUMN_TYPE + " IS NULL AND " + FTSEntry.COLUMN_TEXT + " MATCH ?"
					:
					FTSEntry.COLUMN_DOC_LANG + " = ? AND " + FTSEntry.COLUMN_TYPE + " IS NULL AND " + FTSEntry.COLUMN_TEXT + " MATCH ?";

			String[] args = StringUtils.isEmpty(lang) ?
					new String[]{query + "*"} : new String[]{lang, query + "*"} ;

				// The innermost query collects hits with their snippet, and the middle one groups
				// them by document with MIN(page) and COUNT(page). The outer INNER JOIN drops
				// documents that have no IssuesTable row whose ID equals the document key. In
				// SQLite, bare columns beside a single MIN() come from the row holding that
				// minimum, so text, rectangle and snippet describe a hit on first_page.
				cursor = db.rawQuery("SELECT " +
				                        "Titolo, Copertina, " + 
				                        FTSEntry.COLUMN_DOC_NAME + ", " + 
				                        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", "
				                        + "first_page, Occurrences, " +
				                        FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + SNIPPET +
				                    " FROM "  + IssuesTable.TABLE_NAME + " INNER JOIN (" +
				                        "SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
				                        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
				                        "MIN(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS first_page, " +
				                        "COUNT(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS Occurrences, " +
				                        FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + SNIPPET + " FROM (" + 
				                        	"SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
									        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
									        FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", "
									        		+ "snippet(" + FTSEntry.TABLE_NAME + ", '<b>', '</b>', '...', 7, 10) as " + SNIPPET +
					                        " FROM " + FTSEntry.TABLE_NAME + " WHERE " + condition +
					                        " ORDER BY " + FTSEntry.COLUMN_DOC_NAME + ", "
					                        + FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + " DESC, " + FTSEntry.COLUMN_RECT_LEFT +
					                    ") GROUP BY " + FTSEntry.COLUMN_DOC_NAME +
				                    ") ON " + FTSEntry.COLUMN_DOC_NAME + " = " + IssuesTable.TABLE_NAME + ".ID"
				                    , args);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					list = new ArrayList<FTS>();

					count = 0;
					while (count < cursor.getCount()) {
						FTS entry = FTSTable.readFromCursor(cursor);
						// The outer query has no page column, so readFromCursor left the page
						// unset and first_page becomes the page index. The aggregate and joined
						// columns are read here on top of what readFromCursor fills.
						entry.setPageIndex(cursor.getInt(cursor.getColumnIndex("first_page")));
						entry.setOccurrences(cursor.getInt(cursor.getColumnIndex("Occurrences")));
						entry.setDocumentTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						entry.setDocumentCover(cursor.getBlob(cursor.getColumnIndex("Copertina")));

						list.add(entry);
						cursor.moveToNext();
						count++;
					}
				}
			
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Combines a tag search and a text search. With only tags it returns documents having matching
	 * tag rows, and with only a query it returns text and title matches. With both it keeps only
	 * documents found by both, with columns from the text side. A null tags list or query throws
	 * inside the try, and the method returns null.
	 */
	static List<FTS> searchAllDocumentsFTSorTags(SQLiteDatabase db, String lang, String query, List<String> tags) {
		List<FTS> list = null;
		Cursor cursor = null;
		int count;
		try {
			//CREAZIONE TAG QUERY
			boolean hasTag = false;
			boolean hasQuery = false;
			StringBuilder sbTag = new StringBuilder();
			// Builds an OR of exact text equalities with single quotes doubled, e.g. tags [a, b'c]
			// give: text = 'a' or text = 'b''c'. With an empty list tagQuery stays empty and
			// hasTag false.
			if(tags.size() > 0) {
				hasTag = true;
				sbTag.append("text = '");
				sbTag.append(StringUtils.replace(tags.get(0), "'", "''"));
				sbTag.append("'");
				if(tags.size() > 1) {
					for (int i = 1; i < tags.size(); i++) {
						sbTag.append(" or text = '");
						sbTag.append(StringUtils.replace(tags.get(i), "'", "''"));
						sbTag.append("'");
					}
				} // end tags.lenght > 1
			} // end if tags.length > 0

			String tagQuery = sbTag.toString();

			if(query.isEmpty()) {
				hasQuery = false;
			} else {
				hasQuery = true;
			}

			// The text branch also accepts rows whose language is 'all'. With a lang, the args
			// array must supply lang before the query term to fill the two placeholders in order.
			String condition = StringUtils.isEmpty(lang) ?
					FTSEntry.COLUMN_TYPE + " IS NULL AND " + FTSEntry.COLUMN_TEXT + " MATCH ?"
					:
					FTSEntry.COLUMN_DOC_LANG + " IN ('all',?) AND " + FTSEntry.COLUMN_TYPE + " IS NULL AND " + FTSEntry.COLUMN_TEXT + " MATCH ?";
			
			String theLang = "";

			String[] args = {};

			String sql = "";
			// When both branches run, the tag query becomes tag_result and the text query
			// fts_result, joined on document; this opening parenthesis closes where tag_result is
			// named.
			if(hasQuery && hasTag)
		         sql += "SELECT fts_result.*  FROM (";
		    // The tag branch has no placeholders, so its language filter is written inline with
		    // quotes doubled, matching 'all' or the given lang.
		    if(!StringUtils.isEmpty(lang))
				theLang = FTSEntry.COLUMN_DOC_LANG + " IN ('all','" + StringUtils.replace(lang, "'", "''") + "') AND ";
			if (hasTag) { 
		        int size = tags.size();
		        sql +=
		        		"SELECT " +
		                    "Titolo, Copertina, " + 
		                    FTSEntry.COLUMN_DOC_NAME + ", " + 
		                    FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", "
		                    + "first_page, Occurrences, " +
		                    FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + SNIPPET +
		                " FROM "  + IssuesTable.TABLE_NAME + " INNER JOIN (" +
		                    "SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
		                    FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
		                    "MIN(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS first_page, " +
		                    "COUNT(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS Occurrences, " +
		                    FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + SNIPPET + " FROM (" + 
		                	"SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
					        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
					        FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", "
					        		+ "snippet(" + FTSEntry.TABLE_NAME + ", '<b>', '</b>', '...', 7, 10) as " + SNIPPET +
		                " FROM " + FTSEntry.TABLE_NAME + " WHERE " + theLang + FTSEntry.COLUMN_TYPE + " = 'TAG' AND " + tagQuery +
		                " ORDER BY " + FTSEntry.COLUMN_DOC_NAME + ", "
		                + FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + " DESC, " + FTSEntry.COLUMN_RECT_LEFT + 
		            ") GROUP BY " + FTSEntry.COLUMN_DOC_NAME;
		        // For one particular app id, a document is kept only if its count of matching tag
		        // rows equals the number of requested tags, e.g. two tags require Occurrences = 2.
		        // For other ids one matching tag row is enough.
		        if(DataHolder.mAppId.equals("com.biesse.bdrive")) {
		        	sql += " HAVING occurrences = " + size;
		        }
		        sql += ") ON " + FTSEntry.COLUMN_DOC_NAME + " = " + IssuesTable.TABLE_NAME + ".ID";
			}

			if (hasQuery && hasTag) {
				sql += ") AS tag_result INNER JOIN\t( ";
			}

			// Unlike searchAllDocuments, the query is not split into prefix terms: only a trailing
			// '*' is added, so 'red car' is bound as 'red car*'.
			if(hasQuery) {
				args = StringUtils.isEmpty(lang) ?
						new String[]{query + "*"} : new String[]{lang, query + "*"} ;

					// The UNION inside adds one row per Documenti record whose Titolo contains the
					// raw query as a substring, with page 0, a zero rectangle and an empty
					// snippet. Title matches therefore appear even without text hits, and they
					// give first_page 0 for their document.
					sql += "SELECT " +
		                        "Titolo, Copertina, " + 
		                        FTSEntry.COLUMN_DOC_NAME + ", " + 
		                        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", "
		                        + "first_page, Occurrences, " +
		                        FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + SNIPPET +
		                    " FROM "  + IssuesTable.TABLE_NAME + " INNER JOIN (" +
		                        "SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
		                        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
		                        "MIN(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS first_page, " +
		                        "COUNT(" + FTSEntry.COLUMN_PAGE_INDEX + ") AS Occurrences, " +
		                        FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + SNIPPET + " FROM (" + 
		                        	"SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
							        FTSEntry.COLUMN_DOC_LANG + ", " + FTSEntry.COLUMN_TEXT + ", " + FTSEntry.COLUMN_TYPE + ", " +
							        FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + ", " + FTSEntry.COLUMN_RECT_LEFT + ", " + FTSEntry.COLUMN_RECT_RIGHT + ", " + FTSEntry.COLUMN_RECT_BOTTOM + ", "
							        		+ "snippet(" + FTSEntry.TABLE_NAME + ", '<b>', '</b>', '...', 7, 10) as " + SNIPPET +
		                        " FROM " + FTSEntry.TABLE_NAME + " WHERE " + condition +
										" UNION " +
										"SELECT ID as " + FTSEntry.COLUMN_DOC_NAME + ", " +
										"IssueCountry as " + FTSEntry.COLUMN_DOC_LANG + ", " + 
										"Titolo as " + FTSEntry.COLUMN_TEXT + ", " + 
										"NULL as " + FTSEntry.COLUMN_TYPE + ", " + 
										"0 as " + FTSEntry.COLUMN_PAGE_INDEX + ", " + 
										" 0 as " + FTSEntry.COLUMN_RECT_TOP + ", " + 
										"0 as " + FTSEntry.COLUMN_RECT_LEFT + ", " + 
										"0 as " + FTSEntry.COLUMN_RECT_RIGHT + ", " + 
										"0 as " + FTSEntry.COLUMN_RECT_BOTTOM + ", " + "'' AS " + SNIPPET +
										" FROM Documenti" +
										" WHERE Titolo like '%" + StringUtils.replace(query, "'", "''") + "%'" +
		                        " ORDER BY " + FTSEntry.COLUMN_DOC_NAME + ", "
		                        + FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + " DESC, " + FTSEntry.COLUMN_RECT_LEFT + 
		                    ") GROUP BY " + FTSEntry.COLUMN_DOC_NAME +
		                ") ON " + FTSEntry.COLUMN_DOC_NAME + " = " + IssuesTable.TABLE_NAME + ".ID";
			}

		    // Closes fts_result and joins it to tag_result by document key. SELECT fts_result.*
		    // keeps only the text side's columns, which already include first_page, Occurrences,
		    // Titolo and Copertina.
		    if (hasQuery && hasTag) 
				sql += ") AS fts_result ON tag_result." + FTSEntry.COLUMN_DOC_NAME + " = fts_result." + FTSEntry.COLUMN_DOC_NAME; 
		    
			// With only tags, args stays empty because the tag SQL carries its values inline.
			cursor = db.rawQuery(sql, args);
			
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					list = new ArrayList<FTS>();

					count = 0;
					while (count < cursor.getCount()) {
						FTS entry = FTSTable.readFromCursor(cursor);
						entry.setPageIndex(cursor.getInt(cursor.getColumnIndex("first_page")));
						entry.setOccurrences(cursor.getInt(cursor.getColumnIndex("Occurrences")));
						entry.setDocumentTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						entry.setDocumentCover(cursor.getBlob(cursor.getColumnIndex("Copertina")));

						list.add(entry);
						cursor.moveToNext();
						count++;
					}
				}
			
				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Stems each query word for English and Italian and matches text rows by prefix on either
	 * stem, adding title matches from documenti. It can also join tag rows matched by prefix,
	 * keeping documents found on both sides. Every value is written into the SQL, so rawQuery gets
	 * no arguments, and results come back one per document.
	 */
	static List<FTS> searchCometStyle(SQLiteDatabase db, String lang, String query, List<String> tags) {
		List<FTS> list = null;
		Cursor cursor = null;
		int count;
		
		try {

			// Splits on single spaces only, so consecutive spaces produce empty entries that are
			// stemmed and used like any other word.
			String[] queries = query.split(" ");
			String[] queries_eng = new String[queries.length];
			String[] queries_ita = new String[queries.length];
			for (int i = 0; i < queries.length; i++) {
				queries_eng[i] = NLP.stemWord(queries[i], Locale.ENGLISH);
				queries_ita[i] = NLP.stemWord(queries[i], Locale.ITALIAN);
			}
			// For one particular app id, the caller's tags are replaced by the English stems
			// followed by the Italian stems, so the tag branch then matches tags starting with any
			// stem.
			if(DataHolder.mAppId.equals("it.gear.gkult.comet")) {
				tags = new ArrayList<String>(Arrays.asList(queries_eng));
				tags.addAll(new ArrayList<String>(Arrays.asList(queries_ita)));
			}

			StringBuilder sb = new StringBuilder();
			
		  sb.append("SELECT Titolo, ");
		  sb.append(" Copertina, ");
		  sb.append(" document, ");
		  sb.append(" language, ");
		  sb.append(" text, ");
		  sb.append(" type, ");
		  sb.append(" Min(page) AS first_page, ");
		  sb.append(" Count() AS occurrences, ");
		  sb.append(" rect_top, ");
		  sb.append(" rect_left, ");
		  sb.append(" rect_right, ");
		  sb.append(" rect_bottom, ");
		  sb.append(" snippet ");
		  sb.append(" FROM ( ");
		  
		  sb.append(" SELECT * FROM ");
		  
			if(!query.isEmpty()) {
				sb.append("( SELECT document, ");
				sb.append(" language, ");
				sb.append(" page, ");
				sb.append(" rect_left, ");
				sb.append(" rect_top, ");
				sb.append(" rect_right, ");
				sb.append(" rect_bottom, ");
				sb.append(" text, ");
				sb.append(" type, ");
				sb.append(" Snippet(fts, '<b>', '</b>', '...', 7, 10) AS snippet ");
				sb.append(" FROM ");
				sb.append(" fts ");
				sb.append(" WHERE ");
				sb.append(" type IS NULL ");
				sb.append(" AND text match ");
				sb.append("'");
				// (all english terms) OR (all italian terms), written as an implicit AND of OR pairs
				for (int i = 0; i < queries.length; i++) {
					for (int j = 0; j < queries.length; j++) {
						// A space separates each OR pair from the previous one. For two words with
						// English stems e0, e1 and Italian stems i0, i1 the match text is:
						// text:e0* OR text:i0* text:e0* OR text:i1* text:e1* OR text:i0* text:e1*
						// OR text:i1*.
						if (i > 0 || j > 0) {
							sb.append(" ");
						}
						sb.append("text:");
						sb.append(StringUtils.replace(queries_eng[i], "'", "''"));
						sb.append("*");
						sb.append(" OR ");
						sb.append("text:");
						sb.append(StringUtils.replace(queries_ita[j], "'", "''"));
						sb.append("*");
					}
				}
				sb.append("' ");
				sb.append("UNION ");
				// Title branch: one row per documenti record whose titolo contains the unstemmed
				// query, with page 0, a zero rectangle and a NULL snippet. UNION also removes rows
				// that are identical.
				sb.append(" SELECT id AS document, ");
				sb.append(" IssueCountry AS language, ");
				sb.append(" 0 AS page, ");
				sb.append(" 0 AS rect_top, ");
				sb.append(" 0 AS rect_left, ");
				sb.append(" 0 AS rect_right, ");
				sb.append(" 0 AS rect_bottom, ");
				sb.append(" titolo AS text, ");
				sb.append(" NULL AS type, ");
				sb.append(" NULL AS snippet ");
				sb.append(" FROM documenti ");
				sb.append(" WHERE titolo LIKE '%"+StringUtils.replace(query, "'", "''")+"%' ");
				// The alias 'text' is what the join condition refers to as text.document.
				sb.append(") text");
			}

			// The INNER JOIN is written only when both a query and tags exist; with just one of
			// them, that branch alone follows SELECT * FROM.
			if(!query.isEmpty() && tags.size() > 0)
				sb.append(" INNER JOIN ");
			
			if(tags.size() > 0) {
				sb.append(" ( SELECT document, ");
					sb.append(" language, ");
					sb.append(" page, ");
					sb.append(" rect_left, ");
					sb.append(" rect_top, ");
					sb.append(" rect_right, ");
					sb.append(" rect_bottom, ");
					sb.append(" text, ");
					sb.append(" type, ");
					sb.append(" '' AS snippet ");
				sb.append(" FROM fts ");
				sb.append(" WHERE type = 'TAG' ");
				sb.append(" AND (");
				// Each tag becomes a prefix LIKE, e.g. tags [a, b] give ( text LIKE 'a%') OR (
				// text LIKE 'b%'); the OR follows every tag except the last.
				for (int j = 0; j < tags.size(); j++) {
					sb.append("( text LIKE '");
					sb.append(StringUtils.replace(tags.get(j), "'", "''"));
					sb.append("%') \n");
					if (tags.size() > 1 && j < tags.size() - 1) {
						sb.append(" OR ");
					}
				}
				sb.append(") ");
				// For one particular app id, the tag rows collapse to one row per document, kept
				// only when that document has as many matching tag rows as tags were given.
				if(DataHolder.mAppId.equals("com.biesse.bdrive")) {
					sb.append("GROUP BY document HAVING Count(document) = ");
					sb.append(tags.size());
				}
				sb.append(" ) tags ");
			}
			
			if(!query.isEmpty() && tags.size() > 0)
				sb.append(" ON text.document = tags.document");
			
			sb.append(" ORDER BY document, ");
			sb.append(" page, ");
			sb.append(" rect_top DESC, ");
			sb.append(" rect_left ");
			
			// Closes the derived table. The outer level joins documenti on id and groups by
			// document: first_page is the lowest page, and occurrences is Count() of the joined
			// rows, so with both branches each text hit counts once per joined tag row.
			sb.append(") ");
			
			sb.append(" INNER JOIN documenti ");
			sb.append(" ON document = id ");
			sb.append(" GROUP BY document ");

			cursor = db.rawQuery(sb.toString(), null);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					list = new ArrayList<FTS>();

					count = 0;
					while (count < cursor.getCount()) {
						FTS entry = FTSTable.readFromCursor(cursor);
						entry.setPageIndex(cursor.getInt(cursor.getColumnIndex("first_page")));
						// Read with the lower-case alias 'occurrences' that this query uses,
						// unlike the 'Occurrences' of the other searches.
						entry.setOccurrences(cursor.getInt(cursor.getColumnIndex("occurrences")));
						entry.setDocumentTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						entry.setDocumentCover(cursor.getBlob(cursor.getColumnIndex("Copertina")));

						list.add(entry);
						cursor.moveToNext();
						count++;
					}
				}

				cursor.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;	
	}

	/**
	 * Returns each distinct text of a TAG row, or an empty list when there are none. There is no
	 * try block here, so query failures reach the caller.
	 */
	static List<String> listStoredTags(SQLiteDatabase db) {
		List<String> tags = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT DISTINCT " + FTSEntry.COLUMN_TEXT + " FROM " + FTSEntry.TABLE_NAME + " WHERE " + FTSEntry.COLUMN_TYPE + " = 'TAG'", null);
		if(cursor.moveToFirst()) {
			do {
				tags.add(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_TEXT)));
			} while(cursor.moveToNext());
		}
		cursor.close();
		return tags;
	}

	static boolean upgradeFTSTableNeeded(SQLiteDatabase db) {
		boolean ret = false;		
		// LIMIT 0,1 reads at most one row, but the cursor knows its columns even on an empty
		// table. A missing type column returns true, marking a table created without it. A missing
		// table makes rawQuery throw out of this method.
		Cursor cursor = db.rawQuery("SELECT * FROM " + FTSEntry.TABLE_NAME + " LIMIT 0,1", null);
		if(cursor != null) {
			ret = cursor.getColumnIndex(FTSEntry.COLUMN_TYPE) == -1 ? true : false;
			cursor.close();
		}
		return ret;
	}

	/**
	 * Finds rows of the given type whose text prefix-matches every query word, one FTS per
	 * matching row, joined with IssuesTable for Titolo. The projection has no snippet or language,
	 * so readFromCursor leaves those unset, and no Copertina is read.
	 */
	static List<FTS> searchWithType(SQLiteDatabase db, String query, String type) {
		List<FTS> list = null;
		Cursor cursor = null;
		int count;

		try {
			query = StringUtils.join(StringUtils.split(query), "* ");

			cursor = db.rawQuery("SELECT " +
							        	"Titolo, " +
							        	FTSEntry.COLUMN_DOC_NAME + ", " +
							        	FTSEntry.COLUMN_TEXT + ", " +
							        	FTSEntry.COLUMN_TYPE + ", " +
							        	FTSEntry.COLUMN_PAGE_INDEX + ", " +
							        	FTSEntry.COLUMN_RECT_TOP + ", " +
							        	FTSEntry.COLUMN_RECT_LEFT + ", " +
							        	FTSEntry.COLUMN_RECT_RIGHT + ", " +
							        	FTSEntry.COLUMN_RECT_BOTTOM +
					        		" FROM " + IssuesTable.TABLE_NAME + " INNER JOIN (" +
					        			"SELECT " + FTSEntry.COLUMN_DOC_NAME + ", " +
					        				FTSEntry.COLUMN_TEXT + ", " +
					        				FTSEntry.COLUMN_TYPE + ", " +
					        				FTSEntry.COLUMN_PAGE_INDEX + ", " +
					        				FTSEntry.COLUMN_RECT_TOP + ", " +
					        				FTSEntry.COLUMN_RECT_LEFT + ", " +
					        				FTSEntry.COLUMN_RECT_RIGHT + ", " +
					        				FTSEntry.COLUMN_RECT_BOTTOM + " " +
					        			"FROM " + FTSEntry.TABLE_NAME + " WHERE " + FTSEntry.COLUMN_TYPE + " = ? AND " + FTSEntry.COLUMN_TEXT + " MATCH ? ORDER BY " + FTSEntry.COLUMN_DOC_NAME
					        				+ ", " + FTSEntry.COLUMN_PAGE_INDEX + ", " + FTSEntry.COLUMN_RECT_TOP + " DESC, " + FTSEntry.COLUMN_RECT_LEFT +
					        		") ON " + FTSEntry.COLUMN_DOC_NAME + " = " + IssuesTable.TABLE_NAME + ".ID",
					        	new String[] {
					        		type,
					        		query + "*"
					        	}
					        );

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					list = new ArrayList<FTS>();

					count = 0;
					while (count < cursor.getCount()) {
						FTS entry = FTSTable.readFromCursor(cursor);
						entry.setDocumentTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						list.add(entry);
						cursor.moveToNext();
						count++;
					}
				}

				cursor.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	/**
	 * Maps each FTS getter to its column. The snippet is not stored, because the queries compute
	 * it with snippet().
	 */
	private static ContentValues buildContentValues(FTS fts) {
		ContentValues content = new ContentValues();

		content.put(FTSEntry.COLUMN_TEXT, fts.getText());
		content.put(FTSEntry.COLUMN_TYPE, fts.getType());
		content.put(FTSEntry.COLUMN_DOC_NAME, fts.getDocument());
		content.put(FTSEntry.COLUMN_DOC_LANG, fts.getLanguage());
		content.put(FTSEntry.COLUMN_RECT_TOP, fts.getRectTop());
		content.put(FTSEntry.COLUMN_RECT_LEFT, fts.getRectLeft());
		content.put(FTSEntry.COLUMN_RECT_RIGHT, fts.getRectRight());
		content.put(FTSEntry.COLUMN_RECT_BOTTOM, fts.getRectBottom());
		content.put(FTSEntry.COLUMN_PAGE_INDEX, fts.getPageIndex());

		return content;
	}

	/**
	 * Text, type, document and the four rect columns are read without a guard, so every caller's
	 * projection must include them; otherwise getColumnIndex returns -1 for them.
	 */
	private static FTS readFromCursor(Cursor cursor) {
		FTS fts = new FTS();
		
		// snippet, language and page are not present in every query
		if(cursor.getColumnIndex("snippet") > -1)
			fts.setSnippet(cursor.getString(cursor.getColumnIndex("snippet")));
		fts.setText(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_TEXT)));
		fts.setType(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_TYPE)));
		fts.setRectTop(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_TOP)));
		fts.setDocument(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_DOC_NAME)));
		if(cursor.getColumnIndex(FTSEntry.COLUMN_DOC_LANG) > -1) fts.setLanguage(cursor.getString(cursor.getColumnIndex(FTSEntry.COLUMN_DOC_LANG)));
		if(cursor.getColumnIndex(FTSEntry.COLUMN_PAGE_INDEX) > -1) fts.setPageIndex(cursor.getInt(cursor.getColumnIndex(FTSEntry.COLUMN_PAGE_INDEX)));
		fts.setRectLeft(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_LEFT)));
		fts.setRectRight(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_RIGHT)));
		fts.setRectBottom(cursor.getDouble(cursor.getColumnIndex(FTSEntry.COLUMN_RECT_BOTTOM)));

		return fts;
	}
}
