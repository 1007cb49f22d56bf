package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * This is a helper class to manage database creation and version management.
 * It provides methods to handle open and close of any database that will exist within your app.
 */
public class ACCredDBHelper extends SQLiteOpenHelper {

	/** Constants for log categories */
	private static final String TAG = "ACDatabase";

	/** Instance variables */
	private static SQLiteDatabase database;
	private static ACCredDBHelper mInstance = null;

	/** Constants related to database and tables */
	private static final int DATABASE_VERSION = 4;
	public static final String TABLE_CREDENTIALS = "credentials";

	/** Credentials Columns */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_PASSWORD = "password";
	public static final String COLUMN_SECURITY_PIN = "security_pin";

	// Table creation sql statements
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_CREDENTIALS + "( "
			+ COLUMN_ID + " integer primary key autoincrement, "
			+ COLUMN_USER_ID + " text not null, "
			+ COLUMN_PASSWORD + " text not null, "
			+ COLUMN_SECURITY_PIN + " text not null);";


	/**
	 * The database file is named after userId, so each user id has its own file.
	 */
	private ACCredDBHelper(Context context, String userId) {
		super(context, userId, null, DATABASE_VERSION);
	}


	/**
	 * Only the first call creates the helper. A later call with another userId still returns the
	 * database of the first userId.
	 */
	public static synchronized ACCredDBHelper getInstance(Context context, String userId){

		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if(mInstance == null){
			mInstance = new ACCredDBHelper(context.getApplicationContext(), userId);
		}
		return mInstance;
	}

	/**
	 * Opens the writable database once and caches it statically; getInstance must have run first.
	 */
	public synchronized SQLiteDatabase getDB(){
		if(database == null){
			database = mInstance.getWritableDatabase();
		}
		return database;
	}

	/**
	 * Creating different tables in database.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 *  Deletes the old picture folders, then drops and recreates the credentials table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
						  int newVersion) {
		// Any version change first deletes the files directly inside two picture folders on shared
		// storage, then the folders. A subfolder with content is left, and then its parent stays
		// too.
		File imgPath = new File(
				Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES), "CymeVo_GateKeeper_Pictures");
		if(imgPath.exists()) {
			File[] picfiles = imgPath.listFiles();
			if(picfiles!=null) {
				for (File path : picfiles) {
					path.delete();
				}
			}
			imgPath.delete();
		}
		File cymevoPath = new File(
				Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES), "Cymevo_pictures");

		if(cymevoPath.exists()){
			File[] pfiles = cymevoPath.listFiles();
			if(pfiles!=null) {
				for (File path : pfiles) {
					path.delete();
				}
			}
			cymevoPath.delete();
		}
		Log.w(TAG,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// Credentials are dropped, not migrated, so the table is empty after any upgrade.
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_CREDENTIALS);
		onCreate(database);
	}

	@Override
	public void finalize() throws Throwable {
		if(mInstance!=null){
			mInstance.close();
		}
		if(database!=null) {
			database.close();
		}
		super.finalize();
	}
}
