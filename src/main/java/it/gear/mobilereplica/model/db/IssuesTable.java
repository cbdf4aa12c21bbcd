/*
 * Maps Issue objects to rows of one SQLite table and back, and keeps that table's schema: a CREATE
 * statement, an upgrade step that appends absent columns, and a copy of rows from an older table.
 * Writes pass through buildContentValues, and every query on this table that yields Issue objects
 * passes through readFromCursor, which finds columns by name. A new column must therefore be added
 * to the schema string, addMissingColumns, sProjectionAll and both methods together. Dates are
 * stored as epoch milliseconds and booleans as integers. Methods with try/catch print the stack
 * trace and return the value built so far, while the single-column update helpers let exceptions
 * propagate.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and work on an already open SQLiteDatabase passed in by their callers; no
 * method here opens or closes the database or starts a transaction, so grouping several calls
 * atomically is left to whoever calls them.
 */
public final class IssuesTable {
    private static final String COLUMN_NAME_AREA = "Area";
    private static final String COLUMN_NAME_AREA_ID = "AreaId";
    private static final String COLUMN_NAME_CATEGORY = "Categoria";
    private static final String COLUMN_NAME_CATEGORY_CODE = "CategoryCode";
    private static final String COLUMN_NAME_CATEGORY_COLOR = "CategoryColor";
    private static final String COLUMN_NAME_CATEGORY_ID = "CategoryId";
    /**
     * Product code shared by all issues of one product; the library queries group by it and the
     * product-wide update helpers match on it rather than on ID.
     */
    private static final String COLUMN_NAME_CODE = "Operasez";
    private static final String COLUMN_NAME_COMMANDS = "Commands";
    static final String COLUMN_NAME_COVER = "Copertina";
    private static final String COLUMN_NAME_DESCRIPTION = "Description";
    /**
     * Holds the ordinal of MRConstants.RenderStyle, written in buildContentValues and turned back
     * by array index in readFromCursor, so reordering or removing enum constants changes how
     * stored rows are read.
     */
    private static final String COLUMN_NAME_DOUBLE_PAGE = "DoublePage";
    private static final String COLUMN_NAME_DOWNLOAD_DATE = "DataDownload";
    private static final String COLUMN_NAME_FRONT_COVER_COUNT = "FrontCoverCount";
    /**
     * Per-issue hash, used as the key of the maps from getIssuesVersion, getIssuesCRC and
     * getIssuesSyncDate and as the lookup value of getIssueBeacon and getIssueByHash; nothing in
     * the schema makes it unique.
     */
    static final String COLUMN_NAME_HASH = "LastIssueHash";
    private static final String COLUMN_NAME_HAS_ATTACHMENTS = "HasAttachments";
    /**
     * Text primary key; most single-issue reads and all per-issue updates and deletes match on it.
     */
    static final String COLUMN_NAME_ID = "ID";
    private static final String COLUMN_NAME_ISSUE_COUNTRY = "IssueCountry";
    private static final String COLUMN_NAME_ISSUE_CRC = "IssueCRC";
    private static final String COLUMN_NAME_ISSUE_NUMBER = "NumeroDocumento";
    private static final String COLUMN_NAME_ISSUE_ORDER = "IssueOrder";
    private static final String COLUMN_NAME_ISSUE_TITLE_SUFFIX = "SuffissoTitoloDocumento";
    private static final String COLUMN_NAME_ISSUE_YEAR = "AnnoDocumento";
    private static final String COLUMN_NAME_IS_360 = "IS360";
    /**
     * Last opened page number; the schema defaults it to 0, and buildContentValues writes it on
     * every insert and update.
     */
    private static final String COLUMN_NAME_LAST_OPENED = "UltimaPaginaAperta";
    /**
     * Epoch milliseconds of the last opening, or NULL for an issue never opened;
     * countProductUnopenedIssues and the lastOpened aggregate in the library queries count the
     * NULL rows.
     */
    private static final String COLUMN_NAME_LAST_OPENED_DATE = "UltimaApertura";
    private static final String COLUMN_NAME_ONLY_SHOP = "OnlyShop";
    static final String COLUMN_NAME_PDF_NAME = "NomePdf";
    private static final String COLUMN_NAME_PRODUCT_CRC = "ProductCRC";
    private static final String COLUMN_NAME_PRODUCT_HASH = "ProductHash";
    private static final String COLUMN_NAME_PRODUCT_TITLE = "TitoloDocumento";
    private static final String COLUMN_NAME_PUBLICATION_DATE = "DataPubblicazione";
    /**
     * Publication end in epoch milliseconds; the listing filters treat NULL, and in some of them
     * 0, as having no end, and compare other values with the current time after dividing by 1000.
     */
    private static final String COLUMN_NAME_PUBLICATION_END_DATE = "PubEndDate";
    private static final String COLUMN_NAME_RESERVED = "Reserved";
    private static final String COLUMN_NAME_SHARE = "Share";
    private static final String COLUMN_NAME_SHARE_MESSAGE = "ShareMessage";
    private static final String COLUMN_NAME_SIGNATURE = "Signature";
    private static final String COLUMN_NAME_SKU = "Sku";
    /**
     * Last sync time in epoch milliseconds; readFromCursor turns a stored 0 or NULL into a null
     * Date, and getMaxLastSyncDate reads its maximum.
     */
    static final String COLUMN_NAME_SYNC_DATE = "LastSyncDate";
    static final String COLUMN_NAME_TITLE = "Titolo";
    private static final String COLUMN_NAME_URI = "Uri";
    private static final String COLUMN_NAME_VERSION_NUMBER = "VersionNumber";

    /**
     * Type fragments begin with a space so they can be appended straight after a column name, so
     * that COLUMN_NAME_SKU + TEXT_TYPE gives "Sku TEXT".
     */
    private static final String INTEGER = " INTEGER";
    private static final String BOOLEAN = " BOOLEAN";
    private static final String TEXT_TYPE = " TEXT";
    private static final String DATE = " DATE";
    private static final String COMMA_SEP = ",";
    private static final String NOT_NULL = " NOT NULL";

