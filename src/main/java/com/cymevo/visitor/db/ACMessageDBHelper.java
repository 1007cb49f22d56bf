/*
 * Opens and holds messages.db, a SQLite database with one table of sent messages; each row has an
 * ru_id, the message text, the time it was sent and the security PIN used. Callers get the one
 * shared helper from getInstance and then call getDB, which opens the writable database on first
 * use and caches it in a static field. The first open runs onCreate to build the table.
 * getInstance must be called before getDB, because getDB reads the helper from the static
 * mInstance.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ACMessageDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "ACMessageDBHelper";

    private static ACMessageDBHelper mInstance = null;
    /**
     * Cached writable database that every getDB call returns; it is null until the first call
     * opens it.
     */
    private static SQLiteDatabase mDatabase = null;

    //database properties
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "messages.db";

    public static String TABLE_MESSAGES = "messages";

    /**
     * id is an autoincrement integer key, so SQLite assigns it on insert; the other four columns
     * are text not null, so an insert that omits any of them fails.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_RU_ID = "ru_id";
    public static final String COLUMN_MESSAGE = "message_sent";
    public static final String COLUMN_MESSAGE_SENT_ON = "message_sent_on";
    public static final String COLUMN_SECURITY_PIN_USED = "security_pin_used";

    //create table statements
    private static final String CREATE_TABLE_MESSAGES =
            "create table " + TABLE_MESSAGES
                    + "( "+COLUMN_ID+" integer primary key autoincrement, "
                    +COLUMN_RU_ID+" text not null, "
                    +COLUMN_MESSAGE+" text not null, "
                    +COLUMN_MESSAGE_SENT_ON+" text not null, "
                    +COLUMN_SECURITY_PIN_USED+" text not null"
                    + ");";

    public ACMessageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ACMessageDBHelper getInstance(Context context) {
        if (ACMessageDBHelper.mInstance == null) {
            ACMessageDBHelper.mInstance = new ACMessageDBHelper(context.getApplicationContext());
        }

        return ACMessageDBHelper.mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when messages.db has no schema yet, so the plain create
        // table, without IF NOT EXISTS, never meets an existing table.
        db.execSQL(CREATE_TABLE_MESSAGES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    protected void finalize() throws Throwable {
        if (ACMessageDBHelper.mInstance != null) {
            ACMessageDBHelper.mInstance.close();
        }
        if (ACMessageDBHelper.mDatabase != null) {
            ACMessageDBHelper.mDatabase.close();
        }
        super.finalize();
    }

    public synchronized SQLiteDatabase getDB() {
        if (ACMessageDBHelper.mDatabase == null) {
            ACMessageDBHelper.mDatabase = ACMessageDBHelper.mInstance.getWritableDatabase();
        }
        return ACMessageDBHelper.mDatabase;
    }
}
