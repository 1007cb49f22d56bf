package com.cymevo.visitor.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cymevo.visitor.db.ACVisitorDBHelper;
import com.cymevo.visitor.entry.VisitorHostDB;
import com.cymevo.visitor.models.VisitorHost;
import com.cymevo.visitor.models.VisitorOrg;

import java.util.ArrayList;
import java.util.HashMap;

public class ACVisitorDataSource {
	/**
	 * Created on the first call to getInstanceDataSource and then kept for the life of the
	 * process; nothing in this class resets it.
	 */
	private static ACVisitorDataSource mInstance = null;

	private static final String TAG = "ACVisitorDataSource";
	private ACVisitorDBHelper dbHelper;
	/**
	 * Obtained once in the constructor and shared by every instance method; the static methods do
	 * not use it and work on the handle they are given.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Package-private cursor slot that many query methods assign their result to before returning
	 * it. The next such call replaces the reference, so callers must hold their own reference and
	 * close the cursor themselves. Methods that declare a local mCursor shadow this field and
	 * leave it untouched.
	 */
	Cursor mCursor;

	/**
	 * Private, so instances come only from getInstanceDataSource; it resolves the helper singleton
	 * and asks it for the database once, and every later call reuses that handle.
	 */
	private ACVisitorDataSource(Context applicationContext) {
		dbHelper = ACVisitorDBHelper.getInstance(applicationContext);
		database = dbHelper.getDB();
	}
	
	/**
	 * Synchronized on the class, so two threads arriving first at the same moment still build one
	 * instance. Only the application context is kept, never the caller's own context, and ctx is
	 * ignored once the instance exists.
	 */
	public static synchronized ACVisitorDataSource getInstanceDataSource(Context ctx) {
		if (mInstance == null) {
			mInstance = new ACVisitorDataSource(ctx.getApplicationContext());
		}
		
		return mInstance;
	}
	
