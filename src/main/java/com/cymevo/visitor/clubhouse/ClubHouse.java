/*
 * Shows the list of facilities fetched from the server and lets the user open one or view its
 * attendance. onCreate starts a GetFacility task and then sets up a vertical RecyclerView whose
 * adapter shares the activity's facilityList. The task parses the response on a background thread
 * into its own list and reports a code through publishProgress. onProgressUpdate handles that code
 * on the main thread: it copies the rows into facilityList and refreshes, shows an error alert, or
 * replaces the list with the empty-state label. The task's progress dialog is also kept in
 * mProgressDialog so onDestroy can dismiss it.
 */
package com.cymevo.visitor.clubhouse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.customviews.CircularTextDrawable;
import com.cymevo.visitor.customviews.TextColorGenerator;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubHouse extends AppCompatActivity {
    private RecyclerView facilityView;
    private TextView noFacilityMsg;
    private FacilityAdapter facilityAdapter;
    private Toolbar toolbar;
    /**
     * Written only on the main thread, by onProgressUpdate. The adapter holds this same list, so
     * addAll followed by notifyDataSetChanged is enough to show new rows.
     */
    private List<facility> facilityList;
    Activity mContext;
    /**
     * Set by GetFacility.onPreExecute and null until the task starts.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_house_layout);
        mContext=this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        facilityView = (RecyclerView) findViewById(R.id.facilityList);
        noFacilityMsg = (TextView) findViewById(R.id.no_facility_label);
        facilityList = new ArrayList<>();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.club_house);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        // The task can start before the adapter exists because progress updates are posted to the
        // main thread. They cannot run until onCreate returns, and by then facilityAdapter is set.
        GetFacility getFacility = new GetFacility();
        getFacility.execute();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        facilityView.setLayoutManager(mLayoutManager);
        facilityAdapter = new FacilityAdapter(mContext, facilityList);
        facilityView.setAdapter(facilityAdapter);
        facilityView.setHasFixedSize(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the toolbar's up arrow is handled, and it closes this screen. True is returned for
        // every item, so no item reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    /**
     * Binds each facility to a card with a letter avatar, its name and an attendance button. The
     * list it uses is the facilityList passed in, not the empty list it is first given.
     */
    private class FacilityAdapter extends RecyclerView.Adapter<FacilityAdapter.MyViewHolder>
    {
        List<facility> facilityList = new ArrayList<>();
        Context context;

        public FacilityAdapter(Activity context, List<facility> facilityList) {
            this.context = context;
            this.facilityList = facilityList;
        }

        @NonNull
        @Override
        public FacilityAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.facility_single_row, parent, false);
            return new FacilityAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull FacilityAdapter.MyViewHolder holder, int position) {
            holder.facilityName.setText(facilityList.get(position).getFacility_name());
            // The color and the avatar letter both come from the facility name; for "gym" the
            // avatar shows "G". An empty name makes charAt(0) throw.
            int color = TextColorGenerator.MATERIAL.getColor(facilityList.get(position).getFacility_name());
            CircularTextDrawable drawable = CircularTextDrawable.builder().round()
                    .build(String.valueOf(facilityList.get(position).getFacility_name().toUpperCase().charAt(0)), color);
            holder.nameText.setImageDrawable(drawable);
            holder.itemCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The adapter has no getBaseContext of its own, so this call goes to the
                    // enclosing activity.
                    SaveFirebaseAnalytics.setUserAction("Facility", "FacilityEntryExit", getBaseContext());
                    // Both click handlers pass the same two extras, facilityName and
                    // encFacilityId, read at the position the row was bound to.
                    Intent i = new Intent(context, ClubHouseMain.class);
                    i.putExtra("facilityName", facilityList.get(position).getFacility_name());
                    i.putExtra("encFacilityId", facilityList.get(position).getEnc_facility_id());
                    context.startActivity(i);
                }
            });

            holder.btn_check_attend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SaveFirebaseAnalytics.setUserAction("Facility", "FacilityAttendance", getBaseContext());
                    context.startActivity(new Intent(context, ViewAttendance.class)
                            .putExtra("encFacilityId", facilityList.get(position).getEnc_facility_id())
                            .putExtra("facilityName", facilityList.get(position).getFacility_name()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return facilityList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView nameText;
            public TextView facilityName, btn_check_attend;
            CardView itemCard;

            MyViewHolder(final View view) {
                super(view);
                nameText = (ImageView) view.findViewById(R.id.circular_img);
                facilityName = (TextView) view.findViewById(R.id.facility_name);
                itemCard = (CardView) view.findViewById(R.id.itemcard);
                btn_check_attend = (TextView) view.findViewById(R.id.btn_check_attend);
                view.setTag(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a dialog that is still showing from outliving
        // its window when the screen closes mid-load.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads the facility list. Only doInBackground uses the network, and results reach the UI as
     * codes: "0" means rows were loaded, "1" means an error is held in exceptionMessage, and "2"
     * means there are no facilities.
     */
    private class GetFacility extends AsyncTask<String, String, String> {
        ProgressDialog dialog;
        String exceptionMessage;
        AppResponseBean response = null;
        /**
         * Filled off the main thread and handed to facilityList only after "0" is published, so
         * the shown list is never written from the background.
         */
        List<facility> loadedList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(mContext);
            mProgressDialog = dialog;
            dialog.setMessage(getString(R.string.loading));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            ServerConnection connection = null;
            try {
                connection = new ServerConnection("m_facility_list_url");
                response = connection.getResponse(mContext);
                // Only 200 and 500 are handled. Any other status publishes nothing, so the list
                // stays empty and the task just dismisses its dialog.
                if (response.getStatusCode() == 200) {

                    String appData = response.getAppData();
                    JSONObject object = new JSONObject(appData);
                    // The body must be an object holding a "facilities" array. Without it
                    // getJSONArray throws and the system error message is shown.
                    JSONArray facilities = object.getJSONArray("facilities");
                    if (facilities.length() > 0) {
                        int size = facilities.length();
                        for (int i = 0; i < size; i++) {
                            // Each entry must have both keys as strings. A missing key throws a
                            // JSONException, which is reported as a system error. Entries read
                            // before it never reach facilityList, because "0" is not published.
                            loadedList.add(new facility(facilities.getJSONObject(i).getString("facility_name"),
                                    facilities.getJSONObject(i).getString("enc_facility_id")));
                        }
                        publishProgress("0");
                    } else {
                        // An empty array gives code "2", which hides the list instead of showing
                        // an alert.
                        publishProgress("2");
                    }
                } else {
                    if (response.getStatusCode() == 500) {
                        // A 500 shows the server's own status message, which onProgressUpdate
                        // renders as HTML.
                        exceptionMessage = response.getStatusMessage();
                        publishProgress("1");
                    }

                }

            } catch (ServerSystemException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("1");
                e.printStackTrace();
            } catch (NoNetworkConnException e) {
                exceptionMessage = mContext.getString(R.string.noNetworkConnection);
                publishProgress("1");
                e.printStackTrace();
            } catch (NotAuthorizedException e) {
                exceptionMessage = mContext.getString(R.string.notAuthorizedError);
                publishProgress("1");
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionMessage = mContext.getString(R.string.systemErrorMessage);
                publishProgress("1");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            int progressNo = Integer.parseInt(values[0]);
            switch (progressNo) {
                case 0:
                    facilityList.addAll(loadedList);
                    facilityAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    AcNotification objAcNotification = new AcNotification();
                    // Html.fromHtml lets the message carry markup. Exception messages come from
                    // string resources, while the 500 message comes from the server.
                    objAcNotification.showAlert(true, Html.fromHtml(exceptionMessage), mContext);
                    break;
                case 2:
                    facilityView.setVisibility(View.GONE);
                    noFacilityMsg.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (dialog != null && dialog.isShowing()) {
                // Dismissal is skipped while the activity is finishing. In that case onDestroy
                // dismisses the dialog through mProgressDialog.
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        }
    }
}
