/*
 * Wraps one SQLite database file for the app: it copies a bundled database into the app's database
 * folder on first run, opens it read-write, and runs table creation and upgrades whenever the
 * version stored in the default shared preferences differs from DB_VERSION. All other methods work
 * on the single db field that createOrOpenDB sets, so that call must come first. Issues,
 * attachments, covers, full-text search, beacons, news and actions are handled by passing db to
 * static helper classes. Users, config, purchases, sync device, social and cover rows are read and
 * written inline here. The last three methods expose SQLite transactions so callers can group
 * several of these writes.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Action;
import it.gear.mobilereplica.model.DeviceStatus;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.model.ProductCover;
import it.gear.mobilereplica.model.PurchaseInfo;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MRDBAdapter {
	/**
	 * Compared with the "DB_VERSION" int in the default shared preferences; raising it makes the
	 * next createOrOpenDB run every create and upgrade step once more.
	 */
	private static final int DB_VERSION = 6;
	/**
	 * Set only by createOrOpenDB and null before that; some methods check it for null, while
	 * others call it directly and throw if it is unset.
	 */
	private SQLiteDatabase db;

	/**
	 * Users rows flagged with KEY_CURRENT > 0 are treated as the current user by every user query
	 * below.
	 */
	private static final String USERS_TABLE_NAME = "Users";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_URL = "url";
	private static final String KEY_CURRENT = "current";

	/**
	 * Name/value pairs; the table is created lazily by getBaseUrl rather than at open time.
	 */
	private static final String CONFIG_TABLE_NAME = "Config";
	private static final String KEY_CONFIG_VALUE = "Value";
	private static final String KEY_CONFIG_NAME = "Name";

	/**
	 * The two date columns hold epoch milliseconds from Date.getTime(), even though they are
	 * declared with the "date" type.
	 */
	private static final String PURCHASES_TABLE_NAME = "Purchases";
	private static final String PURCHASES_PRODUCT_ID = "ProductId";
	private static final String PURCHASES_RECEIPT = "Receipt";
	private static final String PURCHASES_ACTIVE = "Active";
	private static final String PURCHASES_SYNCD = "Syncd";
	private static final String PURCHASES_DATE = "PurchaseDate";
	private static final String PURCHASES_EXPIRE_DATE = "PurchaseExpireDate";
	private static final String PURCHASES_SUBS_DUR = "SubsDuration";

	/**
	 * SYNCDEVICE_KEY is the primary key; insertIntoSyncDeviceTable generates it.
	 */
	private static final String SYNCDEVICE_TABLE_NAME = "SyncDevice";
	private static final String SYNCDEVICE_KEY = "Key";
	private static final String SYNCDEVICE_USER_ID = "UserId";
	private static final String SYNCDEVICE_ACTION = "Action";
	private static final String SYNCDEVICE_PLATFORM = "Platform";
	private static final String SYNCDEVICE_UUID = "Uuid";

	/**
	 * SOCIAL_ID uses the same column text as PURCHASES_PRODUCT_ID, but it belongs to a different
	 * table and is an integer primary key.
	 */
	private static final String SOCIAL_TABLE_NAME = "Social";
	private static final String SOCIAL_ID = "ProductId";
	private static final String SOCIAL_DESCR = "Descr";
	private static final String SOCIAL_URL = "Url";
	private static final String SOCIAL_HTML = "Html";
	private static final String SOCIAL_TARGET = "Target";
	private static final String SOCIAL_WIDTH = "Width";
	private static final String SOCIAL_HEIGHT = "Height";
	private static final String SOCIAL_ICON_ID = "IconId";
	private static final String SOCIAL_NAME = "SocialName";
	private static final String SOCIAL_BACKGROUND_COLOR = "BackgroundColor";

	private static final String SEARCH_MANAGER_TABLE_NAME = "SearchManager";
	private static final String SEARCH_MANAGER_ID = "Id";
	private static final String SEARCH_MANAGER_SKU = "Sku";
	private static final String SEARCH_MANAGER_DATA = "Data";

	private static final String SEARCH_FIELDS_TABLE_NAME = "SearchFields";
	private static final String SEARCH_FIELDS_ID = "Id";
	private static final String SEARCH_FIELDS_FIELD = "Field";
	private static final String SEARCH_FIELDS_LABEL = "Label";

	/**
	 * One CRC per cover hash; the hash is the primary key.
	 */
	private static final String COVER_TABLE_NAME = "Covers";
	private static final String COVER_HASH = "Hash";
	private static final String COVER_CRC = "Crc";

	/**
	 * Returns the open handle, or null if the handle is locked by the calling thread or any step
	 * throws, so callers must check for null.
	 */
	public SQLiteDatabase createOrOpenDB(final Context context) {
		try {

			final String dbDir = Common.getDBFolderPath(context);
			// The folder path is joined without a separator, so Common.getDBFolderPath must return
			// a path that already ends with one.
			final String dbPath = dbDir + "DigitalReplica.db";

			final File dbFile = new File(dbPath);

			// The asset copy happens only when no database file exists yet, so user data in an
			// existing file is never overwritten.
			if (!dbFile.exists()) {
				copyDB(context, dbPath);
			}

			// Reuses nothing: if this adapter already holds a handle locked by the calling thread,
			// it gives up and returns null instead of reopening.
			if (this.db != null && this.db.isDbLockedByCurrentThread()) {
				return null;
			}

			// If the copy failed and no file exists, this open throws, and the catch below returns
			// null.
			db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
			if (db.isDbLockedByCurrentThread()) {
				return null;
			}

			// getInt falls back to -1 when no version has been saved, so a fresh install always
			// takes this branch.
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("DB_VERSION", -1) != DB_VERSION) {
				// Runs before upgradeDB because upgradeDB queries Purchases to add missing columns
				// and needs the table to exist.
				createPurchasesTable();

				upgradeDB();

				// Optional tables depend on resource flags; each create method first checks
				// sqlite_master, so running them again after a later version bump leaves existing
				// tables alone.
				if (context.getResources().getBoolean(R.bool.sync_user_device)) createSyncDeviceTable();
				if (context.getResources().getBoolean(R.bool.show_twitter)) createSocialTable();
				if (context.getResources().getBoolean(R.bool.enable_search)) {
					createSearchManagerTable();
					createSearchFieldsTable();
				}
				if (context.getResources().getBoolean(R.bool.handle_cover_with_crc))
					createCoversTable();
				final SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				// The version is saved only after every step above succeeds; if one throws, the
				// catch skips this save and the whole block runs again on the next open.
				editor.remove("DB_VERSION");
				editor.putInt("DB_VERSION", DB_VERSION);
				editor.commit();
			}

			return db;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void close() {
		// Throws if createOrOpenDB never set db.
		db.close();
	}

	/**
	 * Streams the bundled asset database to dbPath, creating the folder first if needed.
	 */
	private void copyDB(final Context context, final String dbPath) {
		try {
			final File dbDir = new File(Common.getDBFolderPath(context));
			if (!dbDir.exists()) {
				// mkdir creates only the last folder level, so the parent folders must already
				// exist.
				dbDir.mkdir();
			}

			final InputStream in = context.getAssets().open("digitalreplica.db");
			final OutputStream out = new FileOutputStream(dbPath);

			final byte[] buffer = new byte[1024];

			int length;
			// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}

			in.close();
			out.close();

		} catch (final Exception e) {
			(new MobileReplicaDialog(context, context
					.getString(R.string.unhandled_exception_message))).show();
		}
	}

	public void vacuumDB() {
		// VACUUM rebuilds the file to reclaim free pages; SQLite refuses it inside an open
		// transaction.
		db.execSQL("vacuum;");
	}

	/**
	 * Brings an existing schema up to date; it is called once per version change, after
	 * createPurchasesTable.
	 */
	private void upgradeDB() {
		if (db != null) {

			// A legacy Fascicoli table means the database predates Issues, so its rows are
			// migrated. Otherwise the existing Issues table only gets any columns it is missing.
			if (existsFascicoli()) {
				migrateToIssuesTable();
			} else {
				// LIMIT 0,1 fetches at most one row; only the cursor's column names are used to
				// find what is missing.
				IssuesTable.addMissingColumns(db, db.rawQuery("SELECT * FROM " + IssuesTable.TABLE_NAME + " LIMIT 0,1", null));
			}


			final Cursor cursor = db.rawQuery(
					"SELECT * FROM " + PURCHASES_TABLE_NAME + " LIMIT 0,1",
					null);
			if (cursor != null) {
				// getColumnIndex returns -1 for an absent column, so each ALTER runs only on
				// databases created before that column existed. For example, an old table without
				// SubsDuration gets only that column added.
				if (cursor.getColumnIndex(PURCHASES_DATE) == -1)
					db.execSQL("ALTER TABLE Purchases ADD COLUMN PurchaseDate date");
				if (cursor.getColumnIndex(PURCHASES_EXPIRE_DATE) == -1)
					db.execSQL("ALTER TABLE Purchases ADD COLUMN PurchaseExpireDate date");
				if (cursor.getColumnIndex(PURCHASES_SUBS_DUR) == -1)
					db.execSQL("ALTER TABLE Purchases ADD COLUMN SubsDuration integer");
				// The cursor is closed after the ALTERs so it does not stay open.
				cursor.close();
			}

			AttachmentsTable.addMissingColumns(db, db.rawQuery("SELECT * FROM " + AttachmentsTable.TABLE_NAME + " LIMIT 0,1", null));
			// These table setups run on every version change, not only on first install.
			ProductCoverTable.createTable(db);
			FTSTable.createTable(db);
			BeaconsTable.createTable(db);
			NewsTable.createTable(db);

			// The News column check runs after NewsTable.createTable so that the SELECT finds the
			// table.
			NewsTable.addMissingColumns(db, db.rawQuery("SELECT * FROM News LIMIT 0,1", null));
			ActionsTable.createTable(db);

		}
	}

	public void insertIssue(final Issue issue) {
		IssuesTable.insertIssue(db, issue);
	}

	public Issue[] getProductIssues(final String productId, final String category, final String subCategory, String year, final boolean shouldFilterByProductId) {
		return IssuesTable.getProductIssues(db, productId, category, subCategory, year, shouldFilterByProductId);
	}

	public Issue[] getExpiredIssues() {
		return IssuesTable.getExpiredIssues(db);
	}

	public void updateIssue(final Issue issue, final boolean shouldUpdateExpirationDate) {
		IssuesTable.updateIssue(db, issue, shouldUpdateExpirationDate);
	}

	public void updateIssue(final Issue issue) {
		// Same as the two-argument form with shouldUpdateExpirationDate set to true.
		IssuesTable.updateIssue(db, issue, true);
	}

	public void deleteIssue(final String sku) {
		IssuesTable.deleteIssue(db, sku);
	}

	public void updateLastOpenedDate(final String sku, final java.util.Date date) {
		IssuesTable.updateLastOpenedDate(db, sku, date);
	}

	public void updateLastSyncDate(final String issueId, long lastSyncDate) {
		IssuesTable.updateLastSyncDate(db, issueId, lastSyncDate);
	}


	public void updateIssuesProductTitle(final String productId, final String title) {
		IssuesTable.updateIssuesProductTitle(db, productId, title);
	}

	public void updateIssuesProductInfo(final String issueId, final String title, final String subtitle,
	                                    final String category, final String attachmentsDirectory, String htmlPath) {
		IssuesTable.updateIssuesProductInfo(db, issueId, title, subtitle, category, attachmentsDirectory, htmlPath);
	}

	public String getProductCRC(final String productId) {
		return IssuesTable.getProductCRC(db, productId);
	}

	public boolean isProductHashHandled(final String productId) {
		return IssuesTable.isProductHashHandled(db, productId);
	}

	public void updateIssuesProductHash(final String productId, final String hash) {
		IssuesTable.updateIssuesProductHash(db, productId, hash);
	}

	public byte[] getIssueCover(final String sku) {
		return IssuesTable.getIssueCover(db, sku);
	}

	public boolean doesUriExist(final String uri) {
		return IssuesTable.doesUriExist(db, uri);
	}

	public Issue[] getAllIssues(final boolean shouldFilterOutExpired) {
		return IssuesTable.getAllIssues(db, shouldFilterOutExpired);
	}

	public Issue[] getLibraryLevel1Issues(final int info, final String value) {
		return IssuesTable.getLibraryLevel1Issues(db, info, value);
	}

	public Issue[] getLibraryLevel1Issues(final int info, final String value, final String level2FilterCategory, String level2FilterValue, boolean useLevel2) {
		Issue[] toReturn = IssuesTable.getLibraryLevel1Issues(db, info, value, level2FilterCategory, level2FilterValue, useLevel2);

		return toReturn;
	}

	public void updateLastOpenedPage(final String sku, final int page) {
		IssuesTable.updateLastOpenedPage(db, sku, page);
	}

	public Issue getIssueInfo(final String sku) {
		return IssuesTable.getIssue(db, sku);
	}

	public Issue getIssueByHash(final String hash) {
		return IssuesTable.getIssueByHash(db, hash);
	}

	public int getLastOpenedPage(final String sku) {
		return IssuesTable.getLastOpenedPage(db, sku);
	}

	public Issue getIssueInfoBeacon(final String sku) {
		return IssuesTable.getIssueBeacon(db, sku);
	}

	public ArrayList<String> getIssueId() {
		return IssuesTable.getIssueId(db);
	}


	/**
	 * Looks up the legacy table name in sqlite_master; false when db is null or no such table is
	 * found.
	 */
	private boolean existsFascicoli() {
		if (db != null) {
			final Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'Fascicoli'", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					final String name = cursor.getString(0);
					// The comparison ignores case, so any capitalization of the name counts as a
					// match.
					if (name.equalsIgnoreCase("Fascicoli")) {
						return true;
					}
				}
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * @return an HashMap of the sku->version of every document in the DB
	 */
	public HashMap getDocumentsVersion() {
		return IssuesTable.getIssuesVersion(db);
	}

	public HashMap<String, Long> getIssuesSyncDate() {
		return IssuesTable.getIssuesSyncDate(db);
	}

	/**
	 * @return a list of the DB present document categories
	 */
	public List<String> getDocumentsCategories() {
		return IssuesTable.getIssuesCategories(db);
	}

	/**
	 * Order matters: the Issues table must exist before rows are copied into it, and the legacy
	 * table is dropped only after the copy.
	 */
	private void migrateToIssuesTable() {
		if (db != null) {
			db.execSQL(IssuesTable.ISSUES_CREATE_ENTRIES);

			IssuesTable.migrateFromOldVersion(db);

			// IF EXISTS keeps the drop from throwing if the table is already gone.
			db.execSQL("DROP TABLE IF EXISTS Fascicoli");
		}
	}

	public long getMaxLastSyncDate() {
		return IssuesTable.getMaxLastSyncDate(db);
	}


	/**
	 * Replaces the current user. Because deleteCurrentUser runs first, inserting with current true
	 * leaves exactly one current row. Inserting with current false leaves no current user at all.
	 */
	public void insertIntoUsers(final String username, final String password,
	                            final String url, final boolean current) {
		deleteCurrentUser();

		// Create a new map of values, where column names are the keys
		final ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_URL, url);
		// ContentValues stores the boolean, and SQLite keeps it as 1 or 0, which is what the "> 0"
		// filters test.
		values.put(KEY_CURRENT, current);

		db.insert(USERS_TABLE_NAME, null, values);
	}

	/**
	 * Reads only the first row flagged current; returns null when there is none. The cursor is
	 * closed on both paths.
	 */
	public User getCurrentUser() {
		User toReturn = null;
		final Cursor cursor = db.query(USERS_TABLE_NAME, new String[]{
				KEY_USERNAME, KEY_PASSWORD, KEY_URL}, KEY_CURRENT + " > 0",
				null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				toReturn = new User();
				toReturn.setUsername(cursor.getString(cursor
						.getColumnIndex(KEY_USERNAME)));
				toReturn.setPassword(cursor.getString(cursor
						.getColumnIndex(KEY_PASSWORD)));
				toReturn.setUrl(cursor.getString(cursor.getColumnIndex(KEY_URL)));
				cursor.close();
				return toReturn;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Rewrites the credentials of the current row in place; if no row is flagged current, nothing
	 * changes and no row is added.
	 */
	public void updateCurrentUser(final String username, final String password) {
		final ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, username);
		values.put(KEY_PASSWORD, password);

		// Only the row flagged as current is updated
		final String selection = KEY_CURRENT + " > 0";
		final String[] selectionArgs = null;

		db.update(USERS_TABLE_NAME, values, selection, selectionArgs);
	}

	/**
	 * Removes every row flagged current; errors are swallowed, so a missing table does not stop
	 * insertIntoUsers.
	 */
	public void deleteCurrentUser() {
		try {
			// Define 'where' part of query.
			final String selection = KEY_CURRENT + " > 0";
			// Issue SQL statement.
			db.delete(USERS_TABLE_NAME, selection, null);
		} catch (final Exception ex) {
			ex.getMessage();
		}
	}

	public void insertBookmark(final int page, final String sku, final String pdfTitle,
	                           final String pdfNumYear, final String pdfCode, final boolean active, final long timestamp) {
		AttachmentsTable.addUpdateBookmark(db, page, sku, pdfTitle, pdfNumYear, pdfCode, active, timestamp);
	}

	public boolean doesBookmarkExists(final int page, final String sku) {
		return AttachmentsTable.doesBookmarkExists(db, page, sku);
	}

	public PageAttachments[] getAllBookmarks(final String sku) {
		return AttachmentsTable.getAllBookmarks(db, sku);
	}

	public void deleteBookmark(final int page, final String sku) {
		// Deleting is done through addUpdateBookmark with active false, empty texts and the
		// current time as its timestamp, not through a row delete.
		AttachmentsTable.addUpdateBookmark(db, page, sku, "", "", "", false, System.currentTimeMillis());
	}

	public void insertNote(final int page, final String note, final String sku,
	                       final String pdfTitle, final String pdfNumYear, final String pdfCode, long timestamp) {
		AttachmentsTable.addUpdateNote(db, page, note, sku, pdfTitle, pdfNumYear, pdfCode, timestamp);
	}

	public String getPageNote(final String sku, final int page) {
		return AttachmentsTable.getPageNote(db, sku, page);
	}

	public void deleteNote(final String sku, final int page) {
		// Like deleteBookmark, removal is an add/update call, here with a null note and the
		// current time.
		AttachmentsTable.addUpdateNote(db, page, null, sku, "", "", "", System.currentTimeMillis());
	}

	public Vector<PageAttachments> getNotesAndBookmarks(final String sku) {
		return AttachmentsTable.getNotesAndBookmarks(db, sku);
	}

	public PageAttachments[] getAllNotesAndBookmarks() {
		return AttachmentsTable.getAllNotesAndBookmarks(db);
	}

	public PageAttachments[] searchNotesAndBookmarks(final String whereCondition) {
		// whereCondition is passed through unchanged, so callers must build a valid SQL condition
		// themselves.
		return AttachmentsTable.searchNotesAndBookmarks(db, whereCondition);
	}

	public void deleteFromAttachments(final String where) {
		AttachmentsTable.deleteFromAttachments(db, where);
	}

	public void addUpdateAttachmentVideo(final String sku, final int pageNumb, final String pdfTitle, final String pdfNumYear, final String pdfCode, int video, long timestamp) {
		AttachmentsTable.addUpdateAttachmentVideo(db, sku, pageNumb, pdfTitle, pdfNumYear, pdfCode, video, timestamp);
	}

	public boolean doesVideoExist(final String sku, final int pageNumb) {
		return AttachmentsTable.doesVideoExist(db, sku, pageNumb);
	}


	public List<PageAttachments> getAttachmentsToSync() {
		return AttachmentsTable.getAttachmentsToSync(db);
	}

	// CONFIG
	public String getBaseUrl() {
		String toReturn = null;
		try {
			final Cursor cursor = db
					.rawQuery(
							"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
									+ CONFIG_TABLE_NAME + "'", null);
			// A table name match in sqlite_master gives one row; a count of zero means the table
			// is absent.
			if ((cursor != null) && (cursor.getCount() != 0)) {
				toReturn = getConfigValue("BaseUrl");
			} else {
				db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME
						+ " (" + KEY_CONFIG_NAME + " text, "
						+ KEY_CONFIG_VALUE + " text" + ");");
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return toReturn;
	}

	/**
	 * Matches on the Value column, not on Name, so every config row holding this value is removed
	 * whatever its key. The value is quoted through sqlEscapeString.
	 */
	public void deleteBaseUrl(final String value) {

		try {
			if (db != null) {
				db.delete(CONFIG_TABLE_NAME,
						KEY_CONFIG_VALUE + " = " + sqlEscapeString(value), null);
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}

	}

	/**
	 * Returns the value from the first row whose Name equals key, or null when no such row exists,
	 * db is null, or the query throws.
	 */
	private String getConfigValue(final String key) {
		String toReturn = null;
		final Cursor cursor;

		try {
			if (db != null) {
				cursor = db.query(CONFIG_TABLE_NAME,
						new String[]{KEY_CONFIG_VALUE}, KEY_CONFIG_NAME
								+ " = " + sqlEscapeString(key), null, null,
						null, null);

				if ((cursor != null) && (cursor.moveToFirst())) {
					toReturn = cursor.getString(cursor
							.getColumnIndex(KEY_CONFIG_VALUE));

					if (StringUtils.isNotEmpty(toReturn)) {

						if (key.equals("BaseUrl")) {
						}

					}
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();

		}

		return toReturn;
	}

	/**
	 * Always inserts a new row, so saving the same key twice leaves two rows, and getConfigValue
	 * returns whichever comes first. A null value is stored as SQL NULL.
	 */
	public void insertConfigValue(final String key, final String value) {
		try {
			if (db != null) {
				final ContentValues values = new ContentValues();
				values.put(KEY_CONFIG_NAME, key);
				if (value == null) {
					values.putNull(KEY_CONFIG_VALUE);
				} else {
					values.put(KEY_CONFIG_VALUE, value);
				}

				db.insert(CONFIG_TABLE_NAME, null, values);
			}

		} catch (final Exception ex) {
			ex.getMessage();

		}
	}

	/**
	 * ProductId is UNIQUE, so each product has at most one purchase row; this is what lets
	 * insertUpdatePurchaseInfo update a row in place.
	 */
	private void createPurchasesTable() {
		if (db != null) {

			final Cursor cursor = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
							+ PURCHASES_TABLE_NAME + "'", null);

			if ((cursor == null) || (cursor.getCount() == 0)) {
				db.execSQL("CREATE TABLE " + PURCHASES_TABLE_NAME
						+ " (id integer PRIMARY KEY, "
						+ PURCHASES_PRODUCT_ID + " text UNIQUE, "
						+ PURCHASES_RECEIPT + " text, " + PURCHASES_ACTIVE
						+ " boolean, " + PURCHASES_SYNCD + " boolean, "
						+ PURCHASES_SUBS_DUR + " integer, "
						+ PURCHASES_DATE + " date, "
						+ PURCHASES_EXPIRE_DATE + " date);");
			}

			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/*
	 * Inserisce o aggiorna l'informazione di acquisto.
	 */
	public void insertUpdatePurchaseInfo(final String productId,
	                                     final String purchaseReceipt, final Date purchaseDate, final Date purchaseExpDate,
	                                     final int subsDuration) {
		try {
			if (db == null) return;

			String productIdQueryStr = "";
			final ContentValues values = new ContentValues();

			if (StringUtils.isEmpty(productId)) {
				values.put(PURCHASES_PRODUCT_ID, productId);
			} else {
				if (productId != null) {
					values.put(PURCHASES_PRODUCT_ID, productId);
				}
				productIdQueryStr = productId;
			}
			final String fakePurchaseReceipt = testAddOrderId(purchaseReceipt);
			if (StringUtils.isEmpty(fakePurchaseReceipt)) {
				values.put(PURCHASES_RECEIPT, fakePurchaseReceipt);
			} else {
				if (purchaseReceipt != null) {
					values.put(PURCHASES_RECEIPT, purchaseReceipt);
				} else {
					// lasciamo vuoto
				}
			}
			// Both Date arguments are dereferenced here; a null date throws, the catch swallows
			// it, and nothing is written.
			values.put(PURCHASES_SUBS_DUR, subsDuration);
			values.put(PURCHASES_DATE, purchaseDate.getTime());
			values.put(PURCHASES_EXPIRE_DATE, purchaseExpDate.getTime());
			// Every write marks the row active again, which undoes an earlier
			// disactivatePurchaseInfo for this product.
			values.put(PURCHASES_ACTIVE, true);

			// An update leaves the Syncd column as it was; only a new row starts with Syncd false.
			if (isProductInserted(productId)) {
				db.update(PURCHASES_TABLE_NAME, values, PURCHASES_PRODUCT_ID
						+ " = ?", new String[]{productIdQueryStr});
			} else {
				values.put(PURCHASES_SYNCD, false);
				db.insert(PURCHASES_TABLE_NAME, null, values);
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
	}

	private String testAddOrderId(final String purchaseReceipt) {
		try {
			final JSONObject jsonObject = new JSONObject(purchaseReceipt);
			final String orderId = jsonObject.isNull("orderId") ? "123456789" : null;
			if (orderId != null) {
				jsonObject.put("orderId", orderId);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return purchaseReceipt;
	}

	/*
		 * Recupera in numero di mesi dell'abbonamento, il prodotto è
		 * rappresentato dall'id che gli passiamo.
		 */
	public int getSubscriptionDuration(final String productId) {
		int toReturn = 0;
		final Cursor cursor;
		try {
			if (db != null) {
				cursor = db.query(PURCHASES_TABLE_NAME,
						new String[]{PURCHASES_SUBS_DUR},
						PURCHASES_PRODUCT_ID + " = ?",
						new String[]{productId}, null, null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						toReturn = cursor.getInt(cursor
								.getColumnIndex(PURCHASES_SUBS_DUR));
					}
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
		return toReturn;
	}

	/*
	 * Recupera la data di acquisto dell'abbonamento, il prodotto è
	 * rappresentato dall'ID che gli passiamo.
	 */
	public Date getSubscriptionPurchaseDate(final String productId) {
		Date toReturn = null;
		final Cursor cursor;
		try {

			if (db != null) {
				cursor = db.query(PURCHASES_TABLE_NAME,
						new String[]{PURCHASES_DATE}, PURCHASES_PRODUCT_ID
								+ " = ?", new String[]{productId}, null, null,
						null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						toReturn = new Date(cursor.getLong(cursor
								.getColumnIndex(PURCHASES_DATE)));
					}
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
		return toReturn;
	}

	/*
	 * Recupera la data di scadenza dell'abbonamento, il prodotto è
	 * rappresentato dall'ID che gli passiamo.
	 */
	public Date getSubscriptionExpireDate(final String productId) {
		Date toReturn = null;
		final Cursor cursor;
		try {

			if (db != null) {
				cursor = db.query(PURCHASES_TABLE_NAME,
						new String[]{PURCHASES_EXPIRE_DATE},
						PURCHASES_PRODUCT_ID + " = ?", new String[]{productId}, null,
						null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						toReturn = new Date(cursor.getLong(cursor
								.getColumnIndex(PURCHASES_EXPIRE_DATE)));
					}
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();

		}
		return toReturn;
	}

	/**
	 * Sets Syncd true for the row with this product id; a missing id updates nothing.
	 */
	public void FlagRecordAsSyncronized(final String productId) {
		try {

			if (db != null) {
				final ContentValues values = new ContentValues();
				values.put(PURCHASES_SYNCD, true);

				db.update(PURCHASES_TABLE_NAME, values,
						PURCHASES_PRODUCT_ID + " = ?", new String[]{productId});
			}

		} catch (final Exception ex) {
			ex.getMessage();

		}
	}

	/**
	 * Clears Active on every purchase row. A row stays out of removeInactivePurchases only if
	 * insertUpdatePurchaseInfo writes Active true for it again before that call.
	 */
	public void disactivatePurchaseInfo() {
		try {

			if (db != null) {
				final ContentValues values = new ContentValues();
				values.put(PURCHASES_ACTIVE, false);

				db.update(PURCHASES_TABLE_NAME, values, null, null);
			}

		} catch (final Exception ex) {
			ex.getMessage();

		}
	}

	public void removeInactivePurchases() {
		try {
			if (db != null) {
				// SQLite stores false as 0, so this removes exactly the rows cleared by
				// disactivatePurchaseInfo.
				db.delete(PURCHASES_TABLE_NAME, PURCHASES_ACTIVE
						+ " = 0", null);
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * True when a row with this product id exists; false also when db is null or the query throws.
	 */
	private boolean isProductInserted(final String productId) {
		boolean toReturn = false;
		final Cursor cursor;
		try {
			if (db != null) {
				cursor = db.query(PURCHASES_TABLE_NAME,
						new String[]{PURCHASES_PRODUCT_ID},
						PURCHASES_PRODUCT_ID + " = ?",
						new String[]{productId}, null, null, null);
				if (cursor != null) {
					toReturn = cursor.moveToFirst();
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
		return toReturn;
	}

	/**
	 * Returns null, not an empty list, when the table has no rows or db is null. With onlySyncd
	 * true, only rows whose Syncd is 0 are added. For example, with A synced and B not: true gives
	 * [B], false gives [A, B].
	 */
	public List<PurchaseInfo> queryPurchaseInfo(final boolean onlySyncd) {
		List<PurchaseInfo> toReturn = null;
		final Cursor cursor;

		try {
			if (db != null) {
				cursor = db.query(PURCHASES_TABLE_NAME,
						new String[]{PURCHASES_PRODUCT_ID,
								PURCHASES_RECEIPT, PURCHASES_ACTIVE,
								PURCHASES_SYNCD, PURCHASES_DATE,
								PURCHASES_EXPIRE_DATE}, null, null, null,
						null, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						toReturn = new ArrayList<PurchaseInfo>();
						// The loop is bounded by getCount and moves the cursor by hand at the end
						// of each pass, so it visits each row once.
						for (int i = 0; i < cursor.getCount(); i++) {

							final PurchaseInfo pi = new PurchaseInfo();
							pi.setProductId(cursor
									.getString(cursor
											.getColumnIndex(PURCHASES_PRODUCT_ID)));
							pi.setPurchaseReceipt(cursor
									.getString(cursor
											.getColumnIndex(PURCHASES_RECEIPT))
									.trim());
							pi.setActive(cursor.getInt(cursor
									.getColumnIndex(PURCHASES_ACTIVE)) > 0);
							pi.setSyncd(cursor.getInt(cursor
									.getColumnIndex(PURCHASES_SYNCD)) > 0);
							pi.setPurchaseDate(new Date(
									cursor.getLong(cursor
											.getColumnIndex(PURCHASES_DATE))));
							pi.setPurchaseExpireDate(new Date(
									cursor.getLong(cursor
											.getColumnIndex(PURCHASES_EXPIRE_DATE))));
							if (!onlySyncd || !pi.isSyncd()) {
								toReturn.add(pi);
							}
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
		return toReturn;
	}

	/**********************************************************
	 * SyncDevice table
	 **********************************************************/

	private void createSyncDeviceTable() {
		try {
			if (db != null) {
				final Cursor cursor = db
						.rawQuery(
								"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
										+ SYNCDEVICE_TABLE_NAME + "'", null);

				if ((cursor == null) || (cursor.getCount() == 0)) {
					db.execSQL("CREATE TABLE " + SYNCDEVICE_TABLE_NAME
							+ " (" + SYNCDEVICE_KEY + " text PRIMARY KEY, "
							+ SYNCDEVICE_USER_ID + " text, "
							+ SYNCDEVICE_ACTION + " text, "
							+ SYNCDEVICE_PLATFORM + " text, "
							+ SYNCDEVICE_UUID + " text);");

				}

				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}
	}

	/**
	 * The key is Common.md5 of the current time in milliseconds, and the platform is fixed to
	 * "android"; the device id comes from Common.getDeviceUniqueId.
	 */
	public void insertIntoSyncDeviceTable(final Context context,
	                                      final String action, final String userId) {

		final ContentValues values = new ContentValues();
		values.put(SYNCDEVICE_KEY,
				Common.md5(String.valueOf(System.currentTimeMillis())));
		values.put(SYNCDEVICE_ACTION, action);
		values.put(SYNCDEVICE_PLATFORM, "android");
		values.put(SYNCDEVICE_USER_ID, userId);
		values.put(SYNCDEVICE_UUID, Common.getDeviceUniqueId(context));

		db.insert(SYNCDEVICE_TABLE_NAME, null, values);
	}

	/**
	 * Returns every row as a DeviceStatus in cursor order, or null when the table is empty.
	 */
	public DeviceStatus[] getSyncDevice() {
		final Cursor cursor;
		DeviceStatus[] deviceNames = null;

		cursor = db.query(SYNCDEVICE_TABLE_NAME, new String[]{
				SYNCDEVICE_KEY, SYNCDEVICE_ACTION, SYNCDEVICE_PLATFORM,
				SYNCDEVICE_USER_ID, SYNCDEVICE_UUID}, null, null, null,
				null, null);

		if ((cursor != null) && (cursor.moveToFirst())) {
			deviceNames = new DeviceStatus[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {
				deviceNames[i] = new DeviceStatus();
				deviceNames[i].setAction(cursor.getString(cursor
						.getColumnIndex(SYNCDEVICE_ACTION)));
				deviceNames[i].setKey(cursor.getString(cursor
						.getColumnIndex(SYNCDEVICE_KEY)));
				deviceNames[i].setPlatform(cursor.getString(cursor
						.getColumnIndex(SYNCDEVICE_PLATFORM)));
				deviceNames[i].setUserId(cursor.getString(cursor
						.getColumnIndex(SYNCDEVICE_USER_ID)));
				deviceNames[i].setUuid(cursor.getString(cursor
						.getColumnIndex(SYNCDEVICE_UUID)));

				cursor.moveToNext();
			}
			cursor.close();
		}

		return deviceNames;
	}

	/**
	 * The key is quoted through sqlEscapeString before being placed in the WHERE clause.
	 */
	public void deleteFromSyncDeviceTable(final String key) {
		db.delete(SYNCDEVICE_TABLE_NAME,
				SYNCDEVICE_KEY + " = " + sqlEscapeString(key), null);
	}

	private void createSocialTable() {
		if (db != null) {

			final Cursor cursor = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
							+ SOCIAL_TABLE_NAME + "'", null);

			if ((cursor == null) || (cursor.getCount() == 0)) {
				// Descr is UNIQUE, so inserting a second item with the same description does not
				// add a row; SQLiteDatabase.insert reports this by returning -1 rather than
				// throwing.
				db.execSQL("CREATE TABLE " + SOCIAL_TABLE_NAME
						+ " (" + SOCIAL_ID + " integer PRIMARY KEY, "
						+ SOCIAL_DESCR + " text UNIQUE, " + SOCIAL_URL
						+ " text, " + SOCIAL_HTML + " text, " + SOCIAL_TARGET
						+ " text, " + SOCIAL_WIDTH + " text, " + SOCIAL_HEIGHT
						+ " text, " + SOCIAL_ICON_ID + " text, " + SOCIAL_NAME
						+ " text, " + SOCIAL_BACKGROUND_COLOR + " text);");
			}

			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Inserts the item and then sets "SocialTableExist" in the app's named preferences. The flag
	 * is set even when insert returns -1, because that call does not throw.
	 */
	public void insertIntoSocialTable(final SocialItem socialItem,
	                                  final Context con) {

		try {
			final ContentValues values = new ContentValues();
			values.put(SOCIAL_ID, socialItem.getId());
			values.put(SOCIAL_DESCR, socialItem.getDescr());
			values.put(SOCIAL_URL, socialItem.getUrl());
			values.put(SOCIAL_HTML, socialItem.getHtml());
			values.put(SOCIAL_TARGET, socialItem.getTarget());
			values.put(SOCIAL_WIDTH, socialItem.getWidth());
			values.put(SOCIAL_HEIGHT, socialItem.getHeight());
			values.put(SOCIAL_ICON_ID, socialItem.getIcondId());
			values.put(SOCIAL_NAME, socialItem.getSocialName());
			values.put(SOCIAL_BACKGROUND_COLOR,
					socialItem.getBackgroundColor());

			db.insert(SOCIAL_TABLE_NAME, null, values);

			final SharedPreferences pref = con.getSharedPreferences(
					con.getString(R.string.shared_pref_name),
					Context.MODE_PRIVATE);
			final SharedPreferences.Editor edit = pref.edit();

			edit.putBoolean("SocialTableExist", true);

			edit.commit();

		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds SocialItem objects from every row, or returns null when the table is empty. The
	 * integer id column is read back as a string.
	 */
	public SocialItem[] getSocial() {

		final SocialItem[] social;

		final Cursor cursor = db.query(SOCIAL_TABLE_NAME, new String[]{
				SOCIAL_ID, SOCIAL_DESCR, SOCIAL_URL, SOCIAL_HTML,
				SOCIAL_TARGET, SOCIAL_WIDTH, SOCIAL_HEIGHT, SOCIAL_ICON_ID,
				SOCIAL_NAME, SOCIAL_BACKGROUND_COLOR}, null, null, null,
				null, null);

		if ((cursor != null) && (cursor.moveToFirst())) {
			social = new SocialItem[cursor.getCount()];
			for (int i = 0; i < cursor.getCount(); i++) {

				social[i] = new SocialItem();

				social[i].setBackgroundColor(cursor.getString(cursor
						.getColumnIndex(SOCIAL_BACKGROUND_COLOR)));
				social[i].setDescr(cursor.getString(cursor
						.getColumnIndex(SOCIAL_DESCR)));
				social[i].setHeight((cursor.getString(cursor
						.getColumnIndex(SOCIAL_HEIGHT))));
				social[i].setHtml(cursor.getString(cursor
						.getColumnIndex(SOCIAL_HTML)));
				social[i].setIcondId(cursor.getString(cursor
						.getColumnIndex(SOCIAL_ICON_ID)));
				social[i].setId(cursor.getString(cursor
						.getColumnIndex(SOCIAL_ID)));
				social[i].setSocialName(cursor.getString(cursor
						.getColumnIndex(SOCIAL_NAME)));
				social[i].setTarget(cursor.getString(cursor
						.getColumnIndex(SOCIAL_TARGET)));
				social[i].setUrl(cursor.getString(cursor
						.getColumnIndex(SOCIAL_URL)));
				social[i].setWidth((cursor.getString(cursor
						.getColumnIndex(SOCIAL_WIDTH))));
				cursor.moveToNext();
			}
			cursor.close();
		} else {
			social = null;

		}

		return social;
	}

	/**********************************************************
	 * SearchManager table
	 **********************************************************/

	private void createSearchManagerTable() {

		if (db != null) {

			final Cursor cursor = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
							+ SEARCH_MANAGER_TABLE_NAME + "'", null);

			if ((cursor == null) || (cursor.getCount() == 0)) {
				// AUTOINCREMENT ids are never reused after deletion; Data holds raw bytes as a
				// blob.
				db.execSQL("CREATE TABLE " + SEARCH_MANAGER_TABLE_NAME
						+ " (" + SEARCH_MANAGER_ID
						+ " integer PRIMARY KEY AUTOINCREMENT, "
						+ SEARCH_MANAGER_SKU + " text, " + SEARCH_MANAGER_DATA
						+ " blob" + ");");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**********************************************************
	 * SearchFields table
	 **********************************************************/

	private void createSearchFieldsTable() {

		if (db != null) {

			final Cursor cursor = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
							+ SEARCH_FIELDS_TABLE_NAME + "'", null);

			if ((cursor == null) || (cursor.getCount() == 0)) {
				db.execSQL("CREATE TABLE " + SEARCH_FIELDS_TABLE_NAME
						+ " (" + SEARCH_FIELDS_ID
						+ " integer PRIMARY KEY AUTOINCREMENT, "
						+ SEARCH_FIELDS_FIELD + " text, " + SEARCH_FIELDS_LABEL
						+ " text);");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**********************************************************
	 * Cover table
	 **********************************************************/

	private void createCoversTable() {

		if (db != null) {

			final Cursor cursor = db.rawQuery(
					"SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '"
							+ COVER_TABLE_NAME + "'", null);

			if ((cursor == null) || (cursor.getCount() == 0)) {
				db.execSQL("CREATE TABLE " + COVER_TABLE_NAME
						+ " (" + COVER_HASH
						+ " text PRIMARY KEY, "
						+ COVER_CRC + " text" + ");");
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * CONFLICT_IGNORE keeps an existing row, so a new CRC for an already stored hash is dropped;
	 * deleteCover must run first to replace it.
	 */
	public void insertCover(final String hash, final String crc) {
		final ContentValues values = new ContentValues();
		values.put(COVER_HASH, hash);
		values.put(COVER_CRC, crc);

		db.insertWithOnConflict(COVER_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns the CRC stored for hash, or null when there is none or the query fails.
	 */
	public String getCover(final String hash) {
		String toReturn = null;
		final Cursor cursor;
		try {
			if (db != null) {
				cursor = db.query(COVER_TABLE_NAME,
						new String[]{COVER_CRC}, COVER_HASH
								+ " = " + sqlEscapeString(hash), null,
						null, null, null);

				if ((cursor != null) && (cursor.moveToFirst())) {
					toReturn = cursor.getString(cursor
							.getColumnIndex(COVER_CRC));
					cursor.close();
				}
			}
		} catch (final Exception ex) {
			ex.getMessage();
		}

		return toReturn;
	}

	public void deleteCover(final String coverName) {
		db.delete(COVER_TABLE_NAME,
				COVER_HASH + " = " + sqlEscapeString(coverName), null);
	}

	/**********************************************************
	 * Utility
	 **********************************************************/

	private String sqlEscapeString(final String value) {
		String toReturn;
		toReturn = DatabaseUtils.sqlEscapeString(value);
		return toReturn;
	}

	public void insertProductCover(ProductCover productCover) {
		ProductCoverTable.insertProductCover(db, productCover);
	}

	public void deleteProductCover(String productId) {
		ProductCoverTable.deleteProductCover(db, productId);
	}

	public byte[] getProductCover(String productId) {
		return ProductCoverTable.getProductCover(db, productId);
	}

	public void insertIntoFTS(FTS toBeInserted) {
		FTSTable.insert(db, toBeInserted);
	}


	public void deleteFromFTS(String sku) {
		FTSTable.delete(db, sku);
	}


	public boolean doesFTSDocumentExist(String sku) {
		return FTSTable.doesFTSDocumentExist(db, sku);
	}


	public List<FTS> searchInDocument(String sku, String query) {
		return FTSTable.searchInDocument(db, sku, query);
	}

	public List<FTS> searchAllDocument(String query, String folder) {
		return FTSTable.searchAllDocuments(db, folder, query);
	}

	public List<FTS> searchAllDocumentFTSorTags(String query, String folder, List<String> tags) {
		// Two specific app ids use a different FTSTable search routine; every other app id uses
		// the FTS-or-tags search.
		if (DataHolder.mAppId.equals("it.gear.gkult.comet") || DataHolder.mAppId.equals("com.biesse.bdrive"))
			return FTSTable.searchCometStyle(db, folder, query, tags);
		else
			return FTSTable.searchAllDocumentsFTSorTags(db,folder,query,tags);
	}


	public List<String> listStoredTags() {
		return FTSTable.listStoredTags(db);
	}


	public boolean upgradeFTSTableNeeded() {
		return FTSTable.upgradeFTSTableNeeded(db);
	}


	/**
	 * Dropping and recreating the table discards all indexed content, so documents must be
	 * inserted again afterwards.
	 */
	public void upgradeFTSTable() {
		FTSTable.dropTable(db);
		FTSTable.createTable(db);
	}

	public List<FTS> searchFTSWithType(String query, String filterType) {
		return FTSTable.searchWithType(db, query, filterType);
	}


	public void deleteTagsFromFTS(String sku) {
		FTSTable.deleteTags(db, sku);
	}


	public void insertIntoNews(News news) {
		NewsTable.insert(db, news);
	}


	public List<News> getAllNews() {
		return NewsTable.getAllNews(db);
	}


	public List<News> getArchivedNews() {
		return NewsTable.getArchivedNews(db);
	}


	public List<News> getUnreadNews() {
		return NewsTable.getUnreadNews(db);
	}


	public boolean isNewsRecordPresent(News news) {
		return NewsTable.isNewsRecordPresent(db, news);
	}


	public boolean markAsRead(List<News> toBeMarkedAsRead) {
		return NewsTable.markAsRead(db, toBeMarkedAsRead);
	}


	public boolean markAsDeleted(News news, long dateTaken) {
		return NewsTable.markAsDeleted(db, news, dateTaken);
	}


	public boolean deleteNews(News news) {
		return NewsTable.delete(db, news);
	}


	public void markAsArchived(News news) {
		NewsTable.markAsArchived(db, news);
	}


	public void cleanNewsTable() {
		NewsTable.cleanNewsTable(db);
	}


	public void removeDeletedNewsOlderThanDate(long timeInMillis) {
		NewsTable.removeDeletedNewsOlderThanDate(db, timeInMillis);
	}


	public void insertIntoActions(Action action) {
		ActionsTable.insert(db, action);
	}


	public ArrayList<Action> getActions() {
		return ActionsTable.getActions(db);
	}


	public void deleteActionsFromDb(ArrayList<Action> actionsLeft) {
		ActionsTable.deleteActions(db, actionsLeft);
	}


	/**
	 * Use as begin, then setTransactionSuccessful once the work is done, then endTransaction
	 * (normally in a finally block). Ending without marking success rolls back every write since
	 * begin.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}
}
