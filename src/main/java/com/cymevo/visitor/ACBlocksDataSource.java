package com.cymevo.visitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACCommunityDBHelper;

/**
 * Singleton data source for the blocks table. Every public method is synchronized on the one
 * instance, so calls from different threads run one at a time over the shared database handle and
 * the shared mCursor field.
 */
public class ACBlocksDataSource  {

	// Here we are using database and our database helper class.
	private SQLiteDatabase database = null;
	private ACCommunityDBHelper dbHelper;
	Cursor mCursor;
	private static final String TAG = "ACBlocksDataSource";
	private static ACBlocksDataSource mInstance;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	private ACBlocksDataSource(Context context) {
		// Get the singleton DB helper and its database
		dbHelper = ACCommunityDBHelper.getInstance(context);
		database = dbHelper.getDB();
	}

	/**
	 * Get singleton Instance
	 * 
	 * @param context
	 * @return Singleton instance
	 */
	public synchronized static ACBlocksDataSource getInstanceDataSource(Context context) {
		if (mInstance == null) {
			// Holds the application context, so the singleton never keeps the first caller's
			// Activity alive.
			mInstance = new ACBlocksDataSource(context.getApplicationContext());
			
		}
		return mInstance;
	}
	
	/**
	 * Insert values into the database table <code>blocks</code>.
	 * 
	 * @return row id of the inserted row, -1 if ignored, 0 if a constraint was violated.
	 */
	public synchronized long insertBlock(String blockId,String blockName) {

		// Starts at 0, so a caught constraint exception returns 0. With CONFLICT_IGNORE, a
		// duplicate that is skipped returns -1 instead.
		long rowid = 0;

		ContentValues initialValues = new ContentValues();
		initialValues.put("block_id",
				blockId);
		initialValues.put("block_name",
				blockName);
		
		try {
			rowid = database.insertWithOnConflict("blocks", null,
					initialValues, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLiteConstraintException e) {
			Log.w(TAG,
					"Constraint violated. Block already exists in table");
		}

		return rowid;
	}
	
	public synchronized boolean checkBlock(String blockId) {
		
		String blockQuery = "SELECT * FROM blocks WHERE block_id= ?;";
		mCursor = database.rawQuery(blockQuery, new String[] { String.valueOf(blockId) });
		// Only the row count is read, so the cursor is closed before either return.
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.close();
			return true;
		} else {
			mCursor.close();
			return false;
		}
	}

	/**
	 * Get all rows from the database table <code>blocks</code>.
	 * 
	 * @return Cursor on success else null
	 */
	public synchronized Cursor getBlocks() {
		String[] blockTableCols = { "block_id",
				"block_name" };
		
		mCursor = database.query("blocks",
				blockTableCols, null, null, null, null,
				"block_name ASC");
		
		if (mCursor != null) {
			// The cursor stays open on the first row and the caller owns it. A later call replaces
			// mCursor, but the caller's reference still points to this one.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	
	/**
	 * @param block_id
	 * @return Cursor for the choosen block
	 * @throws SQLException if queries fail
	 */
	public synchronized Cursor getBlock(String block_id) throws SQLException {
		// Create query from parameters.
		String[] blockTableCols = { "block_id",
				"block_name" };
		
		// Distinct query, so duplicate block_id rows come back as one.
		mCursor = database.query(true, "blocks",
				blockTableCols, "block_id= ?",
				new String[] { String.valueOf(block_id) }, null, null, null, null);
		
		if (mCursor != null) { // If found
			mCursor.moveToFirst();
		}

		// Return cursor, may be null.
		return mCursor;
	}	
	
	
	
	
	/**
	 * Deletes all rows from the database table
	 */
	public synchronized void clear_blocks_table() {

		database.delete("blocks", null, null);
	}
	
}
