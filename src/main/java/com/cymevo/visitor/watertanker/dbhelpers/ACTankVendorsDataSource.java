/*
 * Reads and writes the tanker_vendors table through the shared writable database from
 * ACTankerDBHelper. getInstanceDataSource caches one instance, insertTankVendor adds an id and
 * name pair, getTankerVendors lists vendors by name, and clear_table empties the table.
 */
package com.cymevo.visitor.watertanker.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.watertanker.databases.ACTankerDBHelper;

public class ACTankVendorsDataSource {
    private SQLiteDatabase database;
    private ACTankerDBHelper dbHelper;
    /**
     * Holds the cursor most recently returned by getTankerVendors; the caller owns and closes it.
     */
    Cursor mCursor = null ;
    private static ACTankVendorsDataSource mInstance = null ;

    public ACTankVendorsDataSource(Context context) {
        dbHelper = ACTankerDBHelper.getInstance(context);
        database = dbHelper.getDB();
    }

    /**
     * One cached instance per process, although the public constructor can still make others that
     * share the same database.
     */
    public synchronized static ACTankVendorsDataSource getInstanceDataSource(Context context){
        if(mInstance==null){
            mInstance = new ACTankVendorsDataSource(context.getApplicationContext());
        }
        return mInstance ;
    }

    /**
     * Returns the new row id, or -1 on failure. Duplicate vendor ids are accepted because the
     * column has no key.
     */
    public synchronized long insertTankVendor(String vendor_id, String vendor_name) {

        ContentValues values = new ContentValues();
        values.put(ACTankerDBHelper.COLUMN_VENDOR_ID, vendor_id);
        values.put(ACTankerDBHelper.COLUMN_VENDOR_NAME, vendor_name);

        return database.insert(ACTankerDBHelper.TABLE_TANKER_VENDORS, null, values);
    }

    /**
     * Only vendor_id and vendor_name are returned, sorted by name ascending. The cursor already
     * sits on the first row, so a caller reads it before calling moveToNext.
     */
    public synchronized Cursor getTankerVendors(){
        mCursor = database.query(ACTankerDBHelper.TABLE_TANKER_VENDORS, new String[]{
                        ACTankerDBHelper.COLUMN_VENDOR_ID,ACTankerDBHelper.COLUMN_VENDOR_NAME },
                null, null, null, null,ACTankerDBHelper.COLUMN_VENDOR_NAME+" ASC");
        if(mCursor !=null){
            mCursor.moveToFirst();
        }

        return mCursor ;
    }

    /**
     * Removes every vendor row. Rows in tanker_types that carry those vendor ids stay in place.
     */
    public synchronized void clear_table() {
        database.delete(ACTankerDBHelper.TABLE_TANKER_VENDORS, null, null);
    }

}
