/*
 * Gives the whole process a single access point to the Visitors_Config SQLite table, which stores
 * per-community visitor form, print and screening settings in rows picked by community_id and
 * vis_setting_type. getInstanceDataSource builds the one instance from the application context,
 * and the constructor takes the open database from ACVisitorConfigDBHelper once. Writes copy
 * values from a TreeMap of short keys into named columns; getVisitorsConfig copies columns back by
 * position into a TreeMap under short keys, several of which differ from the write keys. Every
 * instance method is synchronized, so callers on different threads take turns on the shared
 * database handle and the shared mCursor field.
 */
package com.cymevo.visitor.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACVisitorConfigDBHelper;

import java.util.TreeMap;

public class ACVisitorConfigDataSource {

    private static final String TAG = "ACVisitorDataSource";
    private ACVisitorConfigDBHelper dbHelper;
    /**
     * Created lazily by getInstanceDataSource and then reused for the life of the process.
     */
    private static ACVisitorConfigDataSource mInstance = null;
    /**
     * Shared by the query methods, each of which overwrites it with its own result; the
     * synchronized methods keep two queries from replacing it at once.
     */
    Cursor mCursor;
    private SQLiteDatabase database = null;



    /**
     * Singleton constructor for the visitor config data source class
     */
    private ACVisitorConfigDataSource(Context context) {
        dbHelper = ACVisitorConfigDBHelper.getInstance(context);
        // The handle is fetched once here and reused by every method; nothing in this class opens
        // or closes it again.
        database = dbHelper.getDb();
    }

    /**
     * Being static and synchronized, this locks on the class, so two threads cannot both see a
     * null instance and build two copies.
     */
    public static synchronized ACVisitorConfigDataSource getInstanceDataSource(
            Context context) {
        if (mInstance == null) {
            // Only the application context is kept, so the long-lived instance holds no
            // shorter-lived context; contexts passed on later calls are ignored.
            mInstance = new ACVisitorConfigDataSource(context.getApplicationContext());

        }
        return mInstance;
    }

