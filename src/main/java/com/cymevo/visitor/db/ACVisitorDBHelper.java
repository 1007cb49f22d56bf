/*
 * Keeps the app's local SQLite store for visitor passes, expected visitors, visitor organisations
 * and visitor hosts, built on Android's SQLiteOpenHelper. Callers get one process-wide helper from
 * getInstance and then call getDB, which opens a single writable database once and keeps it in a
 * static field for all later callers. On a new install onCreate builds all four tables from the
 * newest create strings. On an existing install onUpgrade steps through every version above the
 * stored one up to DATABASE_VERSION, adding columns, creating tables and adjusting rows, and at
 * version 5 it may start DataSyncService. The public column constants give other code the exact
 * names to use in queries and ContentValues.
 */
package com.cymevo.visitor.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACVisitorAndroidApplication;
import com.cymevo.visitor.DataSyncService;

/**
 * Any schema change needs three edits that must agree: a new case in onUpgrade, the same column in
 * the newest create string used by onCreate, and a higher DATABASE_VERSION, so that new and
 * upgraded installs end with the same columns.
 */
public class ACVisitorDBHelper extends SQLiteOpenHelper {

    // initialise instance variables
    private static final String TAG = ACVisitorDBHelper.class.getSimpleName();
    /**
     * Set only by getInstance and read by getDB, so getDB depends on getInstance having run first.
     */
    private static ACVisitorDBHelper mInstance = null;
    /**
     * Static, so every helper object and every caller of getDB shares this one handle after the
     * first open.
     */
    private static SQLiteDatabase database;

    /**
     * Name of the database file in the app's storage; a different name would open a separate,
     * empty database.
     */
    private static final String DATABASE_NAME = "Visitors.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher. It must equal the highest case in onUpgrade: with a stored version of 15,
     * cases 16, 17 and 18 run.
     */
    private static final int DATABASE_VERSION = 18;

    // Visitor table
    public static final String TABLE_VISITORS = "Visitor_Pass";
    /**
     * Visitor_Pass layout that ends at is_pass_status_read and lacks the image URL, parking,
     * visitor type, health check, security pin, access card and oximeter columns that
     * VISITORS_TABLE_CREATE_V2 has.
     */
    private static final String VISITORS_TABLE_CREATE =
            "create table IF NOT EXISTS " + TABLE_VISITORS + "( " +
                    "gate_pass_id integer , " +
                    "pass_number text not null DEFAULT '0', " +
                    "visit_date_time text null, " +
                    "in_date_time text null, " +
                    "organization text null, " +
                    "visitor_name text not null, " +
                    "number_of_visitors integer null, " +
                    "visitor_phone text null, " +
                    "vehicle_number text null, " +
                    "ru_id text null, " +
                    "staff_id text null, " +
                    "to_meet text null, " +
                    "expected_duration integer null, " +
                    "duration_unit text null, " +
                    "visit_type text null, " +
                    "purpose text null, " +
                    "entry_gate text null, " +
                    "exit_gate text null, " +
                    "approved_by text null, " +
                    "visitor_image text null , "+
                    "pass_issued_date text null, " +
                    "out_date_time text null , "+
                    "community_id integer null, " +
                    "cancellation_reason text null , " +
                    "cancelled_date text null , " +
                    "cancelled_by text null, " +
                    "created_by text null, " +
                    "created_on text null, " +
                    "last_updated_by text null, " +
                    "last_updated_on text null, " +
                    "verification_status text null DEFAULT 'skipped', " +
                    "verification_code text null, " +
                    "sync_status text null DEFAULT 'no', " +
                    "guid text primary key null, " +
                    "source text null DEFAULT 'mobile', " +
                    "out_sync_status text null DEFAULT 'no', " +
                    "exp_guid text null DEFAULT null , "+
                    "manual integer null DEFAULT 0, " +
                    "pass_status text DEFAULT 'approved', " +
                    "pass_issuance_requested integer DEFAULT 0, "+
                    "is_pass_status_read integer DEFAULT 1 "+
                    ");";

