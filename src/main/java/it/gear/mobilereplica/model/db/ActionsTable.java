/*
 * Stores Action records in an SQLite table named Action and reads them back. Each static method
 * takes an open SQLiteDatabase. createTable must run first, because insert, getActions and
 * deleteActions assume the table exists. SQLite fills the id column on insert, and deleteActions
 * later uses that id to remove rows one by one.
 */
package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.Action;

import java.util.ArrayList;

class ActionsTable
{
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + ActionEntry.TABLE_NAME + " (" +
            ActionEntry.COLUMN_NAME_ID + INTEGER_TYPE + PRIMARY_KEY + COMMA_SEP +
            ActionEntry.COLUMN_NAME_HASH + TEXT_TYPE + COMMA_SEP +
            ActionEntry.COLUMN_NAME_META + TEXT_TYPE + COMMA_SEP +
            ActionEntry.COLUMN_NAME_TYPE + INTEGER_TYPE + COMMA_SEP +
            ActionEntry.COLUMN_NAME_DATE + INTEGER_TYPE +
            ")";

    private static final class ActionEntry implements BaseColumns
    {
        static final String TABLE_NAME = "Action";
        static final String COLUMN_NAME_ID = "id";
        static final String COLUMN_NAME_HASH = "hash";
        static final String COLUMN_NAME_META = "meta";
        static final String COLUMN_NAME_TYPE = "type";
        static final String COLUMN_NAME_DATE = "date";
    }

    /**
     * Looks the table up in sqlite_master and issues CREATE TABLE only when no row comes back, so
     * repeated calls do not fail on an existing table. A null cursor counts as table missing.
     */
    static void createTable(SQLiteDatabase db)
    {
        Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" +
                                    ActionEntry.TABLE_NAME + "'", null);
        if(cursor == null || cursor.getCount() == 0) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }
        if(cursor != null) {
            cursor.close();
        }
    }

    static void insert(SQLiteDatabase db, Action action){
        try {
            // No id is passed, so SQLite assigns the INTEGER PRIMARY KEY value. Any exception is
            // printed and dropped, so the caller cannot tell a failed insert from a successful
            // one.
            db.insert(ActionEntry.TABLE_NAME, null,
                      buildContentValues(action.getHash(), action.getMeta(),
                                         action.getType(), action.getDate()));
        } catch(Exception e) {e.printStackTrace(); }
    }

    /**
     * Reads every row of the table; an empty table yields an empty list, not null.
     */
    static ArrayList<Action> getActions(SQLiteDatabase db){
        ArrayList<Action> actions = new ArrayList<Action>();
        Cursor c = db.rawQuery("SELECT * " +
                               "FROM " + ActionEntry.TABLE_NAME, null);
        if(c.moveToFirst()){
            do{
                actions.add(readFromCursor(c));
            }while(c.moveToNext());
        }
        c.close();
        return actions;
    }
	
    /**
     * Deletes one row per Action, matched on its id. No transaction wraps the loop: if an
     * exception occurs midway, rows already deleted stay deleted, the remaining ones are skipped,
     * and the error is only printed.
     */
    static void deleteActions(SQLiteDatabase db, ArrayList<Action> actions)
    {
	try{
	    for(int i =0;i<actions.size();i++)
	    	db.delete(ActionEntry.TABLE_NAME,ActionEntry.COLUMN_NAME_ID + " = '" + actions.get(i).getId() + "'",null);
	}catch(Exception e){
		e.printStackTrace();
	}
    }

    private static ContentValues buildContentValues(String hash, String meta, int type, long date)
    {
        ContentValues values = new ContentValues();
        values.put(ActionEntry.COLUMN_NAME_HASH, hash);
        values.put(ActionEntry.COLUMN_NAME_META, meta);
        values.put(ActionEntry.COLUMN_NAME_TYPE, type);
        values.put(ActionEntry.COLUMN_NAME_DATE, date);
        return values;
    }

    /**
     * Finds each column by name, so column order does not matter. Values go to the Action
     * constructor in the order id, hash, meta, type, date.
     */
    private static Action readFromCursor(Cursor c)
    {

                int    id            = c.getInt(c.getColumnIndex(ActionEntry.COLUMN_NAME_ID));
		String hash          = c.getString(c.getColumnIndex(ActionEntry.COLUMN_NAME_HASH));
        	String meta          = c.getString(c.getColumnIndex(ActionEntry.COLUMN_NAME_META));

		long   date          = c.getLong(c.getColumnIndex(ActionEntry.COLUMN_NAME_DATE));
	        int    type          = c.getInt(c.getColumnIndex(ActionEntry.COLUMN_NAME_TYPE));
                
		return new Action(id,hash,meta,type,date);
    }
}
