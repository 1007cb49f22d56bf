/*
 * Reads and writes rows of the "units" table in the app's SQLite database, and joins them with
 * "blocks" to build display names. One process-wide instance comes from getInstanceDataSource.
 * Every public method is synchronized on it, and they all share the mCursor field, which each
 * query overwrites. Methods that return a Cursor leave it on its first row, and the caller must
 * close it. The boolean and String methods close their cursor themselves. Comma-separated id lists
 * pass through toIdArgs and placeholders, so each id is bound as a parameter rather than pasted
 * into the SQL text.
 */
package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACCommunityDBHelper;

import java.util.ArrayList;

public class ACUnitsDataSource {

    private static final String TAG = ACUnitsDataSource.class.getSimpleName();

    private ACCommunityDBHelper dbHelper;
    private SQLiteDatabase database = null;
    /**
     * Shared by every query method and replaced on each call, so a Cursor handed to a caller is
     * held here only until the next query on this instance.
     */
    Cursor mCursor;
    private static ACUnitsDataSource mInstance;

    /**
     * The database handle is taken once from the helper, and every later call uses this same
     * handle.
     */
    private ACUnitsDataSource(Context context) {
        dbHelper = ACCommunityDBHelper.getInstance(context);
        database = dbHelper.getDB();
    }

    /**
     * Runs under the class lock, so concurrent first calls build only one instance. It keeps the
     * application context, so the singleton never holds on to an Activity.
     */
    public static synchronized ACUnitsDataSource getInstanceDataSource(Context context) {
        if (mInstance == null) {
            mInstance = new ACUnitsDataSource(context.getApplicationContext());
        }
        return mInstance;
    }

    // INSERT UNITS
    public synchronized long insertUnit(String ruid, String ru_num, String block_id, String intercom, String quarantine_start_date, String quarantine_end_date) {
        ContentValues values = new ContentValues();
        values.put("ru_id", ruid);
        values.put("ru_number", ru_num);
        values.put("block_id", block_id);
        values.put("intercom", intercom);
        values.put("quarantine_start_date", quarantine_start_date);
        values.put("quarantine_end_date", quarantine_end_date);
        // The caller gets the row id from insert, or 0 when the constraint exception is caught
        // below.
        long result = 0;
        try {
            result = database.insert("units", null, values);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Unit already exists in table");
        }
        return result;
    }

