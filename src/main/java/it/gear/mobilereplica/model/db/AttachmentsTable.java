/*
 * Stores per-page annotations of PDFs in one SQLite table. Each annotation is a bookmark flag with
 * its date, a note with its date, or a video state with its date, and rows are keyed by PDF name
 * and page number. The three add/update methods share one pattern: find the first row id for the
 * PDF and page, update only their own columns if it exists, otherwise insert a full row with the
 * PDF's title, number/year and code. The read methods turn rows into PageAttachments objects and
 * merge several rows for the same page into one object, either in Java loops or with SQL GROUP BY.
 * addMissingColumns has to run on an older table before the other methods read or write the note
 * date, video or cuts columns.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * @see PageAttachments
 */
final class AttachmentsTable
{
	private static final String TEXT_TYPE		= " TEXT";
	private static final String INTEGER			= " INTEGER";
	private static final String DATE 			= " DATE";
	private static final String COMMA_SEP		= ",";
	
	static String TABLE_NAME					= "Attachments";
	private static final String ATTACHMENTS_ID	= "id";
	private static final String ATTACHMENTS_PAGE_NUM						= "PageNum";
	private static final String ATTACHMENTS_NOTE							= "Note";
	private static final String ATTACHMENTS_NOTE_DATE					 	= "NoteDate";
	private static final String ATTACHMENTS_PDF_NAME						= "PdfName";
	private static final String ATTACHMENTS_PDF_TITLE						= "PdfTitle";
	private static final String ATTACHMENTS_PDF_NUM_YEAR					= "PdfnumYear";
	private static final String ATTACHMENTS_PDF_CODE						= "PdfCode";
	private static final String ATTACHMENTS_CUTS_JSON						= "AttachmentCutsJson";
	/**
	 * Stored as an integer, since ContentValues writes a boolean as 1 or 0; every query reads it
	 * back as true when it is above 0.
	 */
	private static final String ATTACHMENTS_IS_BOOKMARKED					= "IsBookmarked";
	private static final String ATTACHMENTS_DATE							= "AttachmentDate";
	