    /**
     * Newest Visitor_Pass layout, used by onCreate. Its extra columns match what upgrade cases 2,
     * 3, 4, 6, 9, 10, 11, 13, 14, 15, 16 and 17 add, so a new install and an upgraded one have the
     * same columns. guid is a nullable text primary key, and SQLite allows more than one row with
     * a null value in such a key.
     */
    private static final String VISITORS_TABLE_CREATE_V2 =
            "create table IF NOT EXISTS " + TABLE_VISITORS + "( " +
                    "gate_pass_id integer , " +
                    "pass_number text not null DEFAULT '0', " +
                    "visit_date_time text null, " +
                    "in_date_time text null, " +
                    "organization text null, " +
                    "visitor_name text not null, " +
                    "number_of_visitors integer null, " +
                    "visitor_phone text null, " +
                    "vehicle_number text null, " +
                    "ru_id text null, " +
                    "staff_id text null, " +
                    "to_meet text null, " +
                    "expected_duration integer null, " +
                    "duration_unit text null, " +
                    "visit_type text null, " +
                    "purpose text null, " +
                    "entry_gate text null, " +
                    "exit_gate text null, " +
                    "approved_by text null, " +
                    "visitor_image text null , "+
                    "pass_issued_date text null, " +
                    "out_date_time text null , "+
                    "community_id integer null, " +
                    "cancellation_reason text null , " +
                    "cancelled_date text null , " +
                    "cancelled_by text null, " +
                    "created_by text null, " +
                    "created_on text null, " +
                    "last_updated_by text null, " +
                    "last_updated_on text null, " +
                    "verification_status text null DEFAULT 'skipped', " +
                    "verification_code text null, " +
                    "sync_status text null DEFAULT 'no', " +
                    "guid text primary key null, " +
                    "source text null DEFAULT 'mobile', " +
                    "out_sync_status text null DEFAULT 'no', " +
                    "exp_guid text null DEFAULT null , "+
                    "manual integer null DEFAULT 0, " +
                    "pass_status text DEFAULT 'approved', " +
                    "pass_issuance_requested integer DEFAULT 0, "+
                    "is_pass_status_read integer DEFAULT 1, "+
                    "vis_img_base_url text DEFAULT null, "+
                    "visitor_parking_lot_id text DEFAULT null, "+
                    "visitor_parking_lot_name text DEFAULT null, "+
                    "visitor_type text DEFAULT null, "+
                    "vis_body_temp text null DEFAULT null, "+
                    "vis_body_temp_units text null DEFAULT null, "+
                    "vis_has_mask text null DEFAULT null, "+
                    "vis_has_gloves text null DEFAULT null, "+
                    "security_pin_used text null DEFAULT null, "+
                    "access_card text null DEFAULT null, "+
                    "oximeter_read text null DEFAULT null"+
                    ");";

    /**
     * Also the target of upgrade cases 3, 7, 11, 12 and 16, which add columns to this table.
     */
    public static final String TABLE_EXPECTED_VISITORS = "Expected_Visitor";

    /**
     * Base layout created in upgrade case 2. It has only these six columns because later cases add
     * the rest with ALTER TABLE, and SQLite rejects adding a column that already exists.
     */
    private static final String EXPECTED_VISITORS_TABLE_CREATE =
            "create table IF NOT EXISTS " + TABLE_EXPECTED_VISITORS + "( " +
                    "visitor_name text not null, " +
                    "visitor_phone text null, " +
                    "ru_id text null, " +
                    "to_meet text null, " +
                    "verification_code text null, " +
                    "exp_guid text primary key null" +
                    "); ";

    /**
     * Newest Expected_Visitor layout, used by onCreate: the base columns plus visit_date (case 3),
     * veh_number and vis_org_name (case 7), visitor_type and the approval window (case 11),
     * can_accept_package (case 12) and host_approver (case 16).
     */
    private static final String EXPECTED_VISITORS_TABLE_CREATE_V2 =
            "create table IF NOT EXISTS " + TABLE_EXPECTED_VISITORS + "( " +
                    "visitor_name text not null, " +
                    "visitor_phone text null, " +
                    "ru_id text null, " +
                    "to_meet text null, " +
                    "verification_code text null, " +
                    "exp_guid text primary key null, " +
                    "visit_date text  null,"+
                    "veh_number text null, "+
                    "vis_org_name text null, "+
                    "visitor_type text null, "+
                    "approval_start_datetime text null, "+
                    "approval_end_datetime text null, "+
                    "can_accept_package integer DEFAULT 0, "+
                    "host_approver text null DEFAULT null"+
                    "); ";

