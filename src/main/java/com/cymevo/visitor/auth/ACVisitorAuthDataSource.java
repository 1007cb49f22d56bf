/*
 * Stores the URIs the logged-in user may use in the permissions table, one row per URI together
 * with the user and community ids, and reads them back. One shared instance, built from the
 * application context, keeps the open database. Its methods are synchronized on that instance, so
 * reads and writes do not interleave. ACVisitorAuthorization clears the table, saves each URI in
 * turn, and later loads the URI list back.
 */
package com.cymevo.visitor.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.db.ACVisitorAuthDBHelper;

import java.util.ArrayList;

/**
 * DAO class for authorization. This class is responsible for storing user authorization
 * information on the device. 
 *
 */

public class ACVisitorAuthDataSource {

	private static ACVisitorAuthDataSource mInstance;
    
	private SQLiteDatabase database;
	private ACVisitorAuthDBHelper dbHelper;
	
	/**
	 * Reads go by position: 1 is comm_id and 2 is uri.
	 */
	private String[] allColumns = { "user_id",
			"comm_id",
			"uri"};
	
	private ACVisitorAuthDataSource(Context context) {
		dbHelper = ACVisitorAuthDBHelper.getInstance(context);
		database = dbHelper.getDB();
	}

	/**
	 * Uses the application context so that the long-lived shared instance does not hold a
	 * shorter-lived Context.
	 */
	public synchronized static ACVisitorAuthDataSource getInstanceDatasource(
			Context context) {
		if (mInstance == null) {
			mInstance = new ACVisitorAuthDataSource(
					context.getApplicationContext());
		}
		return mInstance;
	}
	
	synchronized long savePermissions(String userID, String commID, String uri) {
		// We do not clear permissions as it is done in ACVisitorAuthorization before calling this 
		ContentValues entryValues = new ContentValues();
		entryValues.put("user_id", userID);
		entryValues.put("comm_id", commID);
		entryValues.put("uri", uri);

		return database.insert("permissions", null,
				entryValues);
	}
	
	/**
	 * Sets uri on each row that matches both ids and leaves all other rows as they are.
	 */
	public synchronized void refreshUris(String userID, String commID, String uri){
		ContentValues values = new ContentValues();
		values.put("uri", uri);
		database.update("permissions", values, "user_id= ? and comm_id= ?", new String[]{String.valueOf(userID), String.valueOf(commID)});
	}
	
	/**
	 * Deletes every row of the permissions table.
	 */
	synchronized void clearPermissionUris(String userID, String commID) {
		database.delete("permissions", null,
				null);
	}
	
	/**
	 * Returns the uri of every row in query order; an empty table gives an empty list.
	 */
	public synchronized ArrayList<String> getPermissions(String userID, String commID){
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = database.query("permissions", allColumns, null, null, null, null, null, null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false){
				list.add(cursor.getString(2));
				cursor.moveToNext();
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		return list;
	}
	/**
	 * Takes comm_id from the first row, and returns null when the table is empty or that value is
	 * null.
	 */
	public synchronized String getCommId(){
		String commId = null;
		Cursor cursor = database.query("permissions", allColumns, null, null, null, null, null, null);
		if(cursor!=null && cursor.getCount()>0){
			cursor.moveToFirst();
			if(!cursor.isNull(1)){
				commId= cursor.getString(1);
			}
				
		}
		if(cursor!=null){
			cursor.close();
		}
		return commId;
	}
	
}