    //code for inserting data in table
    public synchronized long insertVisitorConfig(TreeMap<String,String> visitorDataCollection) {
        // Each put maps a short map key to a column name, for example "en_gate" to
        // ask_for_entry_gate. TreeMap.get returns null for an absent key, so a missing key writes
        // NULL into that column.
        ContentValues values = new ContentValues();
        // Stays 0 only when the constraint exception below escapes insert; otherwise it becomes
        // the new row id, or -1 when insert reports a failure.
        long id = 0;
        // Only insert writes community_id; updateVisitorConfig uses it solely to find the row.
        values.put("community_id", visitorDataCollection.get("comm_id"));
        values.put("ask_for_vistor_name", visitorDataCollection.get("vis_name"));
        values.put("ask_for_number_of_visitors", visitorDataCollection.get("num_of_vis"));
        values.put("ask_for_contact_number", visitorDataCollection.get("cont_num"));
        values.put("ask_for_entry_gate", visitorDataCollection.get("en_gate"));
        values.put("ask_for_vehicle_number", visitorDataCollection.get("veh_num"));
        values.put("ask_for_visiting_flat", visitorDataCollection.get("vist_flat"));
        values.put("ask_for_to_meet", visitorDataCollection.get("to_meet"));
        values.put("ask_for_expected_duration", visitorDataCollection.get("exp_dur"));
        values.put("ask_for_visit_type", visitorDataCollection.get("vis_type"));
        values.put("ask_for_organization", visitorDataCollection.get("vis_org"));
        values.put("ask_for_purpose", visitorDataCollection.get("purpose"));
        values.put("ask_for_approved_by", visitorDataCollection.get("app_by"));
        values.put("ask_for_visitor_image", visitorDataCollection.get("vis_img"));
        values.put("show_mobile_number", visitorDataCollection.get("show_mobile_number"));
        values.put("show_non_residents", visitorDataCollection.get("show_non_residents"));
        values.put("should_print_visit_date", visitorDataCollection.get("prnt_vis_date"));
        values.put("should_print_pass_number", visitorDataCollection.get("prnt_pass_num"));
        values.put("should_print_visitor_name", visitorDataCollection.get("prnt_vis_name"));
        values.put("should_print_to_visit", visitorDataCollection.get("prnt_to_visit"));
        values.put("should_print_number_of_visitors", visitorDataCollection.get("prnt_num_of_vis"));
        values.put("should_print_vehicle_number", visitorDataCollection.get("prnt_veh_num"));
        // This column is not copied back by getVisitorsConfig; getGkPrintModuleStatus is the only
        // reader of it shown here.
        values.put("gk_print_module_enabled", visitorDataCollection.get("gk_print_module_enabled"));

        values.put("staff_onboarding_enabled", visitorDataCollection.get("staff_onboarding_enabled"));
        values.put("schoolbus_onboarding_enabled", visitorDataCollection.get("schoolbus_onboarding_enabled"));

        // Written from the key "park_lot_enabled" but read back by getVisitorsConfig under
        // "parking_lot_enabled".
        values.put("ask_for_visitor_parking_lot", visitorDataCollection.get("park_lot_enabled"));

        values.put("sms_otp_to_visitor", visitorDataCollection.get("sms_otp_to_visitor"));
        // The setting type comes from the map here, whereas updateVisitorConfig takes it as a
        // separate argument.
        values.put("vis_setting_type", visitorDataCollection.get("vis_setting_type"));

        values.put("ask_for_vis_body_temp", visitorDataCollection.get("body_temp"));
        values.put("has_mask", visitorDataCollection.get("has_mask"));
        values.put("has_gloves", visitorDataCollection.get("has_gloves"));
        values.put("access_card", visitorDataCollection.get("access_card"));
        values.put("oximeter_read", visitorDataCollection.get("oximeter_read"));


        try {
            id = database.insert("Visitors_Config", null, values);
        } catch (SQLiteConstraintException sqliteConstraintException) {
            // The failure is only logged, and the caller sees id still 0.
            Log.d(TAG, "Constraint violated.", sqliteConstraintException);
        }



        return id;
    }