    /**
     * Table created by onCreate and by upgrade case 5 with the same string; IF NOT EXISTS keeps a
     * repeat from failing.
     */
    public static final String TABLE_VISITOR_ORGS = "visitor_orgs";

    /**
     * vis_org_id is a non-null text primary key, so inserting a second row with the same id fails
     * unless the insert uses a conflict rule that replaces or ignores it.
     */
    private static final String CREATE_TABLE_VISITOR_ORGS = "create table IF NOT EXISTS "
            + TABLE_VISITOR_ORGS
            + "( vis_org_id   text primary key not null, vis_org_name  text null, visit_purpose text null, vis_org_logo  text null"
            + "); ";

    /**
     * Also the target of upgrade cases 8, 12, 16 and 18.
     */
    public static final String TABLE_VISITOR_HOSTS = "visitor_hosts";

    /**
     * Base host layout created in upgrade case 3. It declares no primary key, so SQLite accepts
     * duplicate rows, for example two rows with the same host_id and guid. Cases 12, 16 and 18
     * later add exp_vis_accept_package, host_approver and is_pass_host_status_read.
     */
    private static final String CREATE_TABLE_VISITOR_HOSTS = "create table IF NOT EXISTS "
            + TABLE_VISITOR_HOSTS
            + "( host_id text null, "
            + "guid text null, "
            + "gate_pass_id integer null, "
            + "ru_id text null, "
            + "staff_id text null, "
            + "to_meet text null, "
            + "push_notification_approval_status text null, "
            + "push_approval_initiated_timestamp text null, "
            + "push_approval_decision_timestamp text null, "
            + "push_responded_by_user_id text null, "
            + "manual_approval_status text null, "
            + "manual_approval_timestamp text null, "
            + "host_status text null, "
            + "inserted_on text null, "
            + "community_id text null, "
            + "inserted_by text null, "
            + "updated_on text null, "
            + "updated_by text null, "
            + "manual_approved_by text null, "
            + "preapproved_by_host integer null default 0,"
            + "intimation_guid text null); ";

    /**
     * Base host layout plus exp_vis_accept_package and host_approver, but without
     * is_pass_host_status_read.
     */
    private static final String CREATE_TABLE_VISITOR_HOSTS_V2 = "create table IF NOT EXISTS "
            + TABLE_VISITOR_HOSTS
            + "( host_id text null, "
            + "guid text null, "
            + "gate_pass_id integer null, "
            + "ru_id text null, "
            + "staff_id text null, "
            + "to_meet text null, "
            + "push_notification_approval_status text null, "
            + "push_approval_initiated_timestamp text null, "
            + "push_approval_decision_timestamp text null, "
            + "push_responded_by_user_id text null, "
            + "manual_approval_status text null, "
            + "manual_approval_timestamp text null, "
            + "host_status text null, "
            + "inserted_on text null, "
            + "community_id text null, "
            + "inserted_by text null, "
            + "updated_on text null, "
            + "updated_by text null, "
            + "manual_approved_by text null, "
            + "preapproved_by_host integer null default 0, "
            + "intimation_guid text null, "
            + "exp_vis_accept_package integer DEFAULT 0, "
            + "host_approver text null DEFAULT null "
            + "); ";

    /**
     * Newest host layout, used by onCreate. is_pass_host_status_read defaults to 0, so a host row
     * inserted without that value starts as unread. Upgrade case 18 adds the same default but then
     * marks rows that already existed as read.
     */
    private static final String CREATE_TABLE_VISITOR_HOSTS_V3 = "create table IF NOT EXISTS "
            + TABLE_VISITOR_HOSTS
            + "( host_id text null, "
            + "guid text null, "
            + "gate_pass_id integer null, "
            + "ru_id text null, "
            + "staff_id text null, "
            + "to_meet text null, "
            + "push_notification_approval_status text null, "
            + "push_approval_initiated_timestamp text null, "
            + "push_approval_decision_timestamp text null, "
            + "push_responded_by_user_id text null, "
            + "manual_approval_status text null, "
            + "manual_approval_timestamp text null, "
            + "host_status text null, "
            + "inserted_on text null, "
            + "community_id text null, "
            + "inserted_by text null, "
            + "updated_on text null, "
            + "updated_by text null, "
            + "manual_approved_by text null, "
            + "preapproved_by_host integer null default 0, "
            + "intimation_guid text null, "
            + "exp_vis_accept_package integer DEFAULT 0, "
            + "host_approver text null DEFAULT null, "
            + "is_pass_host_status_read integer DEFAULT 0 "
            + "); ";

