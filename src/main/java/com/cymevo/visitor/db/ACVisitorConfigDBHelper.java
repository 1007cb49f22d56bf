/*
 * Manages one SQLite database holding a single table of per-community visitor form settings: which
 * fields to ask for, which details to print on a pass, and several feature switches. Callers
 * obtain the process-wide helper through getInstance, then call getDb, which opens one writable
 * connection on first use and hands the same connection to every later caller. A fresh install
 * gets the full current schema from onCreate, while an existing database is brought forward by
 * onUpgrade, which replays each version step from the stored version up to DATABASE_VERSION in
 * order. The column names are public so other code can build queries and content values against
 * the table.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ACVisitorConfigDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "ACVisitorConfigDBHelper";

	//Database Name
	private static final String DATABASE_NAME = "VisitorConfig.db";

	//Database Version
	private static final int DATABASE_VERSION = 12;
	
	//Tables
	public static final String TABLE_VISITORS_CONFIG = "Visitors_Config";
	
	//Common columns
	public static final String COLUMN_COMMUNITY_ID = "community_id";
	
	//Visitors Config columns
	public static final String COLUMN_VIS_NAME = "ask_for_vistor_name";
	/**
	 * These ask_for columns, together with the visitor name column, are declared text not null
	 * with no default in both create statements, so every insert must supply a value for each of
	 * them.
	 */
	public static final String COLUMN_NUM_OF_VIS = "ask_for_number_of_visitors";
	public static final String COLUMN_CONTACT_NUMBER = "ask_for_contact_number";
	public static final String COLUMN_ENTRY_GATE = "ask_for_entry_gate";
	public static final String COLUMN_VEHICLE_NUMBER = "ask_for_vehicle_number";
	public static final String COLUMN_VISITING_FLAT = "ask_for_visiting_flat";
	public static final String COLUMN_TO_MEET = "ask_for_to_meet";
	public static final String COLUMN_EXP_DUR = "ask_for_expected_duration";
	public static final String COLUMN_VISIT_TYPE = "ask_for_visit_type";
	public static final String COLUMN_ORGANIZATION = "ask_for_organization";
	public static final String COLUMN_PURPOSE = "ask_for_purpose";
	public static final String COLUMN_APPROVED_BY = "ask_for_approved_by";
	public static final String COLUMN_VISITOR_IMAGE = "ask_for_visitor_image";
	/**
	 * Stored as integer flags; the create statements default show and gatekeeper print columns to
	 * 0 and the print field, staff and school bus columns to 1.
	 */
	public static final String COLUMN_SHOW_MOBILE_NUMBER = "show_mobile_number";
	public static final String COLUMN_SHOW_NON_RESIDENTS = "show_non_residents";
	public static final String COLUMN_PRINT_VISIT_DATE = "should_print_visit_date";
	public static final String COLUMN_PRINT_PASS_NUMBER = "should_print_pass_number";
	public static final String COLUMN_PRINT_VISITOR_NAME = "should_print_visitor_name";
	public static final String COLUMN_PRINT_TO_VISIT = "should_print_to_visit";
	public static final String COLUMN_PRINT_NUM_OF_VIS = "should_print_number_of_visitors";
	public static final String COLUMN_PRINT_VEHICLE_NUMBER = "should_print_vehicle_number";
	public static final String COLUMN_GK_PRINT_MODULE_ENABLED = "gk_print_module_enabled";
	public static final String COLUMN_STAFF_ENABLED = "staff_onboarding_enabled";
	public static final String COLUMN_SCHOOL_BUS_ONBOARD_ENABLED = "schoolbus_onboarding_enabled";
	public static final String COLUMN_VIS_PARK_LOT = "ask_for_visitor_parking_lot";
	public static final String COLUMN_SMS_OTP_TO_VISITOR = "sms_otp_to_visitor";
	/**
	 * Together with the community id this forms the composite primary key, so one community can
	 * hold several rows, one per setting type, with 'visitor' as the default type.
	 */
	public static final String COLUMN_VIS_SETTING_TYPE = "vis_setting_type";

	/**
	 * Added in upgrade steps 9 to 12 as text defaulting to don't ask; the doubled quote in the SQL
	 * default is the escape for the apostrophe.
	 */
	public static final String COLUMN_VIS_BODY_TEMP = "ask_for_vis_body_temp";
	public static final String COLUMN_HAS_MASK = "has_mask";
	public static final String COLUMN_HAS_GLOVES = "has_gloves";
	public static final String COLUMN_ACCESS_CARD = "access_card";
	public static final String COLUMN_OXIMETER_READ = "oximeter_read";

	//Visitor Config Table creation SQL statement
	//Create table
	private static final String VISITORSCONFIG_TABLE_CREATE =
			"create table IF NOT EXISTS " + TABLE_VISITORS_CONFIG + "( "
					+ COLUMN_COMMUNITY_ID + " integer not null, "
					+ COLUMN_VIS_NAME + " text not null, "
					+ COLUMN_NUM_OF_VIS + " text not null, "
					+ COLUMN_CONTACT_NUMBER + " text not null, "
					+ COLUMN_ENTRY_GATE + " text not null, "
					+ COLUMN_VEHICLE_NUMBER + " text not null, "
					+ COLUMN_VISITING_FLAT + " text not null, "
					+ COLUMN_TO_MEET + " text not null, "
					+ COLUMN_EXP_DUR + " text not null, "
					+ COLUMN_VISIT_TYPE + " text not null, "
					+ COLUMN_ORGANIZATION + " text not null, "
					+ COLUMN_PURPOSE + " text not null, "
					+ COLUMN_APPROVED_BY + " text not null, "
					+ COLUMN_VISITOR_IMAGE + " text not null, "
					+ COLUMN_SHOW_MOBILE_NUMBER + " integer DEFAULT 0, "
					+ COLUMN_SHOW_NON_RESIDENTS + " integer DEFAULT 0, "
					+ COLUMN_PRINT_VISIT_DATE + " integer DEFAULT 1, "
					+ COLUMN_PRINT_PASS_NUMBER + " integer DEFAULT 1, "
					+ COLUMN_PRINT_VISITOR_NAME + " integer DEFAULT 1, "
					+ COLUMN_PRINT_TO_VISIT + " integer DEFAULT 1, "
					+ COLUMN_PRINT_NUM_OF_VIS + " integer DEFAULT 1, "
					+ COLUMN_PRINT_VEHICLE_NUMBER + " integer DEFAULT 1, "
					+ COLUMN_GK_PRINT_MODULE_ENABLED + " integer DEFAULT 0,"
					+ COLUMN_STAFF_ENABLED + " integer DEFAULT 1,"
					+ COLUMN_SCHOOL_BUS_ONBOARD_ENABLED + " integer DEFAULT 1, "
					+ COLUMN_VIS_PARK_LOT + " text not null DEFAULT 'optional', "
					+ COLUMN_SMS_OTP_TO_VISITOR + " integer DEFAULT 0, "
					+ COLUMN_VIS_SETTING_TYPE + " text not null DEFAULT 'visitor', "
					+ "PRIMARY KEY (" + COLUMN_COMMUNITY_ID + ", " + COLUMN_VIS_SETTING_TYPE + ")"
					+ ");";

	/**
	 * Full current schema, used only by onCreate; the earlier create string lacks these five
	 * columns because upgrade step 8 rebuilds the table in its version 8 layout and later steps
	 * add them one by one.
	 */
	private static final String VISITORSCONFIG_TABLE_CREATE_V2 =
			"create table IF NOT EXISTS " + TABLE_VISITORS_CONFIG + "( "
					+ COLUMN_COMMUNITY_ID + " integer not null, "
					+ COLUMN_VIS_NAME + " text not null, "
					+ COLUMN_NUM_OF_VIS + " text not null, "
					+ COLUMN_CONTACT_NUMBER + " text not null, "
					+ COLUMN_ENTRY_GATE + " text not null, "
					+ COLUMN_VEHICLE_NUMBER + " text not null, "
					+ COLUMN_VISITING_FLAT + " text not null, "
					+ COLUMN_TO_MEET + " text not null, "
					+ COLUMN_EXP_DUR + " text not null, "
					+ COLUMN_VISIT_TYPE + " text not null, "
					+ COLUMN_ORGANIZATION + " text not null, "
					+ COLUMN_PURPOSE + " text not null, "
					+ COLUMN_APPROVED_BY + " text not null, "
					+ COLUMN_VISITOR_IMAGE + " text not null, "
					+ COLUMN_SHOW_MOBILE_NUMBER + " integer DEFAULT 0, "
					+ COLUMN_SHOW_NON_RESIDENTS + " integer DEFAULT 0, "
					+ COLUMN_PRINT_VISIT_DATE + " integer DEFAULT 1, "
					+ COLUMN_PRINT_PASS_NUMBER + " integer DEFAULT 1, "
					+ COLUMN_PRINT_VISITOR_NAME + " integer DEFAULT 1, "
					+ COLUMN_PRINT_TO_VISIT + " integer DEFAULT 1, "
					+ COLUMN_PRINT_NUM_OF_VIS + " integer DEFAULT 1, "
					+ COLUMN_PRINT_VEHICLE_NUMBER + " integer DEFAULT 1, "
					+ COLUMN_GK_PRINT_MODULE_ENABLED + " integer DEFAULT 0,"
					+ COLUMN_STAFF_ENABLED + " integer DEFAULT 1,"
					+ COLUMN_SCHOOL_BUS_ONBOARD_ENABLED + " integer DEFAULT 1, "
					+ COLUMN_VIS_PARK_LOT + " text not null DEFAULT 'optional', "
					+ COLUMN_SMS_OTP_TO_VISITOR + " integer DEFAULT 0, "
					+ COLUMN_VIS_SETTING_TYPE + " text not null DEFAULT 'visitor', "
					+ COLUMN_VIS_BODY_TEMP + " text not null DEFAULT 'don''t ask', "
					+ COLUMN_HAS_MASK + " text not null DEFAULT 'don''t ask', "
					+ COLUMN_HAS_GLOVES +" text not null DEFAULT 'don''t ask', "
					+ COLUMN_ACCESS_CARD +" text not null DEFAULT 'don''t ask', "
					+ COLUMN_OXIMETER_READ +" text not null DEFAULT 'don''t ask', "
					+ "PRIMARY KEY (" + COLUMN_COMMUNITY_ID + ", " + COLUMN_VIS_SETTING_TYPE + ")"
					+ ");";

	/**
	 * Static, so the single connection opened by getDb is shared by all callers for the life of
	 * the process.
	 */
	private static SQLiteDatabase database;
	private static ACVisitorConfigDBHelper mInstance = null;
	
	/**
	 * Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate or onUpgrade on the first
	 * open, depending on the version stored in the file.
	 */
	private ACVisitorConfigDBHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);		
	}
	
	/**
	 * Synchronized so two threads making the first call cannot create two helpers; the application
	 * context is kept so the helper does not hold on to an Activity.
	 */
	public static synchronized ACVisitorConfigDBHelper getInstance(Context context) {	 
	    if (mInstance == null) {
	        mInstance = new ACVisitorConfigDBHelper(context.getApplicationContext());
	    }
	 
	    return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, so no upgrade steps run for a new
		// install; a schema change therefore needs both an edit to the V2 string and a new case in
		// onUpgrade.
		db.execSQL(VISITORSCONFIG_TABLE_CREATE_V2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion);
		// Each version after the stored one is applied in turn; for example, going from 9 to 12
		// runs cases 10, 11 and 12, adding has_mask, has_gloves, access_card and oximeter_read.
		for(int i = oldVersion + 1;i <= newVersion; i ++){
			switch(i){
				case 2:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_SHOW_NON_RESIDENTS + " integer DEFAULT 0");
					break;
				case 3:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_PRINT_VISIT_DATE + " integer DEFAULT 1");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_PRINT_PASS_NUMBER + " integer DEFAULT 1");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_PRINT_VISITOR_NAME + " integer DEFAULT 1");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_PRINT_TO_VISIT + " integer DEFAULT 1");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_PRINT_NUM_OF_VIS + " integer DEFAULT 1");				
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_PRINT_VEHICLE_NUMBER + " integer DEFAULT 1");				
					break;
				case 4:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_GK_PRINT_MODULE_ENABLED + " integer DEFAULT 0");
					break;
				case 5:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_STAFF_ENABLED + " integer DEFAULT 1");
					break;
				case 6:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_SCHOOL_BUS_ONBOARD_ENABLED + " integer DEFAULT 1");
					break;
				case 7:
					// SQLite only lets ALTER TABLE add a not null column when it has a non-null
					// default, which is why the default is given here and in steps 9 to 12.
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_VIS_PARK_LOT + " text not null DEFAULT 'optional'");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_SMS_OTP_TO_VISITOR + " integer DEFAULT 0");
					break;
				case 8:
					//Add primary key & vis_setting_type column
					db.execSQL("BEGIN TRANSACTION");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG +
							" RENAME TO " + "old_table");
					db.execSQL(VISITORSCONFIG_TABLE_CREATE);
					// Columns are matched by position: the old table must hold exactly the columns
					// that precede vis_setting_type in the earlier create string, in that order,
					// with the literal filling the last column. Each community id must appear only
					// once in the old table, or the composite key rejects the copy.
					db.execSQL("INSERT INTO " + TABLE_VISITORS_CONFIG + " SELECT *, 'visitor' AS " + COLUMN_VIS_SETTING_TYPE + " FROM old_table");
					db.execSQL("DROP TABLE " + "old_table");
					db.execSQL("COMMIT");
					break;
				case 9:
					//Add ask_for_vis_body_temp
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_VIS_BODY_TEMP + " text not null DEFAULT 'don''t ask'");
					break;
				case 10:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_HAS_MASK + " text not null DEFAULT 'don''t ask'");
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG + " ADD COLUMN " + COLUMN_HAS_GLOVES + " text not null DEFAULT 'don''t ask'");
					break;
				case 11:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG
							+ " ADD COLUMN " + COLUMN_ACCESS_CARD + " text not null DEFAULT 'don''t ask'");
					break;
				case 12:
					db.execSQL("ALTER TABLE " + TABLE_VISITORS_CONFIG
							+ " ADD COLUMN " + COLUMN_OXIMETER_READ + " text not null DEFAULT 'don''t ask'");
					break;
			}
		}
	}  

	/**
	 * Opens the writable database once through the singleton and caches it in the static field;
	 * only getInstance can create the helper, so mInstance is set whenever this method can be
	 * called on an instance.
	 */
	public synchronized SQLiteDatabase getDb(){
		if(database == null){
			database = mInstance.getWritableDatabase();
		}
		return database;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the helper and then the cached connection before the superclass cleanup runs.
		if(mInstance!=null){
			mInstance.close();
		}
		if(database != null){
			database.close();
		}
		super.finalize();
	}
}
