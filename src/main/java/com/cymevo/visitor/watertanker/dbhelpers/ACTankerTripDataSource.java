/*
 * Stores delivery trips and reads them back for listing, reporting and syncing, using the shared
 * writable database from ACTankerDBHelper. insertTankTrip writes a row keyed by a fresh random
 * guid and leaves sync_status at its schema default of 'no'. getTankTripsbySyncStatus and
 * getTripImgListOfUnsyncTrips pick out those unsynced rows, and updateSyncStatus flips one row to
 * 'yes' by guid. The two join queries add tank capacity, vendor id and vendor name from the types
 * and vendors tables. Every method that touches the database is synchronized on the instance.
 */
package com.cymevo.visitor.watertanker.dbhelpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevo.visitor.watertanker.databases.ACTankerDBHelper;

import java.util.ArrayList;
import java.util.UUID;

public class ACTankerTripDataSource {

	private ACTankerDBHelper dbHelper ;
	private SQLiteDatabase database ;

	private static ACTankerTripDataSource mInstance = null ;

	public ACTankerTripDataSource(Context context) {
		dbHelper = ACTankerDBHelper.getInstance(context);
		database = dbHelper.getDB();
	}

    /**
     * Caches one instance per process; extra instances made with the constructor share the same
     * database.
     */
    public synchronized static ACTankerTripDataSource getInstanceDataSource(Context context){
        if(mInstance==null){
            mInstance = new ACTankerTripDataSource(context.getApplicationContext());
        }
        return mInstance ;
    }

	/**
	 * Image arguments must be non-null. An empty string leaves that picture column NULL rather
	 * than storing an empty value. sync_status is not set, so the column default 'no' applies, and
	 * the result is the row id or -1 on failure.
	 */
	public synchronized long insertTankTrip(String typeID, String vol_devl,  String description,
                                            String assignStaffId, String imgOne, String imgTwo, String imgThree,String deliveredOn){
		// Random UUID string used as the primary key, so callers supply no id and later find the
		// row by this guid.
		String guid = UUID.randomUUID().toString();

        ContentValues values = new ContentValues();
        values.put(ACTankerDBHelper.COLUMN_TYPE_ID,typeID);
        values.put(ACTankerDBHelper.COLUMN_VOL_DELV,vol_devl);
        values.put(ACTankerDBHelper.COLUMN_DESC, description);
        values.put(ACTankerDBHelper.COLUMN_STAFF_ID,assignStaffId);
        if (imgOne.length() != 0) {
            values.put(ACTankerDBHelper.COLUMN_PICTURE_ONE, imgOne);
        }
        if (imgTwo.length() != 0) {
            values.put(ACTankerDBHelper.COLUMN_PICTURE_TWO, imgTwo);
        }
        if (imgThree.length() != 0) {
            values.put(ACTankerDBHelper.COLUMN_PICTURE_THREE, imgThree);
        }
        values.put(ACTankerDBHelper.COLUMN_GUID,guid);
        values.put(ACTankerDBHelper.COLUMN_DELIVERED_ON,deliveredOn);

		return database.insert(ACTankerDBHelper.TABLE_TANKER_TRIPS,null,values);

	}

	/**
	 * Distinct query for rows whose sync_status equals 'no'. Rows where it is NULL do not match,
	 * since a comparison with NULL is never true. The cursor comes back on its first row, and the
	 * caller must close it.
	 */
	public synchronized Cursor getTankTripsbySyncStatus(){
		Cursor mCursor = database.query(true,ACTankerDBHelper.TABLE_TANKER_TRIPS,null,
                ACTankerDBHelper.COLUMN_SYNC_STATUS+" = 'no'",null,null,null,null,null);
		if(mCursor !=null){
			mCursor.moveToFirst();
		}

		return mCursor;
	}