    // Visitor Pass table columns
    public static final String COLUMN_GATE_PASS_ID = "gate_pass_id";
    public static final String COLUMN_PASS_NUMBER = "pass_number";
    public static final String COLUMN_VISIT_DATE = "visit_date_time";
    public static final String COLUMN_IN_DATE = "in_date_time";
    public static final String COLUMN_ORG = "organization";
    public static final String COLUMN_VISITOR_NAME = "visitor_name";
    public static final String COLUMN_NO_OF_VISITOR = "number_of_visitors";
    public static final String COLUMN_VISITOR_PHONE = "visitor_phone";
    public static final String COLUMN_VEHICLE_NUMBER = "vehicle_number";
    /**
     * ru_id is a column in Visitor_Pass, Expected_Visitor and visitor_hosts, so this one constant
     * works for all three tables.
     */
    public static final String COLUMN_UNIT_ID = "ru_id";
    public static final String COLUMN_STAFF_ID = "staff_id";
    public static final String COLUMN_TO_MEET = "to_meet";
    public static final String COLUMN_EXP_DUR = "expected_duration";
    public static final String COLUMN_DUR_UNIT = "duration_unit";
    public static final String COLUMN_VISIT_TYPE = "visit_type";
    public static final String COLUMN_PURPOSE = "purpose";
    public static final String COLUMN_ENTRY_GATE = "entry_gate";
    public static final String COLUMN_EXIT_GATE = "exit_gate";
    public static final String COLUMN_APPROVED_BY = "approved_by";
    public static final String COLUMN_VISITOR_IMAGE = "visitor_image";
    public static final String COLUMN_PASS_ISSUED_DATE = "pass_issued_date";
    public static final String COLUMN_OUT_DATE_TIME = "out_date_time";
    public static final String COLUMN_COMMUNITY_ID = "community_id";
    public static final String COLUMN_CANCEL_REASON = "cancellation_reason";
    public static final String COLUMN_CANCEL_DATE = "cancelled_date";
    public static final String COLUMN_CANCEL_BY = "cancelled_by";
    public static final String COLUMN_CREATED_BY = "created_by";
    public static final String COLUMN_CREATED_ON = "created_on";
    public static final String COLUMN_LAST_UPDATED_BY = "last_updated_by";
    public static final String COLUMN_LAST_UPDATED_ON = "last_updated_on";
    public static final String COLUMN_VERIF_STATUS = "verification_status";
    /**
     * verification_code is a column in both Visitor_Pass and Expected_Visitor.
     */
    public static final String COLUMN_VERIF_CODE = "verification_code";
    public static final String COLUMN_SYNC_STATUS = "sync_status";
    public static final String COLUMN_OUT_SYNC_STATUS = "out_sync_status";
    /**
     * guid is the primary key of Visitor_Pass and a plain, non-unique column in visitor_hosts.
     */
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_SOURCE = "source";
    /**
     * exp_guid is the primary key of Expected_Visitor and a plain column in Visitor_Pass, added
     * there in upgrade case 2.
     */
    public static final String COLUMN_EXP_GUID = "exp_guid";
    public static final String COLUMN_MANUAL = "manual";
    /**
     * Despite this group's heading, preapproved_by_host is a visitor_hosts column; Visitor_Pass
     * has no such column.
     */
    public static final String COLUMN_PRE_APPROVED_BY_HOST = "preapproved_by_host";
    public static final String COLUMN_PASS_STATUS = "pass_status";
    public static final String COLUMN_PASS_ISSUANCE_REQUESTED = "pass_issuance_requested";
    public static final String COLUMN_IS_PASS_STATUS_READ = "is_pass_status_read";
    /**
     * Also a visitor_hosts column, added in upgrade case 18, not a Visitor_Pass column.
     */
    public static final String COLUMN_IS_PASS_HOST_STATUS_READ = "is_pass_host_status_read";
    public static final String COLUMN_VIS_IMG_BASE_URL = "vis_img_base_url";
    public static final String COLUMN_VIS_PARKING_LOT_ID = "visitor_parking_lot_id";
    public static final String COLUMN_VIS_PARKING_LOT_NAME = "visitor_parking_lot_name";
    /**
     * visitor_type is in both Visitor_Pass and Expected_Visitor; upgrade case 11 adds it to each.
     */
    public static final String COLUMN_VISITOR_TYPE = "visitor_type";
    public static final String COLUMN_VIS_BODY_TEMP = "vis_body_temp";
    public static final String COLUMN_VIS_BODY_TEMP_UNITS = "vis_body_temp_units";
    public static final String COLUMN_VIS_HAS_MASK = "vis_has_mask";
    public static final String COLUMN_VIS_HAS_GLOVES = "vis_has_gloves";
    public static final String COLUMN_SECURITY_PIN_USED = "security_pin_used";
    public static final String COLUMN_ACCESS_CARD = "access_card";
    public static final String COLUMN_OXIMETER_READING = "oximeter_read";