	/**
	 * Video state; the queries treat only the value 1 as a page that has a video.
	 */
	private static final String ATTACHMENTS_VIDEO							= "Video";
	private static final String ATTACHMENTS_VIDEO_DATE						= "VideoDate";
	
		
	/**
	 * Aggiunge le colonne solo se non esistono già nella tabella
	 */
	static void addMissingColumns(SQLiteDatabase db, Cursor cursor)
	{
		if(cursor != null)
		{
			if(cursor.getColumnIndex(ATTACHMENTS_CUTS_JSON) == -1)
			{
				// ALTER TABLE ADD COLUMN leaves existing rows with NULL in the new column, which
				// the note and video queries then treat as absent.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_CUTS_JSON + " TEXT");
			}
			if(cursor.getColumnIndex(ATTACHMENTS_VIDEO) == -1)
			{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_VIDEO + " INTEGER");
			}
			if(cursor.getColumnIndex(ATTACHMENTS_NOTE_DATE) == -1)
			{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_NOTE_DATE + " DATE");
			}
			if(cursor.getColumnIndex(ATTACHMENTS_VIDEO_DATE) == -1)
			{
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ATTACHMENTS_VIDEO_DATE + " DATE");
			}
			cursor.close();
		}
	}
	
	/**
	 * If the parameter mark is false, then the bookmark is removed
	 */
	static void addUpdateBookmark(SQLiteDatabase db, int nPage, String sPdf, String pdfTitle, String pdfNumYear, String pdfCode, boolean mark, long date) 
	{
		try
		{
			int id = -1;
			// The PDF name is matched as a substring through LIKE with % on both sides, and the
			// page is bound as text; only the first matching row's id is kept.
			Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_ID }, ATTACHMENTS_PDF_NAME + " LIKE ? AND " + ATTACHMENTS_PAGE_NUM + " = ?", new String[] { "%" + sPdf + "%", "" + nPage }, null, null, null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					id = cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_ID));
				}
				cursor.close();
			}
			
			ContentValues initialValues = new ContentValues();
			
			// -1 stays when no row matched, so a positive id selects the update branch.
			if(id > 0)
			{
				// Only the flag and date are written on update, so a note or video already on the
				// row is kept.
				initialValues.put(ATTACHMENTS_IS_BOOKMARKED, mark);
				initialValues.put(ATTACHMENTS_DATE, date);
				db.update(TABLE_NAME, initialValues, ATTACHMENTS_ID + " = ?", new String[] { "" + id } );
			}
			else
			{
				initialValues.put(ATTACHMENTS_IS_BOOKMARKED, mark);
				initialValues.put(ATTACHMENTS_DATE, date);
				initialValues.put(ATTACHMENTS_PAGE_NUM, nPage);
				initialValues.put(ATTACHMENTS_PDF_NAME, sPdf);
				initialValues.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
				initialValues.put(ATTACHMENTS_PDF_NUM_YEAR, pdfNumYear);
				initialValues.put(ATTACHMENTS_PDF_CODE, pdfCode);
				db.insert(TABLE_NAME, null, initialValues);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Compares the PDF name exactly, escaped with sqlEscapeString, rather than by substring as the
	 * add/update methods do. The flag must be above 0, so a row kept with its bookmark cleared
	 * counts as absent.
	 */
	static boolean doesBookmarkExists(SQLiteDatabase db, int nPage, String sPdf)
	{
		boolean bExists = false;
		
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM }, 
				ATTACHMENTS_PAGE_NUM + " = " + nPage + " AND " + ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(sPdf) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0", null, null, null, null);
		
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				bExists = true;
			}
			cursor.close();
		}
		
		return bExists;
	}
	
	/**
	 * Ottiene tutti i segnalibri per un pdf
	 */
	static PageAttachments[] getAllBookmarks(SQLiteDatabase db, String sPdf)
	{
		PageAttachments[] bookmarks = null;
		
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM }, ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(sPdf) + " AND " + ATTACHMENTS_IS_BOOKMARKED + " > 0", null, null, null, null);
		
		if(cursor != null && cursor.moveToFirst())
		{
			bookmarks = new PageAttachments[cursor.getCount()];
			
			// moveToFirst already placed the cursor on row 0, so each pass reads the current row
			// and then advances.
			for(int i=0;i<cursor.getCount();i++)
			{
				bookmarks[i] = new PageAttachments();
				bookmarks[i].setPageNum(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
				cursor.moveToNext();
			}
		}
		
		if(cursor != null)
		{
			cursor.close();
		}
		
		return bookmarks;
	}

	/**
	 * Same lookup-then-update-or-insert as addUpdateBookmark, but it writes the note and NoteDate.
	 * A null note on an existing row stores NULL, which the note queries skip through IS NOT NULL.
	 */
	static void addUpdateNote(SQLiteDatabase db, int nPage, String sNote, String sPdf, String pdfTitle, String pdfNumYear, String pdfCode, long date) 
	{
		try
		{
			int id = -1;
			Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_ID }, ATTACHMENTS_PDF_NAME + " LIKE ? AND " + ATTACHMENTS_PAGE_NUM + " = ?", new String[] { "%" + sPdf + "%", "" + nPage }, null, null, null);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					id = cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_ID));
				}
				cursor.close();
			}
			
			ContentValues initialValues = new ContentValues();
			
			if(id > 0) 
			{
				initialValues.put(ATTACHMENTS_NOTE, sNote);
				initialValues.put(ATTACHMENTS_NOTE_DATE, date);
				db.update(TABLE_NAME, initialValues, ATTACHMENTS_ID + " = ?", new String[] { "" + id } );
			}
			else
			{
				initialValues.put(ATTACHMENTS_NOTE, sNote);
				initialValues.put(ATTACHMENTS_NOTE_DATE, date);
				initialValues.put(ATTACHMENTS_PAGE_NUM, nPage);
				initialValues.put(ATTACHMENTS_PDF_NAME, sPdf);
				initialValues.put(ATTACHMENTS_PDF_TITLE, pdfTitle);
				initialValues.put(ATTACHMENTS_PDF_NUM_YEAR, pdfNumYear);
				initialValues.put(ATTACHMENTS_PDF_CODE, pdfCode);
				db.insert(TABLE_NAME, null, initialValues);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string when no row with a non-null note matches; when several match, the
	 * first returned row wins.
	 */
	static String getPageNote(SQLiteDatabase db, String sPdf, int nPage)
	{
		String sNote = "";
		
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_NOTE }, 
				ATTACHMENTS_PAGE_NUM + " = " + nPage + " AND " + 
				ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(sPdf) + " AND " +
				ATTACHMENTS_NOTE + " IS NOT NULL", null, null, null, null);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				sNote = cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE));
			}
			cursor.close();
		}
		
		return sNote;
	}
	
	/**
	 * Rows come ordered by page, and several rows may share a page; they are folded into one
	 * PageAttachments per page. Later rows can only add a non-empty note, set the bookmark or set
	 * video 1. Returns null when nothing matches. Example: rows (page 3, note "a", not bookmarked)
	 * and (page 3, no note, bookmarked) give one object for page 3 with note "a" and bookmarked
	 * true.
	 */
	static Vector<PageAttachments> getNotesAndBookmarks(SQLiteDatabase db, String sPdf)
	{
		Vector<PageAttachments> results = null;
		
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_PAGE_NUM, ATTACHMENTS_IS_BOOKMARKED, ATTACHMENTS_NOTE, ATTACHMENTS_VIDEO }, ATTACHMENTS_PDF_NAME + " = ? AND (" + ATTACHMENTS_NOTE + " IS NOT NULL OR " + ATTACHMENTS_IS_BOOKMARKED + " > 0 OR " + ATTACHMENTS_VIDEO + " == 1)", new String[] { sPdf }, null, null, ATTACHMENTS_PAGE_NUM);
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				results = new Vector<PageAttachments>();
				
				for(int i=0;i<cursor.getCount();i++)
				{
					int nPage = cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM));
					boolean isAdded = false;
					
					//Se duplicato allora si aggiunge nota o segnalibro all'oggetto già presente per la stessa pagina
					for(int ii=0;ii<results.size();ii++)
					{
						if(results.get(ii).getPageNum() == nPage)
						{
							String sNote = cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE));
							if(sNote != null && !sNote.equals(""))
							{
								results.get(ii).setNote(sNote);
							}
							if(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0)
							{
								results.get(ii).setBookmarked(true);
							}
							if(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_VIDEO)) == 1)
							{
								results.get(ii).setVideoState(1);
							}
							isAdded = true;
						}
					}
					
					//Se non duplicato
					if(!isAdded)
					{
						PageAttachments pageAttachments = new PageAttachments();
						pageAttachments.setPageNum(nPage);
						pageAttachments.setNote(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE)));
						pageAttachments.setBookmarked(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
						pageAttachments.setVideoState(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_VIDEO)));
						results.add(pageAttachments);
					}
					
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		return results;
	}
	
	/**
	 * Groups by PDF name and page in SQL, so each result is one page of one PDF. group_concat
	 * joins the flag, note and video values of every row in the group with commas, while ungrouped
	 * columns such as title and date come from one row of the group. Results are sorted by PDF
	 * name, then by date descending, and null is returned when no row is annotated.
	 */
	static PageAttachments[] getAllNotesAndBookmarks(SQLiteDatabase db)
	{
		PageAttachments[] results = null;
		
		//Raggruppa per pdf e pagina unendo note, segnalibri e video
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_PDF_NAME, ATTACHMENTS_PDF_TITLE, ATTACHMENTS_PDF_NUM_YEAR, ATTACHMENTS_PAGE_NUM, ATTACHMENTS_PDF_CODE, "group_concat(" + ATTACHMENTS_IS_BOOKMARKED + ") AS " + ATTACHMENTS_IS_BOOKMARKED, "group_concat(" + ATTACHMENTS_NOTE + ") AS " + ATTACHMENTS_NOTE, ATTACHMENTS_DATE, "group_concat(" + ATTACHMENTS_VIDEO + ") AS " + ATTACHMENTS_VIDEO }, ATTACHMENTS_NOTE + " IS NOT NULL OR " + ATTACHMENTS_IS_BOOKMARKED + " > 0 OR " + ATTACHMENTS_VIDEO + " == 1", null, ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null, ATTACHMENTS_PDF_NAME + " ASC, " + ATTACHMENTS_DATE + " DESC");
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				results = new PageAttachments[cursor.getCount()];
				
				for(int i=0;i<cursor.getCount();i++)
				{
					results[i] = new PageAttachments();
					results[i].setPageNum(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
					results[i].setNote(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE)));
					results[i].setBookmarked(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
					results[i].setPdfName(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_NAME)));
					results[i].setPdfTitle(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
					results[i].setBookmarkDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_DATE)));
					results[i].setVideoState(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_VIDEO)));
					cursor.moveToNext();
				}
			}
			
			cursor.close();
		}
		
		return results;
	}
	
	/**
	 * Same grouped query as getAllNotesAndBookmarks, narrowed to groups whose title, number/year
	 * or note contains sText. sqlEscapeString wraps the text in quotes and doubles inner quotes,
	 * and removing every quote afterward leaves bare text for the '%...%' pattern: O'Neil becomes
	 * 'O''Neil' and then ONeil.
	 */
	static PageAttachments[] searchNotesAndBookmarks(SQLiteDatabase db, String sText)
	{
		PageAttachments[] results = null;
		
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_PDF_NAME, ATTACHMENTS_PDF_TITLE, ATTACHMENTS_PDF_NUM_YEAR, ATTACHMENTS_PAGE_NUM, ATTACHMENTS_PDF_CODE, "group_concat(" + ATTACHMENTS_IS_BOOKMARKED + ") AS " + ATTACHMENTS_IS_BOOKMARKED, "group_concat(" + ATTACHMENTS_NOTE + ") AS " + ATTACHMENTS_NOTE, ATTACHMENTS_DATE, "group_concat(" + ATTACHMENTS_VIDEO + ") AS " + ATTACHMENTS_VIDEO }, "(" + ATTACHMENTS_NOTE + " IS NOT NULL OR " + ATTACHMENTS_IS_BOOKMARKED + " > 0 OR " + ATTACHMENTS_VIDEO + " == 1) AND (" + ATTACHMENTS_PDF_TITLE + " LIKE '%" + DatabaseUtils.sqlEscapeString(sText).replace("'", "") + "%' OR " + ATTACHMENTS_PDF_NUM_YEAR + " LIKE '%" + DatabaseUtils.sqlEscapeString(sText).replace("'", "") + "%' OR " + ATTACHMENTS_NOTE + " LIKE '%" + DatabaseUtils.sqlEscapeString(sText).replace("'", "") + "%')", null, ATTACHMENTS_PDF_NAME + ", " + ATTACHMENTS_PAGE_NUM, null, ATTACHMENTS_PDF_NAME + " ASC, " + ATTACHMENTS_DATE + " DESC");
		
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				results = new PageAttachments[cursor.getCount()];
				
				for(int i=0;i<cursor.getCount();i++)
				{
					results[i] = new PageAttachments();
					results[i].setPageNum(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM)));
					results[i].setNote(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE)));
					results[i].setBookmarked(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED)) > 0);
					results[i].setPdfName(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_NAME)));
					results[i].setPdfTitle(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_TITLE)));
					results[i].setBookmarkDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_DATE)));
					results[i].setVideoState(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_VIDEO)));
					cursor.moveToNext();
				}
			}	
			
			cursor.close();
		}
		
		return results;
	}
	
	/**
	 * Removes every annotation row whose PDF name equals sPdfName exactly, whatever bookmark, note
	 * or video it holds.
	 */
	static void deleteFromAttachments(SQLiteDatabase db, String sPdfName)
	{
		db.delete(TABLE_NAME, ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(sPdfName), null);
	}
	
	/**
	 * Same update-or-insert pattern as addUpdateBookmark, for the video state and its date. When
	 * several rows match, the ordering picks the one with the highest video value, then the newest
	 * bookmark date.
	 */
	static void addUpdateAttachmentVideo(SQLiteDatabase db, String sPdfName, int nPageNum, String sPdfTitle, String sPdfNum, String sPdfCode, int video, long videoDate)
	{
		try
		{
			int id = -1;
			Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_ID }, ATTACHMENTS_PDF_NAME + " LIKE ? AND " + ATTACHMENTS_PAGE_NUM + " = ?", new String[] { "%" + sPdfName + "%", "" + nPageNum }, null, null, ATTACHMENTS_VIDEO + " DESC, " + ATTACHMENTS_DATE + " DESC");
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					id = cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_ID));
				}
				cursor.close();
			}
			
			ContentValues cv = new ContentValues();
			
			if(id > 0)
			{
				cv.put(ATTACHMENTS_VIDEO, video);
				cv.put(ATTACHMENTS_VIDEO_DATE, videoDate);
				db.update(TABLE_NAME, cv, ATTACHMENTS_ID + " = ?", new String[] { "" + id } );
			}
			else
			{
				cv.put(ATTACHMENTS_VIDEO, video);
				cv.put(ATTACHMENTS_VIDEO_DATE, videoDate);
				cv.put(ATTACHMENTS_PAGE_NUM, nPageNum);
				cv.put(ATTACHMENTS_PDF_NAME, sPdfName);
				cv.put(ATTACHMENTS_PDF_TITLE, sPdfTitle);
				cv.put(ATTACHMENTS_PDF_NUM_YEAR, sPdfNum);
				cv.put(ATTACHMENTS_PDF_CODE, sPdfCode);
				db.insert(TABLE_NAME, null, cv);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * True when at least one row for exactly this PDF and page has Video = 1.
	 */
	static boolean doesVideoExist(SQLiteDatabase db, String sPdfName, int nPage)
	{
		boolean bExists = false;
		
		Cursor cursor = db.query(TABLE_NAME, new String[] { ATTACHMENTS_VIDEO }, 
				ATTACHMENTS_PAGE_NUM + " = " + nPage + " AND " + ATTACHMENTS_PDF_NAME + " = " + DatabaseUtils.sqlEscapeString(sPdfName) + " AND " + ATTACHMENTS_VIDEO + " = 1", null, null, null, null);
		
		if(cursor != null)
		{
			bExists = (cursor.moveToFirst());
			cursor.close();
		}
		
		return bExists;
	}

	/**
	 * Joins each annotation row to its issue row, where the issue's NomePdf equals PdfName. It
	 * keeps rows the issue never synced or whose bookmark, note or video date is newer than
	 * LastSyncDate; a NULL date fails its comparison. Rows are merged per PDF and page, and each
	 * result carries the issue's hash, last sync date and title. Returns null when nothing is
	 * pending.
	 */
	static List<PageAttachments> getAttachmentsToSync(SQLiteDatabase db)
	{
		Cursor cursor=db.rawQuery("SELECT PageNum,PdfName,IsBookmarked,AttachmentDate,Note,NoteDate,Video,VideoDate,LastIssueHash,LastSyncDate,Titolo " +
				"FROM "+TABLE_NAME+
				" " +
				"INNER JOIN "+IssuesTable.TABLE_NAME+
				" ON NomePdf = PdfName" +
				" AND (LastSyncDate IS NULL OR (LastSyncDate < AttachmentDate OR LastSyncDate < NoteDate OR LastSyncDate < VideoDate))" +
				" ORDER BY LastIssueHash,PageNum",null);

		List<PageAttachments> results=null;
		if(cursor!=null)
		{
			if(cursor.moveToFirst()) {

				results = new ArrayList<>();
				for (int i = 0; i < cursor.getCount(); i++) {
					// Stored pages are shifted down by one because synced pages count from 0, so
					// stored PageNum 5 becomes 4. The object built below uses the same shift, so
					// the merge compares like with like.
					int pageNum=cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM))-1;
					boolean added=false;
					for (int j=0;j<results.size();j++)
					{
						if(results.get(j).getPageNum()==pageNum && results.get(j).getPdfName().equals(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_NAME))))
						{
							String note=cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE));
							// A later row replaces the note, together with its date, only when it
							// has one, so an earlier note is not cleared by an empty row.
							if(StringUtils.isNotEmpty(note)) {
								results.get(j).setNote(note);
								results.get(j).setNoteDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_NOTE_DATE)));
							}
							boolean isBookmarked=cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED))>0;
							if(isBookmarked) {
								results.get(j).setBookmarked(isBookmarked);
								results.get(j).setBookmarkDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_DATE)));
							}
							boolean isVideo=cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_VIDEO))!=0;
							if(isVideo) {
								results.get(j).setVideoState(1);
								results.get(j).setVideoDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_VIDEO_DATE)));
							}
							added=true;
						}
					}
					// A page's first row creates the object with all its values, zeros and NULLs
					// included, plus a new Issue built from the joined columns.
					if(!added)
					{
						PageAttachments pageAttachments=new PageAttachments();
						pageAttachments.setPageNum(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_PAGE_NUM))-1);//le pagine sincronizzate partono da 0
						pageAttachments.setPdfName(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_PDF_NAME)));
						boolean isBookmarked=cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_IS_BOOKMARKED))>0;
						pageAttachments.setBookmarked(isBookmarked);
						pageAttachments.setBookmarkDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_DATE)));
						pageAttachments.setNote(cursor.getString(cursor.getColumnIndex(ATTACHMENTS_NOTE)));
						pageAttachments.setNoteDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_NOTE_DATE)));
						pageAttachments.setVideoState(cursor.getInt(cursor.getColumnIndex(ATTACHMENTS_VIDEO)));
						pageAttachments.setVideoDate(cursor.getLong(cursor.getColumnIndex(ATTACHMENTS_VIDEO_DATE)));
						Issue issue=new Issue();
						issue.setLastIssueHash(cursor.getString(cursor.getColumnIndex("LastIssueHash")));
						// getLong returns 0 for a NULL LastSyncDate, which is mapped to a null
						// Date meaning never synced.
						long timestamp=cursor.getLong(cursor.getColumnIndex("LastSyncDate"));
						Date lastSyncDate=null;
						if(timestamp>0)
							lastSyncDate=new Date(timestamp);
						issue.setLastSyncDate(lastSyncDate);
						issue.setIssueTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
						pageAttachments.setIssue(issue);
						results.add(pageAttachments);
					}
				cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return results;
	}

}
