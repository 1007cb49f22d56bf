/*
 * Reads and writes the tanker_types table through the shared writable database from
 * ACTankerDBHelper. An instance usually comes from getInstanceDataSource. Inserts add one vendor,
 * type and capacity row, getTankerTypes returns every row, and clear_table empties the table.
 */
package com.cymevo.visitor.watertanker.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.watertanker.databases.ACTankerDBHelper;

public class ACTankTypesDataSource {
    private SQLiteDatabase database;
    private ACTankerDBHelper dbHelper;
    /**
     * Holds the cursor most recently returned by getTankerTypes; the caller owns it and must close
     * it.
     */
    Cursor mCursor = null ;
    private static ACTankTypesDataSource mInstance = null ;

    public ACTankTypesDataSource(Context context) {
        dbHelper = ACTankerDBHelper.getInstance(context);
        database = dbHelper.getDB();
    }

    /**
     * Caches one instance per process. The public constructor still allows extra instances, and
     * they all share the same helper and database.
     */
    public synchronized static ACTankTypesDataSource getInstanceDataSource(Context context){
        if(mInstance==null){
            mInstance = new ACTankTypesDataSource(context.getApplicationContext());
        }
        return mInstance ;
    }

    /**
     * Returns the new row id, or -1 if the insert fails. Nothing enforces uniqueness, so repeating
     * the same ids adds duplicate rows.
     */
    public synchronized long insertTankType(String vendor_id, String type_id, String tank_capacity) {

        ContentValues values = new ContentValues();
        values.put(ACTankerDBHelper.COLUMN_VENDOR_ID, vendor_id);
        values.put(ACTankerDBHelper.COLUMN_TYPE_ID, type_id);
        values.put(ACTankerDBHelper.COLUMN_TANK_CAPACITY, tank_capacity);

        return database.insert(ACTankerDBHelper.TABLE_TANKER_TYPES, null, values);
    }

    /**
     * Returns all columns of all rows with the cursor already on the first row. On an empty table
     * there is no current row.
     */
    public synchronized Cursor getTankerTypes(){
        mCursor = database.query(ACTankerDBHelper.TABLE_TANKER_TYPES, null, null, null, null, null, null);
        if(mCursor !=null){
            mCursor.moveToFirst();
        }

        return mCursor ;
    }

    public synchronized void clear_table() {
        database.delete(ACTankerDBHelper.TABLE_TANKER_TYPES, null, null);
    }

}
