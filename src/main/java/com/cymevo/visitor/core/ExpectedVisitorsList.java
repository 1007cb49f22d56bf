/*
 * Shows the expected visitors stored on the device as a searchable list and lets the user delete
 * one through the server. onCreate starts ExpectedVisitorsListTask, which reads the local rows on
 * a worker thread into the shared expectedVisitors list and then, on the UI thread, either binds
 * an ExpectedVisitorAdapter or shows a no-records alert that closes the screen. The search box
 * drives the adapter's filter, which always searches expectedVisitors and swaps in the matching
 * subset. A row's delete icon runs DeleteExpVisitorTask, which removes the entry on the server and
 * then locally, and returns to HomeScreen on success.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.entry.VisitorEntry;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpectedVisitorsList extends AppCompatActivity {

    /**
     * Holds this activity; both tasks and the search setup use it as their Context.
     */
    Activity context;
    ListView exp_vis_list_view;
    ExpectedVisitorAdapter adapter;
    /**
     * Master list, filled only by ExpectedVisitorsListTask; the adapter first shows this same list
     * object, and the filter always searches it rather than the list currently on screen.
     */
    ArrayList<ExpectedVisitor> expectedVisitors;
    Bundle pass_choice;
    private static final String TAG = "ExpectedVisitorsList";
    ProgressDialog dialog;
    /**
     * Kept in a field so the OK button of the no-records alert can dismiss it before finishing.
     */
    AlertDialog Dialog;
    /**
     * Set in onDestroy and checked before showing the no-records alert, because the load can
     * finish after the activity is gone.
     */
    boolean isCancelled = false;
    AppResponseBean response;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_expected_visitors);
        context = this;
        exp_vis_list_view = (ListView) findViewById(R.id.exp_vis_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.expected_visitors_label);
        expectedVisitors = new ArrayList<>();
        // The progress dialog is created in the task's onPreExecute, so dialog is null until this
        // call has run.
        new ExpectedVisitorsListTask().execute("start");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exp_visitor_menu, menu);

        // Wires the menu's SearchView to this activity's searchable configuration.
        SearchManager searchManager = (SearchManager)
                context.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.btn_search_exp_vis)
                .getActionView();
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(context.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, since filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Until the load publishes its results there is no adapter, so typing before then
                // filters nothing.
                if (adapter != null && adapter.getFilter() != null)
                    adapter.getFilter().filter(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Assumes ExpectedVisitorsListTask.onPreExecute has already created dialog.
     */
    private void hidedialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Used when there are no rows; OK closes the alert and finishes the activity, so an empty list
     * never stays on screen.
     */
    public void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_label);
        builder.setMessage(getString(R.string.no_records_found_msg));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Dialog.dismiss();
                finish();
            }
        });
        Dialog = builder.create();
        Dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the load's progress dialog so it does not outlive the screen.
        hidedialog();
        //Mark the activity as destroyed so no alert is shown afterwards
        isCancelled = true;
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if a HomeScreen instance is already in the task, every
     * activity above it, including this one, is finished.
     */
    private static void startHomeScreen(Activity context) {
        Intent intent = new Intent(context, HomeScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * **************************************ASYNC TASK*******************************************************
     */

    protected class ExpectedVisitorsListTask extends
            AsyncTask<String, String, String> {
        /**
         * Runs on the UI thread before doInBackground, so the dialog is visible for the whole
         * load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context
                    .getString(R.string.retrieving_passes_msg));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... str) {
            // Runs on a worker thread and touches no views; it only fills expectedVisitors and
            // reports an outcome code through publishProgress.
            ACVisitorDataSource visitorsource = ACVisitorDataSource.getInstanceDataSource(context);
            Cursor cursor = visitorsource.getexpectedVisitors();
            if (cursor != null && cursor.getCount() > 0) {
                // Walks rows until the cursor passes the last one; each row's ru_id is turned into
                // a unit name, and that name is what the row stores as its unit id.
                while (!cursor.isAfterLast()) {
                    ACUnitsDataSource unitsDataSource = ACUnitsDataSource.getInstanceDataSource(context);
                    String ru_id = cursor.getString(cursor.getColumnIndex("ru_id"));
                    String unit = unitsDataSource.getUnitNameById(ru_id, true);
                    ExpectedVisitor exp_vis_obj = new ExpectedVisitor();
                    exp_vis_obj.setVisitor_name(cursor.getString(cursor.getColumnIndex("visitor_name")));
                    // A null phone becomes " - " and a null type becomes "", so getView's equals
                    // checks and the filter's contains calls never receive null for these two
                    // fields.
                    exp_vis_obj.setVisitor_phone(cursor.isNull(cursor.getColumnIndex("visitor_phone")) ? " - " : cursor.getString(cursor.getColumnIndex("visitor_phone")));
                    exp_vis_obj.setVisit_date(cursor.getString(cursor.getColumnIndex("visit_date")));
                    exp_vis_obj.setTo_meet(cursor.getString(cursor.getColumnIndex("to_meet")));
                    exp_vis_obj.setUnit_id(unit);
                    exp_vis_obj.setExp_guid(cursor.getString(cursor.getColumnIndex("exp_guid")));
                    exp_vis_obj.setVisitor_type(cursor.isNull(cursor.getColumnIndex("visitor_type")) ? "" : cursor.getString(cursor.getColumnIndex("visitor_type")));
                    cursor.moveToNext();
                    expectedVisitors.add(exp_vis_obj);
                }
                // Code 0 makes the UI thread bind the adapter; code 3 reports an empty or missing
                // cursor.
                publishProgress("0");
            } else {
                publishProgress("3");
            }
            // Closed only after every row has been copied into ExpectedVisitor objects.
            if (cursor != null)
                cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Codes come from doInBackground: 0 binds the loaded list, 3 closes the progress
            // dialog and shows the no-records alert, and 2 only closes the dialog.
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // The adapter receives the same list object that the filter searches, so
                    // filtering never loses entries.
                    adapter = new ExpectedVisitorAdapter(context, expectedVisitors);
                    exp_vis_list_view.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    hidedialog();
                    break;
                case 3:
                    hidedialog();
                    if (!isCancelled) //if activity is being cancelled, do not show dialog
                        showAlert();
                    break;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On the success path the progress dialog is still open after code 0 and is closed
            // here.
            if (dialog.isShowing())
                dialog.dismiss();
        }

    }

    /**
     * mExpVisList is the list currently displayed: it starts as the full list and is replaced by
     * each filter result.
     */
    public class ExpectedVisitorAdapter extends BaseAdapter implements Filterable {

        private ArrayList<ExpectedVisitor> mExpVisList;
        private Context mContext;
        private ExpectedVisitorFilter mFilter;

        public ExpectedVisitorAdapter(Context context, ArrayList<ExpectedVisitor> exp_vis_list) {
            mExpVisList = exp_vis_list;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mExpVisList.size();
        }

        @Override
        public Object getItem(int position) {
            return mExpVisList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever a filter changes the displayed
            // list.
            return position;
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null)
                mFilter = new ExpectedVisitorFilter();
            return mFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every text, label and click listener is set again on each call, so a recycled
            // convertView never keeps data from another row.
            final ExpectedVisitor exp_vis_obj = mExpVisList.get(position);
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.exp_vis_list_row, parent, false);
            }

            final TextView exp_vis_nameET = (TextView) convertView.findViewById(R.id.visitor_name_txt);
            final TextView exp_vis_phonenoET = (TextView) convertView.findViewById(R.id.visitor_phone_txt);
            final TextView visit_dateET = (TextView) convertView.findViewById(R.id.vis_date_txt);
            final TextView to_meetET = (TextView) convertView.findViewById(R.id.vis_to_meet_txt);
            final ImageView del_exp_visitor_btn = (ImageView) convertView.findViewById(R.id.btn_del_exp_vis);
            final CardView exp_vis_row_root = (CardView) convertView.findViewById(R.id.exp_vis_row_root);

            // Cab and delivery entries show a fixed category label instead of the visitor's name;
            // an empty type falls through to the name.
            if (exp_vis_obj.getVisitor_type().equals("cab"))
                exp_vis_nameET.setText(getString(R.string.veh_transport_label));
            else if (exp_vis_obj.getVisitor_type().equals("delivery"))
                exp_vis_nameET.setText(getString(R.string.delivery_home_services_label));
            else
                exp_vis_nameET.setText(exp_vis_obj.getVisitor_name());

            exp_vis_phonenoET.setText(exp_vis_obj.getVisitor_phone());

            // The person to meet is prefixed only when non-empty; for example, "Reception" with
            // unit "B-101" gives "Reception, B-101", while an empty value shows just "B-101".
            if (exp_vis_obj.getTo_meet()!=null && exp_vis_obj.getTo_meet().length()!= 0)
                to_meetET.setText(exp_vis_obj.getTo_meet()+", "+exp_vis_obj.getUnit_id());
            else
                to_meetET.setText(exp_vis_obj.getUnit_id());
            // The stored yyyy-MM-dd value is shown as dd/MM/yyyy; a null or unparsable date leaves
            // the " - " placeholder.
            String visit_date = " - ";
            try {
                if (exp_vis_obj.getVisit_date() != null) {
                    Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(exp_vis_obj.getVisit_date());
                    visit_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
                }
            } catch (ParseException e) {
                Log.i(TAG, "Failed to parse visit date", e);
            }
            visit_dateET.setText(visit_date);

            // The listener captures this row's ExpVisitor object, so the delete sends the guid of
            // the row that was tapped, even in a recycled view.
            del_exp_visitor_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaveFirebaseAnalytics.setUserAction(TAG, "ExpectedVisitorsDelBtn", context);
                    new DeleteExpVisitorTask(context).execute(exp_vis_obj.getExp_guid());
                }
            });
            return convertView;
        }

        /**
         * performFiltering runs on a background thread and publishResults on the UI thread, so the
         * displayed list changes only on the UI thread.
         */
        private class ExpectedVisitorFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // An empty or null query restores the full master list.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<ExpectedVisitor> expectedVisitorList = new ArrayList<>();
                    for (ExpectedVisitor exp_vis :
                            expectedVisitors) {
                        // Name, person to meet and unit name match case-insensitively as
                        // substrings, while the phone is matched exactly as typed; for example,
                        // "b-1" matches unit "B-101". Each visitor is added at most once, because
                        // the phone, person-to-meet and unit checks only run when the name does
                        // not match.
                        if (exp_vis.getVisitor_name().toLowerCase()
                                .contains(constraint.toString()
                                        .toLowerCase())) {
                            expectedVisitorList.add(exp_vis);
                        } else if (exp_vis.getVisitor_phone()
                                .contains(constraint.toString())
                                || (exp_vis.getTo_meet() != null && exp_vis.getTo_meet().toLowerCase()
                                .contains(constraint.toString().toLowerCase()))
                                || exp_vis.getUnit_id().toLowerCase()
                                .contains(constraint.toString().toLowerCase())) {
                            expectedVisitorList.add(exp_vis);
                        }
                    }
                    filterResults.values = expectedVisitorList;
                    filterResults.count = expectedVisitorList.size();
                } else {
                    filterResults.values = expectedVisitors;
                    filterResults.count = expectedVisitors.size();
                }

                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // Replaces the displayed list with the matches and redraws, without changing
                // expectedVisitors.
                mExpVisList = (ArrayList<ExpectedVisitor>) results.values;
                notifyDataSetChanged();
            }

        }
    }

    /**
     * ***********************************DELETE EXPECTED VISITOR TASK*********************************************
     */
    protected static class DeleteExpVisitorTask extends AsyncTask<String, String, Void> {
        /**
         * The guid of the entry being deleted; the same value is sent to the server and used for
         * the local delete.
         */
        String guid;
        /**
         * Written on the worker thread just before publishProgress("0") and read by
         * onProgressUpdate to build the toast.
         */
        String exceptionMessage;
        // The screen the delete starts from: this list, or a tab of ExpVisCatg.
        final Activity context;
        ProgressDialog dialog;
        AppResponseBean response;

        DeleteExpVisitorTask(Activity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            // The dialog cannot be dismissed by the user while the server request runs, so it
            // stays up until a progress code or onPostExecute closes it.
            dialog.setCancelable(false);
            dialog.setMessage(context.getString(R.string.delete_exp_visitor_msg));
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

            guid = params[0];

            //Ask the server to delete the expected visitor
            ServerConnection conn = new ServerConnection("m_delete_vis_intimation_url");
            // The server identifies the entry to delete only by this guid.
            conn.addParams("guid", guid);

            JSONObject jsonObject = null;
            try {
                response = conn.getResponse(context);
                // A 200 reply is read as JSON; only a "status" of "1" removes the local row and
                // reports success, and any other status publishes nothing.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    jsonObject = new JSONObject(response.getAppData());
                    String statusCode = jsonObject.getString("status");

                    //Based on status code result will be shown
                    if (statusCode.equals("1")) {
                        ACVisitorDataSource dataSource = ACVisitorDataSource.getInstanceDataSource(context);
                        dataSource.deleteExpectedVisitor(guid);
                        publishProgress("1");
                    }

                } else if (response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionMessage = response.getStatusMessage();
                    publishProgress("0");
                }

            } catch (NoNetworkConnException e) {
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.noNetworkConnection);
                publishProgress("0");
            } catch (NotAuthorizedException e) {
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = new ACHelper().getNotAuthorizedMsg(e, context);
                publishProgress("0");
            } catch (ServerSystemException e) {
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("0");
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("0");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // Failure: the error message is shown and the list stays open.
                    dialog.dismiss();
                    Toast.makeText(context, exceptionMessage, Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    dialog.dismiss();
                    // Success: the home screen opens first, then the confirmation toast shows on
                    // top of it; the case falls into the empty default branch.
                    startHomeScreen(context);
                    Toast.makeText(context, context.getString(R.string.exp_vis_del_success_msg), Toast.LENGTH_LONG).show();
                default:
            }

        }

        // Any other answer publishes nothing; the dialog still closes here.
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * ********************************END EXPECTED VISITOR TASK*********************************************
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow just finishes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Continue opens VisitorEntry, with NEW_TASK and CLEAR_TOP flags, and Cancel just closes the
     * dialog.
     */
    public void showAlertDialogOnNotAllowed(Context context, String dialogTitle, String dialogBody) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(dialogTitle)
                .setMessage(dialogBody)
                .setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getBaseContext(), VisitorEntry.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        // An AlertDialog's buttons exist only after show(), so this styling has to come after
        // dialog.show().
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.btn_primary_color));
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setTextSize(new Float(18));
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.btn_primary_color));
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextSize(new Float(18));

    }

}