    /**
     * Not final, yet ISSUES_CREATE_ENTRIES is concatenated from it once at class initialisation,
     * so a later assignment would change the table every query uses but not the one the CREATE
     * statement names.
     */
    static String TABLE_NAME = "Documenti";
    /**
     * Source table for migrateFromOldVersion, whose column names partly differ from the current
     * ones and are mapped there by hand.
     */
    static final String OLD_TABLE_NAME = "Fascicoli";

    /**
     * Columns fetched by every single-table query that returns full Issue objects; it lists every
     * column readFromCursor reads, and that must stay true whenever either list changes.
     */
    private static String[] sProjectionAll = {
            COLUMN_NAME_CODE, COLUMN_NAME_TITLE, COLUMN_NAME_COVER, COLUMN_NAME_PDF_NAME, COLUMN_NAME_ID,
            COLUMN_NAME_PUBLICATION_DATE, COLUMN_NAME_PRODUCT_TITLE, COLUMN_NAME_LAST_OPENED, COLUMN_NAME_CATEGORY,
            COLUMN_NAME_ISSUE_NUMBER, COLUMN_NAME_ISSUE_YEAR, COLUMN_NAME_ISSUE_TITLE_SUFFIX, COLUMN_NAME_LAST_OPENED_DATE,
            COLUMN_NAME_DOWNLOAD_DATE, COLUMN_NAME_SKU, COLUMN_NAME_HASH, COLUMN_NAME_ONLY_SHOP,
            COLUMN_NAME_SIGNATURE, COLUMN_NAME_DOUBLE_PAGE, COLUMN_NAME_HAS_ATTACHMENTS,
            COLUMN_NAME_VERSION_NUMBER, COLUMN_NAME_ISSUE_COUNTRY, COLUMN_NAME_RESERVED, COLUMN_NAME_URI,
            COLUMN_NAME_COMMANDS, COLUMN_NAME_FRONT_COVER_COUNT, COLUMN_NAME_SHARE, COLUMN_NAME_SHARE_MESSAGE,
            COLUMN_NAME_IS_360, COLUMN_NAME_PUBLICATION_END_DATE,
            COLUMN_NAME_DESCRIPTION, COLUMN_NAME_AREA, COLUMN_NAME_AREA_ID, COLUMN_NAME_CATEGORY_ID,
            COLUMN_NAME_CATEGORY_COLOR, COLUMN_NAME_ISSUE_ORDER,
            COLUMN_NAME_SYNC_DATE, COLUMN_NAME_CATEGORY_CODE, COLUMN_NAME_PRODUCT_CRC, COLUMN_NAME_PRODUCT_HASH, COLUMN_NAME_ISSUE_CRC
    };

    /**
     * ID is the text primary key, so a second insert with the same ID is rejected, and the PDF
     * name and cover are NOT NULL, so an Issue lacking either cannot be inserted. The column order
     * differs from sProjectionAll, which does not matter because reads find columns by name.
     */
    static final String ISSUES_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_NAME_CODE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_PDF_NAME + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    COLUMN_NAME_COVER + " BLOB NOT NULL" + COMMA_SEP +
                    COLUMN_NAME_ID + TEXT_TYPE + NOT_NULL + " PRIMARY KEY" + COMMA_SEP +
                    COLUMN_NAME_PUBLICATION_DATE + DATE + COMMA_SEP +
                    COLUMN_NAME_LAST_OPENED_DATE + DATE + COMMA_SEP +
                    COLUMN_NAME_PRODUCT_TITLE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_LAST_OPENED + INTEGER + " DEFAULT 0" + COMMA_SEP +
                    COLUMN_NAME_CATEGORY + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ISSUE_NUMBER + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ISSUE_YEAR + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ISSUE_TITLE_SUFFIX + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_DOWNLOAD_DATE + DATE + COMMA_SEP +
                    COLUMN_NAME_SKU + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_HASH + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ONLY_SHOP + BOOLEAN + COMMA_SEP +
                    COLUMN_NAME_SIGNATURE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_DOUBLE_PAGE + INTEGER + COMMA_SEP +
                    COLUMN_NAME_HAS_ATTACHMENTS + BOOLEAN + COMMA_SEP +
                    COLUMN_NAME_VERSION_NUMBER + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ISSUE_COUNTRY + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_RESERVED + BOOLEAN + COMMA_SEP +
                    COLUMN_NAME_URI + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_COMMANDS + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_AREA + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_CATEGORY_COLOR + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_CATEGORY_CODE + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_PRODUCT_CRC + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ISSUE_CRC + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_PRODUCT_HASH + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_ISSUE_ORDER + TEXT_TYPE + COMMA_SEP +
                    COLUMN_NAME_AREA_ID + INTEGER + COMMA_SEP +
                    COLUMN_NAME_CATEGORY_ID + INTEGER + COMMA_SEP +
                    COLUMN_NAME_SHARE + BOOLEAN + COMMA_SEP +
                    COLUMN_NAME_SHARE_MESSAGE + BOOLEAN + COMMA_SEP +
                    COLUMN_NAME_IS_360 + BOOLEAN + COMMA_SEP +
                    COLUMN_NAME_PUBLICATION_END_DATE + DATE + COMMA_SEP +
                    COLUMN_NAME_SYNC_DATE + DATE + COMMA_SEP +
                    COLUMN_NAME_FRONT_COVER_COUNT + INTEGER + ")";

