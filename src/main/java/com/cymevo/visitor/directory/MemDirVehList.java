/*
 * Takes a search string from the launching intent, looks up matching vehicles in the local
 * vehicles data source on a background thread, and lists them with unit name, brand and model,
 * vehicle number, parking lot and sticker number. GetVehicleData builds the Vehicle objects off
 * the main thread and signals through publishProgress with "0" when rows were found or "1" when
 * none, so the list or the "no vehicles" label is updated on the main thread. Tapping a row opens
 * MemDirUnitDetail for that vehicle's unit. A progress dialog covers the search and is dismissed
 * after it or when the activity is destroyed.
 */
package com.cymevo.visitor.directory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.ACVehiclesDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.models.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class MemDirVehList extends AppCompatActivity
{
    /**
     * Backing list the adapter reads; refilled in place after a search that found rows.
     */
    ArrayList<Vehicle> vehicles;
    ListView mListView;
    VehicleAdapter adapter;
    TextView no_vehicles_label;
    Context mContext;
    /**
     * Recreated by GetVehicleData.onPreExecute, so it points at the dialog shown for the current
     * search; onDestroy and onPostExecute dismiss whichever one it holds.
     */
    ProgressDialog prg_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mem_dir_veh_list);

        vehicles = new ArrayList<>();
        mListView = findViewById(R.id.vehicle_list);
        no_vehicles_label = findViewById(R.id.no_vehicles_label);
        mContext = MemDirVehList.this;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.vehicles_label);

        prg_dialog = new ProgressDialog(MemDirVehList.this);

        // Fetch the extra info from intent.
        Bundle extras = getIntent().getExtras();
        // Requires the launching intent to carry extras with the search text under
        // "veh_search_str", as MemDirVehSearchFrag supplies.
        String veh_search_str = extras.getString("veh_search_str");

        new GetVehicleData().execute(veh_search_str);
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing before super keeps the dialog from outliving the activity's window.
        if (prg_dialog != null && prg_dialog.isShowing())
        {
            prg_dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Only the toolbar's up arrow, enabled in onCreate, is handled here.
        if(id != android.R.id.home)
        {
            // It is a different menu item, not handled here.
            return false;
        }
        else
        {
            // Close this activity.
            finish();
            return true;
        }
    }

    public class VehicleAdapter extends BaseAdapter
    {
        private List<Vehicle> mVehicleList;
        private Context context;

        // Pass the latest instance data in the constructor.
        public VehicleAdapter(Context c, List<Vehicle> thelist)
        {
            mVehicleList = thelist;
            context = c;
        }

        @Override
        public int getCount()
        {
            return mVehicleList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mVehicleList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = convertView;

            Vehicle veh_obj = mVehicleList.get(position);

            // A row handed back by the ListView is reused and only a missing one is inflated;
            // every field below is set again, so no values carry over from the row's earlier
            // vehicle.
            if (row == null)
            {
                row = inflater.inflate(R.layout.mem_dir_veh_list_row, parent, false);
            }

            String unit_name, veh_num, brand, model, brand_model, veh_park_lot_num;
            String sticker_num;

            TextView unit_name_txt;
            TextView veh_brand_model_txt;
            TextView veh_num_txt;
            TextView veh_park_lot_num_txt;
            TextView veh_sticker_num_txt;
            CardView vehicle_row_root;

            unit_name_txt = row.findViewById(R.id.unit_name_txt);
            veh_brand_model_txt = row.findViewById(R.id.veh_brand_model_txt);
            veh_num_txt = row.findViewById(R.id.veh_num_txt);
            veh_park_lot_num_txt = row.findViewById(R.id.veh_park_lot_num_txt);
            veh_sticker_num_txt = row.findViewById(R.id.veh_sticker_num_txt);
            vehicle_row_root = row.findViewById(R.id.vehicle_row_root);

            // Display the information about Vehicle.

            // ------------------------- Unit Name Information -----------------------------------
            unit_name = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(veh_obj.getUnit_id(), true);
            // The unit name is looked up by the vehicle's unit id each time a row is drawn, one
            // data source call per row.
            unit_name_txt.setText(unit_name);

            // ----------------------------- Brand/Model Information -----------------------------------
            brand = veh_obj.getVeh_brand();
            model = veh_obj.getVeh_model();
            // GetVehicleData stores "" for a null brand and " " for a null model, so with both
            // null this is "" + " " + " " = "  ", which trims to empty and shows the empty label;
            // brand "X" with a null model shows "X  ".
            brand_model = brand +" "+ model;
            if(brand_model.trim().length() != 0)
            {
                veh_brand_model_txt.setText(brand_model);
            }
            else
            {
                // Brand and Model info is empty.
                veh_brand_model_txt.setText(mContext.getString(R.string.empty_label));
            }

            // ------------------------- Vehicle Number Information -------------------------------
            veh_num = veh_obj.getVeh_num();
            veh_num_txt.setText(veh_num);

            // ------------------------- Parking Lot Number Information ---------------------------
            veh_park_lot_num = veh_obj.getPark_lot_num();
            veh_park_lot_num_txt.setText(veh_park_lot_num);

            // ------------------------ Sticker Number Information ------------------------------
            sticker_num = veh_obj.getSticker_num();
            // The background task already turns a null sticker into "", so the length check covers
            // the usual empty case and the null check the rest.
            if(sticker_num != null && sticker_num.length() != 0)
            {
                veh_sticker_num_txt.setText(sticker_num);
            }
            else
            {
                veh_sticker_num_txt.setText(mContext.getString(R.string.empty_label));
            }

            vehicle_row_root.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Open the detail page of the vehicle's unit.
                    startActivity(new Intent(mContext, MemDirUnitDetail.class).putExtra("ru_id", veh_obj.getUnit_id()));
                }
            });

            return row;
        }
    }

    /**
     * Takes the search string as input, reports a status code as progress and returns no result.
     */
    protected class GetVehicleData extends AsyncTask<String, String, Void>
    {
        /**
         * Filled on the background thread and copied into vehicles only on the main thread in
         * onProgressUpdate.
         */
        ArrayList<Vehicle> temp_vehicle_list;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A new list per run, so each search starts empty.
            temp_vehicle_list = new ArrayList<>();

            prg_dialog = new ProgressDialog(mContext);
            prg_dialog.setTitle("");
            prg_dialog.setMessage(mContext.getString(R.string.retrieving_vehicles_details_msg));
            prg_dialog.show();
        }

        @Override
        protected Void doInBackground(String... strings)
        {
            Vehicle vehicle_obj;
            // Columns read below: 1 vehicle number, 2 model, 3 brand, 4 sticker, 5 unit id, 6
            // parking lot.
            Cursor vehicle_cursor = ACVehiclesDataSource.getInstanceDataSource(mContext).searchVehiclesByStickerNumOrVehNum(strings[0]);

            if(vehicle_cursor != null && vehicle_cursor.getCount() > 0)
            {
                while (!vehicle_cursor.isAfterLast())
                {
                    vehicle_obj = new Vehicle();
                    vehicle_obj.setVeh_num(vehicle_cursor.getString(1));
                    // Null columns become "" here and below, except model, which becomes a single
                    // space.
                    vehicle_obj.setVeh_brand((vehicle_cursor.isNull(3)) ? "" : vehicle_cursor.getString(3));
                    vehicle_obj.setVeh_model((vehicle_cursor.isNull(2)) ? " " : vehicle_cursor.getString(2));
                    vehicle_obj.setPark_lot_num((vehicle_cursor.isNull(6)) ? "" : vehicle_cursor.getString(6));
                    vehicle_obj.setSticker_num((vehicle_cursor.isNull(4)) ? "" : vehicle_cursor.getString(4));
                    vehicle_obj.setUnit_id((vehicle_cursor.isNull(5)) ? "" : vehicle_cursor.getString(5));

                    temp_vehicle_list.add(vehicle_obj);

                    vehicle_cursor.moveToNext();
                }

                // Progress is used as a one-shot status, "0" for rows found and "1" for none,
                // because onProgressUpdate runs on the main thread and may change views.
                publishProgress("0");
            }
            else
            {
                publishProgress("1");
            }

            if (vehicle_cursor != null)
            {
                vehicle_cursor.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);

            switch (Integer.parseInt(values[0]))
            {
                case 0:
                    // Clear then addAll keeps the same list object, and a new adapter is set so
                    // the ListView shows the refreshed rows.
                    vehicles.clear();
                    vehicles.addAll(temp_vehicle_list);
                    adapter = new VehicleAdapter(mContext, vehicles);
                    mListView.setAdapter(adapter);
                    break;

                case 1:
                    // With no matches the list is hidden and the label shown in its place.
                    mListView.setVisibility(View.GONE);
                    no_vehicles_label.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // Check if the progress dialog is still being displayed.
            if (prg_dialog.isShowing())
            {
                // Progress dialog is still being displayed, therefore remove it.
                prg_dialog.dismiss();
            }
        }
    }
}
