/*
 * Stores and reads sent messages in the messages table of the database that ACMessageDBHelper
 * provides. A single shared instance is built from the application context through
 * getInstanceDataSource. Inserts skip conflicting rows, and reads return an open cursor already on
 * its first row, which the caller must close.
 */
package com.cymevo.visitor.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACMessageDBHelper;

public class ACMessageDataSource {
    private static final String TAG = "ACMessageDataSource";
    /**
     * Created lazily by getInstanceDataSource and shared by all callers after that.
     */
    private static ACMessageDataSource mInstance = null;
    Cursor mCursor;
    private ACMessageDBHelper dbHelper;
    private SQLiteDatabase database = null;

    public ACMessageDataSource(Context mcontext) {
        dbHelper = ACMessageDBHelper.getInstance(mcontext);
        database = dbHelper.getDB();
    }

    public static synchronized ACMessageDataSource getInstanceDataSource(Context mcontext) {
        if (mInstance == null) {
            // The application context is used so the shared instance does not keep the calling
            // activity alive.
            mInstance = new ACMessageDataSource(mcontext.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Returns the new row id; with CONFLICT_IGNORE a conflicting row is skipped and SQLite reports
     * -1, while 0 is returned if a constraint exception still escapes.
     */
    public synchronized long insertMessage(Message msgObj) {
        long insert_status = 0;
        ContentValues cv = new ContentValues();
        cv.put("ru_id", msgObj.getRu_id());
        cv.put("message_sent", msgObj.getMessage_sent());
        cv.put("security_pin_used", msgObj.getPin_used());
        cv.put("message_sent_on", msgObj.getMessage_sent_on());
        try {
            insert_status = database.insertWithOnConflict(ACMessageDBHelper.TABLE_MESSAGES, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Constraint violated. Message already exists in table");
        }
        return insert_status;
    }

    /**
     * Returns distinct unit-id and message-text pairs for one PIN, newest first by
     * datetime(message_sent_on); values SQLite can't parse as a time become NULL and sort last in
     * descending order. The shared mCursor field is replaced on each call, which is why the method
     * is synchronized.
     */
    public synchronized Cursor getMessagesByPIN(String pin) {
        // The PIN is bound as an argument; a missing PIN matches no rows
        mCursor = database.query(true, ACMessageDBHelper.TABLE_MESSAGES, new String[]{"ru_id","message_sent"},
                pin != null ? "security_pin_used = ?" : "security_pin_used = NULL",
                pin != null ? new String[]{pin} : null, null, null, "datetime(message_sent_on) DESC", null);
        if (mCursor != null) {
            // Positioned on the first row so callers can read at once; for an empty result the
            // cursor is already after the last row.
            mCursor.moveToFirst();
        }
        return mCursor;
    }
}