   //Code to retrieve data from table
    public synchronized TreeMap<String, String> getVisitorsConfig(String community_id) {
        // Stays empty when no row matches, so callers get an empty map rather than null.
        TreeMap<String,String> visitorDataCollection = new TreeMap<String, String>();

        // Passing null columns returns every column, which the positional reads below rely on. The
        // setting type is fixed to 'visitor', and String.valueOf turns a null community_id into
        // the text "null" instead of SQL NULL.
        mCursor = database.query("Visitors_Config", null, "community_id = ?"
                +" and vis_setting_type = 'visitor'", new String[]{String.valueOf(community_id)}, null,
                null, null);

        // Only the first matching row is read, even when several rows match.
        if (mCursor != null && mCursor.getCount()>0) {
            mCursor.moveToFirst();
            // Indices are positions in the table's column order: 0 is not copied, and 22 and 27
            // are skipped further down. Adding or reordering columns in the schema shifts every
            // value read here.
            visitorDataCollection.put("vis_name", mCursor.getString(1));
            visitorDataCollection.put("num_of_vis", mCursor.getString(2));
            visitorDataCollection.put("cont_num", mCursor.getString(3));
            // The read key is "entry_gate" although insert and update take "en_gate"; likewise
            // "vis_flat" against "vist_flat", and "show_mob_num" and "show_non_res" against the
            // longer write keys.
            visitorDataCollection.put("entry_gate", mCursor.getString(4));
            visitorDataCollection.put("veh_num", mCursor.getString(5));
            visitorDataCollection.put("vis_flat", mCursor.getString(6));
            visitorDataCollection.put("to_meet", mCursor.getString(7));
            visitorDataCollection.put("exp_dur", mCursor.getString(8));
            visitorDataCollection.put("vis_type", mCursor.getString(9));
            visitorDataCollection.put("vis_org", mCursor.getString(10));
            visitorDataCollection.put("purpose", mCursor.getString(11));
            visitorDataCollection.put("app_by", mCursor.getString(12));
            visitorDataCollection.put("vis_img", mCursor.getString(13));
            visitorDataCollection.put("show_mob_num", mCursor.getString(14));
            visitorDataCollection.put("show_non_res", mCursor.getString(15));
            visitorDataCollection.put("prnt_vis_date", mCursor.getString(16));
            visitorDataCollection.put("prnt_pass_num", mCursor.getString(17));
            visitorDataCollection.put("prnt_vis_name", mCursor.getString(18));
            visitorDataCollection.put("prnt_to_visit", mCursor.getString(19));
            visitorDataCollection.put("prnt_num_of_vis", mCursor.getString(20));
            visitorDataCollection.put("prnt_veh_num", mCursor.getString(21));
            visitorDataCollection.put("staff_onboarding_enabled", mCursor.getString(23));
            visitorDataCollection.put("schoolbus_onboarding_enabled", mCursor.getString(24));
            visitorDataCollection.put("parking_lot_enabled", mCursor.getString(25));

            visitorDataCollection.put("sms_otp_to_visitor", mCursor.getString(26));

            visitorDataCollection.put("body_temp", mCursor.getString(28));
            visitorDataCollection.put("has_mask", mCursor.getString(29));
            visitorDataCollection.put("has_gloves", mCursor.getString(30));
            visitorDataCollection.put("access_card", mCursor.getString(31));
            visitorDataCollection.put("oximeter_read", mCursor.getString(32));

        }

        // Called whether or not a row was found, so the cursor is released on both paths.
        mCursor.close();
        return visitorDataCollection;
    }

    /**
     * Works like the single-argument form, but the caller chooses the setting type. For example,
     * ("12", "service") queries community 12 with vis_setting_type 'delivery', and ("12",
     * "visitor") matches the other overload.
     */
    public synchronized TreeMap<String, String> getVisitorsConfig(String communityId, String settingsType) {
        TreeMap<String,String> visitorDataCollection = new TreeMap<String, String>();
        // service settings are stored under the delivery type
        if(settingsType!=null&&settingsType.equals("service")){
            settingsType = "delivery";
        }
        // A null settingsType skips the remapping above and is bound as the text "null".
        mCursor = database.query("Visitors_Config", null, "community_id =  ?"
                + " and vis_setting_type = ?", new String[]{String.valueOf(communityId), String.valueOf(settingsType)}, null,
                null, null);

        // The positions and keys copied below match the single-argument overload, including the
        // skipped indices 0, 22 and 27.
        if (mCursor != null && mCursor.getCount()>0) {
            mCursor.moveToFirst();
            visitorDataCollection.put("vis_name", mCursor.getString(1));
            visitorDataCollection.put("num_of_vis", mCursor.getString(2));
            visitorDataCollection.put("cont_num", mCursor.getString(3));
            visitorDataCollection.put("entry_gate", mCursor.getString(4));
            visitorDataCollection.put("veh_num", mCursor.getString(5));
            visitorDataCollection.put("vis_flat", mCursor.getString(6));
            visitorDataCollection.put("to_meet", mCursor.getString(7));
            visitorDataCollection.put("exp_dur", mCursor.getString(8));
            visitorDataCollection.put("vis_type", mCursor.getString(9));
            visitorDataCollection.put("vis_org", mCursor.getString(10));
            visitorDataCollection.put("purpose", mCursor.getString(11));
            visitorDataCollection.put("app_by", mCursor.getString(12));
            visitorDataCollection.put("vis_img", mCursor.getString(13));
            visitorDataCollection.put("show_mob_num", mCursor.getString(14));
            visitorDataCollection.put("show_non_res", mCursor.getString(15));
            visitorDataCollection.put("prnt_vis_date", mCursor.getString(16));
            visitorDataCollection.put("prnt_pass_num", mCursor.getString(17));
            visitorDataCollection.put("prnt_vis_name", mCursor.getString(18));
            visitorDataCollection.put("prnt_to_visit", mCursor.getString(19));
            visitorDataCollection.put("prnt_num_of_vis", mCursor.getString(20));
            visitorDataCollection.put("prnt_veh_num", mCursor.getString(21));
            visitorDataCollection.put("staff_onboarding_enabled", mCursor.getString(23));
            visitorDataCollection.put("schoolbus_onboarding_enabled", mCursor.getString(24));
            visitorDataCollection.put("parking_lot_enabled", mCursor.getString(25));

            visitorDataCollection.put("sms_otp_to_visitor", mCursor.getString(26));


            visitorDataCollection.put("body_temp", mCursor.getString(28));
            visitorDataCollection.put("has_mask", mCursor.getString(29));
            visitorDataCollection.put("has_gloves", mCursor.getString(30));
            visitorDataCollection.put("access_card", mCursor.getString(31));
            visitorDataCollection.put("oximeter_read", mCursor.getString(32));


        }

        mCursor.close();
        return visitorDataCollection;
    }

