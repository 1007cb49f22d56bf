/*
 * Stores and reads guard-patrol data in SQLite: stops, stop swipes, routes, route-to-stop mappings
 * and route logs. It runs through one shared instance whose public methods are all synchronized on
 * it. Route sync upserts each route and then rebuilds that route's stop mappings. Swipes come in
 * two kinds: free swipes with no stop_id or route_log_guid, and swipes tied to a route log. Route
 * logs are inserted when a route starts, updated when it ends, picked up by getUnSyncRouteLogs,
 * and then marked with updateRouteLogSyncStatus.
 */
package com.cymevo.visitor.guardpatrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACPatrolDBHelper;

import java.util.ArrayList;

public class ACPatrolDataSource {


    /**
     * Set once in the constructor; the database handle below is also taken from it once, and every
     * method here uses that handle.
     */
    private ACPatrolDBHelper dbHelper;
    private SQLiteDatabase database = null;
    /**
     * Holds the last cursor a query method created. Methods that return a cursor leave it open for
     * the caller to close. The String getters close it themselves before returning.
     */
    Cursor mCursor;

    private static final String TAG = "ACMemberDataSource";

    /**
     * The constructor is public, so an instance made with new has its own monitor. Its
     * synchronized methods then do not block calls made through getInstanceDataSource.
     */
    public ACPatrolDataSource(Context context) {
        dbHelper = ACPatrolDBHelper.getInstance(context);
        database = dbHelper.getDB();
    }

    private static ACPatrolDataSource mInstance = null;

    /**
     * Stores the application context rather than the caller's, so the long-lived singleton does
     * not keep a reference to an Activity. Because the method is static synchronized, the null
     * check and creation happen as one step.
     */
    public static synchronized ACPatrolDataSource getInstanceDataSource(Context context){
        if (mInstance == null) {
            mInstance = new ACPatrolDataSource(context.getApplicationContext());
        }
        return mInstance;
    }

