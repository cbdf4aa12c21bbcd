package it.gear.mobilereplica.model.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import it.gear.mobilereplica.model.ProductCover;

class ProductCoverTable {
  private static final String TEXT_TYPE = " TEXT";
  private static final String COMMA_SEP = ",";
  /**
   * _id INTEGER PRIMARY KEY is assigned automatically on insert. ProductCode is not unique, so the
   * same code can have several rows unless it is deleted before each insert.
   */
  private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + ProductCoverEntry.TABLE_NAME + " (" +
          ProductCoverEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
          ProductCoverEntry.COLUMN_NAME_PROD_CODE + TEXT_TYPE + COMMA_SEP +
          ProductCoverEntry.COLUMN_NAME_PROD_COVER + " BLOB)";

  /**
   * Creates the ProductCover Table
   *
   * @param db DB where the table will be created
   */
  static void createTable(SQLiteDatabase db){
    // The CREATE runs only when sqlite_master has no table with this name. An existing table is
    // left as it is.
    Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + ProductCoverEntry.TABLE_NAME + "'", null);
    if(cursor == null || cursor.getCount() == 0)
      db.execSQL(SQL_CREATE_ENTRIES);

    if(cursor != null)
      cursor.close();
  }

  /**
   * Inserts a product cover into the database
   *
   * @param db DB where the product cover will be inserted
   * @param productCover Product cover image to be inserted
   */
  static void insertProductCover(SQLiteDatabase db, ProductCover productCover) {
    try {
      db.insert(ProductCoverEntry.TABLE_NAME, null, buildContentValues(productCover));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes product cover from the database
   *
   * @param db DB where the product cover will be deleted
   * @param productCode Product code whose cover image will be deleted
   */
  static void deleteProductCover(SQLiteDatabase db, String productCode) {
    try {
      // Removes every row stored for this product code.
      db.delete(ProductCoverEntry.TABLE_NAME, ProductCoverEntry.COLUMN_NAME_PROD_CODE + " = ?", new String[] {productCode});
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Gets a product cover image
   *
   * @param db DB where the product cover will be retrieved
   * @param productCode Product code to get the cover
   *
   * @return array of bytes with the image of the cover
   */
  static byte[] getProductCover(SQLiteDatabase db, String productCode) {
    byte[] imageInBytes = null;
    try {
      // Only the first matching row is read. null is returned when there is no cover or when the
      // query fails.
      Cursor cursor =  db.query(ProductCoverEntry.TABLE_NAME, new String[] {ProductCoverEntry.COLUMN_NAME_PROD_COVER}, ProductCoverEntry.COLUMN_NAME_PROD_CODE + " = ?", new String[] {productCode}, null, null, null);
      if (cursor != null) {
        if (cursor.moveToFirst())
          imageInBytes = cursor.getBlob(cursor.getColumnIndex(ProductCoverEntry.COLUMN_NAME_PROD_COVER));

        cursor.close();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return imageInBytes;
  }

  /**
   * Creates a values container to be used properly.
   *
   * @param productCover Product cover image to be stored
   * @return ContentValues with the content of the ProductCover
   */
  private static ContentValues buildContentValues(ProductCover productCover){
    ContentValues values = new ContentValues();
    values.put(ProductCoverEntry.COLUMN_NAME_PROD_CODE, productCover.getCode());
    // The cover is stored as a BLOB byte array and is returned unchanged by getProductCover.
    values.put(ProductCoverEntry.COLUMN_NAME_PROD_COVER, productCover.getCover());
    return values;
  }

  /**
   * Define ProductCover table contents
   */
  private static final class ProductCoverEntry implements BaseColumns {
    static final String TABLE_NAME = "ProductCover";
    static final String COLUMN_NAME_PROD_CODE = "ProductCode";
    static final String COLUMN_NAME_PROD_COVER = "ProductCover";
  }
}