    /**
     * Returns true when a row matched the guid. Because guid is the primary key, at most one row
     * changes, and an unknown guid gives false.
     */
    public synchronized boolean updateSyncStatus(String guid){
        ContentValues args = new ContentValues();
        args.put(ACTankerDBHelper.COLUMN_SYNC_STATUS,"yes");

        return database.update(ACTankerDBHelper.TABLE_TANKER_TRIPS,
                args,ACTankerDBHelper.COLUMN_GUID+ "=?",
                new String[]{guid}) > 0;

    }

	/**
	 * All rows and columns of tanker_trips with the cursor on the first row; the caller closes it.
	 */
	public synchronized Cursor getTankerTrips(){
		Cursor mCursor = database.query(ACTankerDBHelper.TABLE_TANKER_TRIPS,null,null,null,null,null,null);
		if(mCursor !=null){
			mCursor.moveToFirst();
		}

		return mCursor;
	}

    /**
     * Inner join across trips, types and vendors, so a trip whose type_id or vendor has no
     * matching row is left out. delivered_on is compared as text.
     */
    public synchronized Cursor getTankerTripsByDelvOn(String entryFromdate,String entryTodate,String tankerVendor){
        String selectQuery = "Select "+ ACTankerDBHelper.TABLE_TANKER_TRIPS+ ".*,"+
                ACTankerDBHelper.TABLE_TANKER_TYPES + "."+ ACTankerDBHelper.COLUMN_TANK_CAPACITY + ","
                +ACTankerDBHelper.TABLE_TANKER_TYPES + "."+ ACTankerDBHelper.COLUMN_VENDOR_ID + ","
                +ACTankerDBHelper.TABLE_TANKER_VENDORS + "."+ ACTankerDBHelper.COLUMN_VENDOR_NAME
                + " FROM "+ACTankerDBHelper.TABLE_TANKER_TRIPS+","+ACTankerDBHelper.TABLE_TANKER_TYPES+ ","
                +ACTankerDBHelper.TABLE_TANKER_VENDORS +" "
                +" WHERE "
                +ACTankerDBHelper.TABLE_TANKER_TRIPS+"."+ACTankerDBHelper.COLUMN_TYPE_ID + "= "
                +ACTankerDBHelper.TABLE_TANKER_TYPES + "."+ ACTankerDBHelper.COLUMN_TYPE_ID
                +" AND "+
                ACTankerDBHelper.TABLE_TANKER_TYPES+"."+ACTankerDBHelper.COLUMN_VENDOR_ID + "= "
                +ACTankerDBHelper.TABLE_TANKER_VENDORS + "."+ ACTankerDBHelper.COLUMN_VENDOR_ID
                +" AND "
                +ACTankerDBHelper.TABLE_TANKER_TRIPS+"."+ACTankerDBHelper.COLUMN_DELIVERED_ON +" BETWEEN ? AND ?";

        // The bounds are widened to whole days: a from value D1 becomes 'D1 00:00:00' and a to
        // value D2 becomes 'D2 23:59:59', so a trip stored as 'D2 18:30:00' still falls inside. A
        // null tankerVendor drops the vendor filter and its third argument.
        String[] selectionArgs;
        if(tankerVendor!=null){
            selectQuery = selectQuery + " AND " +
                    ACTankerDBHelper.TABLE_TANKER_VENDORS + "."+ ACTankerDBHelper.COLUMN_VENDOR_ID
                    + " =?";
            selectionArgs = new String[]{entryFromdate + " 00:00:00", entryTodate + " 23:59:59", tankerVendor};
        }else{
            selectionArgs = new String[]{entryFromdate + " 00:00:00", entryTodate + " 23:59:59"};
        }

        Cursor c = database.rawQuery(selectQuery, selectionArgs);
        if(c != null ){
            c.moveToFirst();
        }

        return c ;

    }