    // Expected Visitor table columns
    public static final String COLUMN_VISITING_DATE = "visit_date";
    public static final String COLUMN_VIS_VEH_NUM = "veh_number";
    public static final String COLUMN_APPROVAL_START_DATETIME = "approval_start_datetime";
    public static final String COLUMN_APPROVAL_END_DATETIME = "approval_end_datetime";
    public static final String COLUMN_CAN_ACCEPT_PACKAGE = "can_accept_package";

    // Visitor Orgs table columns
    public static final String COLUMN_VIS_ORG_ID = "vis_org_id";
    /**
     * vis_org_name is in visitor_orgs and also in Expected_Visitor, where upgrade case 7 adds it.
     */
    public static final String COLUMN_VIS_ORG_NAME = "vis_org_name";
    public static final String COLUMN_VISIT_PURPOSE = "visit_purpose";
    public static final String COLUMN_VIS_ORG_URL = "vis_org_logo";

    // Visitor Hosts table columns
    public static final String COLUMN_HOST_ID = "host_id";
    public static final String COLUMN_PN_APPR_STATUS = "push_notification_approval_status";
    public static final String COLUMN_PN_APPR_INITIATED_TS = "push_approval_initiated_timestamp";
    public static final String COLUUMN_PN_APPR_DECISION_TS = "push_approval_decision_timestamp";
    public static final String COLUMN_PN_RESP_BY_USER_ID = "push_responded_by_user_id";
    public static final String COLUMN_MANUAL_APPR_STATUS = "manual_approval_status";
    public static final String COLUMN_MANUAL_APPR_TS = "manual_approval_timestamp";
    public static final String COLUMN_HOST_STATUS = "host_status";
    public static final String COLUMN_INSERTED_ON = "inserted_on";
    public static final String COLUMN_INSERTED_BY = "inserted_by";
    public static final String COLUMN_UPDATED_ON = "updated_on";
    public static final String COLUMN_UPDATED_BY = "updated_by";
    public static final String COLUMN_MANUAL_APPROVED_BY = "manual_approved_by";
    public static final String COLUMN_INTIMATION_GUID = "intimation_guid";
    public static final String COLUMN_EXP_VIS_ACCEPT_PACKAGE = "exp_vis_accept_package";
    /**
     * host_approver is in both visitor_hosts and Expected_Visitor; upgrade case 16 adds it to
     * each.
     */
    public static final String COLUMN_HOST_APPROVER = "host_approver";

    /**
     * Passes a null cursor factory, so the platform's default cursors are used. No file is opened
     * here: SQLiteOpenHelper waits for the first get...Database call, and only then runs onCreate
     * or onUpgrade.
     */
    public ACVisitorDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling at once cannot each build a helper. It stores the
     * application context, so no Activity is held for the life of the process. Once the helper
     * exists, the context given on later calls is ignored.
     */
    public static synchronized ACVisitorDBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ACVisitorDBHelper(context.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Runs only if and when the garbage collector finalizes some helper object. It closes the
     * shared static helper and database, not just its own, so any handle that getDB returned to
     * other callers is closed too.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mInstance != null) {
            mInstance.close();
        }