    //Add New Stop
    public synchronized long insertPatrolStop(String patrol_stop_guid, String stop_name, String stop_area, String stop_latitude, String stop_longitude, String stop_id) {
        // res starts at 0, so if a SQLiteConstraintException is caught the method returns 0 rather
        // than a row id.
        long res = 0;
        ContentValues values = new ContentValues();
        values.put("patrol_stop_guid", patrol_stop_guid);
        values.put("stop_name", stop_name);
        values.put("stop_area", stop_area);
        values.put("stop_latitude", stop_latitude);
        values.put("stop_longitude", stop_longitude);
        values.put("stop_id", stop_id);
        try {
            // CONFLICT_IGNORE skips a row that breaks a table constraint instead of aborting. In
            // that case insertWithOnConflict returns -1 rather than a new row id.
            res = this.database.insertWithOnConflict(ACPatrolDBHelper.TABLE_PATROL_STOPS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Patrol stop already exists in table");
        }
        return res;
    }


    /**
     * Upserts each stop by GUID. An existing GUID is updated and a new one is inserted. An empty
     * list does nothing, and a null list throws NullPointerException in the for-each loop.
     */
    public synchronized void insertPatrolStops(ArrayList<PatrolStop> patrolStops) {
        for (PatrolStop mappingDetails : patrolStops) {
            // Each stop costs one SELECT and then one UPDATE or INSERT. Every call re-enters this
            // instance's monitor, which the same thread already holds.
            if (checkPatrolStopByGuid(mappingDetails.getStop_guid())) {
                updatePatrolStop(mappingDetails.getStop_guid(), mappingDetails.getPatrol_stop_point_name(), mappingDetails.getPatrol_stop_area_name(), mappingDetails.getLatitude(), mappingDetails.getLongitude(), mappingDetails.getStop_id());
            } else {
                insertPatrolStop(mappingDetails.getStop_guid(), mappingDetails.getPatrol_stop_point_name(), mappingDetails.getPatrol_stop_area_name(), mappingDetails.getLatitude(), mappingDetails.getLongitude(), mappingDetails.getStop_id());
            }
        }
    }

    /**
     * Reports whether at least one stop row has this GUID. The cursor is closed on both paths, so
     * nothing leaks from repeated checks.
     */
    public synchronized boolean checkPatrolStopByGuid(String patrol_stop_guid) {
        Cursor cursor = this.database.rawQuery("SELECT * FROM " + ACPatrolDBHelper.TABLE_PATROL_STOPS
                        + " WHERE patrol_stop_guid= ?"
                , new String[]{String.valueOf(patrol_stop_guid)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }


    //Get all stops
    public synchronized Cursor getPatrolStops() throws SQLException {
        // Passing true selects DISTINCT. With no column list, only rows identical in every column
        // are merged.
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_STOPS, null,
                null, null,
                null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            // The returned cursor already sits on the first row, if there is one. A caller
            // iterating with while (moveToNext()) would skip that first row.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns the stop_name of the first matching row, or null when no stop has this GUID.
     */
    public synchronized String getStopNameByGuid(String guid) throws SQLException {
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_STOPS, null,
                "patrol_stop_guid= ?", new String[]{guid},
                null, null, null, null);
        this.mCursor = mCursor;
        String stop_name = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            // moveToFirst fails on an empty cursor, so the count check keeps getString from
            // reading an unpositioned cursor.
            if (mCursor.getCount() > 0) {
                stop_name = mCursor.getString(mCursor.getColumnIndex("stop_name"));
            }
        }
        mCursor.close();
        return stop_name;
    }


    //Update stop
    public synchronized int updatePatrolStop(String patrol_stop_guid, String stop_name, String stop_area, String stop_latitude, String stop_longitude, String stop_id) {
        // stop_name, stop_area and stop_id are always written, so a null argument stores NULL in
        // that column.
        ContentValues contentValues = new ContentValues();
        contentValues.put("stop_name", stop_name);
        contentValues.put("stop_area", stop_area);
        // Latitude and longitude change only when given as non-empty text. For example, updating
        // with "" for stop_latitude leaves the stored latitude as it was.
        if (stop_latitude != null && stop_latitude.length() > 0) {
            contentValues.put("stop_latitude", stop_latitude);
        }
        if (stop_longitude != null && stop_longitude.length() > 0) {
            contentValues.put("stop_longitude", stop_longitude);
        }
        contentValues.put("stop_id", stop_id);
        // Returns the number of rows changed; 0 means no stop has this GUID.
        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_STOPS, contentValues,
                "patrol_stop_guid = ?",
                new String[]{String.valueOf(patrol_stop_guid)});
    }

    //delete stop
    public synchronized void deletePatrolStop(String patrol_stop_guid) {
        // Removes only the stop row. Mappings that point at its stop_id stay, and the checkpoint
        // queries then drop them because their join finds no stop.
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_STOPS,
                "patrol_stop_guid = ?",
                new String[]{String.valueOf(patrol_stop_guid)});
    }