    /**
     * Same join as getTankerTripsByDelvOn but filtered by guid, so at most one row comes back. The
     * guid is bound as a parameter rather than spliced into the SQL.
     */
    public synchronized Cursor getTankerTripsByGuid(String tankerTripGuid){
        String selectQuery = "Select "+ ACTankerDBHelper.TABLE_TANKER_TRIPS+ ".*,"+
                ACTankerDBHelper.TABLE_TANKER_TYPES + "."+ ACTankerDBHelper.COLUMN_TANK_CAPACITY + ","
                +ACTankerDBHelper.TABLE_TANKER_TYPES + "."+ ACTankerDBHelper.COLUMN_VENDOR_ID + ","
                +ACTankerDBHelper.TABLE_TANKER_VENDORS + "."+ ACTankerDBHelper.COLUMN_VENDOR_NAME
                + " FROM "+ACTankerDBHelper.TABLE_TANKER_TRIPS+","+ACTankerDBHelper.TABLE_TANKER_TYPES+ ","
                +ACTankerDBHelper.TABLE_TANKER_VENDORS +" "
                +" WHERE "
                +ACTankerDBHelper.TABLE_TANKER_TRIPS+"."+ACTankerDBHelper.COLUMN_TYPE_ID + "= "
                +ACTankerDBHelper.TABLE_TANKER_TYPES + "."+ ACTankerDBHelper.COLUMN_TYPE_ID
                +" AND "+
                ACTankerDBHelper.TABLE_TANKER_TYPES+"."+ACTankerDBHelper.COLUMN_VENDOR_ID + "= "
                +ACTankerDBHelper.TABLE_TANKER_VENDORS + "."+ ACTankerDBHelper.COLUMN_VENDOR_ID
                +" AND "
                +ACTankerDBHelper.TABLE_TANKER_TRIPS+"."+ACTankerDBHelper.COLUMN_GUID +" = ?";



        Cursor c = database.rawQuery(selectQuery, new String[]{String.valueOf(tankerTripGuid)});
        if(c != null ){
            c.moveToFirst();
        }

        return c ;

    }

	/**
	 * Deletes every trip row, whether synced or not.
	 */
	public synchronized void clear_trips(){
		database.delete(ACTankerDBHelper.TABLE_TANKER_TRIPS, null, null);
	}

    /**
     * Collects the file name of each non-empty picture of every unsynced trip, in row order and
     * from picture1 to picture3 within a row. For example, a trip with two pictures adds two
     * names.
     */
    public synchronized ArrayList<String> getTripImgListOfUnsyncTrips(){
        ArrayList<String> listImages = new ArrayList<String>();
        Cursor mCursor = database.query(true,ACTankerDBHelper.TABLE_TANKER_TRIPS,null,
                ACTankerDBHelper.COLUMN_SYNC_STATUS+" = 'no'",null,null,null,null,null);

        try{
            if(mCursor !=null && mCursor.getCount()>0){
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()){
                    String image1 =  mCursor.getString(mCursor.getColumnIndex(ACTankerDBHelper.COLUMN_PICTURE_ONE));
                    String image2 =  mCursor.getString(mCursor.getColumnIndex(ACTankerDBHelper.COLUMN_PICTURE_TWO));
                    String image3 =  mCursor.getString(mCursor.getColumnIndex(ACTankerDBHelper.COLUMN_PICTURE_THREE));

                    if(image1!=null && image1.length()!=0){
                        listImages.add(getImageName(image1));
                    }

                    if(image2!=null && image2.length()!=0){
                        listImages.add(getImageName(image2));
                    }

                    if(image3!=null && image3.length()!=0){
                        listImages.add(getImageName(image3));
                    }

                    mCursor.moveToNext();
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // The cursor never leaves this method, so it is closed here.
        mCursor.close();

        return listImages ;
    }

    /**
     * Returns the last '/'-separated piece, or the last '___'-separated piece when there is no
     * '/'; a string with neither comes back whole. For example, 'a/b/c.jpg' gives 'c.jpg' and
     * 'x___y.jpg' gives 'y.jpg'. Because split with limit 0 drops trailing empty pieces, 'a/b/'
     * gives 'b'.
     */
    public String getImageName(String imageUrl){

        String images[] ;
        if(imageUrl.contains("/") == true){
            images =imageUrl.split("/",0);
        }else{
            images =imageUrl.split("___",0);
        }

        int temp = images.length-1 ;
        return images[temp];


    }


}
