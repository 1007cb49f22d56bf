/*
 * Holds the ac_visitor_auth database, whose one permissions table pairs a user_id and comm_id with
 * a uri value. The constructor is private, so the only way to get the helper is getInstance; getDB
 * then opens and caches the writable database. Unlike the other helpers' migrations, an upgrade
 * here drops the table and rebuilds it empty.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ACVisitorAuthDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACDatabase";

    private static ACVisitorAuthDBHelper mInstance = null;
    private static SQLiteDatabase mDatabase = null;

    //database properties
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ac_visitor_auth";

    /**
     * The table has no key or unique constraint, so the same user, comm and uri triple can be
     * inserted repeatedly.
     */
    public static final String TABLE_PERMISSIONS = "permissions";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_COMM_ID = "comm_id";
    public static final String COLUMN_URIS = "uri";

    //create table statements
    private static final String TABLE_CREATE =
            "create table " + TABLE_PERMISSIONS
                    + "( "+COLUMN_USER_ID+" text not null, "
                    +COLUMN_COMM_ID+" text not null, "
                    +COLUMN_URIS + " text not null);";

    private ACVisitorAuthDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ACVisitorAuthDBHelper getInstance(Context context) {
        if (ACVisitorAuthDBHelper.mInstance == null) {
            ACVisitorAuthDBHelper.mInstance = new ACVisitorAuthDBHelper(context.getApplicationContext());
        }

        return ACVisitorAuthDBHelper.mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // Dropping first is required because TABLE_CREATE lacks IF NOT EXISTS and would fail on an
        // existing table; every stored permission is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PERMISSIONS);
        onCreate(db);
    }

    @Override
    protected void finalize() throws Throwable {
        if (ACVisitorAuthDBHelper.mInstance != null) {
            ACVisitorAuthDBHelper.mInstance.close();
        }
        if (ACVisitorAuthDBHelper.mDatabase != null) {
            ACVisitorAuthDBHelper.mDatabase.close();
        }
        super.finalize();
    }

    public synchronized SQLiteDatabase getDB() {
        if (ACVisitorAuthDBHelper.mDatabase == null) {
            // Requires getInstance to have run, since it reads the static mInstance.
            ACVisitorAuthDBHelper.mDatabase = ACVisitorAuthDBHelper.mInstance.getWritableDatabase();
        }
        return ACVisitorAuthDBHelper.mDatabase;
    }
}
