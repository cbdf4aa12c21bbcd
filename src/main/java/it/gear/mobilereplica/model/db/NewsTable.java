package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.News;

import java.util.ArrayList;
import java.util.List;

class NewsTable {
  private static final String INTEGER_TYPE = " INTEGER";
  private static final String TEXT_TYPE = " TEXT";
  private static final String COMMA_SEP = ",";
  private static final String PRIMARY_KEY = " PRIMARY KEY";
  /**
   * tag is the primary key, so a second insert with the same tag is rejected. Status holds one of
   * 'N' (unread), 'R' (read), 'A' (archived) or 'D' (deleted), as written by the mark methods
   * below.
   */
  private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + NewsEntry.TABLE_NAME + " (" +
  NewsEntry.COLUMN_NAME_TAG + TEXT_TYPE + PRIMARY_KEY + COMMA_SEP +
  NewsEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
  NewsEntry.COLUMN_NAME_BODY + TEXT_TYPE + COMMA_SEP +
  NewsEntry.COLUMN_NAME_STATUS + TEXT_TYPE + COMMA_SEP +
  NewsEntry.COLUMN_NAME_DATE + INTEGER_TYPE + COMMA_SEP +
  NewsEntry.COLUMN_NAME_DELETION_DATE + INTEGER_TYPE + ")";

  /**
   * Creates the News Table
   *
   * @param db DB where the table will be performed
   */
  static void createTable(SQLiteDatabase db) {
    // Checks sqlite_master first so the CREATE runs only when no table with this name exists. An
    // existing table keeps its old columns even if SQL_CREATE_ENTRIES has changed.
    Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + NewsEntry.TABLE_NAME + "'", null);
    if(cursor == null || cursor.getCount()  == 0)
      db.execSQL(SQL_CREATE_ENTRIES);

