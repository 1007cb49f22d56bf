/*
 * Opens and versions the local SQLite file Community.db, which holds blocks, units, maintenance
 * and service staff, vehicles, members, unit-member links, service staff unit links and sync times
 * for each datatype. One helper is kept in a static field: getInstance creates it with the
 * application context, and getDB lazily opens one writable database, caches it in another static
 * field and hands it to every caller. Opening that database makes the framework call onCreate for
 * a new file, which builds every table in its current shape, or onUpgrade for an older file, which
 * applies the version steps in order.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.cymevo.visitor.AutoSyncWorker;

/**
 * This is a helper class to manage database creation and version management.
 * It provides methods to handle open and close of any database that will exist within your app.
 */
public class
ACCommunityDBHelper extends SQLiteOpenHelper {

	/** Constants for log categories */
	private static final String TAG = "ACCommunityDBHelper";

	/** Instance variables */
	private static SQLiteDatabase database;
	/**
	 * Single helper returned by getInstance, created on the first call and kept from then on.
	 */
	private static ACCommunityDBHelper mInstance = null;
	/**
	 * Application context taken from getInstance; onUpgrade needs it to reach WorkManager in step
	 * 11.
	 */
	public Context mContext;


	/** Constants related to database and tables */
	private static final String DATABASE_NAME = "Community.db";
	/**
	 * Raising this makes the next open run onUpgrade from the stored version. Each new version
	 * needs its own case there, and onCreate must build the same final shape.
	 */
	private static final int DATABASE_VERSION = 11;
	public static final String TABLE_MEMBER = "member";
	public static final String TABLE_BLOCKS = "blocks";
	public static final String TABLE_VEHICLES = "vehicles";
	public static final String TABLE_RU_MEMBER = "ru_member";
	public static final String TABLE_UNITS = "units";
	public static final String TABLE_STAFF = "Maintanence_Staff";
	public static final String TABLE_SERVICE_STAFF = "service_staff";
	public static final String TABLE_SYNC_STATE = "sync_state";
	public static final String TABLE_SERVICE_STAFF_RU = "service_staff_ru";

	/** Common Columns */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MOBILE_NUMBER = "mobile_number";
	public static final String COLUMN_PHONE_NUMBER = "phone_number";

	/** Maintenance Staff Columns */
	public static final String COLUMN_STAFF_USERID = "staff_user_id";
	public static final String COLUMN_STAFF_ID = "staff_id";
	public static final String COLUMN_STAFF_NAME = "staff_name";
	public static final String COLUMN_STAFF_ROLE = "staff_role";
	public static final String COLUMN_STAFF_UNIQUE_ID = "staff_unique_id";
	public static final String COLUMN_STAFF_EMAIL = "staff_email";
	public static final String COLUMN_STAFF_PHNO = "staff_phno";

	/** Service Staff Columns */
	public static final String COLUMN_SERVICE_STAFF_ID = "staff_id";
	public static final String COLUMN_SERVICE_STAFF_NAME = "staff_name";
	public static final String COLUMN_SERVICE_STAFF_ALIAS_NAME = "staff_alias_name";
	public static final String COLUMN_SERVICE_STAFF_ROLE = "staff_role";
	public static final String COLUMN_SERVICE_STAFF_CONT_NUMBER = "contact_number";
	public static final String COLUMN_SERVICE_STAFF_ID_CARD_NUM = "id_card_num";
	public static final String COLUMN_SERVICE_STAFF_GENDER = "gender";
	public static final String COLUMN_SERVICE_STAFF_STATUS = "status";
	public static final String COLUMN_SERVICE_STAFF_START_DATE = "start_date";
	public static final String COLUMN_SERVICE_STAFF_END_DATE = "end_date";
	public static final String COLUMN_SERVICE_STAFF_RU_NAME = "ru_name";
	public static final String COLUMN_SERVICE_STAFF_RU_ID = "ru_id";
	public static final String COLUMN_VACC_DOSE_COUNT = "vacc_dose_count";

	/** Units Columns */
	public static final String COLUMN_UNIT_ID = "ru_id";
	public static final String COLUMN_UNIT_NUMBER = "ru_number";
	public static final String COLUMN_BLOCK_ID = "block_id";
	public static final String COLUMN_INTERCOM = "intercom";
	public static final String COLUMN_QUARANTINE_START_DATE = "quarantine_start_date";
	public static final String COLUMN_QUARANTINE_END_DATE = "quarantine_end_date";

	/** Blocks Columns */
	public static final String COLUMN_BLOCK_NAME = "block_name";

	/** Ru_member Columns */
	public static final String COLUMN_RUID = "ru_id";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_RES_STATUS = "resident_status";
	public static final String COLUMN_REL_TYPE = "relationship_type";

	/** Member Columns */
	public static final String COLUMN_FULL_NAME = "full_name";
	public static final String COLUMN_PROFILE_IMG = "profile_image";
	public static final String COLUMN_PROFILE_IMG_FULL_PATH = "profile_image_full_path";
	public static final String COLUMN_LAST_UPDATED_ON = "last_updated_on";
	public static final String COLUMN_ALT_CONT_NUM = "alt_cont_num";
	public static final String COLUMN_ALT_CONT_NUM_ONE = "alt_cont_num_one";
	public static final String COLUMN_ALT_CONT_NUM_TWO = "alt_cont_num_two";
	public static final String COLUMN_MEMBER_PIN_NUMBER = "pin_number";
	/** Sync State Columns */
	public static final String COLUMN_DATA_TYPE = "datatype";
	public static final String COLUMN_LOCAL_TIME = "local_time";
	public static final String COLUMN_SYNC_TIME = "sync_time";

	/** Vehicles Columns */
	public static final String COLUMN_VEHICLE_ID = "vehicle_id";
	public static final String COLUMN_VEHICLE_NUMBER = "vehicle_number";
	public static final String COLUMN_VEHICLE_MODEL = "vehicle_model";
	public static final String COLUMN_VEHICLE_BRAND = "vehicle_brand";
	public static final String COLUMN_STICKER_NUMBER = "sticker_number";
	public static final String COLUMN_PARK_LOT_NUM = "parking_lot_num";

    /** Table creation statements */
	private static final String BLOCKS_TABLE="create table IF NOT EXISTS "+
			TABLE_BLOCKS+
			" ( "+
			COLUMN_BLOCK_ID+ " TEXT PRIMARY KEY," +
			COLUMN_BLOCK_NAME +" TEXT not null); ";


	/**
	 * The quarantine columns default to '', so inserts that leave them out store empty strings
	 * rather than null.
	 */
	private static final String UNITS_TABLE="create table IF NOT EXISTS "+
			TABLE_UNITS+
			" ( "+
			COLUMN_UNIT_ID +" TEXT not null PRIMARY KEY ," +
			COLUMN_UNIT_NUMBER + " TEXT not null," +
			COLUMN_BLOCK_ID +" TEXT FOREIGNKEY REFERENCES "+TABLE_BLOCKS+" ("+ COLUMN_BLOCK_ID +"), "+
			COLUMN_INTERCOM +" TEXT , "+
			COLUMN_QUARANTINE_START_DATE + " Text DEFAULT '', " +
			COLUMN_QUARANTINE_END_DATE + " Text DEFAULT ''" +
			");";


	/**
	 * Unlike most statements here, the staff statements have no IF NOT EXISTS, so running one
	 * while the table exists makes execSQL throw an SQLiteException.
	 */
	public static final String STAFF_TABLE = "create table "+TABLE_STAFF+" ( "+
			COLUMN_STAFF_USERID+" TEXT PRIMARY KEY, "+
			COLUMN_STAFF_NAME+" TEXT , "+
			COLUMN_STAFF_ROLE+" TEXT ," +
			COLUMN_STAFF_EMAIL+" TEXT,"+
			COLUMN_STAFF_PHNO+" TEXT, "+
			COLUMN_STATUS+" TEXT, "+
			COLUMN_PROFILE_IMG+" TEXT, "+
			COLUMN_PROFILE_IMG_FULL_PATH+" TEXT, "+
			COLUMN_STAFF_ID +" TEXT," +
			COLUMN_STAFF_UNIQUE_ID + " TEXT );";

	/**
	 * The staff shape onCreate builds; for older staff tables, steps 7, 8 and 11 add its later
	 * columns.
	 */
	public static final String STAFF_TABLE_CREATE_V2 = "create table "+TABLE_STAFF+" ( "+
			COLUMN_STAFF_USERID+" TEXT PRIMARY KEY, "+
			COLUMN_STAFF_NAME+" TEXT , "+
			COLUMN_STAFF_ROLE+" TEXT ," +
			COLUMN_STAFF_EMAIL+" TEXT,"+
			COLUMN_STAFF_PHNO+" TEXT, "+
			COLUMN_STATUS+" TEXT, "+
			COLUMN_PROFILE_IMG+" TEXT, "+
			COLUMN_PROFILE_IMG_FULL_PATH+" TEXT, "+
			COLUMN_STAFF_ID +" TEXT," +
			COLUMN_STAFF_UNIQUE_ID + " TEXT, " +
			COLUMN_VACC_DOSE_COUNT + " TEXT );";


	/**
	 * Each vehicle row points to a unit through ru_id.
	 */
	private static final String VEHICLE_TABLE_CREATE="create table IF NOT EXISTS "+
			TABLE_VEHICLES+
			"( "+
			COLUMN_VEHICLE_ID+" text primary key, "+
			COLUMN_VEHICLE_NUMBER +" text, "+
			COLUMN_VEHICLE_MODEL+" text, "+
			COLUMN_VEHICLE_BRAND+" text, "+
			COLUMN_STICKER_NUMBER+" text, "+
			COLUMN_UNIT_ID+" text foreignkey references  "+TABLE_UNITS+" ("+COLUMN_UNIT_ID+" ),"+
			COLUMN_PARK_LOT_NUM+" text "+
			");";


	private static final String MEMBER_TABLE_CREATE= "create table IF NOT EXISTS "+
			TABLE_MEMBER+
			" ( "+
			COLUMN_USER_ID+" text primary key , "+
			COLUMN_FULL_NAME+" text, "+
			COLUMN_PROFILE_IMG+" text, "+
			COLUMN_LAST_UPDATED_ON+" text, "+
			COLUMN_MOBILE_NUMBER+" text, "+
			COLUMN_ALT_CONT_NUM+" text, "+
			COLUMN_ALT_CONT_NUM_ONE + " text, " +
			COLUMN_ALT_CONT_NUM_TWO + " text, " +
			COLUMN_PROFILE_IMG_FULL_PATH + " text, " +
			COLUMN_MEMBER_PIN_NUMBER + " text " + ");";


	/**
	 * Has no primary key, so the table itself does not stop the same user and unit from being
	 * stored twice; resident_status is its only integer column.
	 */
	private static final String RU_MEMBER_TABLE_CREATE= " create table IF NOT EXISTS "+
			TABLE_RU_MEMBER+
			" (status text,"+
			" "+COLUMN_USER_ID+
			" text foreignkey references "+TABLE_MEMBER+" ( "+COLUMN_USER_ID+"),"+
			COLUMN_RUID +
			" text foreignkey references "+TABLE_UNITS+" ( "+COLUMN_RUID +" ), "+
			COLUMN_RES_STATUS+
			" integer ,"+
			COLUMN_REL_TYPE+
			" text);";

	/**
	 * Has no key; onUpgrade deletes the rows for a datatype whose table gained columns, which
	 * removes the times recorded for it.
	 */
	private static final String  SYNC_STATE_TABLE_CREATE=" create table IF NOT EXISTS "+
			TABLE_SYNC_STATE+" ( "+
			COLUMN_DATA_TYPE+
			" text, "+
			COLUMN_LOCAL_TIME+
			" text, "+
			COLUMN_SYNC_TIME+
			" text );";



	/**
	 * First service_staff shape, created by upgrade step 6; steps 7, 8 and 11 then add
	 * id_card_num, staff_unique_id and vacc_dose_count, which gives the columns of V3.
	 */
	private static final String SERVICE_STAFF_TABLE_CREATE = "create table IF NOT EXISTS "+
            TABLE_SERVICE_STAFF+
            " ( "+
            COLUMN_SERVICE_STAFF_ID+
            " text primary key , "+
            COLUMN_SERVICE_STAFF_NAME+
            " text, "+
            COLUMN_SERVICE_STAFF_ALIAS_NAME+
            " text, "+
            COLUMN_SERVICE_STAFF_CONT_NUMBER+
            " text, "+
            COLUMN_STATUS+
            " text, "+
            COLUMN_SERVICE_STAFF_ROLE+
            " text, "+
            COLUMN_SERVICE_STAFF_GENDER+
            " text, "+
            COLUMN_LAST_UPDATED_ON+
            " text, "+
            COLUMN_PROFILE_IMG_FULL_PATH+
            " text, "+
            COLUMN_PROFILE_IMG+
            " text );";

	/**
	 * V1 plus id_card_num and staff_unique_id, the columns an upgraded table has after step 8.
	 */
	private static final String SERVICE_STAFF_TABLE_CREATE_V2 = "create table IF NOT EXISTS "+
			TABLE_SERVICE_STAFF+
			" ( "+
			COLUMN_SERVICE_STAFF_ID+
			" text primary key , "+
			COLUMN_SERVICE_STAFF_NAME+
			" text, "+
			COLUMN_SERVICE_STAFF_ALIAS_NAME+
			" text, "+
			COLUMN_SERVICE_STAFF_CONT_NUMBER+
			" text, "+
			COLUMN_STATUS+
			" text, "+
			COLUMN_SERVICE_STAFF_ROLE+
			" text, "+
			COLUMN_SERVICE_STAFF_GENDER+
			" text, "+
			COLUMN_LAST_UPDATED_ON+
			" text, "+
			COLUMN_PROFILE_IMG_FULL_PATH+
			" text, "+
			COLUMN_PROFILE_IMG+ " text, "+
			COLUMN_SERVICE_STAFF_ID_CARD_NUM + " text, " +
			COLUMN_STAFF_UNIQUE_ID + " text );";

	/**
	 * Full current shape, the one onCreate uses.
	 */
	private static final String SERVICE_STAFF_TABLE_CREATE_V3 = "create table IF NOT EXISTS "+
			TABLE_SERVICE_STAFF+
			" ( "+
			COLUMN_SERVICE_STAFF_ID+
			" text primary key , "+
			COLUMN_SERVICE_STAFF_NAME+
			" text, "+
			COLUMN_SERVICE_STAFF_ALIAS_NAME+
			" text, "+
			COLUMN_SERVICE_STAFF_CONT_NUMBER+
			" text, "+
			COLUMN_STATUS+
			" text, "+
			COLUMN_SERVICE_STAFF_ROLE+
			" text, "+
			COLUMN_SERVICE_STAFF_GENDER+
			" text, "+
			COLUMN_LAST_UPDATED_ON+
			" text, "+
			COLUMN_PROFILE_IMG_FULL_PATH+
			" text, "+
			COLUMN_PROFILE_IMG+ " text, "+
			COLUMN_SERVICE_STAFF_ID_CARD_NUM + " text, " +
			COLUMN_STAFF_UNIQUE_ID + " text, " +
			COLUMN_VACC_DOSE_COUNT + " text );";

	/**
	 * Links service staff to units with start and end dates; it has no primary key.
	 */
	private static final String SERVICE_STAFF_RU_TABLE_CREATE = "create table IF NOT EXISTS "+
			TABLE_SERVICE_STAFF_RU +
			" ( "+
			COLUMN_SERVICE_STAFF_ID + " text, " +
			COLUMN_SERVICE_STAFF_RU_ID + " text, " +
			COLUMN_SERVICE_STAFF_RU_NAME + " text, " +
			COLUMN_SERVICE_STAFF_START_DATE + " text, "+
			COLUMN_SERVICE_STAFF_END_DATE +" text, "+
			COLUMN_LAST_UPDATED_ON+" text);";


	/**
	 * Private, so instances come only from getInstance.
	 */
	private ACCommunityDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext=context;
	}


	/**
	 * Synchronized so two threads cannot each create a helper; once mInstance is set, the context
	 * passed on later calls is ignored.
	 */
	public static synchronized ACCommunityDBHelper getInstance(Context context){

		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if(mInstance==null){
			mInstance = new ACCommunityDBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Creating different tables in database.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database file is new, so every table is built directly in its version
		// 11 shape and onUpgrade is not called.
		database.execSQL(BLOCKS_TABLE);
		database.execSQL(UNITS_TABLE);
		database.execSQL(STAFF_TABLE_CREATE_V2);
		database.execSQL(VEHICLE_TABLE_CREATE);
		database.execSQL(MEMBER_TABLE_CREATE);
		database.execSQL(RU_MEMBER_TABLE_CREATE);
		database.execSQL(SYNC_STATE_TABLE_CREATE);
		database.execSQL(SERVICE_STAFF_TABLE_CREATE_V3);
		database.execSQL(SERVICE_STAFF_RU_TABLE_CREATE);
	}

	/**
	 *  Applies the schema changes of each version between the old and the new one.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG,"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		// Applies each version step from oldVersion + 1 through newVersion in order. For example,
		// going from 8 to 11 runs steps 9, 10 and 11, which add the pin column, the two quarantine
		// columns and then the vaccination columns.
		for(int version = oldVersion + 1; version <= newVersion; version++) {
			switch(version){
				// The first of versions 2, 3 and 4 reached drops the listed tables and rebuilds every
				// table in its current shape through onCreate, so no later step runs, and the rows
				// in those tables are lost.
				case 2:
				case 3:
				case 4:
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKS);
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_UNITS);
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_STAFF);
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBER);
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_RU_MEMBER);
					database.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC_STATE);
					onCreate(database);
					return;
				case 5:
					// ALTER TABLE with DEFAULT '' fills the new column with empty strings in
					// existing rows, and the member row is then removed from sync_state.
					database.execSQL("ALTER TABLE "+TABLE_MEMBER+" ADD COLUMN "+ COLUMN_PROFILE_IMG_FULL_PATH +" text DEFAULT ''");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'member'");
					break;
				case 6:
					// IF NOT EXISTS turns these into no-ops when the tables already exist; the
					// first shape is created here because later steps add the remaining columns.
					database.execSQL(SERVICE_STAFF_TABLE_CREATE);
					database.execSQL(SERVICE_STAFF_RU_TABLE_CREATE);
					break;
				case 7:
					// Adds the ID card column to service staff and three columns to maintenance
					// staff, clearing the sync_state row of each datatype whose table changed.
					database.execSQL("ALTER TABLE "+TABLE_SERVICE_STAFF+" ADD COLUMN "+ COLUMN_SERVICE_STAFF_ID_CARD_NUM +" text DEFAULT ''");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'service_staff'");
					database.execSQL("ALTER TABLE "+TABLE_STAFF+" ADD COLUMN "+ COLUMN_PROFILE_IMG +" text DEFAULT ''");
					database.execSQL("ALTER TABLE "+TABLE_STAFF+" ADD COLUMN "+ COLUMN_PROFILE_IMG_FULL_PATH +" text DEFAULT ''");
					database.execSQL("ALTER TABLE "+TABLE_STAFF+" ADD COLUMN "+ COLUMN_STAFF_ID +" text DEFAULT ''");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'maintenance_staff'");
					break;
				case 8:
					// Adds staff_unique_id to both staff tables; the deletes match by exact
					// datatype value and leave other datatypes' rows alone.
					database.execSQL("ALTER TABLE "+TABLE_STAFF+" ADD COLUMN "+ COLUMN_STAFF_UNIQUE_ID +" text DEFAULT ''");
					database.execSQL("ALTER TABLE "+TABLE_SERVICE_STAFF+" ADD COLUMN "+ COLUMN_STAFF_UNIQUE_ID +" text DEFAULT ''");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'maintenance_staff'");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'service_staff'");
					break;
				case 9:
					// Existing members get an empty pin_number.
					database.execSQL("ALTER TABLE "+TABLE_MEMBER+" ADD COLUMN "+ COLUMN_MEMBER_PIN_NUMBER +" text DEFAULT ''");
					break;
				case 10:
					// Both quarantine columns default to '', the same as in UNITS_TABLE.
					database.execSQL("ALTER TABLE "+TABLE_UNITS+" ADD COLUMN "+ COLUMN_QUARANTINE_START_DATE +" text DEFAULT ''");
					database.execSQL("ALTER TABLE "+TABLE_UNITS+" ADD COLUMN "+ COLUMN_QUARANTINE_END_DATE +" text DEFAULT ''");
					break;
				case 11:
					// Adds the vaccination count to both staff tables and then clears both of
					// their sync rows.
					database.execSQL("ALTER TABLE "+TABLE_STAFF+" ADD COLUMN "+ COLUMN_VACC_DOSE_COUNT +" text DEFAULT ''");
					database.execSQL("ALTER TABLE "+TABLE_SERVICE_STAFF+" ADD COLUMN "+ COLUMN_VACC_DOSE_COUNT +" text DEFAULT ''");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'maintenance_staff'");
					database.execSQL("Delete FROM "+TABLE_SYNC_STATE + " WHERE "+COLUMN_DATA_TYPE+ " = 'service_staff'");

					// Trigger a full sync to refill the cleared staff data
					Data inputData = new Data.Builder()
							.putBoolean("is_manual_sync", true)
							.build();
					// One-time AutoSyncWorker run with is_manual_sync set to true; it is only
					// enqueued here, so it runs after the upgrade on WorkManager's schedule.
					WorkRequest work = new OneTimeWorkRequest.Builder(AutoSyncWorker.class)
							.setInputData(inputData).build();
					WorkManager.getInstance(mContext).enqueue(work);
					break;
			}
		}
	}

	/**
	 * Opens the database on the first call, and getWritableDatabase is what triggers onCreate or
	 * onUpgrade. The result is kept in a static field, so every caller gets the same connection.
	 */
	public synchronized SQLiteDatabase getDB(){
		if(database==null){
			database=mInstance.getWritableDatabase();
		}
		return database;
	}

	/**
	 * Closes the singleton helper and the cached connection when they are set, then runs
	 * Object.finalize.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(mInstance!=null){
			mInstance.close();
		}
		if(database!=null) {
			database.close();
		}
		super.finalize();
	}
}