    /**
     * Brings a table created by an older schema up to date. The cursor's column names are taken as
     * the table's current columns: a column counts as absent when getColumnIndex returns -1 for
     * its name, and each absent one is appended with ALTER TABLE, holding NULL in existing rows.
     * Calling it again on an up-to-date table issues no statements. Columns of the CREATE
     * statement not checked here, such as the code or cover, are never added by this method.
     */
    static void addMissingColumns(SQLiteDatabase db, Cursor cursor) {
        if (cursor.getColumnIndex(COLUMN_NAME_SKU) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SKU + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_HASH) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_HASH + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_ONLY_SHOP) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ONLY_SHOP + BOOLEAN);

        if (cursor.getColumnIndex(COLUMN_NAME_SIGNATURE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SIGNATURE + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_DOUBLE_PAGE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DOUBLE_PAGE + INTEGER);

        if (cursor.getColumnIndex(COLUMN_NAME_HAS_ATTACHMENTS) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_HAS_ATTACHMENTS + BOOLEAN);

        if (cursor.getColumnIndex(COLUMN_NAME_VERSION_NUMBER) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_VERSION_NUMBER + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_ISSUE_COUNTRY) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ISSUE_COUNTRY + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_RESERVED) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_RESERVED + BOOLEAN);

        if (cursor.getColumnIndex(COLUMN_NAME_URI) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_URI + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_COMMANDS) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_COMMANDS + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_FRONT_COVER_COUNT) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_FRONT_COVER_COUNT + INTEGER);

        if (cursor.getColumnIndex(COLUMN_NAME_SHARE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SHARE + BOOLEAN);

        if (cursor.getColumnIndex(COLUMN_NAME_SHARE_MESSAGE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SHARE_MESSAGE + BOOLEAN);

        if (cursor.getColumnIndex(COLUMN_NAME_IS_360) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_IS_360 + BOOLEAN);

        if (cursor.getColumnIndex(COLUMN_NAME_PUBLICATION_END_DATE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PUBLICATION_END_DATE + DATE);

        if (cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_DESCRIPTION + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_AREA) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_AREA + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_AREA_ID) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_AREA_ID + INTEGER);

        if (cursor.getColumnIndex(COLUMN_NAME_CATEGORY_ID) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CATEGORY_ID + INTEGER);

        if (cursor.getColumnIndex(COLUMN_NAME_CATEGORY_COLOR) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CATEGORY_COLOR + INTEGER);

        if (cursor.getColumnIndex(COLUMN_NAME_ISSUE_ORDER) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ISSUE_ORDER + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_SYNC_DATE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_SYNC_DATE + DATE);

        if (cursor.getColumnIndex(COLUMN_NAME_CATEGORY_CODE) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_CATEGORY_CODE + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_PRODUCT_CRC) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PRODUCT_CRC + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_PRODUCT_HASH) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_PRODUCT_HASH + TEXT_TYPE);

        if (cursor.getColumnIndex(COLUMN_NAME_ISSUE_CRC) == -1)
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_NAME_ISSUE_CRC + TEXT_TYPE);

    }

    /**
     * Writes a fresh row built as a new, downloaded issue, so the last opened date is NULL, the
     * version number is written and the download date is now. A duplicate ID, or a null PDF name
     * or cover, leaves no row inserted.
     */
    static void insertIssue(SQLiteDatabase db, Issue issue) {
        try {
            db.insert(TABLE_NAME, null, buildContentValues(issue, true, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites the row whose ID matches the Issue's with values built as an existing issue: the
     * stored last opened date is kept unless the Issue carries one, a null cover keeps the stored
     * cover, and the download date is reset to now. The flag is passed on as isDownload, so the
     * version number is rewritten only when it is true. No matching ID means no change.
     */
    static void updateIssue(SQLiteDatabase db, Issue issue, boolean updateOnlyReserved) {
        try {
            db.update(TABLE_NAME, buildContentValues(issue, false, updateOnlyReserved), COLUMN_NAME_ID + " = ?", new String[]{issue.getId()});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the row with this ID; an ID with no row changes nothing.
     */
    static void deleteIssue(SQLiteDatabase db, String issueID) {
        try {
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[]{issueID});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every row, or with onlyReserved only rows whose Reserved flag was stored as 1, in no
     * set order; an empty result gives null rather than an empty array.
     */
    static Issue[] getAllIssues(SQLiteDatabase db, boolean onlyReserved) {
        Issue[] issues = null;
        try {
            String selection = null;
            if (onlyReserved) selection = COLUMN_NAME_RESERVED + " = 1";
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll, selection, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issues = new Issue[cursor.getCount()];
                    // moveToFirst has already placed the cursor on row 0, so each pass reads the
                    // current row and then steps forward, filling exactly getCount entries.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issues[i] = readFromCursor(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issues;
    }

    /**
     * Lists one product's issues that have no end date or whose end is still ahead, newest
     * publication first, or null when none match.
     */
    static Issue[] getProductIssues(SQLiteDatabase db, String productCode) {
        Issue[] issues = null;
        try {
            // PubEndDate holds milliseconds, so it is divided by 1000 to seconds for 'unixepoch'
            // and compared as text with DATETIME(), the current UTC time; 1500000000000 becomes
            // 1500000000 seconds. A NULL end date passes through the IS NULL branch.
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll,
                    COLUMN_NAME_CODE + " = ? AND (PubEndDate IS NULL OR DATETIME(PubEndDate/1000, 'unixepoch') > DATETIME())", new String[]{productCode}, null, null, COLUMN_NAME_PUBLICATION_DATE + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issues = new Issue[cursor.getCount()];
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issues[i] = readFromCursor(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issues;
    }

    /**
     * Same listing with the optional category, area and country filters of createIssuesFilter, and
     * with the end-date test applied only when filterByExpiration is set; a non-numeric category
     * or area, or a null filter argument, throws inside the try and yields null.
     */
    static Issue[] getProductIssues(SQLiteDatabase db, String productCode,
                                    String category, String area, String issueCountry, boolean filterByExpiration) {
        Issue[] issues = null;
        try {
            String selection = createIssuesFilter(category, area, issueCountry);
            // Joins the optional filter to the product test; for category "5" with no area or
            // country filter the selection becomes "CategoryId IN (5,-1) AND Operasez = ?", and
            // with no filters just "Operasez = ?".
            if (StringUtils.isNotEmpty(selection))
                selection += " AND ";
            selection += COLUMN_NAME_CODE + " = ?";
            // Here a stored 0 also counts as having no end date.
            if (filterByExpiration) selection += " AND (PubEndDate IS NULL OR DATETIME(PubEndDate/1000, 'unixepoch') > DATETIME() OR PubEndDate= 0)";

            Cursor cursor = db.query(TABLE_NAME, sProjectionAll,
                    selection, new String[]{productCode}, null, null,
                    COLUMN_NAME_PUBLICATION_DATE + " DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issues = new Issue[cursor.getCount()];
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issues[i] = readFromCursor(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issues;
    }

    /**
     * Finds rows whose end date, in milliseconds, is before now; a NULL end date makes DATETIME
     * return NULL, so those rows never match. Returns null when none are found.
     */
    static Issue[] getExpiredIssues(SQLiteDatabase db) {
        Issue[] issues = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll,
                    "DATETIME(PubEndDate/1000, 'unixepoch') < DATETIME()", null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issues = new Issue[cursor.getCount()];
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issues[i] = readFromCursor(cursor);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issues;
    }

    /**
     * Parses a comma-separated list of values that may be wrapped in single or double quotes,
     * unwrapping them and undoing doubled inner quotes; "'ab', \"c\"\"d\", e" gives [ab, c"d, e].
     * Blank parts are dropped and null input gives an empty list.
     */
    private static List<String> splitInValues(String values) {
        List<String> result = new ArrayList<>();
        if (values == null) return result;
        for (String part : values.split(",")) {
            String value = part.trim();
            // Length 2 or more is required so a lone quote character is not taken as both opening
            // and closing; "''" unwraps to an empty string and is then dropped.
            if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
                value = value.substring(1, value.length() - 1).replace("''", "'");
            else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * Builds the optional WHERE conditions; "-1" in any argument means no filter on that field.
     * Rows whose category or area ID is -1, or whose country is 'all', match every filter value:
     * category "3" gives "CategoryId IN (3,-1)". The IDs pass through Integer.parseInt and the
     * country through sqlEscapeString before going into the SQL, and an empty string is returned
     * when all three are "-1".
     */
    private static String createIssuesFilter(String category, String area, String issueCountry) {
        String filterCategory = "", filterArea = "", filterIssueCountry = "", selection = "";
        // Arguments must be non-null; a null here or a non-numeric ID throws to the caller, whose
        // catch then returns null.
        if (!category.equals("-1"))
            filterCategory = COLUMN_NAME_CATEGORY_ID + " IN (" + Integer.parseInt(category) + ",-1)";
        if (!area.equals("-1"))
            filterArea = COLUMN_NAME_AREA_ID + " IN (" + Integer.parseInt(area) + ",-1)";
        if (!issueCountry.equals("-1"))
            filterIssueCountry = COLUMN_NAME_ISSUE_COUNTRY + " IN (" + DatabaseUtils.sqlEscapeString(issueCountry) + ",'all')";

        // Conditions are joined with AND, adding the separator only once something is already in
        // the selection; category "3" and country "IT" give "CategoryId IN (3,-1) AND IssueCountry
        // IN ('IT','all')".
        if (!TextUtils.isEmpty(filterCategory))
            selection += filterCategory;
        if (!TextUtils.isEmpty(filterArea))
            selection += (!TextUtils.isEmpty(selection) ? " AND " : "") + filterArea;
        if (!TextUtils.isEmpty(filterIssueCountry))
            selection += (!TextUtils.isEmpty(selection) ? " AND " : "") + filterIssueCountry;
        return selection;
    }

    /**
     * First library level restricted by the values in productHashes, which are matched against
     * both the code and the hash columns: one row per product code, carrying issue counts. When
     * offset is 1 and the result is a single product with several issues, that product's own issue
     * list is returned instead. Null when nothing matches or a query fails.
     */
    static Issue[] getLibraryLevel1Issues(SQLiteDatabase db, int offset, String productHashes) {
        Issue[] issues = null;

        try {
            List<String> hashValues = splitInValues(productHashes);
            // One "?" per value, used for both IN lists, so the argument list holds the values
            // twice; three values give "?,?,?" and six arguments, in the order the placeholders
            // appear.
            String placeholders = TextUtils.join(",", Collections.nCopies(hashValues.size(), "?"));
            List<String> selectionArgs = new ArrayList<>(hashValues);
            selectionArgs.addAll(hashValues);
            // Ends with " AND " because the end-date condition is appended directly after it
            // inside the inner query.
            String whereClause = COLUMN_NAME_CODE + " IN" + " (" + placeholders + ")" + " OR " + COLUMN_NAME_HASH + " IN" + " (" + placeholders + ")" + " AND ";
            // The inner query orders the filtered rows and the outer one groups them by product
            // code. With exactly one max() aggregate, SQLite takes each group's plain columns from
            // the row holding that maximum, so each product is shown through its most recently
            // downloaded issue. lastOpened counts rows with a NULL last opened date, so 4 rows
            // with 1 opened give 3, and BooksCount is the number of issues in the group. Groups
            // come back newest publication date first.
            String sql = "SELECT *, max(" + COLUMN_NAME_DOWNLOAD_DATE + ") as last_download_timestamp," +
                    " COUNT(*) - COUNT(" + COLUMN_NAME_LAST_OPENED_DATE + ") as lastOpened," +
                    " COUNT(" + COLUMN_NAME_CODE + ") as BooksCount FROM " +
                    "(SELECT * FROM " + IssuesTable.TABLE_NAME + " WHERE " + whereClause + "(PubEndDate IS NULL OR DATETIME(PubEndDate/1000, 'unixepoch') > DATETIME())" +
                    " ORDER BY " + IssuesTable.COLUMN_NAME_PUBLICATION_DATE + ", " + COLUMN_NAME_CODE + " DESC) GROUP BY " + COLUMN_NAME_CODE +
                    " ORDER BY " + COLUMN_NAME_PUBLICATION_DATE + " DESC";

            Cursor cursor = db.rawQuery(sql, selectionArgs.toArray(new String[0]));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // A single product group holding more than one issue, with offset 1, is opened
                    // straight away: the cursor is closed and that product's issues are returned
                    // one by one through getProductIssues, which does not set the book flag or
                    // count.
                    if (cursor.getCount() == 1 && cursor.getInt(cursor.getColumnIndex("BooksCount")) > 1 && offset == 1) {
                        String prodCode = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CODE));
                        cursor.close();
                        return getProductIssues(db, prodCode);
                    } else {
                        issues = new Issue[cursor.getCount()];
                        for (int i = 0; i < cursor.getCount(); i++) {
                            issues[i] = readFromCursor(cursor);
                            // A group with a single issue is marked as a book, and every entry
                            // carries its group size; a product with 3 issues gets book false and
                            // count 3.
                            issues[i].setBook(cursor.getInt(cursor.getColumnIndex("BooksCount")) == 1);
                            issues[i].setBooksCount(cursor.getInt(cursor.getColumnIndex("BooksCount")));
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issues;
    }

    /**
     * Same grouped library query as the hash-based overload, but narrowed by createIssuesFilter
     * and, when filterByExpiration is set, by the end-date test that treats NULL and 0 as no end.
     * The drill-down for a lone multi-issue product calls the filtered getProductIssues with the
     * same arguments, so both levels show the same subset.
     */
    static Issue[] getLibraryLevel1Issues(SQLiteDatabase db, int offset, String category,
                                          String area, String issueCountry, boolean filterByExpiration) {
        Issue[] issues = null;

        try {
            String selection = createIssuesFilter(category, area, issueCountry);
            // The filter and end-date test are joined with " AND" and the WHERE keyword is added
            // only when something was built, so with no filter and no expiration check the inner
            // query reads the whole table; category "3" with expiration gives " WHERE CategoryId
            // IN (3,-1) AND (PubEndDate IS NULL ...".
            if (filterByExpiration) {
                if (StringUtils.isNotEmpty(selection))
                    selection += " AND";
                selection += " (PubEndDate IS NULL OR DATETIME(PubEndDate/1000, 'unixepoch') > DATETIME() OR PubEndDate= 0)";
            }
            if (StringUtils.isNotEmpty(selection)) selection = " WHERE " + selection;
            String sql = "SELECT *, max(" + COLUMN_NAME_DOWNLOAD_DATE + ") as last_download_timestamp," +
                    " COUNT(*) - COUNT(" + COLUMN_NAME_LAST_OPENED_DATE + ") as lastOpened," +
                    " COUNT(" + COLUMN_NAME_CODE + ") as BooksCount FROM " +
                    "(SELECT * FROM " + IssuesTable.TABLE_NAME + selection + " ORDER BY " + IssuesTable.COLUMN_NAME_PUBLICATION_DATE + ", " + COLUMN_NAME_CODE + " DESC) GROUP BY " + COLUMN_NAME_CODE +
                    " ORDER BY " + COLUMN_NAME_PUBLICATION_DATE + " DESC";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() == 1 && cursor.getInt(cursor.getColumnIndex("BooksCount")) > 1 && offset == 1) {
                        String prodCode = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CODE));
                        cursor.close();
                        return getProductIssues(db, prodCode, category, area, issueCountry, filterByExpiration);
                    } else {
                        issues = new Issue[cursor.getCount()];
                        for (int i = 0; i < cursor.getCount(); i++) {
                            issues[i] = readFromCursor(cursor);
                            issues[i].setBook(cursor.getInt(cursor.getColumnIndex("BooksCount")) == 1);
                            issues[i].setBooksCount(cursor.getInt(cursor.getColumnIndex("BooksCount")));
                            cursor.moveToNext();
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issues;
    }

    /**
     * Looks up one issue by ID, returning null for a null or empty ID without querying, and null
     * when no row matches.
     */
    static Issue getIssue(SQLiteDatabase db, String itemId) {
        Issue issue = null;
        try {
            if (StringUtils.isEmpty(itemId)) return null;
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll, COLUMN_NAME_ID + " = ?", new String[]{itemId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issue = readFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issue;
    }

    /**
     * Collects the LastIssueHash value of every row in table order; NULL hashes come back as null
     * entries, and an empty table gives null rather than an empty list.
     */
    static ArrayList<String> getIssueId(SQLiteDatabase db) {
        ArrayList<String> issuesId = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_HASH}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issuesId = new ArrayList<>();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issuesId.add(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issuesId;
    }

    /**
     * Returns the first row whose issue hash equals beaconHash, or null; with duplicate hashes
     * which row comes first is not fixed, as no order is given.
     */
    static Issue getIssueBeacon(SQLiteDatabase db, String beaconHash) {
        Issue issue = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll, COLUMN_NAME_HASH + " = ?", new String[]{beaconHash}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issue = readFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issue;
    }

    /**
     * Reads the stored last page for an ID, giving 0 when no row matches or the query fails.
     */
    static int getLastOpenedPage(SQLiteDatabase db, String issueId) {
        int lastOpenedPage = 0;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_LAST_OPENED}, COLUMN_NAME_ID + " = ?", new String[]{issueId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastOpenedPage = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastOpenedPage;
    }

    /**
     * Returns null only when no row has this ID or the query fails; a row whose date is NULL is
     * read by getLong as 0 on SQLite cursors, giving a Date at the epoch rather than null.
     */
    public static Date getLastOpenedDate(SQLiteDatabase db, String itemId) {
        Date lastOpenedDate = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_LAST_OPENED_DATE}, COLUMN_NAME_ID + " = ?", new String[]{itemId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastOpenedDate = new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED_DATE)));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastOpenedDate;
    }

    /**
     * Counts the product's rows with a NULL last opened date, which insertIssue writes for every
     * new issue; 0 when there are none or the query fails.
     */
    public static int countProductUnopenedIssues(SQLiteDatabase db, String productCode) {
        int count = 0;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_LAST_OPENED_DATE},
                    COLUMN_NAME_CODE + " = ? AND " + COLUMN_NAME_LAST_OPENED_DATE + " IS NULL", new String[]{productCode}, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Runs the same query as getIssueBeacon: the first row with this hash, or null.
     */
    static Issue getIssueByHash(SQLiteDatabase db, String beaconHash) {
        Issue issue = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll, COLUMN_NAME_HASH + " = ?", new String[]{beaconHash}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issue = readFromCursor(cursor);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issue;
    }
    /**
     * Fetches only the cover blob for an ID, leaving the other columns unread; null when no row
     * matches.
     */
    static byte[] getIssueCover(SQLiteDatabase db, String itemId) {
        byte[] cover = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_COVER}, COLUMN_NAME_ID + " = ?", new String[]{itemId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cover = cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_COVER));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cover;
    }
    /**
     * Maps each issue hash to its stored version string. Rows sharing a hash collapse into one
     * entry, the later row read replacing the earlier, and an empty table gives null instead of an
     * empty map.
     */
    static HashMap getIssuesVersion(SQLiteDatabase db) {
        HashMap issuesVersion = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_HASH, COLUMN_NAME_VERSION_NUMBER}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issuesVersion = new HashMap<String, String>();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issuesVersion.put(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)), cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VERSION_NUMBER)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issuesVersion;
    }

    /**
     * Builds the same kind of hash-keyed map as getIssuesVersion, but with the issue CRC as the
     * value; null for an empty table.
     */
    public static HashMap<String, String> getIssuesCRC(SQLiteDatabase db) {
        HashMap<String, String> issuesVersion = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_HASH, COLUMN_NAME_ISSUE_CRC}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issuesVersion = new HashMap<>();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issuesVersion.put(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)), cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_CRC)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issuesVersion;
    }
    /**
     * Maps each issue hash to its sync time in milliseconds; a NULL sync date is read as 0 by
     * getLong. Null for an empty table.
     */
    static HashMap<String, Long> getIssuesSyncDate(SQLiteDatabase db) {
        HashMap<String, Long> issuesSyncDate = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_HASH, COLUMN_NAME_SYNC_DATE}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issuesSyncDate = new HashMap<>();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issuesSyncDate.put(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)), cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SYNC_DATE)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issuesSyncDate;
    }
    /**
     * Returns the distinct category IDs present, read as strings, so 12 comes back as "12"; a NULL
     * category ID gives a null entry. Null when the table is empty.
     */
    static List<String> getIssuesCategories(SQLiteDatabase db) {
        List<String> issuesCategories = null;
        try {
            // The alias keeps the result column named CategoryId so the lookup by name below finds
            // it.
            Cursor cursor = db.query(TABLE_NAME, new String[]{"DISTINCT(" + COLUMN_NAME_CATEGORY_ID + ") AS " + COLUMN_NAME_CATEGORY_ID}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    issuesCategories = new ArrayList<>();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        issuesCategories.add(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATEGORY_ID)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return issuesCategories;
    }
    /**
     * True when at least one row stores exactly this Uri; false when none does or the query fails.
     */
    static boolean doesUriExist(SQLiteDatabase db, String uri) {
        boolean res = false;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_URI}, COLUMN_NAME_URI + " = ?", new String[]{uri}, null, null, null);
            if (cursor != null) {
                res = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Copies every row of the old table into the current one, mapping the old column names by hand
     * and giving each issue sharing on and single-page rendering. Rows go through insertIssue, so
     * they are stored as new, downloaded issues, and an ID already present is rejected by the
     * primary key.
     */
    static void migrateFromOldVersion(SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + OLD_TABLE_NAME, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // Reading data from old table
                        Issue issue = new Issue();
                        issue.setProdCode(cursor.getString(cursor.getColumnIndex("Operasez")));
                        issue.setIssueTitle(cursor.getString(cursor.getColumnIndex("Titolo")));
                        issue.setPdfFileName(cursor.getString(cursor.getColumnIndex("PdfName")));
                        issue.setCover(cursor.getBlob(cursor.getColumnIndex("Copertina")));
                        issue.setId(cursor.getString(cursor.getColumnIndex("ID")));
                        issue.setProdTitle(cursor.getString(cursor.getColumnIndex("ProductTitle")));
                        issue.setCategory(cursor.getString(cursor.getColumnIndex("Category")));
                        // Old dates are read as epoch milliseconds, the same unit the current
                        // table uses.
                        issue.setIssueDate(new Date(cursor.getLong(cursor.getColumnIndex("DataPubblicazione"))));
                        issue.setIssueNumber(cursor.getString(cursor.getColumnIndex("IssueNumber")));
                        issue.setIssueYear(cursor.getString(cursor.getColumnIndex("IssueYear")));
                        issue.setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex("IssueTitleSuffix")));
                        issue.setLastOpenedDate(new Date(cursor.getLong(cursor.getColumnIndex("UltimaApertura"))));
                        issue.setDownloadDate(new Date(cursor.getLong(cursor.getColumnIndex("DownloadDate"))));
                        // The old flag column becomes HasAttachments, true for any positive value.
                        issue.setHasAttachments(cursor.getInt(cursor.getColumnIndex("HaNoteOPreferiti")) > 0);
                        issue.setLastOpenedPage(cursor.getInt(cursor.getColumnIndex("LastOpenedPage")));
                        issue.setShare(true);
                        issue.setRenderStyle(MRConstants.RenderStyle.SINGLE_PAGE);

                        // Inserting data into new table
                        insertIssue(db, issue);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the opening time in milliseconds for one ID; there is no try/catch here, so database
     * errors, and a null date, throw to the caller.
     */
    static void updateLastOpenedDate(SQLiteDatabase db, String itemId, Date etDate) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_LAST_OPENED_DATE, etDate.getTime());
        db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[]{itemId});
    }

    /**
     * Stores the page for one ID; like the other single-column updates it touches no other column
     * and throws on database errors.
     */
    static void updateLastOpenedPage(SQLiteDatabase db, String itemId, int pageNumber) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_LAST_OPENED, pageNumber);
        db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[]{itemId});
    }

    /**
     * Renames the product on every issue row with this product code.
     */
    static void updateIssuesProductTitle(SQLiteDatabase db, String prodTitle, String prodCode) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_PRODUCT_TITLE, prodTitle);
        db.update(TABLE_NAME, values, COLUMN_NAME_CODE + " = ?", new String[]{prodCode});
    }

    /**
     * Copies product-level data onto every issue row of the product in one UPDATE, leaving the
     * per-issue columns untouched.
     */
    static void updateIssuesProductInfo(SQLiteDatabase db, String prodTitle, String prodCode,
                                        String prodCRC, String category, String categoryCode, String categoryColor) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CATEGORY, category);
        values.put(COLUMN_NAME_PRODUCT_CRC, prodCRC);
        values.put(COLUMN_NAME_PRODUCT_TITLE, prodTitle);
        values.put(COLUMN_NAME_CATEGORY_CODE, categoryCode);
        values.put(COLUMN_NAME_CATEGORY_COLOR, categoryColor);
        db.update(TABLE_NAME, values, COLUMN_NAME_CODE + " = ?", new String[]{prodCode});
    }

    /**
     * Returns the product CRC from the first row of the product found, or null when the product
     * has no rows; updateIssuesProductInfo writes the same value to all of them.
     */
    static String getProductCRC(SQLiteDatabase db, String prodCode) {
        String prodCRC = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_PRODUCT_CRC}, COLUMN_NAME_CODE + " = ?", new String[]{prodCode}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    prodCRC = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_CRC));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prodCRC;
    }

    /**
     * Reports false only when some row of the product has a NULL product hash; no rows at all, or
     * a failed query, give true.
     */
    static boolean isProductHashHandled(SQLiteDatabase db, String prodCode) {
        boolean res = true;
        try {
            Cursor cursor = db.query(TABLE_NAME, sProjectionAll, COLUMN_NAME_PRODUCT_HASH + " IS NULL AND " + COLUMN_NAME_CODE + " = ?", new String[]{prodCode}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    res = false;
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Sets the product hash on every row of the product, so a non-null hash makes
     * isProductHashHandled return true for it afterwards.
     */
    static void updateIssuesProductHash(SQLiteDatabase db, String hash, String prodCode) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_PRODUCT_HASH, hash);
        db.update(TABLE_NAME, values, COLUMN_NAME_CODE + " = ?", new String[]{prodCode});
    }

    /**
     * Stores a sync time in milliseconds for one ID.
     */
    static void updateLastSyncDate(SQLiteDatabase db, String itemId, long syncDate) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_SYNC_DATE, syncDate);
        db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[]{itemId});
    }

    /**
     * MAX over the table always yields one row, whose value is NULL when the table is empty or has
     * no sync dates; getLong reads that as 0, so 0 means no sync yet. The alias lets the column be
     * found by name.
     */
    static long getMaxLastSyncDate(SQLiteDatabase db) {
        long res = 0;
        try {
            Cursor cursor = db.query(TABLE_NAME, new String[]{"MAX(" + COLUMN_NAME_SYNC_DATE + ") AS " + COLUMN_NAME_SYNC_DATE},
                    null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    res = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SYNC_DATE));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Builds the column values for a row from an Issue. isNewIssue forces the last opened date to
     * NULL; otherwise it is written only when the Issue has one, so an update keeps the stored
     * date. isDownload decides whether the version number is written. The cover and publication
     * date are skipped when null, so an update keeps them, while end and sync dates are always
     * written, a null becoming NULL. The ID is always included, which on update rewrites the same
     * value.
     */
    private static ContentValues buildContentValues(Issue issue, boolean isNewIssue, boolean isDownload) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_CODE, issue.getProdCode());
        values.put(COLUMN_NAME_TITLE, issue.getIssueTitle());
        values.put(COLUMN_NAME_PDF_NAME, issue.getPdfFileName());
        if (issue.getCover() != null) values.put(COLUMN_NAME_COVER, issue.getCover());
        values.put(COLUMN_NAME_ID, issue.getId());
        if (issue.getIssueDate() != null)
            values.put(COLUMN_NAME_PUBLICATION_DATE, issue.getIssueDate().getTime());
        values.put(COLUMN_NAME_PRODUCT_TITLE, issue.getProdTitle());
        values.put(COLUMN_NAME_CATEGORY, issue.getCategory());
        values.put(COLUMN_NAME_ISSUE_NUMBER, issue.getIssueNumber());
        values.put(COLUMN_NAME_ISSUE_YEAR, issue.getIssueYear());
        values.put(COLUMN_NAME_ISSUE_TITLE_SUFFIX, issue.getIssueTitleSuffix());
        if (isNewIssue) values.putNull(COLUMN_NAME_LAST_OPENED_DATE);
        else if (issue.getLastOpenedDate() != null)
            values.put(COLUMN_NAME_LAST_OPENED_DATE, issue.getLastOpenedDate().getTime());
        values.put(COLUMN_NAME_LAST_OPENED, issue.getLastOpenedPage());
        // The download date is set to the current time on every build, so updateIssue refreshes it
        // too.
        values.put(COLUMN_NAME_DOWNLOAD_DATE, System.currentTimeMillis());
        values.put(COLUMN_NAME_SKU, issue.getSku());
        values.put(COLUMN_NAME_HASH, issue.getLastIssueHash());
        values.put(COLUMN_NAME_ONLY_SHOP, issue.isOnlyShop());
        values.put(COLUMN_NAME_SIGNATURE, issue.getSignature());
        // The render style must not be null, since its ordinal is taken here; readFromCursor
        // indexes the enum's values() with the stored number.
        values.put(COLUMN_NAME_DOUBLE_PAGE, issue.getRenderStyle().ordinal());
        values.put(COLUMN_NAME_HAS_ATTACHMENTS, issue.isHasAttachments());
        if (isDownload)
            values.put(COLUMN_NAME_VERSION_NUMBER, issue.getIssueVersion());
        values.put(COLUMN_NAME_ISSUE_COUNTRY, issue.getIssueCountry());
        values.put(COLUMN_NAME_RESERVED, issue.isReserved());
        values.put(COLUMN_NAME_URI, issue.getUri());
        values.put(COLUMN_NAME_COMMANDS, issue.getCommands());
        values.put(COLUMN_NAME_FRONT_COVER_COUNT, issue.getFrontCoverCount());
        values.put(COLUMN_NAME_SHARE, issue.isShare());
        values.put(COLUMN_NAME_SHARE_MESSAGE, issue.isShareMessage());
        values.put(COLUMN_NAME_IS_360, issue.is360());
        values.put(COLUMN_NAME_DESCRIPTION, issue.getDescription());
        values.put(COLUMN_NAME_AREA, issue.getArea());
        values.put(COLUMN_NAME_AREA_ID, issue.getAreaId());
        values.put(COLUMN_NAME_CATEGORY_ID, issue.getCategoryId());
        values.put(COLUMN_NAME_CATEGORY_COLOR, issue.getCategoryColor());
        values.put(COLUMN_NAME_ISSUE_ORDER, issue.getIssueOrder());
        values.put(COLUMN_NAME_CATEGORY_CODE, issue.getCategoryCode());
        values.put(COLUMN_NAME_PRODUCT_CRC, issue.getProdCRC());
        values.put(COLUMN_NAME_PRODUCT_HASH, issue.getProdHash());
        values.put(COLUMN_NAME_ISSUE_CRC, issue.getIssueCRC());
        // Writing NULL explicitly, rather than leaving the key out, makes an update clear an end
        // date the Issue no longer has.
        if (issue.getIssueEndDate() != null)
            values.put(COLUMN_NAME_PUBLICATION_END_DATE, issue.getIssueEndDate().getTime());
        else
            values.putNull(COLUMN_NAME_PUBLICATION_END_DATE);
        if (issue.getLastSyncDate() != null)
            values.put(COLUMN_NAME_SYNC_DATE, issue.getLastSyncDate().getTime());
        else
            values.putNull(COLUMN_NAME_SYNC_DATE);
        return values;
    }

    /**
     * Turns the cursor's current row into an Issue, finding each column by name so it works both
     * with sProjectionAll and with the SELECT * plus aggregate columns of the library queries. It
     * does not move the cursor.
     */
    private static Issue readFromCursor(Cursor cursor) {
        Issue issue = new Issue();
        issue.setProdCode(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CODE)));
        issue.setIssueTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TITLE)));
        issue.setPdfFileName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PDF_NAME)));
        issue.setCover(cursor.getBlob(cursor.getColumnIndex(COLUMN_NAME_COVER)));
        issue.setId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
        issue.setProdTitle(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_TITLE)));
        issue.setCategory(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATEGORY)));
        // A NULL publication date is read by getLong as 0, so it becomes a Date at the epoch
        // rather than null.
        issue.setIssueDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PUBLICATION_DATE))));
        issue.setIssueNumber(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_NUMBER)));
        issue.setIssueYear(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_YEAR)));
        issue.setIssueTitleSuffix(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_TITLE_SUFFIX)));
        // Likewise, an issue never opened gets a Date at the epoch here, not null;
        // countProductUnopenedIssues checks the column itself for NULL.
        issue.setLastOpenedDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED_DATE))));
        issue.setDownloadDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DOWNLOAD_DATE))));
        issue.setSku(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SKU)));
        issue.setLastIssueHash(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HASH)));
        issue.setOnlyShop(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ONLY_SHOP)) > 0);
        issue.setSignature(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SIGNATURE)));
        // The stored ordinal indexes values() directly, so a number outside the enum's range
        // throws; a NULL column reads as 0, the first constant.
        issue.setRenderStyle(MRConstants.RenderStyle.values()[cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_DOUBLE_PAGE))]);
        issue.setHasAttachments(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HAS_ATTACHMENTS)) > 0);
        issue.setIssueVersion(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_VERSION_NUMBER)));
        // The stored version text is reformatted to one decimal place for display: "3" gives "3.0"
        // and "1.57" gives "1.6". The replace turns a comma, produced in locales that use it as
        // decimal separator, into a point; a non-numeric version throws NumberFormatException from
        // parseDouble.
        if (!TextUtils.isEmpty(issue.getIssueVersion())) {
            DecimalFormat df = new DecimalFormat("#0.0");
            issue.setIssueVersionToShow(df.format(Double.parseDouble(issue.getIssueVersion())).replace(",", "."));
        }
        issue.setIssueCountry(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_COUNTRY)));
        issue.setReserved(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_RESERVED)) > 0);
        issue.setUri(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_URI)));
        issue.setCommands(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMMANDS)));
        issue.setLastOpenedPage(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_LAST_OPENED)));
        issue.setFrontCoverCount(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_FRONT_COVER_COUNT)));
        issue.setShare(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SHARE)) > 0);
        issue.setShareMessage(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SHARE_MESSAGE)) > 0);
        issue.setIs360(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_IS_360)) > 0);
        issue.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DESCRIPTION)));
        issue.setArea(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AREA)));
        issue.setAreaId(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_AREA_ID)));
        issue.setCategoryId(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_CATEGORY_ID)));
        issue.setCategoryColor(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATEGORY_COLOR)));
        issue.setCategoryCode(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CATEGORY_CODE)));
        issue.setProdCRC(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_CRC)));
        issue.setProdHash(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRODUCT_HASH)));
        issue.setIssueCRC(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ISSUE_CRC)));
        issue.setIssueEndDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_PUBLICATION_END_DATE))));
        // A sync time of 0, which is also how NULL reads, or below becomes null rather than an
        // epoch Date.
        long tempSyncDate = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_SYNC_DATE));
        issue.setLastSyncDate(tempSyncDate > 0 ? new Date(tempSyncDate) : null);

        // An end date stored as 0 or NULL reads back as the epoch year, meaning "no end date"
        if (issue.getIssueEndDate() != null && Common.getYearFromDate(issue.getIssueEndDate()) == 1970)
            issue.setIssueEndDate(null);

        return issue;
    }
}
