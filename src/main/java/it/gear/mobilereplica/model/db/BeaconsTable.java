/*
 * Keeps a local SQLite table of relations between a beacon id and a filter code. createTable sets
 * it up once, insertBeacon adds one relation, resetBeacons clears them all, and getBeaconRelations
 * lists the relations for one beacon. Writes and reads both go through buildContentValues and
 * readFromCursor, so they use the same two columns.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.BeaconRelation;

import java.util.ArrayList;
import java.util.List;

public class BeaconsTable {
	private static final String TEXT_TYPE		= " TEXT";
	private static final String COMMA_SEP		= ",";

	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + BeaconsTable.BeaconsEntry.TABLE_NAME + " (" +
					BeaconsTable.BeaconsEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
					BeaconsTable.BeaconsEntry.COLUMN_NAME_BEACON_ID + TEXT_TYPE + COMMA_SEP +
					BeaconsTable.BeaconsEntry.COLUMN_NAME_FILTER_CODE + TEXT_TYPE +
					" )";

	/**
	 * Checks sqlite_master so the table and its unique index on the (beacon id, filter code) pair
	 * are created only once; on an existing database nothing changes.
	 */
	static void createTable(SQLiteDatabase db)
	{
		Cursor c = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + BeaconsTable.BeaconsEntry.TABLE_NAME + "'", null);

		if(c == null || c.getCount() == 0)
		{
			db.execSQL(SQL_CREATE_ENTRIES);
			db.execSQL("CREATE UNIQUE INDEX 'relation_unique' ON Beacons (uuid_beacon COLLATE BINARY, filter_code COLLATE BINARY)");
		}
		if(c != null)
		{
			c.close();
		}
	}

	/**
	 * With the unique index, a repeated pair is rejected; SQLiteDatabase.insert reports that by
	 * returning -1, which is ignored here, and any thrown exception is dropped too.
	 */
	public static void insertBeacon(SQLiteDatabase db, BeaconRelation relation) {
		try {
			ContentValues contentValues = buildContentValues(relation);
			db.insert(BeaconsTable.BeaconsEntry.TABLE_NAME, null, contentValues);
		} catch(Exception ex) {
			ex.getMessage();
		}
	}

	public static void resetBeacons(SQLiteDatabase db)
	{
		try
		{
			db.delete(BeaconsTable.BeaconsEntry.TABLE_NAME, null, null);
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
	}

	/**
	 * The beacon id is compared case-insensitively while the unique index compares bytes, so ids
	 * differing only in case are stored apart but all returned together. Returns null, not an
	 * empty list, when nothing matches or the query fails.
	 */
	public static List<BeaconRelation> getBeaconRelations(SQLiteDatabase db, String uuidBeacon){
		List<BeaconRelation> results = null;
		try{
			String[] projection = {BeaconsTable.BeaconsEntry.COLUMN_NAME_BEACON_ID, BeaconsTable.BeaconsEntry.COLUMN_NAME_FILTER_CODE};
			String selection = BeaconsTable.BeaconsEntry.COLUMN_NAME_BEACON_ID + " = ? COLLATE NOCASE";
			String[] selectionArgs = { uuidBeacon };

			Cursor cursor = db.query(BeaconsTable.BeaconsEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, null);

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					results = new ArrayList<>();
					for(int i = 0; i < cursor.getCount(); i++) {
						results.add(readFromCursor(cursor));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

		} catch (Exception ex){
			ex.printStackTrace();

		}

		return results;
	}


	private static ContentValues buildContentValues(BeaconRelation relation) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(BeaconsEntry.COLUMN_NAME_BEACON_ID, relation.getId());
		contentValues.put(BeaconsEntry.COLUMN_NAME_FILTER_CODE, relation.getFilterCode());

		return contentValues;
	}

	private static BeaconRelation readFromCursor(Cursor cursor) {
		return new BeaconRelation(
				cursor.getString(cursor.getColumnIndex(BeaconsEntry.COLUMN_NAME_BEACON_ID)),
				cursor.getString(cursor.getColumnIndex(BeaconsEntry.COLUMN_NAME_FILTER_CODE)));
	}

	/**
	 * Table and column names; _ID comes from BaseColumns and is the integer primary key.
	 */
	private static final class BeaconsEntry implements BaseColumns {
		static final String TABLE_NAME = "Beacons";
		static final String COLUMN_NAME_BEACON_ID = "uuid_beacon";
		static final String COLUMN_NAME_FILTER_CODE = "filter_code";
	}

}