    //checking whether units already stored or not
    public synchronized boolean checkUnit(String runum) {
        // Matches on ru_id even though the parameter is named runum. It returns true when at least
        // one row exists.
        mCursor = database.rawQuery("SELECT * FROM units WHERE ru_id= ?;", new String[]{String.valueOf(runum)});
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.close();
            return true;
        }
        mCursor.close();
        return false;
    }

    public synchronized boolean updateUnit(String ruid, String quarantine_start_date, String quarantine_end_date) {
        ContentValues values = new ContentValues();

        values.put("quarantine_start_date", quarantine_start_date);
        values.put("quarantine_end_date", quarantine_end_date);

        // Only the two quarantine dates change. A false result means no row has this ru_id.
        return database.update("units", values, "ru_id=?", new String[]{ruid}) > 0;
    }

    //Fetching The list of all Units
    public synchronized Cursor getUnits() {
        // Returns every unit with all six columns, ordered by block_id ascending. The caller must
        // close the returned cursor.
        mCursor = database.query("units", new String[]{"ru_id", "ru_number", "block_id", "intercom", "quarantine_start_date", "quarantine_end_date"}, null, null, null, null, "block_id ASC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    public synchronized Cursor getUnit(String block_id) throws SQLException {
        // Returns distinct rows for one block, with only id, number and block columns.
        // getUnitbyBlockId uses the same filter but returns more columns.
        mCursor =
                database.query(true, "units", new String[]{"ru_id", "ru_number", "block_id"},
                        "block_id= ?", new String[]{String.valueOf(block_id)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public synchronized Cursor getUnitbyId(String ruid) throws SQLException {
        // Looks up a single unit by ru_id, adding intercom but not the quarantine dates.
        mCursor =
                database.query(true, "units", new String[]{"ru_id", "ru_number", "block_id", "intercom"},
                        "ru_id= ?", new String[]{String.valueOf(ruid)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public synchronized Cursor getUnitbyBlockId(String block_id) throws SQLException {
        // Same block filter as getUnit, but it also returns intercom and both quarantine dates.
        mCursor =
                database.query(true, "units", new String[]{"ru_id", "ru_number", "block_id", "intercom", "quarantine_start_date", "quarantine_end_date"},
                        "block_id= ?", new String[]{String.valueOf(block_id)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public synchronized void clear_units_table() {
        // A null where clause deletes every row in the table.
        database.delete("units", null, null);
    }

    public synchronized String getUnitNameById(String pass_units_rid, boolean isStaff) {
        // This is an inner join on block_id, so a unit whose block is missing from "blocks" gives
        // no row, and the method returns null.
        mCursor = database.rawQuery("SELECT blocks.block_name,units.ru_number FROM units,blocks WHERE blocks.block_id=units.block_id and ru_id= ?;", new String[]{String.valueOf(pass_units_rid)});
        String unitnames = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                // For block "A" and unit "101", staff see "A - 101" and everyone else sees "A
                // 101".
                if (isStaff) {
                    unitnames = (mCursor.getString(0)) + " - " + (mCursor.getString(1));
                } else {
                    unitnames = (mCursor.getString(0)) + " " + (mCursor.getString(1));
                }
            }
        }
        mCursor.close();
        return unitnames;
    }

    public synchronized String getUnitsNamesStr(String pass_unit_ids) {
        String unit_ids_names_str = "";
        // For example, "'12', '15'" becomes ["12","15"], and the IN list becomes "?,?".
        String[] unitIdArgs = toIdArgs(pass_unit_ids);
        mCursor = database.rawQuery("SELECT blocks.block_name,units.ru_number FROM units,blocks WHERE blocks.block_id=units.block_id and ru_id IN " + "(" + placeholders(unitIdArgs.length) + ");", unitIdArgs);
        // Only when exactly one unit matches is its "block - number" name returned.
        if (mCursor != null && (mCursor.getCount() == 1)) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                if (unit_ids_names_str.length() > 0) {
                    unit_ids_names_str = unit_ids_names_str + ",";
                }
                unit_ids_names_str = unit_ids_names_str + (mCursor.getString(0)) + " - " + (mCursor.getString(1));
                mCursor.moveToNext();
            }
        } else {
            // Any other count is reported as a number. Three matches give "3 Units", and no match
            // gives "0 Units".
            unit_ids_names_str = mCursor.getCount() + " Units";
        }
        mCursor.close();
        return unit_ids_names_str;
    }
    /**
     * Returns the first column of every unit whose quarantine range includes today. With null or
     * empty ids, every unit in the table is checked.
     */
    public synchronized ArrayList<String> checkUnitsQuarantineStatus(String PassUnitIds)
    {
        String query = "";
        String[] unitIdArgs = new String[0];
        if(PassUnitIds!=null && PassUnitIds.length()>0)
        {
            unitIdArgs = toIdArgs(PassUnitIds);
            // The trailing "and " joins the id filter to the date clause appended below. The else
            // branch ends at "Where", and the date clause supplies its own leading space.
            query = query+"Select * from units Where ru_id IN ("+placeholders(unitIdArgs.length)+") and ";
        }else
        {
            query="Select * from units Where";
        }
        // Today's date is compared with the stored dd/mm/yyyy dates read in year, month, day
        // order. Rows with an empty start or end date never match.
        query = query+" (quarantine_start_date != '' AND " +
                "strftime('%Y%m%d', 'now', 'localtime') >= substr(quarantine_start_date,7,4)||substr(quarantine_start_date,4,2)||substr(quarantine_start_date,1,2)) and " +
                "(quarantine_end_date != '' AND " +
                "strftime('%Y%m%d', 'now', 'localtime') <= substr(quarantine_end_date,7,4)||substr(quarantine_end_date,4,2)||substr(quarantine_end_date,1,2))";

        // With no ids, unitIdArgs is empty, which matches a query that has no placeholders.
        mCursor = database.rawQuery(query,unitIdArgs);

        ArrayList<String> units_in_quarantine = new ArrayList<String>();

        if(mCursor!=null && mCursor.getCount() > 0)
        {
            mCursor.moveToFirst();
            while(!mCursor.isAfterLast())
            {
                units_in_quarantine.add(mCursor.getString(0));
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        return units_in_quarantine;
    }

    /**
     * Splits on commas, trims each part and strips one pair of surrounding single quotes, so "'a',
     * b" gives ["a","b"]. A lone "'" is kept as is because at least two characters are required.
     * Null or blank input gives an empty array. Java's split drops trailing empty parts, so "a,b,"
     * gives two ids.
     */
    private static String[] toIdArgs(String ids) {
        if (ids == null || ids.trim().length() == 0) {
            return new String[0];
        }
        String[] parts = ids.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1);
            }
            parts[i] = part;
        }
        return parts;
    }

    /**
     * Builds the comma-separated parameter list for an IN clause. A count of 3 gives "?,?,?", and
     * 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }
}
