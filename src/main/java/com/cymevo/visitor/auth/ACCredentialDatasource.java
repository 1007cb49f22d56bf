/*
 * Keeps a stored login record (user id, password and security PIN) in the credentials table of a
 * local SQLite database and reads it back. One shared instance is created on first request and
 * keeps the open database for later calls. saveCredentials empties the table before it inserts,
 * and getCredentials and getSecurityPin read only the first row. createAlternatePIN inserts
 * without clearing, and the PIN lookups scan every row.
 */
package com.cymevo.visitor.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.db.ACCredDBHelper;

import java.util.ArrayList;

public class ACCredentialDatasource {

	private static ACCredentialDatasource dataSource;
    
	private SQLiteDatabase database;
	private ACCredDBHelper dbHelper;
	
	private static final String DATABASE_NAME = "ac_cred.db";

	/**
	 * Order matters, because reads go by position: 0 is user_id, 1 is password and 2 is
	 * security_pin.
	 */
	private String[] allColumns = { "user_id",
			"password",
			"security_pin" };
	
	private ACCredentialDatasource(Context context) {
		dbHelper = ACCredDBHelper.getInstance(context, DATABASE_NAME);
		database = dbHelper.getDB();
	}

	/**
	 * Synchronized so that two first callers at once cannot build two instances; on later calls
	 * the Context argument is not used.
	 */
	public synchronized static ACCredentialDatasource getInstanceDataSource(
			Context context) {
		if (dataSource == null) {
			dataSource = new ACCredentialDatasource(context);
		}
		return dataSource;
	}
	
	public long saveCredentials(String userID, String password, String securityPin) {
		// Clearing first leaves a single row, so the first-row reads return this entry and not an
		// older one.
		clearCredentials();
		ContentValues entryValues = new ContentValues();
		entryValues.put("user_id", userID);
		entryValues.put("password", password);
		entryValues.put("security_pin", securityPin);
		
		return database.insert("credentials", null,
				entryValues);
	}
	
	void clearCredentials() {
		database.delete("credentials", null,
				null);
	}
	
	LoginCredentials getCredentials() {
		Cursor cursor = database.query("credentials", allColumns, null, null, null, null, null, null);

		// Null tells callers such as hasCachedCredentials that nothing is stored.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		String userID = cursor.getString(0);
		String password = cursor.getString(1);
		LoginCredentials result = new LoginCredentials();
		result.setUserID(userID);
		result.setPassword(password);
		cursor.close();
		return result;
	}
	public String getSecurityPin() {
		Cursor cursor = database.query("credentials", allColumns, null, null, null, null, null, null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		
		cursor.moveToFirst();
		String securitypin = cursor.getString(2);

		cursor.close();
		return securitypin;
	}

	/**
	 * Returns the number of rows changed, or 0 when no row matches both the user id and the
	 * password.
	 */
	public int setSecurityPin(String userID, String password,String securitypin ){
		ContentValues entryValues = new ContentValues();
		entryValues.put("security_pin", securitypin);

		return database.update("credentials", entryValues,
				"user_id = ? and password = ?", new String[]{userID, password});
	}
	/**
	 * Unlike saveCredentials, this adds a row without clearing, so the table can then hold several
	 * rows.
	 */
	public long createAlternatePIN(String user_id, String password,String txtveripin){
		ContentValues values = new ContentValues();
		values.put("user_id",user_id);
		values.put("password",password);
		values.put("security_pin",txtveripin);
		return database.insert("credentials", null,values);
	}
	/**
	 * Returns how many rows carry this PIN: 0 means no match, and more than 1 is possible after
	 * createAlternatePIN.
	 */
	public int verifyPIN(String unlockPin){
		int count=0;
		Cursor cursor = database.rawQuery("SELECT * FROM credentials WHERE security_pin= ?", new String[]{String.valueOf(unlockPin)});
		count=cursor.getCount();
		cursor.close();
		return count;
	}
	/**
	 * Collects the PIN of every row in query order.
	 */
	public ArrayList<String> getAllSecurityPins(){
		Cursor cursor=database.query("credentials", new String[]{"security_pin"}, null, null, null, null, null, null);
		cursor.moveToFirst();
		ArrayList<String> array = new ArrayList<String>();
		if (cursor != null && cursor.getCount() > 0)
		{ 
			while (cursor.isAfterLast() == false)
			{
				array.add(cursor.getString(0));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return array;
	}
}