    //clear table
    public synchronized void clearPatrolStops() {
        // A null where clause deletes every row in the stops table.
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_STOPS,
                null, null);
    }

    //Add Swipe
    public synchronized long insertPatrolStopSwipe(String swipe_guid, String stop_guid, String patrol_swipe_timestamp, String latitude, String longitude) {
        // This overload leaves stop_id and route_log_guid out of the row. getPatrolStopSwipes
        // selects exactly the rows where both of these are NULL.
        long res = 0;
        ContentValues values = new ContentValues();
        values.put("swipe_guid", swipe_guid);
        values.put("patrol_stop_guid", stop_guid);
        values.put("swipe_timestamp", patrol_swipe_timestamp);
        // A null coordinate is left out of the insert, so the column takes its table default
        // rather than an explicit value.
        if (latitude != null) values.put("swipe_latitude", latitude);
        if (longitude != null) values.put("swipe_longitude", longitude);

        try {
            res = this.database.insertWithOnConflict(ACPatrolDBHelper.TABLE_PATROL_STOP_SWIPES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Patrol stop swipe already exists in table");
        }
        return res;
    }


    public synchronized Cursor getPatrolStopSwipes() throws SQLException {
        // Picks only free swipes, meaning swipes with no stop_id and no route_log_guid. Swipes
        // recorded during a route log are read through getPatrolStopSwipesByLog instead.
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_STOP_SWIPES, null,
                "stop_id IS NULL and route_log_guid IS NULL ", null,
                null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    public synchronized void deletePatrolStopSwipe(String patrol_swipe_guid) {
        // Deletes one swipe by its swipe_guid, so a synced swipe can be removed without touching
        // the others.
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_STOP_SWIPES,
                "swipe_guid = ?",
                new String[]{String.valueOf(patrol_swipe_guid)});
    }


    //ROUTE PART
    public synchronized long insertPatrolRoute(PatrolRoute patrolRoute) {
        // Stores route_status from getStatus(). updatePatrolRouteStatus later writes that same
        // column.
        long res = 0;
        ContentValues values = new ContentValues();
        values.put("route_name", patrolRoute.getRoute_name());
        values.put("route_id", patrolRoute.getRoute_id());
        values.put("start_time", patrolRoute.getStart_time());
        values.put("end_time", patrolRoute.getEnd_time());
        values.put("frequency", patrolRoute.getFrequency());
        values.put("exp_duration", patrolRoute.getExp_duration());
        values.put("version_number", patrolRoute.getVersion_number());
        values.put("route_status", patrolRoute.getStatus());
        try {
            res = this.database.insertWithOnConflict(ACPatrolDBHelper.TABLE_PATROL_ROUTES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Patrol route already exists in table");
        }
        return res;
    }

    public synchronized boolean checkPatrolRouteById(String route_id) {
        // Same existence check as checkPatrolStopByGuid, keyed on route_id. It decides between
        // update and insert in insertPatrolRoutes.
        Cursor cursor = this.database.rawQuery("SELECT * FROM " + ACPatrolDBHelper.TABLE_PATROL_ROUTES
                        + " WHERE route_id= ?"
                , new String[]{String.valueOf(route_id)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    public synchronized int updatePatrolRoute(PatrolRoute patrolRoute) {
        // route_id is the key of the where clause and is not in the values, so this update never
        // changes a route's id.
        ContentValues contentValues = new ContentValues();
        contentValues.put("route_name", patrolRoute.getRoute_name());
        contentValues.put("start_time", patrolRoute.getStart_time());
        contentValues.put("end_time", patrolRoute.getEnd_time());
        contentValues.put("frequency", patrolRoute.getFrequency());
        contentValues.put("exp_duration", patrolRoute.getExp_duration());
        contentValues.put("version_number", patrolRoute.getVersion_number());
        contentValues.put("route_status", patrolRoute.getStatus());
        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_ROUTES, contentValues,
                "route_id = ?",
                new String[]{String.valueOf(patrolRoute.getRoute_id())});
    }

    /**
     * Both branches rebuild the mappings the same way, so a route's stop list is replaced, not
     * merged. For example, if route R was mapped to stops A, B and C and now arrives with A and C,
     * clearing and reinserting leaves only A and C.
     */
    public synchronized void insertPatrolRoutes(ArrayList<PatrolRoute> patrolRoutes) {
        for (PatrolRoute route : patrolRoutes) {
            if (checkPatrolRouteById(route.getRoute_id())) {
                updatePatrolRoute(route);
                // The clear has to run before the insert. Otherwise a stop whose stop_seq_num
                // changed would keep its old row next to the new one.
                clearRouteStopsMapping(route.getRoute_id());
                // getPatrol_stops() must not be null; the loop in insertRouteStopsMappings would
                // throw on a null list.
                this.insertRouteStopsMappings(route.getPatrol_stops());
            } else {
                insertPatrolRoute(route);
                clearRouteStopsMapping(route.getRoute_id());
                this.insertRouteStopsMappings(route.getPatrol_stops());
            }
        }
    }

    //ROUTE MAPPING PART
    public synchronized long insertRouteStopMapping(RouteStopMapping stopMapping) {
        // Links one stop_id to a route_id at position stop_seq_num. Mappings refer to stops by
        // stop_id, not by GUID.
        long res = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put("route_id", stopMapping.getRoute_id());
        contentValues.put("stop_id", stopMapping.getStop_id());
        contentValues.put("stop_seq_num", stopMapping.getStop_seq_num());
        try {
            res = this.database.insertWithOnConflict(ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Patrol stop swipe already exists in table");
        }
        return res;
    }

    public synchronized void clearRouteStopsMapping(String route_id) {
        // Removes only this route's mappings; the route row and its logs stay.
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING,
                "route_id = ?",
                new String[]{String.valueOf(route_id)});
    }

    public synchronized void deleteRoute(String route_id) {
        // Removes the route row only. Its mappings and logs are left in their own tables, and
        // deleteRouteById runs the same delete.
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_ROUTES,
                "route_id = ?",
                new String[]{String.valueOf(route_id)});
    }


    public synchronized void insertRouteStopsMappings(ArrayList<RouteStopMapping> stopMappings) {
        // Inserts mappings in list order. Any single row skipped by CONFLICT_IGNORE does not stop
        // the remaining rows.
        for (RouteStopMapping mappingDetails : stopMappings) {
            this.insertRouteStopMapping(mappingDetails);
        }
    }

    //Get all routes
    public synchronized Cursor getPatrolRoutes() throws SQLException {
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_ROUTES, null,
                null, null,
                null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //Update route status
    public synchronized int updatePatrolRouteStatus(String route_id, String status) {
        // Changes only route_status and returns the count of rows updated.
        ContentValues contentValues = new ContentValues();
        contentValues.put("route_status", status);
        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_ROUTES, contentValues,
                "route_id = ?",
                new String[]{String.valueOf(route_id)});
    }

    public synchronized void deleteRouteById(String route_id) {
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_ROUTES,
                "route_id = ?",
                new String[]{String.valueOf(route_id)});
    }

    public synchronized Cursor getRouteCheckpointsbyRouteId(String route_id) {
        // Joins the mapping and stop tables on stop_id and orders the rows by stop_seq_num. A
        // mapping whose stop_id has no stop row drops out. For example, with mappings S1 at 1, S2
        // at 2 and S3 at 3 but only S1 and S3 stored, the cursor holds S1 and then S3. SELECT *
        // returns the columns of both tables.
        Cursor cursor = this.database.rawQuery("SELECT * FROM "
                        + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + ","
                        + ACPatrolDBHelper.TABLE_PATROL_STOPS + " WHERE "
                        + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + "."
                        + "route_id= ?"
                        + " and " + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + ".stop_id"
                        + " = " + ACPatrolDBHelper.TABLE_PATROL_STOPS + ".stop_id order by "
                        + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + ".stop_seq_num"
                , new String[]{String.valueOf(route_id)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public synchronized int getRouteCheckpointsCount(String route_id) {
        // Runs the same join as getRouteCheckpointsbyRouteId, so the count matches the rows that
        // method returns. Mappings without a stop are not counted.
        Cursor cursor = this.database.rawQuery("SELECT * FROM "
                        + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + ","
                        + ACPatrolDBHelper.TABLE_PATROL_STOPS + " WHERE "
                        + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + "."
                        + "route_id= ?"
                        + " and " + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + ".stop_id"
                        + " = " + ACPatrolDBHelper.TABLE_PATROL_STOPS + ".stop_id order by "
                        + ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING + ".stop_seq_num"
                , new String[]{String.valueOf(route_id)});
        int count = cursor.getCount();
        cursor.close();
        return count;

    }

    public synchronized long insertPatrolRouteLog(PatrolRouteLog patrolRouteLog) {
        // Records a route start: guid, route, start time, start image, version, status and sync
        // flag. The end fields are left for updatePatrolRouteLog.
        long res = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put("route_log_guid", patrolRouteLog.getRoute_log_id());
        contentValues.put("route_id", patrolRouteLog.getRoute_id());
        contentValues.put("started_on", patrolRouteLog.getStarted_on());
        contentValues.put("route_start_image", patrolRouteLog.getRoute_start_image());
        contentValues.put("version_number", patrolRouteLog.getVersion_number());
        contentValues.put("log_status", patrolRouteLog.getLog_status());
        // The column is spelled log_sync_staus, and getUnSyncRouteLogs and
        // updateRouteLogSyncStatus use that same spelling.
        contentValues.put("log_sync_staus", patrolRouteLog.getLog_sync_status());
        try {
            res = this.database.insertWithOnConflict(ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Patrol stop already exists in table");
        }
        return res;
    }


    public synchronized int updatePatrolRouteLog(PatrolRouteLog patrolRouteLog) {
        // Writes only the end-of-route fields plus log_status, keyed by route_log_guid. The start
        // fields and the sync flag are kept.
        ContentValues contentValues = new ContentValues();
        contentValues.put("ended_on", patrolRouteLog.getEneded_on());
        contentValues.put("route_end_image", patrolRouteLog.getRoute_end_image());
        contentValues.put("log_status", patrolRouteLog.getLog_status());

        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS, contentValues,
                "route_log_guid = ?",
                new String[]{String.valueOf(patrolRouteLog.getRoute_log_id())});
    }

    /**
     * Sets the sync flag of one log. Writing anything other than "no" takes the log out of the set
     * getUnSyncRouteLogs returns.
     */
    public synchronized int updateRouteLogSyncStatus(String route_log_guid, String status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("log_sync_staus", status);

        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS, contentValues,
                "route_log_guid = ?", new String[]{String.valueOf(route_log_guid)});
    }

    /**
     * Replaces the start image of one log; returns 0 if no log has that guid.
     */
    public synchronized int updatePatrolStartImage(String route_log_id, String imageString) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("route_start_image", imageString);
        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS, contentValues,
                "route_log_guid = ?", new String[]{String.valueOf(route_log_id)});
    }

    public synchronized int updatePatrolEndImage(String route_log_id, String imageString) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("route_end_image", imageString);
        return this.database.update(ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS, contentValues,
                "route_log_guid = ?", new String[]{String.valueOf(route_log_id)});
    }

    /**
     * This overload ties a swipe to a stop_id and a route log. It is the form that
     * getPatrolStopSwipesByLog can find.
     */
    public synchronized long insertPatrolStopSwipe(String swipe_guid, String stop_guid, String patrol_swipe_timestamp, String latitude, String longitude, String patrol_stop_id, String route_log_id) {
        long res = 0;
        ContentValues values = new ContentValues();
        values.put("swipe_guid", swipe_guid);
        values.put("patrol_stop_guid", stop_guid);
        values.put("swipe_timestamp", patrol_swipe_timestamp);
        if (latitude != null) values.put("swipe_latitude", latitude);
        if (longitude != null) values.put("swipe_longitude", longitude);
        values.put("stop_id", patrol_stop_id);
        values.put("route_log_guid", route_log_id);

        try {
            res = this.database.insertWithOnConflict(ACPatrolDBHelper.TABLE_PATROL_STOP_SWIPES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Patrol stop swipe already exists in table");
        }
        return res;
    }

    public synchronized Cursor getPatrolStopSwipesByLog(String route_log_id) throws SQLException {
        // The IS NOT NULL tests add nothing once route_log_guid must equal the argument. Only the
        // stop_id test narrows the rows further.
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_STOP_SWIPES, null,
                "stop_id IS NOT NULL and route_log_guid IS NOT NULL and route_log_guid = ?", new String[]{String.valueOf(route_log_id)},
                null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Maps a stop GUID to its stop_id, the key that route mappings use. Returns null when no stop
     * has the GUID.
     */
    public synchronized String getStopIDByGuid(String guid) throws SQLException {
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_STOPS, null,
                "patrol_stop_guid= ?", new String[]{String.valueOf(guid)},
                null, null, null, null);
        this.mCursor = mCursor;
        String stop_id = null;
        if (mCursor != null) {

            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                stop_id = mCursor.getString(mCursor.getColumnIndex("stop_id"));
            }
        }
        mCursor.close();
        return stop_id;
    }

    /**
     * Returns version_number as text, or null if the route is not stored.
     */
    public synchronized String getRouteVersionByRouteId(String route_id) throws SQLException {
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_ROUTES, null,
                "route_id= ?", new String[]{String.valueOf(route_id)},
                null, null, null, null);
        this.mCursor = mCursor;
        String version_no = null;
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                version_no = mCursor.getString(mCursor.getColumnIndex("version_number"));
            }
        }
        mCursor.close();
        return version_no;
    }

    public synchronized Cursor getUnSyncRouteLogs() throws SQLException {
        // Selects logs whose sync flag is "no" and whose status is not 'Inprocess'. A log with
        // NULL log_status is left out as well, because NULL != 'Inprocess' is not true in SQL.
        Cursor mCursor = this.database.query(true, ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS, null,
                "log_sync_staus= '" + "no" + "' and " + "log_status" + " != 'Inprocess'", null,
                null, null, null, null);
        this.mCursor = mCursor;
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    //clear tables
    public synchronized void clearPatrolRoute() {
        // Empties the routes table only; the mapping, log and swipe tables each have their own
        // clear method.
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_ROUTES,
                null, null);
    }

    public synchronized void clearPatrolRouteLogs() {
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_ROUTE_LOGS,
                null, null);
    }

    public synchronized void clearPatrolRouteMappings() {
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_ROUTES_STOPS_MAPPING,
                null, null);
    }

    public synchronized void clearPatrolSwipes() {
        this.database.delete(ACPatrolDBHelper.TABLE_PATROL_STOP_SWIPES,
                null, null);
    }
}