	/**
	 * Inserts a newly issued pass and returns the row id from SQLiteDatabase.insert, which is -1
	 * when SQLite rejects the row; the result stays 0 only if a constraint exception reaches the
	 * catch. Optional columns are written only when non-empty, so omitted ones keep their column
	 * defaults. Getters read with length() and no null check (mobile, visit type, purpose, entry
	 * gate, approver, image, organization, vehicle, verification code) must not return null.
	 * expVisGuid links the pass to an Expected_Visitor row.
	 */
	public synchronized long insertVisitorPass(VisitorPass visitorPass, String expVisGuid) {
		long result = 0;
		ContentValues values = new ContentValues();
		values.put("visitor_name", visitorPass.getVisName());
		// A count of zero means not given and leaves number_of_visitors at its default.
		if(visitorPass.getNumOfVis()!=0)
			values.put("number_of_visitors", visitorPass.getNumOfVis());
		if(visitorPass.getVisMob().length()!=0)
			values.put("visitor_phone", visitorPass.getVisMob());
		// Duration and unit are written together and only for a non-zero duration, so this method
		// never stores a unit without a duration.
		if(visitorPass.getExpDur()!=0)
		{
			values.put("expected_duration", visitorPass.getExpDur());
			values.put("duration_unit", visitorPass.getDurUnit());
		}
		if(visitorPass.getVisitType().length()!=0)
			values.put("visit_type", visitorPass.getVisitType()); 

		if(visitorPass.getPurpose().length()!=0)
			values.put("purpose", visitorPass.getPurpose());
		if(visitorPass.getEntryGate().length()!=0)
			values.put("entry_gate", visitorPass.getEntryGate()); 

		if(visitorPass.getApprovedby().length()!=0)
			values.put("approved_by", visitorPass.getApprovedby() );

		if(visitorPass.getVisitorImage().length()!=0)
			values.put("visitor_image", visitorPass.getVisitorImage());

		if(visitorPass.getToMeet()!=null && visitorPass.getToMeet().length()!=0)
			values.put("to_meet", visitorPass.getToMeet());
		// The issue time fills pass_issued_date, visit_date_time and in_date_time alike, so a pass
		// created here counts as entered when issued, and every search or sort on visit_date_time
		// uses the issue time.
		values.put("pass_issued_date", visitorPass.getPassIssuedDate());
		values.put("visit_date_time", visitorPass.getPassIssuedDate());
		values.put("in_date_time", visitorPass.getPassIssuedDate());

		values.put("created_by", visitorPass.getCreatedBy());
		values.put("created_on", visitorPass.getCreatedOn());
		values.put("last_updated_by", visitorPass.getLastUpdatedBy());
		values.put("last_updated_on", visitorPass.getLastUpdatedOn());
		values.put("guid", visitorPass.getguid());
		if(visitorPass.getUnit()!=null && visitorPass.getUnit().length()!=0)
			values.put("ru_id", visitorPass.getUnit());
		if(visitorPass.getStaffId()!=null && visitorPass.getStaffId().length()!=0)
			values.put("staff_id", visitorPass.getStaffId());
		if(visitorPass.getVisOrg().length()!=0)
			values.put("organization", visitorPass.getVisOrg());
		if(visitorPass.getVehicleNumber().length()!=0)
			values.put("vehicle_number", visitorPass.getVehicleNumber());
		if(visitorPass.getVisitorImage().length()!=0)
			values.put("visitor_image", visitorPass.getVisitorImage());
		if(visitorPass.getVerifCode().length()!=0)
			values.put("verification_code", visitorPass.getVerifCode());
		// verification_status is written even when the verification code above was skipped as
		// empty.
		values.put("verification_status", visitorPass.getVerifStatus());

		// With no status in the model, pass_status keeps its column default.
		if(visitorPass.getPass_status()!= null && visitorPass.getPass_status().length()!=0) {
			values.put("pass_status", visitorPass.getPass_status());
		}

		if(visitorPass.getManual()!= null && visitorPass.getManual().toString().length()!=0) {
			values.put("manual", visitorPass.getManual());
		}

		values.put("manual", visitorPass.getManual());
		if(visitorPass.getCommId()!=0)
			values.put("community_id", visitorPass.getCommId());
		
		// A null expVisGuid leaves exp_guid unset; an empty string is still stored as is.
		if(expVisGuid != null)
			values.put("exp_guid", expVisGuid);

		// Written without any check, so the read flag and the image base URL always come from the
		// model, null included.
		values.put("is_pass_status_read", visitorPass.getIs_pass_status_read());
		values.put("vis_img_base_url", visitorPass.getVis_img_base_url());

		if(visitorPass.getVisitor_parking_lot_id()!=null && visitorPass.getVisitor_parking_lot_id().length()!=0)
			values.put("visitor_parking_lot_id", visitorPass.getVisitor_parking_lot_id());

		if(visitorPass.getVisitor_parking_lot_name()!=null && visitorPass.getVisitor_parking_lot_name().length()!=0)
			values.put("visitor_parking_lot_name", visitorPass.getVisitor_parking_lot_name());

		if(visitorPass.getVisitor_type()!=null && visitorPass.getVisitor_type().length()!=0)
			values.put("visitor_type", visitorPass.getVisitor_type());

		if(visitorPass.getVis_body_temp()!=null && visitorPass.getVis_body_temp().length()!=0)
			values.put("vis_body_temp", visitorPass.getVis_body_temp());

		if(visitorPass.getVis_body_temp_units()!=null && visitorPass.getVis_body_temp_units().length()!=0)
			values.put("vis_body_temp_units", visitorPass.getVis_body_temp_units());

		if(visitorPass.getVis_has_mask()!=null && visitorPass.getVis_has_mask().length()!=0)
			values.put("vis_has_mask", visitorPass.getVis_has_mask());

		if(visitorPass.getVis_has_gloves()!=null && visitorPass.getVis_has_gloves().length()!=0)
			values.put("vis_has_gloves", visitorPass.getVis_has_gloves());

		if(visitorPass.getSecurity_pin_in_use()!=null && visitorPass.getSecurity_pin_in_use().length()!=0)
			values.put("security_pin_used", visitorPass.getSecurity_pin_in_use());

		if(visitorPass.getAccess_card()!=null && visitorPass.getAccess_card().length()!=0)
			values.put("access_card", visitorPass.getAccess_card());

		if(visitorPass.getOximeter_read()!=null && visitorPass.getOximeter_read().length()!=0)
			values.put("oximeter_read", visitorPass.getOximeter_read());

		// Constraint exceptions are logged and swallowed instead of reaching the caller, so
		// callers must test the returned id for 0 or -1.
		try {
			result = database.insert(
					"Visitor_Pass", null, values);
		} catch(SQLiteConstraintException e) {
			Log.w(TAG, "Constraint violated. Visitor pass already exists in table");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Copies a full pass record, including gate pass id, pass number, exit and cancellation
	 * details, source and sync state, into Visitor_Pass. Unlike the other overload it keeps the
	 * separate visit and in times from the model, and sync_status is taken from
	 * visitorPass.getSyncStatus(). The length() calls here also require non-null exit gate, out
	 * date and the three cancellation strings. Returns the new row id, or -1 on an SQLite error.
	 */
	public synchronized long insertVisitorPass(VisitorPass visitorPass, int syncStatus) {
		long result = 0;
		ContentValues values = new ContentValues();
		
		// gate_pass_id and pass_number are copied as given; for passes made by the other overload
		// they are filled in later by updateSyncStatus or updatePassNumber.
		values.put("gate_pass_id", visitorPass.getGatePassId());
		values.put("pass_number", visitorPass.getPassNum());
		values.put("visit_date_time", visitorPass.getVisitDate());
		values.put("in_date_time", visitorPass.getIndate());
		if(visitorPass.getVisOrg().length()!=0)
			values.put("organization", visitorPass.getVisOrg());
		values.put("visitor_name", visitorPass.getVisName());
		if(visitorPass.getNumOfVis()!=0)
			values.put("number_of_visitors", visitorPass.getNumOfVis());
		if(visitorPass.getVisMob().length()!=0)
			values.put("visitor_phone", visitorPass.getVisMob());
		if(visitorPass.getVehicleNumber().length()!=0)
			values.put("vehicle_number", visitorPass.getVehicleNumber());
		if(visitorPass.getUnit()!=null && visitorPass.getUnit().length()!=0)
			values.put("ru_id", visitorPass.getUnit());
		if(visitorPass.getStaffId()!=null && visitorPass.getStaffId().length()!=0)
			values.put("staff_id", visitorPass.getStaffId());
		if(visitorPass.getToMeet()!=null && visitorPass.getToMeet().length()!=0)
			values.put("to_meet", visitorPass.getToMeet());
		if(visitorPass.getExpDur()!=0)
		{
			values.put("expected_duration", visitorPass.getExpDur());
			values.put("duration_unit", visitorPass.getDurUnit());
		}
		if(visitorPass.getVisitType().length()!=0)
			values.put("visit_type", visitorPass.getVisitType());
		if(visitorPass.getPurpose().length()!=0)
			values.put("purpose", visitorPass.getPurpose());
		if(visitorPass.getEntryGate().length()!=0)
			values.put("entry_gate", visitorPass.getEntryGate());
		if(visitorPass.getExitGate().length()!=0) 
			values.put("exit_gate", visitorPass.getExitGate());
		if(visitorPass.getApprovedby().length()!=0)
			values.put("approved_by", visitorPass.getApprovedby() );
		if(visitorPass.getVisitorImage().length()!=0)
			values.put("visitor_image", visitorPass.getVisitorImage());
		values.put("pass_issued_date", visitorPass.getPassIssuedDate());
		
		if(visitorPass.getOutDate().length()!=0)
			values.put("out_date_time", visitorPass.getOutDate());
		if(visitorPass.getCommId()!=0)
			values.put("community_id", visitorPass.getCommId());
		
		if(visitorPass.getCancelReason().length()!=0)
			values.put("cancellation_reason", visitorPass.getCancelReason());
		if(visitorPass.getCancelDate().length()!=0)
			values.put("cancelled_date", visitorPass.getCancelDate());
		if(visitorPass.getCancelBy().length()!=0)
			values.put("cancelled_by", visitorPass.getCancelBy());
		
		values.put("created_by", visitorPass.getCreatedBy());
		values.put("created_on", visitorPass.getCreatedOn());
		values.put("last_updated_by", visitorPass.getLastUpdatedBy());
		values.put("last_updated_on", visitorPass.getLastUpdatedOn());
		
		if(visitorPass.getVerifCode().length()!=0)
			values.put("verification_code", visitorPass.getVerifCode());
		values.put("verification_status", visitorPass.getVerifStatus());
		values.put("sync_status", visitorPass.getSyncStatus());
		values.put("guid", visitorPass.getguid());
		values.put("source", visitorPass.getSource());
		
		// Derives out_sync_status so that only a pass with neither a cancel date nor an out date
		// is marked 'no'. Examples: cancel date empty and out date set gives 'yes'; both empty
		// gives 'no'; cancel date set gives 'yes' whatever the out date. A pass marked 'no' here
		// becomes a candidate for getVistorsByExitSync once its exit is recorded by StoreExitData.
		if(visitorPass.getCancelDate().length() == 0 && visitorPass.getOutDate().length() != 0)
			values.put("out_sync_status", "yes");
		else if(visitorPass.getCancelDate().length() == 0 && visitorPass.getOutDate().length() == 0)
			values.put("out_sync_status", "no");
		else
			values.put("out_sync_status", "yes");

		if(visitorPass.getPass_status()!= null && visitorPass.getPass_status().length()!=0) {
			values.put("pass_status", visitorPass.getPass_status());
		}

		if(visitorPass.getManual()!= null && visitorPass.getManual().toString().length()!=0) {
			values.put("manual", visitorPass.getManual());
		}
		values.put("vis_img_base_url", visitorPass.getVis_img_base_url());

		if(visitorPass.getVisitor_parking_lot_id()!=null && visitorPass.getVisitor_parking_lot_id().length()!=0)
			values.put("visitor_parking_lot_id", visitorPass.getVisitor_parking_lot_id());

		if(visitorPass.getVisitor_parking_lot_name()!=null && visitorPass.getVisitor_parking_lot_name().length()!=0)
			values.put("visitor_parking_lot_name", visitorPass.getVisitor_parking_lot_name());

		if(visitorPass.getVis_body_temp()!=null && visitorPass.getVis_body_temp().length()!=0)
			values.put("vis_body_temp", visitorPass.getVis_body_temp());

		if(visitorPass.getVis_body_temp_units()!=null && visitorPass.getVis_body_temp_units().length()!=0)
			values.put("vis_body_temp_units", visitorPass.getVis_body_temp_units());

		if(visitorPass.getVis_has_mask()!=null && visitorPass.getVis_has_mask().length()!=0)
			values.put("vis_has_mask", visitorPass.getVis_has_mask());

		if(visitorPass.getVis_has_gloves()!=null && visitorPass.getVis_has_gloves().length()!=0)
			values.put("vis_has_gloves", visitorPass.getVis_has_gloves());

		if(visitorPass.getAccess_card()!=null && visitorPass.getAccess_card().length()!=0)
			values.put("access_card", visitorPass.getAccess_card());

		if(visitorPass.getOximeter_read()!=null && visitorPass.getOximeter_read().length()!=0)
			values.put("oximeter_read", visitorPass.getOximeter_read());

		try {
			result = database.insert(
					"Visitor_Pass", null, values);
		}catch(SQLiteConstraintException e) {
			Log.w(TAG, "Constraint violated. Visitor pass already exists in table");
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Passes with sync_status 'no' whose status is already decided as approved or rejected; passes
	 * still in process are left out. The distinct query folds identical rows. updateSyncStatus
	 * removes a row from this result.
	 */
	public synchronized Cursor getVistorsBySync() {
		mCursor = database.query(true, "Visitor_Pass", null, "sync_status = 'no' and pass_status IN ('approved', 'rejected')",
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Only rows whose pass_status is exactly 'in process'; the status tests in this class compare
	 * exact lowercase strings.
	 */
	public synchronized Cursor getVisitorsInProcess() {
		mCursor = database.query(true, "Visitor_Pass", null, "pass_status IN ('in process')",
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * A pass appears here while it is in process or while its is_pass_status_read is 0, so a
	 * decided pass keeps showing until updateIsPassStatusReadFlag sets the flag to a non-zero
	 * value.
	 */
	public synchronized Cursor getVisitorsInProcessAndPassStatusNotRead() {
		mCursor = database.query(true,
				"Visitor_Pass",
				null,
				"pass_status IN ('in process')" + " or is_pass_status_read = 0",
				null,
				null,
				null,
				null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Marks the pass with this guid as synced and stores the pass number, gate pass id and image
	 * passed in; true when at least one row matched. After this the row drops out of
	 * getVistorsBySync and can enter getVistorsByExitSync once it has an out time and
	 * out_sync_status 'no'.
	 */
	public synchronized boolean updateSyncStatus(String guid, String passNumber, Integer gate_pass_id, String visitorImage) {
		
		ContentValues values = new ContentValues();
		values.put("sync_status", "yes");
		values.put("pass_number", passNumber);
		values.put("visitor_image", visitorImage);
		values.put("gate_pass_id", gate_pass_id);
		return database.update("Visitor_Pass", values,
				"guid=?", new String[] { guid }) > 0;
		
	}
	
	/**
	 * Returns at most one row, the pass with this phone number and the greatest visit_date_time,
	 * through the limit ' 0, 1 ' (offset 0, one row). The sort is on the stored text, so it
	 * follows time order only while stored values share one sortable layout.
	 */
	public synchronized Cursor getVisitorsByVisitorPhone(String phoneNumber) {
		
		mCursor = database.query(true, "Visitor_Pass", null, "visitor_phone = ?",
				new String[] { String.valueOf(phoneNumber) }, null, null, "visit_date_time DESC", " 0, 1 ");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Builds a WHERE clause from the non-null filters, with bound arguments in the same order as
	 * their placeholders, and always excludes rejected and in-process passes. flag 2 keeps passes
	 * neither cancelled nor exited, flag 3 keeps exited passes that were not cancelled, and 0 or 1
	 * add no state filter. A date range needs both bounds; with only one, no date filter applies
	 * and a pass number, if given, stays in force.
	 */
	public synchronized Cursor searchVisitors(String passNum, String visitorName,
			String fromDate, String toDate, String visitorPhone, int flag) {
		String whereClause = new String();
		ArrayList<String> whereArgs = new ArrayList<>();
		Cursor mCursor = null;
		if(passNum!=null) {
			whereClause = "pass_number = ?";
			whereArgs.clear();
			whereArgs.add(passNum);
		}
		// a date range replaces the pass number condition
		if (fromDate!= null && toDate!=null) {
			// date() on both sides compares calendar days, so every pass on the toDate day is
			// included whatever its time.
			whereClause = "date(visit_date_time) " +" between date(?) and date(?)";
			whereArgs.clear();
			whereArgs.add(fromDate);
			whereArgs.add(toDate);
		}
		if (visitorName!=null) {
			if(whereClause.length()!=0)
				whereClause = whereClause + " and ";
			whereClause =  whereClause + "visitor_name LIKE ?";
			// The name is wrapped in % so it matches anywhere in visitor_name; SQLite LIKE ignores
			// ASCII case, and any % or _ in the input also act as wildcards.
			whereArgs.add("%" + visitorName + "%");
		}
		if (visitorPhone!=null) {
			if(whereClause.length()!=0)
				whereClause = whereClause + " and ";
			whereClause =  whereClause + "visitor_phone LIKE ?";
			whereArgs.add("%" + visitorPhone + "%");
		}
		if(flag!=0){
			if(flag!=1){
				if(whereClause.length()!=0)
					whereClause = whereClause + " and ";
				if(flag==2)
					whereClause = whereClause + "cancelled_date IS NULL" + " and " + "out_date_time IS NULL";
				else if(flag==3)
					whereClause = whereClause + "cancelled_date IS NULL" + " and " + "out_date_time IS NOT NULL";
			}
		}
		if(whereClause.length()!=0) {
			whereClause = whereClause + " and ";
		}
		// Example: passNum 'P7', both dates set, visitorName 'ann', flag 2 builds
		// 'date(visit_date_time) between date(?) and date(?) and visitor_name LIKE ? and
		// cancelled_date IS NULL and out_date_time IS NULL and pass_status!= ...' with arguments
		// [fromDate, toDate, '%ann%']; 'P7' was cleared with its condition.
		whereClause = whereClause + "pass_status!= 'rejected' and pass_status != 'in process'";

		// ORDER BY rides at the end of the selection text, which SQLiteDatabase.query puts after
		// WHERE, so it ends up last in the built statement; the orderBy argument stays null.
		whereClause = whereClause + " ORDER BY datetime(visit_date_time) DESC";
		mCursor = database.query(true, "Visitor_Pass", null, whereClause,
				whereArgs.toArray(new String[0]), null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Records a visitor's exit: the out time, which also becomes last_updated_on, the updater, and
	 * the exit gate when it is not blank. A blank pass number falls back to matching on guid
	 * alone. out_sync_status is not changed, so a synced pass inserted with 'no' then shows up in
	 * getVistorsByExitSync. exitGate and passNumber must be non-null because they are trimmed.
	 */
	public synchronized boolean StoreExitData(String passNumber, String guid, String exitGate, String outDate, String lastUpdatedBy) {

		ContentValues values = new ContentValues();
		if(exitGate.trim().length()!= 0)
			values.put("exit_gate", exitGate);
		
		values.put("out_date_time", outDate);
		values.put("last_updated_on", outDate);
		values.put("last_updated_by", lastUpdatedBy);
		if(passNumber.trim().length()!= 0)
			return database.update("Visitor_Pass", values,
					"guid=? and pass_number=?", new String[] {guid, passNumber}) > 0;
		else
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid}) > 0;
	}
	
	/**
	 * Passes already synced whose exit is recorded locally but whose out_sync_status is still
	 * 'no'; updateExitSyncStatus removes a row from this set.
	 */
	public synchronized Cursor getVistorsByExitSync() {
		mCursor = database.query(true, "Visitor_Pass", null, "sync_status = 'yes' and out_sync_status = 'no'"
				+ " and out_date_time IS NOT NULL",
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Sets out_sync_status to 'yes' for the guid so the pass leaves getVistorsByExitSync; returns
	 * whether any row changed.
	 */
	public synchronized boolean updateExitSyncStatus(String guid) {
		
		ContentValues values = new ContentValues();
		values.put("out_sync_status", "yes");
		return database.update("Visitor_Pass", values,
				"guid=?", new String[] { guid }) > 0;
		
	}
	
	/**
	 * Every pass neither cancelled nor exited, whatever its pass_status, newest visit first; the
	 * ordering travels in the selection text as in searchVisitors, and the cursor is a local, not
	 * the shared field.
	 */
	public synchronized Cursor getLocalActivePasses() {
		Cursor mCursor = null;
		mCursor = database.query(true, "Visitor_Pass", null, "cancelled_date IS NULL" + " and " + "out_date_time IS NULL " +
						" ORDER BY datetime(visit_date_time) DESC",
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * An empty vehicleNumber becomes '%%', which matches every row with a non-null vehicle_number;
	 * LIKE here also ignores ASCII case.
	 */
	public synchronized Cursor getVisPassByVehicle(String vehicleNumber) {
		Cursor mCursor = null;
		// Matches any part of the vehicle number
		mCursor = database.query(true, "Visitor_Pass", null, "vehicle_number LIKE ?",
				new String[] { "%" + vehicleNumber + "%" }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Full Visitor_Pass rows for one guid at the first row; the cursor is a local, so the shared
	 * mCursor field is not changed.
	 */
	public synchronized Cursor getVisByGuid(String guid) {
		Cursor mCursor = null;
		mCursor = database.query(true, "Visitor_Pass", null, "guid=?",
				new String[] { String.valueOf(guid) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Applies exit and cancellation data to the pass with this guid and returns false without
	 * touching the database when both outDate and cancelledDate are empty. Either event sets
	 * out_sync_status to 'yes', so the pass is not queued by getVistorsByExitSync. All string
	 * arguments must be non-null. Example: outDate set, exitGate empty, cancelledDate empty
	 * changes only out_date_time and out_sync_status.
	 */
	public synchronized boolean updatePassData(String guid, String outDate,
			String exitGate, String cancellationReason,
			String cancellationBy, String cancelledDate) {

		ContentValues values = new ContentValues();
		if(outDate.length()!=0) {
			values.put("out_date_time", outDate);
			values.put("out_sync_status", "yes");
			// The exit gate is stored only together with an out time; a gate given without an out
			// date is dropped.
			if(exitGate.length()!=0) {
				values.put("exit_gate", exitGate);
			}
		}

		if(cancelledDate.length()!=0){
			values.put("cancelled_date", cancelledDate);
			values.put("out_sync_status", "yes");
			// Reason and canceller are stored only together with a cancel date; given alone they
			// are dropped.
			if(cancellationReason.length()!=0) {
				values.put("cancellation_reason", cancellationReason);
			}
			if(cancellationBy.length()!=0) {
				values.put("cancelled_by", cancellationBy);
			}
		}
		
		if(values.size()!=0)
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		else
			return false;
	}
	
	/**
	 * Overwrites pass_status for the guid. Queries here match the exact strings 'approved',
	 * 'rejected' and 'in process', so any other value keeps the pass out of all of them.
	 */
	public synchronized boolean updatePassStatus(String guid, String pass_status) {

		ContentValues values = new ContentValues();
		values.put("pass_status", pass_status);
		if(values.size()!=0)
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		else
			return false;
	}
	
	/**
	 * Sets the manual column for the guid; getPassManualFlag reads it back by column position, not
	 * by name.
	 */
	public synchronized boolean updatePassManualFlag(String guid, Integer manual) {

		ContentValues values = new ContentValues();
		values.put("manual", manual);
		if(values.size()!=0)
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		else
			return false;
	}
	
	/**
	 * A value of 0 keeps the pass in getVisitorsInProcessAndPassStatusNotRead and
	 * getVisitorsPassStatusNotReadByOrder; any other value removes it there unless the pass is
	 * still in process.
	 */
	public synchronized boolean updateIsPassStatusReadFlag(String guid, Integer isPassStatusRead) {

		ContentValues values = new ContentValues();
		values.put("is_pass_status_read", isPassStatusRead);
		if(values.size()!=0)
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		else
			return false;
	}
	
	/**
	 * Writes gate pass id, pass number and image for the guid without touching sync_status, unlike
	 * updateSyncStatus.
	 */
	public synchronized boolean updatePassNumber(String guid, Integer gate_pass_id, String pass_number, String visitorImage) {

		ContentValues values = new ContentValues();
		values.put("gate_pass_id", gate_pass_id);
		values.put("pass_number", pass_number);
		values.put("visitor_image", visitorImage);
		
		if(values.size()!=0)
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		else
			return false;
	}
	/**
	 * Sets pass_issuance_requested for the guid; getPassIssuanceReqFlag reads it back by column
	 * position rather than by name.
	 */
	public synchronized boolean updatePassIssuanceReqFlag(String guid, Integer isPassIssuanceReq) {

		ContentValues values = new ContentValues();
		values.put("pass_issuance_requested", isPassIssuanceReq);

		if(values.size()!=0)
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		else
			return false;
	}

	
	/**
	 * Reads from the first row for the guid and returns 0 when no row exists, so a missing pass
	 * looks the same as a stored 0. The read is by position in SELECT *, so it depends on
	 * Visitor_Pass keeping its column order.
	 */
	public synchronized int getPassIssuanceReqFlag(String guid) {

		Cursor mCursor = database.rawQuery(
				"SELECT * FROM Visitor_Pass WHERE guid= ?", new String[] { String.valueOf(guid) });
		if(mCursor !=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			// column 39 holds the pass issuance requested flag
			int isPassIssuanceReq = mCursor.getInt(39);
			mCursor.close();
			return isPassIssuanceReq;
		}
		else {
			mCursor.close();
			return 0;
		}
	}
	
	/**
	 * Returns null both when no pass has this guid and when the column itself holds null; the
	 * position-based read depends on the table's column order.
	 */
	public synchronized String getPassStatusFlag(String guid) {

		Cursor mCursor = database.rawQuery(
				"SELECT * FROM Visitor_Pass WHERE guid= ?", new String[] { String.valueOf(guid) });
		if(mCursor !=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			// column 38 holds the pass status
			String passStatus = mCursor.getString(38);
			mCursor.close();
			return passStatus;
		}
		else {
			mCursor.close();
			return null;
		}
	}
	
	/**
	 * Deletes every Visitor_Pass row; host rows in visitor_hosts stay until clearVisitorsHostData
	 * runs.
	 */
	public synchronized void clearPassData() {
		
		database.delete("Visitor_Pass", null, null);
		
	}
	
	//Expected Visitor : Start
	public synchronized long insertExpectedVisitor(ExpectedVisitor visitor) {
		// Inserts one expected visitor and returns its row id, or -1 on an SQLite error. The
		// creator is stored as host_approver. Phone, unit id, to-meet, verification code, visitor
		// type and both approval bounds are read with length() and must be non-null. Approval
		// bounds should use the 'YYYY-MM-DD HH:MM:SS' layout that the window tests in the lookup
		// methods compare against as text.
		long result = 0;
		ContentValues values = new ContentValues();		

		values.put("visitor_name", visitor.getVisitor_name());
		if(visitor.getVisitor_phone().length()!= 0)
			values.put("visitor_phone", visitor.getVisitor_phone());
		if(visitor.getUnit_id().length()!=0)
			values.put("ru_id", visitor.getUnit_id()); 
		if(visitor.getTo_meet().length()!=0)
			values.put("to_meet", visitor.getTo_meet() );
		if(visitor.getVisit_date()!=null && visitor.getVisit_date().length()!=0)
			values.put("visit_date", visitor.getVisit_date() );
		if(visitor.getVerification_code().length()!=0)
			values.put("verification_code", visitor.getVerification_code());
		values.put("exp_guid", visitor.getExp_guid());
		// Vehicle and organization are written even when null; a null vis_org_name does not
		// satisfy the org-only test in checkExpVisByResUnits, which accepts only '' or the given
		// name.
		values.put("veh_number", visitor.getVis_veh_num());
		values.put("vis_org_name", visitor.getVis_org_name());
		if(visitor.getVisitor_type().length()!=0)
			values.put("visitor_type", visitor.getVisitor_type() );
		if(visitor.getApproval_start_datetime().length()!=0)
			values.put("approval_start_datetime", visitor.getApproval_start_datetime() );
		if(visitor.getApproval_end_datetime().length()!=0)
			values.put("approval_end_datetime", visitor.getApproval_end_datetime() );
		if(visitor.getCan_accept_package()!= null && visitor.getCan_accept_package().toString().length()!=0)
			values.put("can_accept_package", visitor.getCan_accept_package() );
		if(visitor.getCreated_by()!= null && visitor.getCreated_by().toString().length()!=0)
			values.put("host_approver", visitor.getCreated_by() );
		try {
			result = database.insert(
					"Expected_Visitor", null, values);
		} catch(SQLiteConstraintException e) {
			Log.w(TAG, "Constraint violated. Visitor pass already exists in table");
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Deletes every expected visitor row.
	 */
	public synchronized void clearExpectedVisitorsData() {
		
		database.delete("Expected_Visitor", null, null);
		
	}
	
	/**
	 * Every expected visitor at the first row, held in the shared field; the caller closes it.
	 */
	public synchronized Cursor getexpectedVisitors() {
		mCursor = database.query(true,
				"Expected_Visitor",
				null,
				null,
				null,
				null,
				null,
				null,
				null); 
		if (mCursor != null) {	
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Exact match on visitor_type; a null argument becomes the text 'null' through String.valueOf.
	 */
	public synchronized Cursor getexpectedVisitorsByVisitorType(String visitor_type) {
		mCursor = database.query(true,
				"Expected_Visitor",
				null,
				"visitor_type = ?",
				new String[] { String.valueOf(visitor_type) },
				null,
				null,
				null,
				null);
		if (mCursor != null) {	
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Matches exp_guid, the same key insertVisitorPass stores on a pass created for this expected
	 * visitor.
	 */
	public synchronized Cursor getExpectedVisitorByGuid(String guid) {
		mCursor = database.query(true,
				"Expected_Visitor",
				null,
				"exp_guid= ?",
				new String[] { String.valueOf(guid) },
				null,
				null,
				null,
				null);
		if (mCursor != null) {	
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Deletes the expected visitor rows with this exp_guid; nothing happens when none match.
	 */
	public synchronized void deleteExpectedVisitor(String guid) {
		
		database.delete("Expected_Visitor", "exp_guid= ?", new String[] { String.valueOf(guid) });
		
	}
	
	public synchronized Cursor getExpectedVisitorByVisPhone(String visPhone) {
		mCursor = database.query(true, "Expected_Visitor", null, "visitor_phone= ?",
				new String[] { String.valueOf(visPhone) }, null, null, null, null);
		if (mCursor != null) {	
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Phone and visit_date are compared as exact text, so visitDate must use the same layout as
	 * the stored visit_date.
	 */
	public synchronized Cursor getExpectedVisitorByVisPhoneAndVisitDate(String visPhone, String visitDate) {
		mCursor = database.query(true, "Expected_Visitor", null, "visitor_phone= ? and visit_date= ?",
				new String[] { String.valueOf(visPhone), String.valueOf(visitDate) }, null, null, null, null);
		if (mCursor != null) {	
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Same exact-text match as the phone lookup, keyed on verification_code instead.
	 */
	public synchronized Cursor getExpectedVisitorByVisOTPAndVisitDate(String vis_otp, String visitDate) {
		mCursor = database.query(true, "Expected_Visitor", null, "verification_code= ? and visit_date= ?",
					new String[] { String.valueOf(vis_otp), String.valueOf(visitDate) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Expected visitors with exactly this vehicle number whose approval window holds the current
	 * local time; a NULL bound leaves that side open, so a row with both bounds NULL always
	 * qualifies. The current time is formatted 'YYYY-MM-DD HH:MM:SS' and compared as text, so
	 * stored bounds must use the same zero-padded layout.
	 */
	public synchronized Cursor getExpectedVisitorByVehNumAndVisitDate(String veh_num, String visitDate) {
		mCursor = database.query(true, "Expected_Visitor", null, "veh_number= ?" + "  and " +
						"(approval_start_datetime IS NULL OR strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime') >= approval_start_datetime) and "+
						"(approval_end_datetime IS NULL OR strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime') <= approval_end_datetime)",
				new String[] { String.valueOf(veh_num) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	//Expected Visitors : End

	//Visitor Hosts : Start
	public synchronized long insertVisitorHost(VisitorHost visitorhost) {
		// Inserts one host row for a pass; each text field is written only when non-null and
		// non-empty, and is_pass_host_status_read is always written. Returns the row id, or -1 on
		// an SQLite error. guid must equal the pass's guid for the joins in getActiveVisitors and
		// the host-status queries to find it.
		long result = 0;
		ContentValues values = new ContentValues();		
		if(visitorhost.getHost_id()!= null && visitorhost.getHost_id().length()!=0)
			values.put("host_id", visitorhost.getHost_id());
		if(visitorhost.getGu_id()!= null && visitorhost.getGu_id().length()!=0)
			values.put("guid", visitorhost.getGu_id());
		if(visitorhost.getGate_pass_id()!= null && visitorhost.getGate_pass_id().length()!=0)
			values.put("gate_pass_id", visitorhost.getGate_pass_id());
		if(visitorhost.getRu_id()!= null && visitorhost.getRu_id().length()!=0)
			values.put("ru_id", visitorhost.getRu_id());
		if(visitorhost.getStaff_id()!= null && visitorhost.getStaff_id().length()!=0)
			values.put("staff_id", visitorhost.getStaff_id());
		if(visitorhost.getTo_meet()!= null && visitorhost.getTo_meet().length()!=0)
			values.put("to_meet", visitorhost.getTo_meet());
		if(visitorhost.getPn_approval_status()!= null && visitorhost.getPn_approval_status().length()!=0)
			values.put("push_notification_approval_status", visitorhost.getPn_approval_status());
		if(visitorhost.getPn_initiated_timestamp()!= null && visitorhost.getPn_initiated_timestamp().length()!=0)
			values.put("push_approval_initiated_timestamp", visitorhost.getPn_initiated_timestamp());
		if(visitorhost.getPn_approval_decision_timestamp()!= null && visitorhost.getPn_approval_decision_timestamp().length()!=0)
			values.put("push_approval_decision_timestamp", visitorhost.getPn_approval_decision_timestamp());
		if(visitorhost.getPn_responded_by_user_id()!= null && visitorhost.getPn_responded_by_user_id().length()!=0)
			values.put("push_responded_by_user_id", visitorhost.getPn_responded_by_user_id());
		if(visitorhost.getManual_approval_status()!= null && visitorhost.getManual_approval_status().length()!=0)
			values.put("manual_approval_status", visitorhost.getManual_approval_status());
		if(visitorhost.getManual_approval_timestamp()!= null && visitorhost.getManual_approval_timestamp().length()!=0)
			values.put("manual_approval_timestamp", visitorhost.getManual_approval_timestamp());
		if(visitorhost.getHost_status()!= null && visitorhost.getHost_status().length()!=0)
			values.put("host_status", visitorhost.getHost_status());
		if(visitorhost.getInserted_on()!= null && visitorhost.getInserted_on().length()!=0)
			values.put("inserted_on", visitorhost.getInserted_on());
		if(visitorhost.getCommunity_id()!= null && visitorhost.getCommunity_id().length()!=0)
			values.put("community_id", visitorhost.getCommunity_id());
		if(visitorhost.getInserted_by()!= null && visitorhost.getInserted_by().length()!=0)
			values.put("inserted_by", visitorhost.getInserted_by());
		if(visitorhost.getUpdated_on()!= null && visitorhost.getUpdated_on().length()!=0)
			values.put("updated_on", visitorhost.getUpdated_on());
		if(visitorhost.getUpdated_by()!= null && visitorhost.getUpdated_by().length()!=0)
			values.put("updated_by", visitorhost.getUpdated_by());
		if(visitorhost.getManual_approved_by()!= null && visitorhost.getManual_approved_by().length()!=0)
			values.put("manual_approved_by", visitorhost.getManual_approved_by());
		if(visitorhost.getPreapproved_by_host()!= null && visitorhost.getPreapproved_by_host().toString().length()!=0)
			values.put("preapproved_by_host", visitorhost.getPreapproved_by_host());
		if(visitorhost.getIntimation_guid()!= null && visitorhost.getIntimation_guid().length()!=0)
			values.put("intimation_guid", visitorhost.getIntimation_guid());
		if(visitorhost.getHost_approver()!= null && visitorhost.getHost_approver().length()!=0)
			values.put("host_approver", visitorhost.getHost_approver());
		values.put("is_pass_host_status_read", visitorhost.getIs_pass_host_status_read());
		try {
			result = database.insert(
					"visitor_hosts", null, values);
		} catch(SQLiteConstraintException e) {
			Log.w(TAG, "Constraint violated. Visitor pass already exists in table");
			e.printStackTrace(); 
		}
		
		return result;
	}
	
	/**
	 * Updates the host rows of a pass chosen by guid plus one reference column picked by refType:
	 * 0 matches ru_id, 1 staff_id, any other value to_meet. Example: refType 1 and refValue 'S9'
	 * run 'guid=? and staff_id = ?'. guid and the reference columns are not written, so the match
	 * keys stay as they were; host_approver and the read flag are not written either. Returns
	 * false with no query when nothing is set, else whether any row changed.
	 */
	public synchronized boolean updateVisitorHostDetails(String guid, Integer refType, String refValue, VisitorHost visitorhost) { 

		ContentValues values = new ContentValues();
		if(visitorhost.getHost_id()!= null && visitorhost.getHost_id().length()!=0)
			values.put("host_id", visitorhost.getHost_id());
		if(visitorhost.getGate_pass_id()!= null && visitorhost.getGate_pass_id().length()!=0)
			values.put("gate_pass_id", visitorhost.getGate_pass_id());
		if(visitorhost.getPn_approval_status()!= null && visitorhost.getPn_approval_status().length()!=0)
			values.put("push_notification_approval_status", visitorhost.getPn_approval_status());
		if(visitorhost.getPn_initiated_timestamp()!= null && visitorhost.getPn_initiated_timestamp().length()!=0)
			values.put("push_approval_initiated_timestamp", visitorhost.getPn_initiated_timestamp());
		if(visitorhost.getPn_approval_decision_timestamp()!= null && visitorhost.getPn_approval_decision_timestamp().length()!=0)
			values.put("push_approval_decision_timestamp", visitorhost.getPn_approval_decision_timestamp());
		if(visitorhost.getPn_responded_by_user_id()!= null && visitorhost.getPn_responded_by_user_id().length()!=0)
			values.put("push_responded_by_user_id", visitorhost.getPn_responded_by_user_id());
		if(visitorhost.getManual_approval_status()!= null && visitorhost.getManual_approval_status().length()!=0)
			values.put("manual_approval_status", visitorhost.getManual_approval_status());
		if(visitorhost.getManual_approval_timestamp()!= null && visitorhost.getManual_approval_timestamp().length()!=0)
			values.put("manual_approval_timestamp", visitorhost.getManual_approval_timestamp());
		if(visitorhost.getHost_status()!= null && visitorhost.getHost_status().length()!=0)
			values.put("host_status", visitorhost.getHost_status());
		if(visitorhost.getInserted_on()!= null && visitorhost.getInserted_on().length()!=0)
			values.put("inserted_on", visitorhost.getInserted_on());
		if(visitorhost.getCommunity_id()!= null && visitorhost.getCommunity_id().length()!=0)
			values.put("community_id", visitorhost.getCommunity_id());
		if(visitorhost.getInserted_by()!= null && visitorhost.getInserted_by().length()!=0)
			values.put("inserted_by", visitorhost.getInserted_by());
		if(visitorhost.getUpdated_on()!= null && visitorhost.getUpdated_on().length()!=0)
			values.put("updated_on", visitorhost.getUpdated_on());
		if(visitorhost.getUpdated_by()!= null && visitorhost.getUpdated_by().length()!=0)
			values.put("updated_by", visitorhost.getUpdated_by());
		if(visitorhost.getManual_approved_by()!= null && visitorhost.getManual_approved_by().length()!=0)
			values.put("manual_approved_by", visitorhost.getManual_approved_by());
		if(visitorhost.getPreapproved_by_host()!= null && visitorhost.getPreapproved_by_host().toString().length()!=0)
			values.put("preapproved_by_host", visitorhost.getPreapproved_by_host());
		if(visitorhost.getIntimation_guid()!= null && visitorhost.getIntimation_guid().length()!=0)
			values.put("intimation_guid", visitorhost.getIntimation_guid());

		if(values.size()!=0) {
			boolean isSuccess = false;
			if(refType == 0)
				isSuccess = database.update("visitor_hosts", values,
						"guid=? and ru_id = ?", new String[] {guid, refValue }) > 0;
			else if(refType == 1)
				isSuccess = database.update("visitor_hosts", values,
						"guid=? and staff_id = ?", new String[] {guid, refValue }) > 0;
			else
				isSuccess = database.update("visitor_hosts", values,
						"guid=? and to_meet = ?", new String[] {guid, refValue }) > 0;
			return isSuccess;
		}
		else
			return false;
	}
	
	/**
	 * A pass with several hosts yields several rows; the cursor goes into the shared field.
	 */
	public synchronized Cursor getVisitorHostDetailsByGuid(String guid) {
		mCursor = database.query(true, "visitor_hosts", null, "guid= ?",
				new String[] { String.valueOf(guid) }, null, null, null, null);
		if (mCursor != null) {	
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * True when a host row exists for guid with the given reference, using the same refType
	 * mapping as updateVisitorHostDetails (0 ru_id, 1 staff_id, else to_meet). current_ref_type
	 * must be non-null, since comparing an Integer with 0 unboxes it. Each branch closes its
	 * cursor before returning.
	 */
	public synchronized boolean checkVisitorhost(String guid, Integer current_ref_type, String current_ref_id) {
		
		Cursor mCursor = null;
		
		if(current_ref_type == 0) {
			String query = "SELECT * FROM visitor_hosts WHERE guid= ? and ru_id= ?;";
			mCursor = database.rawQuery(query, new String[] { String.valueOf(guid), String.valueOf(current_ref_id) });
			if(mCursor !=null && mCursor.getCount()>0) {
				mCursor.close();
				return true;
			}
			else {
				mCursor.close();
				return false;
			}
		}
		else if(current_ref_type == 1) {
			mCursor = database.rawQuery(
					"SELECT * FROM visitor_hosts WHERE guid= ? and staff_id= ?;",
					new String[] { String.valueOf(guid), String.valueOf(current_ref_id) });
			if(mCursor !=null && mCursor.getCount()>0) {
				mCursor.close();
				return true;
			}
			else {
				mCursor.close();
				return false;
			}
		}
		else {
			mCursor = database.rawQuery(
					"SELECT * FROM visitor_hosts WHERE guid= ? and to_meet= ?;",
					new String[] { String.valueOf(guid), String.valueOf(current_ref_id) });
			if(mCursor !=null && mCursor.getCount()>0) {
				mCursor.close();
				return true;
			}
			else {
				mCursor.close();
				return false;
			}
		}
	}
	
	/**
	 * Deletes every host row.
	 */
	public synchronized void clearVisitorsHostData() {
		
		database.delete("visitor_hosts", null, null);
		
	}

	/**
	 * Updates every host row with this host_id from a VisitorHostDB record. Unlike the guid-keyed
	 * updates it may also rewrite ru_id, staff_id and to_meet, and since is_pass_host_status_read
	 * is always written the update is never empty. Returns whether any row changed.
	 */
	public synchronized boolean updateVisitorHostDetailsByHostID(String hostID, VisitorHostDB visitorhostDB) {

		ContentValues values = new ContentValues();
		if(visitorhostDB.getHost_id()!= null && visitorhostDB.getHost_id().length()!=0)
			values.put("host_id", visitorhostDB.getHost_id());
		if(visitorhostDB.getGate_pass_id()!= null && visitorhostDB.getGate_pass_id().length()!=0)
			values.put("gate_pass_id", visitorhostDB.getGate_pass_id());
		if(visitorhostDB.getRu_id()!= null && visitorhostDB.getRu_id().length() != 0)
			values.put("ru_id", visitorhostDB.getRu_id());
		if(visitorhostDB.getStaff_id()!= null && visitorhostDB.getStaff_id().length() != 0)
			values.put("staff_id", visitorhostDB.getStaff_id());
		if(visitorhostDB.getTo_meet()!= null && visitorhostDB.getTo_meet().length()!=0)
			values.put("to_meet", visitorhostDB.getTo_meet());
		if(visitorhostDB.getPn_approval_status()!= null && visitorhostDB.getPn_approval_status().length()!=0)
			values.put("push_notification_approval_status", visitorhostDB.getPn_approval_status());
		if(visitorhostDB.getPn_initiated_timestamp()!= null && visitorhostDB.getPn_initiated_timestamp().length()!=0)
			values.put("push_approval_initiated_timestamp", visitorhostDB.getPn_initiated_timestamp());
		if(visitorhostDB.getPn_approval_decision_timestamp()!= null && visitorhostDB.getPn_approval_decision_timestamp().length()!=0)
			values.put("push_approval_decision_timestamp", visitorhostDB.getPn_approval_decision_timestamp());
		if(visitorhostDB.getPn_responded_by_user_id()!= null && visitorhostDB.getPn_responded_by_user_id().length()!=0)
			values.put("push_responded_by_user_id", visitorhostDB.getPn_responded_by_user_id());
		if(visitorhostDB.getManual_approval_status()!= null && visitorhostDB.getManual_approval_status().length()!=0)
			values.put("manual_approval_status", visitorhostDB.getManual_approval_status());
		if(visitorhostDB.getManual_approval_timestamp()!= null && visitorhostDB.getManual_approval_timestamp().length()!=0)
			values.put("manual_approval_timestamp", visitorhostDB.getManual_approval_timestamp());
		if(visitorhostDB.getHost_status()!= null && visitorhostDB.getHost_status().length()!=0)
			values.put("host_status", visitorhostDB.getHost_status());
		if(visitorhostDB.getInserted_on()!= null && visitorhostDB.getInserted_on().length()!=0)
			values.put("inserted_on", visitorhostDB.getInserted_on());
		if(visitorhostDB.getCommunity_id()!= null && visitorhostDB.getCommunity_id().length()!=0)
			values.put("community_id", visitorhostDB.getCommunity_id());
		if(visitorhostDB.getInserted_by()!= null && visitorhostDB.getInserted_by().length()!=0)
			values.put("inserted_by", visitorhostDB.getInserted_by());
		if(visitorhostDB.getUpdated_on()!= null && visitorhostDB.getUpdated_on().length()!=0)
			values.put("updated_on", visitorhostDB.getUpdated_on());
		if(visitorhostDB.getUpdated_by()!= null && visitorhostDB.getUpdated_by().length()!=0)
			values.put("updated_by", visitorhostDB.getUpdated_by());
		if(visitorhostDB.getManual_approved_by()!= null && visitorhostDB.getManual_approved_by().length()!=0)
			values.put("manual_approved_by", visitorhostDB.getManual_approved_by());
		if(visitorhostDB.getPreapproved_by_host()!= null && visitorhostDB.getPreapproved_by_host().toString().length()!=0)
			values.put("preapproved_by_host", visitorhostDB.getPreapproved_by_host());
		if(visitorhostDB.getIntimation_guid()!= null && visitorhostDB.getIntimation_guid().length()!=0)
			values.put("intimation_guid", visitorhostDB.getIntimation_guid());
		if(visitorhostDB.getHost_approver()!= null && visitorhostDB.getHost_approver().length()!=0)
			values.put("host_approver", visitorhostDB.getHost_approver());
		values.put("is_pass_host_status_read", visitorhostDB.getIs_pass_host_status_read());

		return database.update("visitor_hosts", values,
				"host_id=? ", new String[] {hostID}) > 0;

	}

	/**
	 * True when at least one host row has this host_id; the cursor is closed before returning.
	 */
	public synchronized boolean checkVisitorhostByHostID(String hostID) {

		Cursor mCursor = null;

			mCursor = database.rawQuery(
					"SELECT * FROM visitor_hosts WHERE host_id= ?", new String[] { String.valueOf(hostID) });
			if (mCursor != null && mCursor.getCount() > 0) {
				mCursor.close();
				return true;
			} else {
				mCursor.close();
				return false;
			}

	}

	/**
	 * Returns the value at position 1 of the first host row with this host_id, or null when none
	 * exists; the read depends on visitor_hosts keeping its column order.
	 */
	public synchronized String getVisitorhostGuidByHostID(String hostID) {

		Cursor mCursor = null;

		mCursor = database.rawQuery(
				"SELECT * FROM visitor_hosts WHERE host_id= ?", new String[] { String.valueOf(hostID) });
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			// column 1 holds the pass guid
			String guid = mCursor.getString(1);
			mCursor.close();
			return guid;
		} else {
			mCursor.close();
			return null;
		}

	}

	/**
	 * Same guid and refType matching as the VisitorHost overload (0 ru_id, 1 staff_id, else
	 * to_meet), reading from a VisitorHostDB and also writing host_approver; the read flag is not
	 * written here. Returns false with no query when no field is set.
	 */
	public synchronized boolean updateVisitorHostDetails(String guid, Integer refType, String refValue, VisitorHostDB visitorhostDB) {

		ContentValues values = new ContentValues();
		if (visitorhostDB.getHost_id() != null && visitorhostDB.getHost_id().length() != 0)
			values.put("host_id", visitorhostDB.getHost_id());
		if(visitorhostDB.getGate_pass_id()!= null && visitorhostDB.getGate_pass_id().length()!=0)
			values.put("gate_pass_id", visitorhostDB.getGate_pass_id());
		if (visitorhostDB.getPn_approval_status() != null && visitorhostDB.getPn_approval_status().length() != 0)
			values.put("push_notification_approval_status", visitorhostDB.getPn_approval_status());
		if (visitorhostDB.getPn_initiated_timestamp() != null && visitorhostDB.getPn_initiated_timestamp().length() != 0)
			values.put("push_approval_initiated_timestamp", visitorhostDB.getPn_initiated_timestamp());
		if (visitorhostDB.getPn_approval_decision_timestamp() != null && visitorhostDB.getPn_approval_decision_timestamp().length() != 0)
			values.put("push_approval_decision_timestamp", visitorhostDB.getPn_approval_decision_timestamp());
		if (visitorhostDB.getPn_responded_by_user_id() != null && visitorhostDB.getPn_responded_by_user_id().length() != 0)
			values.put("push_responded_by_user_id", visitorhostDB.getPn_responded_by_user_id());
		if (visitorhostDB.getManual_approval_status() != null && visitorhostDB.getManual_approval_status().length() != 0)
			values.put("manual_approval_status", visitorhostDB.getManual_approval_status());
		if (visitorhostDB.getManual_approval_timestamp() != null && visitorhostDB.getManual_approval_timestamp().length() != 0)
			values.put("manual_approval_timestamp", visitorhostDB.getManual_approval_timestamp());
		if (visitorhostDB.getHost_status() != null && visitorhostDB.getHost_status().length() != 0)
			values.put("host_status", visitorhostDB.getHost_status());
		if (visitorhostDB.getInserted_on() != null && visitorhostDB.getInserted_on().length() != 0) {
			values.put("inserted_on", visitorhostDB.getInserted_on());
		}
		if (visitorhostDB.getCommunity_id() != null && visitorhostDB.getCommunity_id().length() != 0)
			values.put("community_id", visitorhostDB.getCommunity_id());
		if (visitorhostDB.getInserted_by() != null && visitorhostDB.getInserted_by().length() != 0)
			values.put("inserted_by", visitorhostDB.getInserted_by());
		if (visitorhostDB.getUpdated_on() != null && visitorhostDB.getUpdated_on().length() != 0)
			values.put("updated_on", visitorhostDB.getUpdated_on());
		if (visitorhostDB.getUpdated_by() != null && visitorhostDB.getUpdated_by().length() != 0)
			values.put("updated_by", visitorhostDB.getUpdated_by());
		if (visitorhostDB.getManual_approved_by() != null && visitorhostDB.getManual_approved_by().length() != 0)
			values.put("manual_approved_by", visitorhostDB.getManual_approved_by());
		if (visitorhostDB.getPreapproved_by_host() != null && visitorhostDB.getPreapproved_by_host().toString().length() != 0)
			values.put("preapproved_by_host", visitorhostDB.getPreapproved_by_host());
		if (visitorhostDB.getIntimation_guid() != null && visitorhostDB.getIntimation_guid().length() != 0)
			values.put("intimation_guid", visitorhostDB.getIntimation_guid());
		if (visitorhostDB.getHost_approver() != null && visitorhostDB.getHost_approver().length() != 0)
			values.put("host_approver", visitorhostDB.getHost_approver());

		if (values.size() != 0) {
			boolean isSuccess = false;
			if (refType == 0)
				isSuccess = database.update("visitor_hosts", values,
						"guid=? and ru_id = ?", new String[]{guid, refValue}) > 0;
			else if (refType == 1)
				isSuccess = database.update("visitor_hosts", values,
						"guid=? and staff_id = ?", new String[]{guid, refValue}) > 0;
			else
				isSuccess = database.update("visitor_hosts", values,
						"guid=? and to_meet = ?", new String[]{guid, refValue}) > 0;
			return isSuccess;
		} else
			return false;
	}
	//Visitor Hosts : End
	
	public synchronized Cursor getActiveVisitors() {
		Cursor mCursor = null;
		// Approved passes neither cancelled nor exited, joined with their hosts on guid and folded
		// to one row per pass, newest first; a pass with no host row drops out of the inner join.
		// The concatenation wraps each ru_id in single quotes, so hosts with ru_id 12 and 15 give
		// '12','15', and a null ru_id adds nothing. staff_id and to_meet are bare columns in a
		// grouped query, so SQLite takes them from one of the pass's host rows.
		String rawQuery = "SELECT t.vis_img_base_url, t.organization, t.gate_pass_id, t.pass_number, t.visitor_name, t.guid, t.visitor_phone, " +
				"t.visitor_image, t.visit_date_time, t.out_date_time" +
				", t.expected_duration, t.duration_unit,t.cancelled_date,t.vehicle_number, t.pass_status, t.entry_gate, " + //Group_Concat function in SQLite is used to get all values under one column
				"GROUP_CONCAT(\"'\"|| t1.ru_id ||\"'\") AS ru_id, t1.staff_id as staff_id, t1.to_meet, t.visitor_parking_lot_name, t.vis_body_temp, t.vis_body_temp_units, t.vis_has_mask" +
						" FROM Visitor_Pass as t, visitor_hosts as t1" +
						" where t.guid = t1.guid and "
						+ "t.cancelled_date is NULL and t.out_date_time IS NULL" +
						" AND t.pass_status = 'approved'" +
						" group by t.guid" +
						" Order BY datetime(t.visit_date_time) DESC";
		mCursor = database.rawQuery(rawQuery, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	//get image names of passes that are in process, not read yet or not synced to the server
		public synchronized ArrayList<String> getVisImgListInProcessAndPassStatusNotRead() {
			ArrayList<String> visImgList = new ArrayList<>();
			Cursor mCursor = null;
			// Same filter as getVisitorsInProcessAndPassStatusNotRead plus every pass with
			// sync_status 'no'; only image names are kept from the rows.
			mCursor = database.query(true,
					"Visitor_Pass",
					null,
					"pass_status IN ('in process')" + " or is_pass_status_read = 0" +
					" or sync_status = 'no'",
					null,
					null,
					null,
					null,
					null);
			if (mCursor != null) {
				try{
					// An empty result skips the walk and returns an empty list.
					if(mCursor.getCount()>0) {
						mCursor.moveToFirst();

						while (!mCursor.isAfterLast()) {
							String visImg = mCursor.getString(mCursor.getColumnIndex("visitor_image"));

							if(visImg != null)	{
								String[] sampleArr;
								// Keeps only the last segment: a path like 'images/v/abc.jpg'
								// gives 'abc.jpg', and a value without '/' is split on '___', so
								// '42___abc.jpg' also gives 'abc.jpg'. A value with neither
								// separator is kept whole, and an empty value adds an empty name.
								if(visImg.contains("/"))
									sampleArr = visImg.split("/");
								else
									sampleArr = visImg.split("___");

								String imgName = sampleArr[sampleArr.length - 1];
								visImgList.add(imgName);
							}

							mCursor.moveToNext();
						}
					}

				} catch (Exception e){
					// An exception while reading ends the walk; the names gathered so far are
					// still returned.
					e.printStackTrace();
				}
			}

			// The cursor is closed here rather than in the loop, after the walk or after a caught
			// exception.
			mCursor.close();
			return visImgList;
		}
		
		//Visitor Org : Start
		public synchronized long insertVisitorOrg(VisitorOrg visitorOrg) {
			// Inserts one organization with id, name, purpose and logo, all written as given even
			// when null; returns the row id or -1. The logo and purpose lookups read those columns
			// back by position, so visitor_orgs must keep its column order.
			long result = 0;
			ContentValues values = new ContentValues();		

			values.put("vis_org_id", visitorOrg.getOrg_id());
			values.put("vis_org_name", visitorOrg.getOrg_name());
			values.put("visit_purpose", visitorOrg.getPurpose_of_visit());
			values.put("vis_org_logo", visitorOrg.getOrg_logo());

			try {
				result = database.insert(
						"visitor_orgs", null, values);
			} catch(SQLiteConstraintException e) {
				Log.w(TAG, "Constraint violated. Visitor org already exists in table");
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Deletes every organization row.
		 */
		public synchronized void clearVisitorsOrg() {
			
			database.delete("visitor_orgs", null, null);
			
		}
		
		/**
		 * All organizations at the first row; the cursor is a local and the caller closes it.
		 */
		public synchronized Cursor getVisitorOrgs() {
			Cursor mCursor = null;
			mCursor = database.query(true,
					"visitor_orgs",
					null,
					null,
					null,
					null,
					null,
					null,
					null); 
			if (mCursor != null) {	
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		/**
		 * sqlEscapeString wraps the name in single quotes and doubles inner ones, so it's is
		 * spliced as 'it''s' and stays one string literal. COLLATE NOCASE makes the match ignore
		 * ASCII case. The first matching row is used, and null comes back when nothing matches.
		 */
		public synchronized String getVisitorOrgLogoByName(String orgName) {
			String logo = null;

			orgName = DatabaseUtils.sqlEscapeString(orgName);

			Cursor mCursor = database.rawQuery("SELECT * FROM visitor_orgs WHERE vis_org_name= " + orgName + " COLLATE NOCASE ", null);

			if (mCursor != null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				// column 3 holds the org logo
				logo = mCursor.getString(3);
				mCursor.close();
				return logo;
			} else {
				mCursor.close();
				return null;
			}
		}

	/**
	 * Takes an organization name and runs the same case-insensitive lookup as
	 * getVisitorOrgLogoByName, returning the purpose column instead; null when no organization
	 * matches.
	 */
	public synchronized String getVisitorPurposeByLogoName(String orgName) {
		String purpose = null;

		orgName = DatabaseUtils.sqlEscapeString(orgName);

		Cursor mCursor = database.rawQuery("SELECT * FROM visitor_orgs WHERE vis_org_name= " + orgName + " COLLATE NOCASE ", null);

		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			// column 2 holds the purpose of visit
			purpose = mCursor.getString(2);
			mCursor.close();
			return purpose;
		} else {
			mCursor.close();
			return null;
		}
	}
		
		//Visitor Org : End
		
		public synchronized void insertVisitorHosts(ArrayList<VisitorHost> visitorhost_array_list) {
			
			// Inserts each host in list order with its own insert and no surrounding transaction,
			// so a row that fails is skipped while the others still go in. Unlike
			// insertVisitorHost this also writes exp_vis_accept_package. An empty list writes
			// nothing, and a null list throws when the loop starts.
			for(VisitorHost visitorhost: visitorhost_array_list) {
				ContentValues values = new ContentValues();
				if(visitorhost.getHost_id()!= null && visitorhost.getHost_id().length()!=0)
					values.put("host_id", visitorhost.getHost_id());
				if(visitorhost.getGu_id()!= null && visitorhost.getGu_id().length()!=0)
					values.put("guid", visitorhost.getGu_id());
				if(visitorhost.getGate_pass_id()!= null && visitorhost.getGate_pass_id().length()!=0)
					values.put("gate_pass_id", visitorhost.getGate_pass_id());
				if(visitorhost.getRu_id()!= null && visitorhost.getRu_id().length()!=0)
					values.put("ru_id", visitorhost.getRu_id());
				if(visitorhost.getStaff_id()!= null && visitorhost.getStaff_id().length()!=0)
					values.put("staff_id", visitorhost.getStaff_id());
				if(visitorhost.getTo_meet()!= null && visitorhost.getTo_meet().length()!=0)
					values.put("to_meet", visitorhost.getTo_meet());
				if(visitorhost.getPn_approval_status()!= null && visitorhost.getPn_approval_status().length()!=0)
					values.put("push_notification_approval_status", visitorhost.getPn_approval_status());
				if(visitorhost.getPn_initiated_timestamp()!= null && visitorhost.getPn_initiated_timestamp().length()!=0)
					values.put("push_approval_initiated_timestamp", visitorhost.getPn_initiated_timestamp());
				if(visitorhost.getPn_approval_decision_timestamp()!= null && visitorhost.getPn_approval_decision_timestamp().length()!=0)
					values.put("push_approval_decision_timestamp", visitorhost.getPn_approval_decision_timestamp());
				if(visitorhost.getPn_responded_by_user_id()!= null && visitorhost.getPn_responded_by_user_id().length()!=0)
					values.put("push_responded_by_user_id", visitorhost.getPn_responded_by_user_id());
				if(visitorhost.getManual_approval_status()!= null && visitorhost.getManual_approval_status().length()!=0)
					values.put("manual_approval_status", visitorhost.getManual_approval_status());
				if(visitorhost.getManual_approval_timestamp()!= null && visitorhost.getManual_approval_timestamp().length()!=0)
					values.put("manual_approval_timestamp", visitorhost.getManual_approval_timestamp());
				if(visitorhost.getHost_status()!= null && visitorhost.getHost_status().length()!=0)
					values.put("host_status", visitorhost.getHost_status());
				if(visitorhost.getInserted_on()!= null && visitorhost.getInserted_on().length()!=0)
					values.put("inserted_on", visitorhost.getInserted_on());
				if(visitorhost.getCommunity_id()!= null && visitorhost.getCommunity_id().length()!=0)
					values.put("community_id", visitorhost.getCommunity_id());
				if(visitorhost.getInserted_by()!= null && visitorhost.getInserted_by().length()!=0)
					values.put("inserted_by", visitorhost.getInserted_by());
				if(visitorhost.getUpdated_on()!= null && visitorhost.getUpdated_on().length()!=0)
					values.put("updated_on", visitorhost.getUpdated_on());
				if(visitorhost.getUpdated_by()!= null && visitorhost.getUpdated_by().length()!=0)
					values.put("updated_by", visitorhost.getUpdated_by());
				if(visitorhost.getManual_approved_by()!= null && visitorhost.getManual_approved_by().length()!=0)
					values.put("manual_approved_by", visitorhost.getManual_approved_by());
				if(visitorhost.getPreapproved_by_host()!= null && visitorhost.getPreapproved_by_host().toString().length()!=0)
					values.put("preapproved_by_host", visitorhost.getPreapproved_by_host());
				if(visitorhost.getIntimation_guid()!= null && visitorhost.getIntimation_guid().length()!=0)
					values.put("intimation_guid", visitorhost.getIntimation_guid());
				if(visitorhost.getExp_vis_accept_package()!= null && visitorhost.getExp_vis_accept_package().toString().length()!=0)
					values.put("exp_vis_accept_package", visitorhost.getExp_vis_accept_package());
				if(visitorhost.getHost_approver()!= null && visitorhost.getHost_approver().toString().length()!=0){
					values.put("host_approver", visitorhost.getHost_approver());
				}
				values.put("is_pass_host_status_read", visitorhost.getIs_pass_host_status_read());
				try {
					database.insert("visitor_hosts", null, values);
				} catch(SQLiteConstraintException e) {
					Log.w(TAG, "Constraint violated. Visitor pass already exists in table");
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Returns the first matching pass's value as a string, or null when no pass has this guid;
		 * the position-based read depends on Visitor_Pass column order.
		 */
		public synchronized String getVisGatePassIdByGuid(String guid) {
			String gatePassId = null;
			Cursor mCursor = null;
			
			mCursor = database.query(true,
					"Visitor_Pass",
					null,
					"guid=?",
					new String[] { String.valueOf(guid) },
					null,
					null,
					null,
					null);
			
			if(mCursor!=null && mCursor.getCount()>0){
				mCursor.moveToFirst();
				// column 0 holds the gate pass id
				gatePassId = mCursor.getString(0);
				mCursor.close();
				return gatePassId;
			}
			else {
				mCursor.close();
				return null;
			}
		}
		
		/**
		 * Replaces only visitor_image for the guid; sync state and other columns are untouched.
		 * Returns whether any row changed.
		 */
		public synchronized boolean updateVisitorImage(String guid, String visitorImage) {
			ContentValues values = new ContentValues();
			values.put("visitor_image", visitorImage);
			return database.update("Visitor_Pass", values,
					"guid=?", new String[] {guid }) > 0;
		}
		
		//Get rows of the visitor host with the given host id
		public synchronized Cursor getVisitorHostDetailsByHostId(String id) {
			// The result goes into the shared mCursor field and is returned at its first row; the
			// caller closes it.
			mCursor = database.query(true, "visitor_hosts", null, "host_id= ?",
					new String[] { String.valueOf(id) }, null, null, null, null);
			if (mCursor != null) {	
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		/**
		 * Returns 0 when no pass has this guid, the same as a stored 0; the position-based read
		 * depends on Visitor_Pass column order.
		 */
		public synchronized int getPassManualFlag(String guid) {

			Cursor mCursor = database.rawQuery(
					"SELECT * FROM Visitor_Pass WHERE guid= ?", new String[] { String.valueOf(guid) });
			if(mCursor !=null && mCursor.getCount()>0) {
				mCursor.moveToFirst();
				// column 37 holds the manual flag
				int manualFlag = mCursor.getInt(37);
				mCursor.close();
				return manualFlag;
			}
			else {
				mCursor.close();
				return 0;
			}
		}
		
		/**
		 * Static twin of getVisByGuid that runs on the handle passed in. static synchronized locks
		 * the class object, not the singleton, so it does not wait for the instance methods.
		 */
		public static synchronized Cursor getVisByGuid(String guid, SQLiteDatabase database) {
			Cursor mCursor = null;
			mCursor = database.query(true, "Visitor_Pass", null, "guid=?",
					new String[] { String.valueOf(guid) }, null, null, null, null);
			if (mCursor != null) {	
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		/**
		 * Static twin of getVisitorHostDetailsByGuid on the given handle, with the same
		 * class-level lock.
		 */
		public static synchronized Cursor getVisitorHostDetailsByGuid(String guid, SQLiteDatabase database) {
			Cursor mCursor = null;
			mCursor = database.query(true, "visitor_hosts", null, "guid= ?",
					new String[] { String.valueOf(guid) }, null, null, null, null);
			if (mCursor != null) {	
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		/**
		 * Static twin of getVistorsBySync on the given handle: unsynced passes already approved or
		 * rejected.
		 */
		public static synchronized Cursor getVistorsBySync(SQLiteDatabase database) {
			Cursor mCursor = null;
			mCursor = database.query(true, "Visitor_Pass", null, "sync_status = 'no' and pass_status IN ('approved', 'rejected')",
					null, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}
		
		/**
		 * Static twin of updatePassManualFlag; note the argument order here is database, flag,
		 * then guid.
		 */
		public static synchronized boolean updatePassManualFlag(SQLiteDatabase database, Integer manualFlag, String guid) {

			ContentValues values = new ContentValues();
			values.put("manual", manualFlag);
			if(values.size()!=0)
				return database.update("Visitor_Pass", values,
						"guid=?", new String[] {guid }) > 0;
			else
				return false;
		}

	/**
	 * Finds expected visitors whose approval window holds the current local time and maps ru_id to
	 * exp_guid. With both org and vehicle a row matching either passes; with org only its org must
	 * be '' or equal; with vehicle only it must equal; with neither only units and window apply.
	 * resUnitIds is spliced into IN (...) unchanged, so it must already be a comma-separated list
	 * of SQL literals such as '12','15'. When several rows share an ru_id, the last one read wins.
	 */
	public synchronized HashMap<String,String> checkExpVisByResUnits(String visitDate, String visOrg, String vehNumber, String resUnitIds) {
		HashMap<String,String> exp_host_map = new HashMap<String,String>();
		ArrayList<String> conditionArgs = new ArrayList<>();
		// Each optional condition ends in ' and ', so the time window appended last closes the
		// clause in every combination, including none.
		String condition = "Select * from Expected_Visitor Where";
		if(visOrg!=null && visOrg.length()>0 && vehNumber!=null && vehNumber.length()>0) {
			condition = condition+ " (vis_org_name = ? or  veh_number = ?) and ";
			conditionArgs.add(visOrg);
			conditionArgs.add(vehNumber);
		}
		else {
			if(visOrg!=null && visOrg.length()>0) {
				condition = condition+ " ( vis_org_name = '' OR vis_org_name = ?) and ";
				conditionArgs.add(visOrg);
			}
			if(vehNumber!=null && vehNumber.length()>0) {
				condition = condition+ " veh_number = ? and ";
				conditionArgs.add(vehNumber);
			}
		}

		if(resUnitIds != null && resUnitIds.length() > 0)
			condition = condition + " ru_id IN ("+resUnitIds+") and ";
		condition = condition + " (approval_start_datetime IS NULL OR strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime') >= approval_start_datetime) and ("+
				"approval_end_datetime IS NULL OR strftime('%Y-%m-%d %H:%M:%S', 'now', 'localtime') <= approval_end_datetime)";

		// Bound arguments follow placeholder order: organization before vehicle.
		mCursor = database.rawQuery(condition, conditionArgs.toArray(new String[0]));
		// An empty result skips the loop and returns an empty map.
		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				exp_host_map.put(mCursor.getString(mCursor.getColumnIndex("ru_id")), mCursor.getString(mCursor.getColumnIndex("exp_guid")));
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return exp_host_map;
	}

	/**
	 * Returns visitor_type of the first expected visitor with this exp_guid, or null when none
	 * matches or the column is null.
	 */
	public synchronized String getExpVisTypeByGuid(String guid) {
		Cursor mCursor = null;
		mCursor = database.query(true,
				"Expected_Visitor",
				null,
				"exp_guid= ?",
				new String[] { String.valueOf(guid) },
				null,
				null,
				null,
				null);
		String visType = null;
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			visType = (!mCursor.isNull(mCursor.getColumnIndex("visitor_type"))) ? mCursor.getString(mCursor.getColumnIndex("visitor_type")) : visType;
			mCursor.close();
			return visType;
		}
		else {
			mCursor.close();
			return null;
		}
	}
	
	/**
	 * Returns can_accept_package only when exactly one expected visitor has this exp_guid; no
	 * match or several matches return 0.
	 */
	public synchronized Integer getCanAcceptPackageByGuid(String guid){
		Cursor mCursor = null;
		Integer canAcceptPackge = 0;
		mCursor = database.query(true,
				"Expected_Visitor",
				null,
				"exp_guid= ?",
				new String[] { String.valueOf(guid) },
				null,
				null,
				null,
				null);
		if(mCursor!=null && mCursor.getCount()==1) {
			mCursor.moveToFirst();
			canAcceptPackge = mCursor.getInt(mCursor.getColumnIndex("can_accept_package"));
			mCursor.close();
			return canAcceptPackge;
		}
		else {
			mCursor.close();
			return canAcceptPackge;
		}
	}
	/**
	 * Same rows as getVisitorsInProcessAndPassStatusNotRead, sorted newest visit first through
	 * datetime() on visit_date_time.
	 */
	public synchronized Cursor getVisitorsPassStatusNotReadByOrder() {
		mCursor = database.query(true,
				"Visitor_Pass",
				null,
				"pass_status IN ('in process')" + " or is_pass_status_read = 0",
				null,
				null,
				null,
				"datetime(visit_date_time) DESC",
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * True when any expected visitor has this exp_guid; it goes through the shared mCursor field
	 * and closes it, so the field then holds a closed cursor.
	 */
	public synchronized boolean checkExpVisCountByGuid(String guid) {
		mCursor = database.query(true, "Expected_Visitor", null, "exp_guid= ?",
				new String[] { String.valueOf(guid) }, null, null, null, null);
		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.close();
			return true;
		}
		else {
			mCursor.close();
			return false;
		}
	}
		
		/**
		 * Returns only visitor_name and visit_date_time for approved or rejected passes whose
		 * security_pin_used equals pin, newest first; insertVisitorPass fills that column from
		 * getSecurity_pin_in_use.
		 */
		public synchronized Cursor getVisitorsByPIN(String pin) {
			mCursor = database.query(true,"Visitor_Pass",new String[] { "visitor_name","visit_date_time" },
					"pass_status IN ('approved', 'rejected') and security_pin_used = ?",
					new String[] { String.valueOf(pin) },null,null,"datetime(visit_date_time) DESC",null);
			if (mCursor != null) {	
				mCursor.moveToFirst();
			}
			return mCursor;
		}

	/**
	 * Returns host_approver only when exactly one expected visitor has this exp_guid; no row or
	 * several rows give an empty string, while a null column comes back as null.
	 */
	public synchronized String gethostApproverByGuid(String guid) {
		Cursor mCursor = null;
		mCursor = database.query(true, "Expected_Visitor", null, "exp_guid= ?",
				new String[] { String.valueOf(guid) }, null,null,null,null);
		String hostApprover = "";
		if (mCursor != null && mCursor.getCount() == 1 ) {
			mCursor.moveToFirst();
			hostApprover =  mCursor.getString(mCursor.getColumnIndex("host_approver"));
			mCursor.close();
			return hostApprover;
		}
		else {
			mCursor.close();
			return hostApprover;
		}
	}

	/**
	 * True when at least one pass has this pass number; the cursor is closed either way.
	 */
	public synchronized boolean checkVisByPassNum(String passNumber) {
		Cursor mCursor = null;
		mCursor = database.query(true, "Visitor_Pass", null, "pass_number=?",
				new String[] { String.valueOf(passNumber) }, null, null, null, null);
		if (mCursor != null && mCursor.getCount()>0) {
			mCursor.close();
			return true;
		}
		else {
			mCursor.close();
			return false;
		}
	}
	
	
	/**
	 * Returns the first matching pass's value, or null when no pass has this guid; the
	 * position-based read depends on Visitor_Pass column order.
	 */
	public synchronized String getVisNameByGuid(String guid) {
		String visitorName = null;
		Cursor mCursor = null;
		mCursor = database.query(true, "Visitor_Pass", null, "guid=?",
				new String[] { String.valueOf(guid) }, null, null, null, null);
		if(mCursor!= null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			// column 5 holds the visitor name
			visitorName = mCursor.getString(5);
			mCursor.close();
			return  visitorName;
		}else{
			mCursor.close();
			return visitorName;
		}
	}

	/**
	 * One row per rejected host of each pass whose visit_date_time falls on today's local date,
	 * with pass fields first, newest first. The pass guid and gate pass id are renamed pass_guid
	 * and pass_gate_id so they stay distinct from guid and gate_pass_id in t2.*.
	 */
	public synchronized Cursor getTodaysRejectedVisitorHosts() {
		String rawQuery = "SELECT t1.pass_number, "
				+ "t1.visitor_name, "
				+ "t1.purpose, "
				+ "t1.visit_date_time, "
				+ "t1.guid as pass_guid, "
				+ "t1.pass_status, "
				+ "t1.gate_pass_id as pass_gate_id, "
				+ "t1.vis_body_temp, "
				+ "t1.vis_body_temp_units, "
				+ "t1.vis_has_mask, "
				+ "t1.visitor_image, "
				+ "t1.vis_img_base_url, " +
				"t2.* " +
				" FROM Visitor_Pass as t1, visitor_hosts as t2"
				+ " where t1.guid = t2.guid"
				+ " and date(t1.visit_date_time) = strftime('%Y-%m-%d', 'now', 'localtime')"
				+ " AND t2.host_status = 'rejected'" +
				" Order BY datetime(t1.visit_date_time) DESC";


		Cursor mCursor = database.rawQuery(rawQuery, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}


	public synchronized Cursor getVisitorHostInProcessAndReadStatus(boolean isHostApp) {
		Cursor mCursor = null;

		// Both branches join hosts to passes on guid, keep the pass_guid and pass_gate_id aliases
		// and sort newest first; only the filter differs, and a pass with several matching hosts
		// gives one row per host.
		if(isHostApp) {
			//passes where pass and host are both in process, or the host has not read the pass status yet
			String rawQuery = "SELECT t1.pass_number, "
					+ "t1.visitor_name, "
					+ "t1.purpose, "
					+ "t1.visit_date_time, "
					+ "t1.guid as pass_guid, "
					+ "t1.pass_status, "
					+ "t1.gate_pass_id as pass_gate_id, "
					+ "t1.vis_body_temp, "
					+ "t1.vis_body_temp_units, "
					+ "t1.vis_has_mask, "
					+ "t1.visitor_image, "
					+ "t1.vis_img_base_url, "
					+ "t2.* " +
					" FROM Visitor_Pass as t1, visitor_hosts as t2"
					+ " where t1.guid = t2.guid"
					+ " and " +
							" (" +
								"(t1.pass_status IN ('in process') and t2.host_status IN ('in process'))"
					            + " or t2.is_pass_host_status_read = 0 "
							+ ")"
					+ "Order BY datetime(t1.visit_date_time) DESC";

			mCursor = database.rawQuery(rawQuery, null);
		} else {
			//passes that are in process
			String rawQuery = "SELECT t1.pass_number, "
					+ "t1.visitor_name, "
					+ "t1.purpose, "
					+ "t1.visit_date_time, "
					+ "t1.guid as pass_guid, "
					+ "t1.pass_status, "
					+ "t1.gate_pass_id as pass_gate_id, "
					+ "t1.vis_body_temp, "
					+ "t1.vis_body_temp_units, "
					+ "t1.vis_has_mask, "
					+ "t1.visitor_image, "
					+ "t1.vis_img_base_url, "
					+ "t2.* " +
					" FROM Visitor_Pass as t1, visitor_hosts as t2"
					+ " where t1.guid = t2.guid"
					+ " and t1.pass_status IN ('in process')"
					+ " Order BY datetime(t1.visit_date_time) DESC";

			mCursor = database.rawQuery(rawQuery, null);
		}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Sets the host read flag on every host row with this host_id; returns whether any row
	 * changed.
	 */
	public synchronized boolean updateVisitorHostReadStatus(String hostID, int isHostPassStatusRead) {
		ContentValues values = new ContentValues();
		values.put("is_pass_host_status_read", isHostPassStatusRead);
		return database.update("visitor_hosts", values,
				"host_id= ? ", new String[]{hostID}) > 0;
	}

	/**
	 * Same guid and reference matching as the other host updates, but the mapping is strict: 0
	 * ru_id, 1 staff_id, -1 to_meet, and any other refType returns false without updating. refType
	 * must be non-null because the comparisons unbox it.
	 */
	public synchronized boolean updateVisitorHostReadStatus(String guid, Integer refType, String refValue, int isHostPassStatusRead) {

		ContentValues values = new ContentValues();

		values.put("is_pass_host_status_read", isHostPassStatusRead);

		if(refType == 0) {
			if(database.update("visitor_hosts", values,
				"guid=? and ru_id = ?", new String[] {guid, refValue }) > 0){
				return true;
			} else
				return false;
		} else if(refType == 1) {

			if(database.update("visitor_hosts", values,
				"guid=? and staff_id = ?", new String[] {guid, refValue }) > 0)
				return true;
			else
				return false;

		} else if(refType == -1) {

			if(database.update("visitor_hosts", values,
				"guid=? and to_meet = ?", new String[] {guid, refValue }) > 0)
				return true;

		}

		return false;
	}
}