        if (database != null) {
            database.close();
        }
        super.finalize();
    }

    /**
     * Called only when the file has no schema yet. It builds the newest layouts directly and sets
     * the version to DATABASE_VERSION, so onUpgrade does not run on a new install.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(VISITORS_TABLE_CREATE_V2);
        sqLiteDatabase.execSQL(EXPECTED_VISITORS_TABLE_CREATE_V2);
        sqLiteDatabase.execSQL(CREATE_TABLE_VISITOR_HOSTS_V3);
        sqLiteDatabase.execSQL(CREATE_TABLE_VISITOR_ORGS);
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction. If any statement throws, all steps roll
     * back and the stored version stays the same, so the upgrade is tried again on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);

        // Applies each version step in order rather than jumping to the end. For example,
        // oldVersion 3 and newVersion 18 run cases 4 through 18, so each case can rely on the
        // columns and tables that earlier cases created.
        for (int version = oldVersion+1; version <= newVersion; version++) {
            switch (version) {
                case 2: {
                    // exp_guid is added to Visitor_Pass before Expected_Visitor exists. New
                    // Visitor_Pass rows then get null there, and existing rows read as null.
                    String exp_guid_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_EXP_GUID
                            + " text default null";
                    db.execSQL(exp_guid_default_val_table_alter);


                    // Uses the base Expected_Visitor layout, not V2, because later cases ALTER in
                    // the other columns, and adding a column that already exists fails with a
                    // duplicate column error.
                    db.execSQL(EXPECTED_VISITORS_TABLE_CREATE);
                    break;
                }
                case 3: {
                    String manual_visit_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_MANUAL
                            + " integer default 0";
                    // Existing visits read manual as 0 from the column default.
                    db.execSQL(manual_visit_default_val_table_alter);

                    // add new column for add manual visitor functionality for default
                    // pass status for existing visits
                    String manual_visit_pass_status_default_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_PASS_STATUS
                            + " text default 'approved'";
                    db.execSQL(manual_visit_pass_status_default_table_alter);

                    // Base host layout, for the same reason as the base Expected_Visitor create in
                    // case 2: cases 12, 16 and 18 add the remaining columns.
                    db.execSQL(CREATE_TABLE_VISITOR_HOSTS);

                    String exp_visitor_visit_date_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_VISITING_DATE
                            + " text default null";
                    db.execSQL(exp_visitor_visit_date_default_val_table_alter);
                    break;
                }
                // The delete runs before the new columns are added, so the later UPDATE in this
                // case only marks in-process rows that survived it.
                case 4: {
                    // delete all old rows having "in process" (issue of pass has been requested)
                    // pass status that were created more than 1 hour ago
                    String delete_old_in_process_request = "DELETE FROM "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " WHERE "
                            + COLUMN_PASS_STATUS + " = 'in process' and (" + "strftime('%Y-%m-%d %H:%M:%S',"
                            + COLUMN_CREATED_ON + ") <= strftime('%Y-%m-%d %H:%M:%S','now', 'localtime', '-1 hours'))";

                    // Both sides are formatted as YYYY-MM-DD HH:MM:SS strings, so the text
                    // comparison orders them by time. A row created ninety minutes ago is deleted,
                    // one created ten minutes ago is kept. If created_on is null or not a
                    // parseable date, strftime yields NULL, the condition is not true, and the row
                    // is kept.
                    db.execSQL(delete_old_in_process_request);

                    // new column which defines whether the issue of pass has been requested
                    String pass_issuance_requested_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_PASS_ISSUANCE_REQUESTED
                            + " integer default 0";
                    db.execSQL(pass_issuance_requested_default_val_table_alter);

                    // new column which defines whether the new pass status is already read
                    String is_pass_status_read_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_IS_PASS_STATUS_READ
                            + " integer default 1";
                    // Default 1 makes every existing row count as read when the column is added;
                    // the UPDATE that follows turns only in-process rows to unread.
                    db.execSQL(is_pass_status_read_default_val_table_alter);

                    // mark passes still "in process" as unread
                    String update_is_pass_status_read = "UPDATE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " SET "
                            + COLUMN_IS_PASS_STATUS_READ + " = 0 WHERE "
                            + COLUMN_PASS_STATUS + " = 'in process'";

                    // Must come after the ALTER above, since the column it sets does not exist
                    // before it.
                    db.execSQL(update_is_pass_status_read);

                    break;
                }
                // Creates visitor_orgs and then asks for a manual sync. Starting the sync is best
                // effort: if the service cannot start, the exception is logged and the upgrade
                // goes on.
                case 5: {
                    db.execSQL(CREATE_TABLE_VISITOR_ORGS);

                    // start a manual sync if DataSyncService isn't already running
                    if (!(new ACHelper()).isServiceRunning("com.cymevo.visitor.DataSyncService")) {
                        Intent intent = new Intent(ACVisitorAndroidApplication.getContext(),
                                DataSyncService.class);
                        // DataSyncService is given the is_manual_sync flag set to true.
                        intent.putExtra("is_manual_sync", true);
                        try {
                            // Uses the application-wide context from ACVisitorAndroidApplication
                            // rather than the helper's context, which the helper does not keep.
                            ACVisitorAndroidApplication.getContext().startService(intent);
                        } catch (IllegalStateException e) {
                            // the platform does not allow starting the service from the background
                            Log.w(TAG, "Could not start DataSyncService during upgrade", e);
                        }
                    }

                    break;
                }
                case 6: {
                    // new column which contains base url for visitor image
                    String pass_issuance_requested_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_VIS_IMG_BASE_URL
                            + " text default null";
                    // Existing visits get null for the image base URL.
                    db.execSQL(pass_issuance_requested_default_val_table_alter);
                    break;
                }
                // After this case, Expected_Visitor matches the V2 layout except for visitor_type,
                // the approval window, can_accept_package and host_approver.
                case 7: {
                    // add vehicle number and organization name to expected visitors
                    String exp_vis_veh_num_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_VIS_VEH_NUM
                            + " text default null";
                    db.execSQL(exp_vis_veh_num_default_val_table_alter);

                    String exp_vis_org_name_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_VIS_ORG_NAME
                            + " text default null";
                    db.execSQL(exp_vis_org_name_default_val_table_alter);
                    break;
                }
                // Hands the database being upgraded to ACHelper. Calling getDB or
                // getWritableDatabase here instead would re-enter the open that is still in
                // progress, and SQLiteOpenHelper throws on such a recursive call.
                case 8: {
                    // resolve host entries with empty host id
                    ACHelper achelper = new ACHelper();
                    achelper.checkHostIdEmptyCaseAndResolve(db);
                    break;
                }
                case 9: {
                    // add new column for visitor parking lot
                    String vis_park_lot_id_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_VIS_PARKING_LOT_ID
                            + " text default null";
                    db.execSQL(vis_park_lot_id_default_val_table_alter);
                    break;
                }
                // Parking lot id and name are added in separate steps 9 and 10, so each is applied
                // once, and a database already at version 9 receives only the name column.
                case 10: {
                    String vis_park_lot_name_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + ACVisitorDBHelper.COLUMN_VIS_PARKING_LOT_NAME
                            + " text default null";
                    db.execSQL(vis_park_lot_name_default_val_table_alter);
                    break;
                }
                // Adds visitor_type to both tables and the approval start and end columns to
                // Expected_Visitor.
                case 11: {
                    String exp_vis_type_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_VISITOR_TYPE
                            + " text default null";
                    db.execSQL(exp_vis_type_default_val_table_alter);

                    String exp_vis_start_time_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_APPROVAL_START_DATETIME
                            + " text default null";
                    db.execSQL(exp_vis_start_time_default_val_table_alter);

                    String exp_vis_end_time_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_APPROVAL_END_DATETIME
                            + " text default null";
                    db.execSQL(exp_vis_end_time_default_val_table_alter);

                    String vis_type_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_VISITOR_TYPE
                            + " text default null";
                    db.execSQL(vis_type_default_val_table_alter);
                    break;
                }
                // The expected visitor's package flag and the host's package flag start at 0 for
                // all existing rows.
                case 12: {
                    String exp_vis_can_acc_pac_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_CAN_ACCEPT_PACKAGE
                            + " integer default 0";
                    db.execSQL(exp_vis_can_acc_pac_val_table_alter);

                    String host_exp_vis_can_acc_pac_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITOR_HOSTS
                            + " ADD COLUMN "
                            + COLUMN_EXP_VIS_ACCEPT_PACKAGE
                            + " integer default 0";
                    db.execSQL(host_exp_vis_can_acc_pac_val_table_alter);
                    break;
                }
                // The body temperature and its unit are stored as text, and are null for visits
                // recorded before this step.
                case 13: {
                    // add column for body temperature
                    String vis_body_temp_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_VIS_BODY_TEMP
                            + " text DEFAULT null";
                    db.execSQL(vis_body_temp_default_val_table_alter);

                    // add column for body temperature unit
                    String vis_body_temp_unit_default_val_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_VIS_BODY_TEMP_UNITS
                            + " text DEFAULT null";
                    db.execSQL(vis_body_temp_unit_default_val_table_alter);
                    break;
                }
                // The mask and gloves flags are text columns that are null for earlier visits.
                case 14: {
                    // add column if visitor has mask or not
                    String vis_has_mask_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_VIS_HAS_MASK
                            + " text DEFAULT null";
                    db.execSQL(vis_has_mask_table_alter);

                    // add column if visitor has gloves or not
                    String vis_has_gloves_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_VIS_HAS_GLOVES
                            + " text DEFAULT null";
                    db.execSQL(vis_has_gloves_table_alter);
                    break;
                }
                // The security pin flag is a text column that is null for earlier visits.
                case 15: {
                    // add column if security pin was used
                    String sec_pin_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_SECURITY_PIN_USED
                            + " text DEFAULT null";
                    db.execSQL(sec_pin_table_alter);

                    break;
                }
                // One step adds host_approver to both visitor_hosts and Expected_Visitor and
                // access_card to Visitor_Pass.
                case 16: {
                    String host_host_approver_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITOR_HOSTS
                            + " ADD COLUMN "
                            + COLUMN_HOST_APPROVER
                            + " text DEFAULT null";
                    db.execSQL(host_host_approver_table_alter);

                    String exp_vis_host_approver_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_EXPECTED_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_HOST_APPROVER
                            + " text default null";
                    db.execSQL(exp_vis_host_approver_table_alter);

                    String vis_access_card_table_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_ACCESS_CARD
                            + " text default null";
                    db.execSQL(vis_access_card_table_alter);
                    break;
                }
                // The oximeter reading is the last Visitor_Pass column; with it, the upgraded
                // table matches VISITORS_TABLE_CREATE_V2.
                case 17: {
                    // Oximeter Reading
                    String oximeter_reading_col_alter = "ALTER TABLE "
                            + ACVisitorDBHelper.TABLE_VISITORS
                            + " ADD COLUMN "
                            + COLUMN_OXIMETER_READING
                            + " text default null";
                    db.execSQL(oximeter_reading_col_alter);
                    break;
                }
                // The added column defaults to 0, the same as CREATE_TABLE_VISITOR_HOSTS_V3, so
                // new rows start unread. The UPDATE then sets it to 1 on every host row that
                // existed before the upgrade.
                case 18: {
                    // field to determine visit status for host has been read
                    String is_pass_host_status_read_alter = "ALTER TABLE "
                            + TABLE_VISITOR_HOSTS
                            + " ADD COLUMN "
                            + COLUMN_IS_PASS_HOST_STATUS_READ
                            + " integer default 0";
                    db.execSQL(is_pass_host_status_read_alter);

                    // update all previous records as read, if any
                    String update_is_pass_host_status_read = "UPDATE "
                            + TABLE_VISITOR_HOSTS
                            + " SET "
                            + COLUMN_IS_PASS_HOST_STATUS_READ + " = 1";

                    // Runs on every existing row, with no filter; on a table with no rows it
                    // changes nothing.
                    db.execSQL(update_is_pass_host_status_read);

                    break;
                }
                // Handles versions with no case. If DATABASE_VERSION is raised without adding a
                // matching case, that step changes nothing and the schema stays as it was.
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Reads the static mInstance rather than this, so getInstance must have run first or this call
     * fails with a null reference. The first call opens the file and runs onCreate or onUpgrade.
     * Later calls return the cached handle, even when made on a different helper object.
     */
    public synchronized SQLiteDatabase getDB() {
        if (database == null) {
            database = mInstance.getWritableDatabase();
        }
        return database;
    }

}
