/*
 * Shows the community's visitor parking lots and, when opened from the new-visitor form, returns
 * the one the guard picks. onCreate reads the launch extras and starts GetParkingLotsTask, which
 * fetches the lots through ServerConnection on a background thread. It marks each lot with the
 * name of the visitor inside who holds it, matched by lot name against the local active-visitor
 * rows. The task hands the finished list to the UI thread through publishProgress, where it
 * replaces park_lots and attaches a new ParkLotAdapter. The click listener and the adapter both
 * read park_lots and sel_park_lot_id, so a lot's taken state and the current choice decide both
 * what is shown and whether a pick is allowed.
 */
package com.cymevo.visitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The community's visitor parking lots, fetched from the server. A lot is taken while a visitor
 * inside (an approved pass not yet exited) holds it. Opened from the new-visitor form
 * ("from_new_visitor", with "vis_park_lot_id" of the current choice, if any) to pick a free lot,
 * which comes back as "vis_park_lot_id" and "vis_park_lot_name"; opened from the inside tab
 * ("from_inside_frag") to see which lots are free.
 */
public class ParkingLotsScreen extends AppCompatActivity {

    private static final String TAG = "ParkingLotsScreen";

    Context mContext;
    ListView park_lot_list;
    ProgressBar progress_indicator;
    TextView no_records_view;
    /**
     * Stays false when the screen is opened without extras, which makes the list read-only.
     */
    boolean from_new_visitor = false;
    /**
     * Null when the visitor has no lot yet; then no row is highlighted and every taken lot is
     * refused.
     */
    String sel_park_lot_id;
    /**
     * One map per lot: "id", "name" and, for a taken lot, "taken_by" (the visitor's name).
     */
    ArrayList<HashMap<String, String>> park_lots = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parking_lots_layout);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(R.string.parking_lots_label);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from_new_visitor = extras.getBoolean("from_new_visitor", false);
            sel_park_lot_id = extras.getString("vis_park_lot_id");
        }

        park_lot_list = findViewById(R.id.park_lot_list);
        progress_indicator = findViewById(R.id.progress_indicator);
        no_records_view = findViewById(R.id.no_records_view);

        park_lot_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the new-visitor form picks a lot; the inside tab just shows them.
                if (!from_new_visitor) return;
                HashMap<String, String> lot = park_lots.get(position);
                // A taken lot is refused unless it is the one already chosen, so reopening the
                // picker still lets the guard confirm the current lot. Example: with
                // sel_park_lot_id "7", a held row with id "7" is accepted, while a held row with
                // id "9" shows the toast.
                if (lot.get("taken_by") != null && !lot.get("id").equals(sel_park_lot_id)) {
                    Toast.makeText(mContext, getString(R.string.park_lot_taken_msg), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent data = new Intent();
                data.putExtra("vis_park_lot_id", lot.get("id"));
                data.putExtra("vis_park_lot_name", lot.get("name"));
                // The choice goes back with RESULT_OK; leaving by the back arrow finishes without
                // setting a result.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // Started last because onPreExecute uses progress_indicator and no_records_view, which
        // must already be looked up.
        new GetParkingLotsTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Gets the lots from the server and marks those held by a visitor inside. Progress codes: "0"
     * the list is ready, "1" a server or error message is in values[1].
     */
    protected class GetParkingLotsTask extends AsyncTask<Void, String, Void> {
        /**
         * Filled only on the background thread; the UI thread copies it into park_lots once code
         * "0" arrives, so the adapter never reads a half-built list.
         */
        ArrayList<HashMap<String, String>> temp_lots = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress_indicator.setVisibility(View.VISIBLE);
            no_records_view.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                ServerConnection con = new ServerConnection("m_get_visitor_parking_lots_url");
                con.setIs_service_call(true);
                AppResponseBean response = con.getResponse(mContext);
                // A 401 means the session was renewed; the request is retried once.
                if (response.getStatusCode() == 401) {
                    // The retried response is not checked for 401 again; any code but 200 takes
                    // the else branch and shows its status message.
                    response = con.getResponse(mContext);
                }
                if (response.getStatusCode() == 200) {
                    // Lots held by visitors inside, by lot name (passes store the lot's name).
                    HashMap<String, String> taken = new HashMap<>();
                    // If two visitors inside share a lot name, the later row overwrites the
                    // earlier one in taken, so only one name is shown for that lot.
                    Cursor c = ACVisitorDataSource.getInstanceDataSource(mContext).getActiveVisitors();
                    if (c != null) {
                        // Reads from the cursor's current position until it passes the last row;
                        // with zero rows nothing is read and every lot shows as free.
                        while (c.getCount() > 0 && !c.isAfterLast()) {
                            String lot_name = c.getString(c.getColumnIndex("visitor_parking_lot_name"));
                            if (lot_name != null && lot_name.length() != 0) {
                                taken.put(lot_name, c.getString(c.getColumnIndex("visitor_name")));
                            }
                            c.moveToNext();
                        }
                        c.close();
                    }

                    // A reply without "parking_lots", or a lot without parking_lot_id or
                    // parking_lot_num, throws JSONException, and the screen shows the system error
                    // message instead of any lots.
                    JSONArray lots = new JSONObject(response.getAppData()).getJSONArray("parking_lots");
                    for (int i = 0; i < lots.length(); i++) {
                        JSONObject lot = lots.getJSONObject(i);
                        HashMap<String, String> park_lot = new HashMap<>();
                        park_lot.put("id", lot.getString("parking_lot_id"));
                        park_lot.put("name", lot.getString("parking_lot_num"));
                        // For a free lot taken.get returns null, so "taken_by" is stored with a
                        // null value; the click check and the adapter test the value for null, not
                        // the key's presence.
                        park_lot.put("taken_by", taken.get(lot.getString("parking_lot_num")));
                        temp_lots.add(park_lot);
                    }
                    publishProgress("0");
                } else {
                    publishProgress("1", response.getStatusMessage());
                }
            } catch (NoNetworkConnException e) {
                Log.d(TAG, e.getMessage(), e);
                publishProgress("1", getString(R.string.noNetworkConnection));
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("1", new ACHelper().getNotAuthorizedMsg(e, mContext));
            } catch (ServerSystemException | JSONException e) {
                Log.d(TAG, e.getMessage(), e);
                publishProgress("1", getString(R.string.systemErrorMessage));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progress_indicator.setVisibility(View.GONE);
            // Only codes "0" and "1" are published, and each first hides the progress bar.
            switch (Integer.parseInt(values[0])) {
                case 0:
                    park_lots.clear();
                    park_lots.addAll(temp_lots);
                    park_lot_list.setAdapter(new ParkLotAdapter());
                    // An empty list leaves no_records_view with the layout's own text.
                    if (park_lots.size() == 0) {
                        no_records_view.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    // On error no adapter is set, so the list stays empty under the message.
                    no_records_view.setText(values[1]);
                    no_records_view.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Reads park_lots directly and uses the row position as its id; a new adapter is set after
     * each load instead of notifying an old one.
     */
    public class ParkLotAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return park_lots.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return park_lots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused as given; the name, status text, status color and
            // background are all set on every call, so nothing from an earlier lot remains.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.parking_lot_row, parent, false);
            }
            HashMap<String, String> lot = getItem(position);
            TextView park_lot_name = view.findViewById(R.id.park_lot_name);
            TextView park_lot_status = view.findViewById(R.id.park_lot_status);
            park_lot_name.setText(lot.get("name"));
            if (lot.get("taken_by") != null) {
                park_lot_status.setText(getString(R.string.park_lot_taken_label, lot.get("taken_by")));
                park_lot_status.setTextColor(ContextCompat.getColor(mContext, R.color.red_variant_2));
            } else {
                park_lot_status.setText(getString(R.string.park_lot_free_label));
                park_lot_status.setTextColor(ContextCompat.getColor(mContext, R.color.green_variant_2));
            }
            // The visitor's current lot stands out in the list.
            view.setBackgroundColor(ContextCompat.getColor(mContext,
                    lot.get("id").equals(sel_park_lot_id) ? R.color.selected_color : R.color.white));
            return view;
        }
    }
}
