/*
 * Reads and writes rows of the "vehicles" table through one process-wide instance taken from
 * getInstanceDataSource, with every public method synchronized on it. Rows are inserted with
 * conflicts ignored, found by substring search on vehicle or sticker number or by exact unit id,
 * updated or deleted by vehicle_id, or all cleared at once. The search methods return a local
 * cursor left on its first row, and the caller must close it. checkVehicle uses the shared mCursor
 * field and closes it before returning.
 */
package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACCommunityDBHelper;

public class ACVehiclesDataSource {

    private static final String TAG = ACVehiclesDataSource.class.getSimpleName();

    private ACCommunityDBHelper dbHelper;
    private SQLiteDatabase database = null;
    Cursor mCursor;
    private static ACVehiclesDataSource mInstance;

    /**
     * The database handle is taken once from the shared helper, and every later call uses it.
     */
    private ACVehiclesDataSource(Context context) {
        dbHelper = ACCommunityDBHelper.getInstance(context);
        database = dbHelper.getDB();
    }

    /**
     * Runs under the class lock and keeps only the application context, so no Activity is held by
     * the singleton.
     */
    public static synchronized ACVehiclesDataSource getInstanceDataSource(Context context) {
        if (mInstance == null) {
            mInstance = new ACVehiclesDataSource(context.getApplicationContext());
        }
        return mInstance;
    }

    // INSERT VEHICLES
    public synchronized long insertVehicle(String vehicle_id, String vehicle_number, String vehicle_model, String vehicle_brand, String sticker_number, String ru_id, String parking_lot_num) {
        ContentValues values = new ContentValues();
        values.put("vehicle_id", vehicle_id);
        values.put("vehicle_number", vehicle_number);
        values.put("vehicle_model", vehicle_model);
        values.put("vehicle_brand", vehicle_brand);
        values.put("sticker_number", sticker_number);
        values.put("ru_id", ru_id);
        values.put("parking_lot_num", parking_lot_num);
        long result = 0;
        try {
            // With CONFLICT_IGNORE, a row that breaks a table constraint, such as an existing
            // vehicle_id, is skipped and the stored row is left unchanged.
            result = database.insertWithOnConflict("vehicles", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. vehicle already exists in table");
        }
        return result;
    }

    public synchronized Cursor searchVehicles(String vehicle_number)
    {
        String searchValueCondition = new String();
        searchValueCondition = "vehicle_number LIKE ?";
        // The term is wrapped in % on both sides, so "12" matches any vehicle number containing
        // 12. A % or _ typed into the term also acts as a wildcard. The null projection returns
        // all columns, and distinct is set.
        Cursor cursor = database.query(true, "vehicles", null, searchValueCondition, new String[]{"%" + vehicle_number + "%"}, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;

    }

    public synchronized Cursor searchVehiclesByStickerNum(String sticker_number)
    {
        String searchValueCondition = new String();
        searchValueCondition = "sticker_number LIKE ?";
        // Same substring match as searchVehicles, applied to sticker_number instead.
        Cursor cursor = database.query(true, "vehicles", null, searchValueCondition, new String[]{"%" + sticker_number + "%"}, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public synchronized Cursor searchVehiclesByStickerNumOrVehNum(String key_str) {
        String searchValueCondition = new String();
        String search_str = "%" + key_str + "%";

        searchValueCondition = "sticker_number LIKE ? or vehicle_number LIKE ?";

        // The same pattern is bound to both placeholders, so a row matches when either the sticker
        // number or the vehicle number contains the term.
        Cursor cursor = database.query(true, "vehicles", null, searchValueCondition, new String[]{search_str, search_str}, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public synchronized Cursor searchVehiclesByUnitId(String unit_id)
    {
        String searchValueCondition = new String();
        searchValueCondition = "ru_id= ?";
        // Exact match on ru_id, which returns every vehicle registered to one unit.
        Cursor cursor = database.query(true, "vehicles", null, searchValueCondition, new String[]{String.valueOf(unit_id)}, null, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public synchronized boolean checkVehicle(String vehicle_id) {
        // Returns true when at least one row has this vehicle_id.
        mCursor = database.rawQuery("SELECT * FROM vehicles WHERE vehicle_id= ?;", new String[]{String.valueOf(vehicle_id)});
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.close();
            return true;
        }
        mCursor.close();
        return false;
    }

    /**
     * Overwrites every column except vehicle_id with the given values, including nulls. It returns
     * the number of rows changed, which is 0 when the id is unknown.
     */
    public synchronized int updateVehicle(String vehicle_id, String vehicle_number, String vehicle_model,
                                          String vehicle_brand, String sticker_number, String ru_id, String parking_lot_num) {
        ContentValues values = new ContentValues();
        values.put("vehicle_brand", vehicle_brand);
        values.put("vehicle_model", vehicle_model);
        values.put("vehicle_number", vehicle_number);
        values.put("sticker_number", sticker_number);
        values.put("ru_id", ru_id);
        values.put("parking_lot_num", parking_lot_num);

        int count = database.update("vehicles", values, "vehicle_id = ?", new String[]{String.valueOf(vehicle_id)});
        return count;
    }

    public synchronized void deleteVehicle(String vehicle_id) {
        // Deleting an id that is not in the table changes nothing.
        database.delete("vehicles", "vehicle_id = ?", new String[] {vehicle_id});
    }

    public synchronized void clear_vehicles_table() {
        // A null where clause removes every vehicle row.
        database.delete("vehicles", null, null);
    }
}