    //code to delete all records from table
    public synchronized void clear_table_data(){


        // With no where clause, this removes every row for every community and setting type.
        database.delete("Visitors_Config", null,null);

    }

    //code to fetch only show mobile number value
    public synchronized int getShowMobConfig(String community_id) {
        // Returned unchanged when no row exists for the community.
        int show_mob_num_config = 0;

        // Only community_id is filtered, not the setting type, and there is no ORDER BY, so when a
        // community has several rows, whichever row SQLite returns first decides the result.
        mCursor = database.query("Visitors_Config", null, "community_id =  ?", new String[]{String.valueOf(community_id)}, null,
                null, null);

        if (mCursor != null && mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            // Looks the column up by name, unlike the positional reads in getVisitorsConfig.
            // getInt lets SQLite convert stored text, so a value such as "1" yields 1.
            show_mob_num_config = mCursor.getInt(mCursor.getColumnIndex("show_mobile_number"));


            mCursor.close();

        }
        return show_mob_num_config;
    }

    //code to fetch only show non residents value
    public synchronized int getShowNonResConfig(String community_id) {
        int show_non_res_config = 0;

        mCursor = database.query("Visitors_Config", null, "community_id =  ?", new String[]{String.valueOf(community_id)}, null,
                null, null);

        if (mCursor != null && mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            // Same lookup as getShowMobConfig, reading show_non_residents from the first row
            // returned for the community.
            show_non_res_config = mCursor.getInt(mCursor.getColumnIndex("show_non_residents"));


            mCursor.close();

        }
        return show_non_res_config;
    }

    //code to fetch GK Print Module enabled or not
    public synchronized int getGkPrintModuleStatus(String community_id) {
        int gk_print_module_enabled = 0;

        mCursor = database.query("Visitors_Config", null, "community_id =  ?", new String[]{String.valueOf(community_id)}, null,
                null, null);

        if (mCursor != null && mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            // Same pattern as the two readers above: the first row for the community decides, and
            // 0 means either no row or a stored 0.
            gk_print_module_enabled = mCursor.getInt(mCursor.getColumnIndex("gk_print_module_enabled"));


            mCursor.close();

        }
        return gk_print_module_enabled;
    }