    if(cursor != null)
      cursor.close();
  }

  /**
   * Drops the News Table
   *
   * @param db DB where the table will be performed
   */
  static void dropTable(SQLiteDatabase db){
    db.execSQL("DROP TABLE IF EXISTS " + NewsEntry.TABLE_NAME);
  }

  /**
   * Adds the missing columns on the News table
   *
   * @param db DB where the table will be performed
   */
  static void addMissingColumns(SQLiteDatabase db, Cursor origin) {
    if(origin != null) {
      int indexDate = origin.getColumnIndex(NewsEntry.COLUMN_NAME_DATE);
      if (indexDate == -1) {
        db.execSQL("ALTER TABLE " + NewsEntry.TABLE_NAME + " ADD COLUMN " + NewsEntry.COLUMN_NAME_DATE + " INTEGER");
      }

      origin.close();
    }
  }

  /**
   * Insert a News into the database
   *
   * @param db DB where the News data will be inserted
   * @param news News to be inserted
   */
  static void insert(SQLiteDatabase db, News news) {
    try {
      // SQLiteDatabase.insert reports a failure, such as a duplicate tag, by returning -1 rather
      // than throwing. That result is ignored, so an existing row stays unchanged.
      db.insert(NewsEntry.TABLE_NAME, null, buildContentValues(news));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Delete a News from the database
   *
   * @param db DB where the News data will be deleted
   * @param news News to be deleted
   */
  static boolean delete(SQLiteDatabase db, News news) {
    int deletedItems = 0;
    try {
      // Removes the row outright, unlike markAsDeleted, which only flags it. Returns true if any
      // row matched the tag.
      deletedItems = db.delete(NewsEntry.TABLE_NAME, NewsEntry.COLUMN_NAME_TAG + " = ?", new String[] {String.valueOf(news.getTag())});
    } catch (Exception e) {
      e.printStackTrace();
    }

    return deletedItems > 0;
  }

  /**
   * Gets all News stored on the database
   *
   * @param db DB where the News values is stored
   * @return List with the News stored
   */
  static List<News> getAllNews(SQLiteDatabase db) {
    List<News> allNews = new ArrayList<>();
    // Excludes only soft-deleted rows, so archived and read news are included. A row with a NULL
    // status is also left out, because NULL <> 'D' is not true in SQL.
    String query = "SELECT * FROM " + NewsEntry.TABLE_NAME + " WHERE " + NewsEntry.COLUMN_NAME_STATUS + " <> 'D'";
    Cursor cursor = db.rawQuery(query, null);
    // moveToFirst fails on an empty result, so an empty list is returned.
    if(cursor.moveToFirst()) {
      do{
        News news = readFromCursor(cursor);
        allNews.add(news);
      } while (cursor.moveToNext());
    }
    cursor.close();

    return allNews;
  }


  /**
   * Gets Archived News stored on the database
   *
   * @param db DB where the News values is stored
   * @return List with the News stored
   */
  static List<News> getArchivedNews(SQLiteDatabase db){
    List<News> allUnreadNews = new ArrayList<>();
    String query = "SELECT * FROM " + NewsEntry.TABLE_NAME + " WHERE " + NewsEntry.COLUMN_NAME_STATUS + " = 'A'";
    Cursor cursor = db.rawQuery(query, null);
    if(cursor.moveToFirst()) {
      do{
        News news = readFromCursor(cursor);
        allUnreadNews.add(news);
      } while (cursor.moveToNext());
    }
    cursor.close();

    return allUnreadNews;
  }

  /**
   * Gets Unread News stored on the database
   *
   * @param db DB where the News values is stored
   * @return List with the News stored
   */
  static List<News> getUnreadNews(SQLiteDatabase db) {
    List<News> allUnreadNews = new ArrayList<>();
    String query = "SELECT * FROM " + NewsEntry.TABLE_NAME + " WHERE " + NewsEntry.COLUMN_NAME_STATUS + " = 'N'";
    Cursor cursor = db.rawQuery(query, null);
    if (cursor.moveToFirst()) {
      do {
        News news = readFromCursor(cursor);
        allUnreadNews.add(news);
      } while (cursor.moveToNext());
    }
    cursor.close();

    return allUnreadNews;
  }

  /**
   * Check if a News exists on the database
   *
   * @param db DB where the News will checked
   * @param news News that will be checked
   * @return true if News present on the Database
   */
  static boolean isNewsRecordPresent(SQLiteDatabase db, News news){
    // Matches on tag regardless of status, so a soft-deleted row still counts as present.
    String select = "Select * from " + NewsEntry.TABLE_NAME + " where " + NewsEntry.COLUMN_NAME_TAG + " = ?";
    Cursor cursor = db.rawQuery(select, new String[] {String.valueOf(news.getTag())});
    if(cursor.getCount() > 0){
      cursor.close();
      return true;
    } else {
      cursor.close();
      return false;
    }

  }

  /**
   * Marks as read the specified News list.
   *
   * @param db DB where the News status has to be changed
   * @param newsList List of News that will be marked as read
   * @return  true if update was successful.
   */
  static boolean markAsRead(SQLiteDatabase db, List<News> newsList) {
    int updateItems = 0;

    // All updates commit together. If an SQLException is thrown, setTransactionSuccessful is
    // skipped and endTransaction rolls every change back.
    db.beginTransaction();
    try {
      for (News news : newsList) {
        ContentValues values = new ContentValues();
        values.put(NewsEntry.COLUMN_NAME_STATUS, "R");
        updateItems = db.update(NewsEntry.TABLE_NAME, values, NewsEntry.COLUMN_NAME_TAG + "= ?", new String[] {String.valueOf(news.getTag())});
      }
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }

    // updateItems holds only the count from the last list entry, so an empty list returns false.
    return  updateItems > 0;
  }

  /**
   * Marks a news item as deleted, for which a date is attached for cleaning purposes.
   *
   * @param db DB where the News status has to be changed
   * @param news News to be updated
   * @param dateToRemove Date to be stored
   * @return true if update was successful.
   */
  static boolean markAsDeleted(SQLiteDatabase db, News news, long dateToRemove) {
    int updateItems = 0;
    try {
      ContentValues values = new ContentValues();
      values.put(NewsEntry.COLUMN_NAME_STATUS, "D");
      // The deletion date is what removeDeletedNewsOlderThanDate compares against, so both calls
      // must use the same time unit.
      values.put(NewsEntry.COLUMN_NAME_DELETION_DATE, dateToRemove);
      updateItems = db.update(NewsEntry.TABLE_NAME, values, NewsEntry.COLUMN_NAME_TAG + "= ?", new String[] {String.valueOf(news.getTag())});
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return updateItems > 0;
  }

  /**
   * Marks a news item as archived
   *
   * @param db DB where the News status has to be changed
   * @param news News to be marked as archived
   */
  static void markAsArchived(SQLiteDatabase db, News news) {
    try {
      ContentValues values = new ContentValues();
      values.put(NewsEntry.COLUMN_NAME_STATUS, "A");
      db.update(NewsEntry.TABLE_NAME, values, NewsEntry.COLUMN_NAME_TAG + "= ?", new String[] {String.valueOf(news.getTag())});
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Cleans the news content
   *
   * @param db DB where the News status has to be changed
   */
  static void cleanNewsTable (SQLiteDatabase db) {
    try {
      // Passing a null where clause deletes every row, whatever its status.
      db.delete(NewsEntry.TABLE_NAME, null, null);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Remove all Deleted items
   *
   * @param db DB where the News status has to be changed
   * @param dateToRemove Date to remove items
   */
  static void removeDeletedNewsOlderThanDate(SQLiteDatabase db, long dateToRemove) {
    try {
      // The comparison is strict. For example, a row stamped 1000 survives a call with 1000 and
      // goes with 1001. Rows with a NULL deletion_date never match.
      db.delete(NewsEntry.TABLE_NAME, NewsEntry.COLUMN_NAME_STATUS + "= 'D' AND " + NewsEntry.COLUMN_NAME_DELETION_DATE + " < " + dateToRemove, null);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the ContentValues properly.
   *
   * @param news news to be used
   * @return ContentValues object built
   */
  private static ContentValues buildContentValues(News news) {
    ContentValues values = new ContentValues();
    values.put(NewsEntry.COLUMN_NAME_TITLE, news.getTitle());
    values.put(NewsEntry.COLUMN_NAME_BODY, news.getBody());
    values.put(NewsEntry.COLUMN_NAME_TAG, news.getTag());
    values.put(NewsEntry.COLUMN_NAME_DATE, news.getDate());
    // deletion_date is not set here, so new rows have NULL there until markAsDeleted runs.
    values.put(NewsEntry.COLUMN_NAME_STATUS, news.getStatus());

    return values;
  }

  /**
   * Reads News form a Cursor
   *
   * @param cursor Cursor with the News data
   * @return  new News instantiated from Cursor content
   */
  private static News readFromCursor(Cursor cursor) {
    // The cursor must contain all five columns. A missing one gives index -1, and the getter then
    // throws. SELECT * satisfies this.
    return new News(cursor.getString(cursor.getColumnIndex(NewsEntry.COLUMN_NAME_TAG)),
            cursor.getString(cursor.getColumnIndex(NewsEntry.COLUMN_NAME_TITLE)),
            cursor.getString(cursor.getColumnIndex(NewsEntry.COLUMN_NAME_BODY)),
            cursor.getString(cursor.getColumnIndex(NewsEntry.COLUMN_NAME_STATUS)),
            cursor.getLong(cursor.getColumnIndex(NewsEntry.COLUMN_NAME_DATE)));
  }

  /**
   * Define News table contents
   */
  protected static final class NewsEntry implements BaseColumns {
    static final String TABLE_NAME = "News";
    static final String COLUMN_NAME_TAG = "tag";
    static final String COLUMN_NAME_TITLE = "title";
    static final String COLUMN_NAME_BODY = "body";
    static final String COLUMN_NAME_STATUS = "status";
    static final String COLUMN_NAME_DATE = "date";
    static final String COLUMN_NAME_DELETION_DATE = "deletion_date";
  }
}