    //code for updating visitor config data
    public synchronized boolean updateVisitorConfig(TreeMap<String,String> visitorDataCollection,String community_id,String settingsType) {
        // community_id and vis_setting_type are not put here because they are the filter; the
        // row's identity is never changed by an update.
        ContentValues values = new ContentValues();
        // Becomes true only when at least one row was changed; a missing row or a constraint
        // exception leaves it false.
        boolean id = false;
        values.put("ask_for_vistor_name", visitorDataCollection.get("vis_name"));
        values.put("ask_for_number_of_visitors", visitorDataCollection.get("num_of_vis"));
        values.put("ask_for_contact_number", visitorDataCollection.get("cont_num"));
        values.put("ask_for_entry_gate", visitorDataCollection.get("en_gate"));
        values.put("ask_for_vehicle_number", visitorDataCollection.get("veh_num"));
        values.put("ask_for_visiting_flat", visitorDataCollection.get("vist_flat"));
        values.put("ask_for_to_meet", visitorDataCollection.get("to_meet"));
        values.put("ask_for_expected_duration", visitorDataCollection.get("exp_dur"));
        values.put("ask_for_visit_type", visitorDataCollection.get("vis_type"));
        values.put("ask_for_organization", visitorDataCollection.get("vis_org"));
        values.put("ask_for_purpose", visitorDataCollection.get("purpose"));
        values.put("ask_for_approved_by", visitorDataCollection.get("app_by"));
        values.put("ask_for_visitor_image", visitorDataCollection.get("vis_img"));
        values.put("show_mobile_number", visitorDataCollection.get("show_mobile_number"));
        values.put("show_non_residents", visitorDataCollection.get("show_non_residents"));
        values.put("should_print_visit_date", visitorDataCollection.get("prnt_vis_date"));
        values.put("should_print_pass_number", visitorDataCollection.get("prnt_pass_num"));
        values.put("should_print_visitor_name", visitorDataCollection.get("prnt_vis_name"));
        values.put("should_print_to_visit", visitorDataCollection.get("prnt_to_visit"));
        values.put("should_print_number_of_visitors", visitorDataCollection.get("prnt_num_of_vis"));
        values.put("should_print_vehicle_number", visitorDataCollection.get("prnt_veh_num"));
        values.put("gk_print_module_enabled", visitorDataCollection.get("gk_print_module_enabled"));

        values.put("staff_onboarding_enabled", visitorDataCollection.get("staff_onboarding_enabled"));
        values.put("schoolbus_onboarding_enabled", visitorDataCollection.get("schoolbus_onboarding_enabled"));

        values.put("ask_for_visitor_parking_lot", visitorDataCollection.get("park_lot_enabled"));
        values.put("sms_otp_to_visitor", visitorDataCollection.get("sms_otp_to_visitor"));

        values.put("ask_for_vis_body_temp", visitorDataCollection.get("body_temp"));
        values.put("has_mask", visitorDataCollection.get("has_mask"));
        values.put("has_gloves", visitorDataCollection.get("has_gloves"));
        values.put("access_card", visitorDataCollection.get("access_card"));
        values.put("oximeter_read", visitorDataCollection.get("oximeter_read"));

        try {
            // settingsType is used exactly as passed, with no service-to-delivery remapping, so
            // the caller must give the stored type. update returns the count of changed rows, and
            // 0 means no row matched.
            if (database.update("Visitors_Config", values,
                    "community_id=? and vis_setting_type=? ",new String[]{community_id,settingsType}) > 0) {

                id = true;
            }
        } catch (SQLiteConstraintException sqliteConstraintException) {
            Log.d(TAG, "Constraint violated.", sqliteConstraintException);
        }


        return id;
    }

    /**
     * Returns true when at least one row has this community and setting type, which is the same
     * match updateVisitorConfig needs in order to change anything.
     */
    public synchronized boolean checkVisitorConfig(String communityId, String visSettingsType) {
        // Bound parameters keep the values out of the SQL text; String.valueOf turns a null
        // argument into the text "null".
        Cursor cursor = database.rawQuery("SELECT * FROM Visitors_Config WHERE community_id= ? and vis_setting_type= ?", new String[]{String.valueOf(communityId), String.valueOf(visSettingsType)});
        if(cursor != null && cursor.getCount() > 0){
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

}
