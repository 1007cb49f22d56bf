/*
 * Shows club house attendance records for one facility over a date range, which defaults to today
 * and the six days before it. onCreate fills the from and to fields as dd/MM/yyyy text and starts
 * GetAttendance with those strings. Picking a date through showDatePicker updates one field and
 * the summary line, then starts a new GetAttendance. GetAttendance posts the facility id and range
 * to the server and builds AttendanceModel rows from the "data" array. Through a progress code of
 * 0, 1 or 2 it then replaces the shared attendanceList, shows the no-records message, or shows an
 * error alert. A settings menu item toggles between the summary line and the range inputs.
 */
package com.cymevo.visitor.clubhouse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.util.json.JSONArray;
import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewAttendance extends AppCompatActivity {

    Activity context;
    /**
     * Static, but reassigned from the intent in every onCreate; GetAttendance reads it on its
     * background thread.
     */
    static String encFacilityId = "";
    String facilityName = "";
    private ClubHouseAttendAdapter attendAdapter;
    List<AttendanceModel> attendanceList;
    private TextView dateRangeText;
    private RecyclerView attendance_list;
    private LinearLayout selectDateRange;
    private ProgressBar progress;
    private EditText from_date, to_date;
    private TextView no_records_view;
    /**
     * These calendars only set the date each picker opens at; onDateSet writes only the text
     * field, so they keep their onCreate values.
     */
    Calendar start_date, end_date;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attendance);

        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(context.getString(R.string.view_attendance_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        encFacilityId = getIntent().getStringExtra("encFacilityId");
        facilityName = getIntent().getStringExtra("facilityName");
        getSupportActionBar().setSubtitle(facilityName);

        dateRangeText = (TextView) findViewById(R.id.date_range_text);
        selectDateRange = (LinearLayout) findViewById(R.id.selectDateRange);
        attendance_list = (RecyclerView) findViewById(R.id.attendance_list);
        progress = (ProgressBar) findViewById(R.id.progress);
        from_date = (EditText) findViewById(R.id.from_date);
        to_date = (EditText) findViewById(R.id.to_date);
        no_records_view = (TextView) findViewById(R.id.no_records_view);
        attendanceList = new ArrayList<AttendanceModel>();

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        start_date = Calendar.getInstance();
        end_date = Calendar.getInstance();
        Date today = Calendar.getInstance().getTime();

        // Subtracts six days, so the default range covers seven days counting today.
        start_date.add(Calendar.DATE, (7 - 1) * -1);
        from_date.setText(df.format(start_date.getTime()));
        to_date.setText(df.format(today));

        from_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(from_date, start_date);
            }
        });

        to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(to_date, end_date);
            }
        });

        // Fills the summary template with the from and to text exactly as shown in the fields.
        dateRangeText.setText(String.format(getString(R.string.showing_date_range_from_to), from_date.getText().toString(), to_date.getText().toString()));
        dateRangeText.setVisibility(View.VISIBLE);
        // Tapping the summary swaps it for the editable date range inputs.
        dateRangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateRangeText.setVisibility(View.GONE);
                selectDateRange.setVisibility(View.VISIBLE);
            }
        });

        // The first fetch is started before the adapter is attached; its results reach
        // onProgressUpdate on the main thread only after onCreate has returned, by which time the
        // adapter is set.
        new GetAttendance(from_date.getText().toString(), to_date.getText().toString()).execute();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        attendance_list.setLayoutManager(mLayoutManager);
        attendAdapter = new ClubHouseAttendAdapter(context, attendanceList);
        attendance_list.setAdapter(attendAdapter);
        attendance_list.setHasFixedSize(true);
    }

    /**
     * Opens a date dialog for one field; choosing a date rewrites that field, refreshes the
     * summary and fetches again with both fields.
     */
    private void showDatePicker(final EditText dateField, Calendar calendar) {
        // Date the picker opens at
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, which is the month form DatePickerDialog expects.
        int month = calendar.get(Calendar.MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                String date = "", month = "";
                // Pads single-digit days, so day 5 becomes "05".
                if (dayOfMonth <= 9) {
                    date = "0" + String.valueOf(dayOfMonth);
                } else {
                    date = String.valueOf(dayOfMonth);
                }
                // monthOfYear is zero-based, so values 0 to 8 are months 1 to 9 and need a leading
                // zero: 8 gives "09", while 9 gives "10".
                if (monthOfYear < 9) {
                    month = "0" + String.valueOf(monthOfYear + 1);
                } else {
                    month = String.valueOf(monthOfYear + 1);
                }
                // Both fields get the same dd/MM/yyyy text that onCreate wrote and that the server
                // request sends.
                if (dateField.getId() == R.id.from_date) {
                    dateField.setText(date + "/" + month + "/" + year);
                } else if (dateField.getId() == R.id.to_date) {
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    dateField.setText(date + "/" + month + "/" + year);
                }
                // Hides the inputs again and reloads with the current text of both fields,
                // including the one that was not changed.
                setDateRangeText();
                new GetAttendance(from_date.getText().toString(), to_date.getText().toString()).execute();
            }
        }, year, month, day);

        // The to-date picker cannot go below the chosen from date; if that text fails to parse, no
        // minimum is set and the trace is printed.
        if (dateField.getId() == R.id.to_date) {
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            try {
                datePickerDialog.getDatePicker().setMinDate(df.parse(from_date.getText().toString()).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());   //set maximum date to current date
        datePickerDialog.show();
    }

    /**
     * Shows the summary for the current field text and hides the range inputs; called after each
     * picked date.
     */
    public void setDateRangeText() {
        dateRangeText.setText(String.format(getString(R.string.showing_date_range_from_to), from_date.getText().toString(), to_date.getText().toString()));
        dateRangeText.setVisibility(View.VISIBLE);
        selectDateRange.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.visitor_pass_menu, menu);
        // The shared menu layout is reused, with its search action hidden on this screen.
        MenuItem search_item = menu.findItem(R.id.search_action);
        search_item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                context.finish();
                break;
            // The settings action toggles between the summary line and the date inputs, whichever
            // is showing.
            case R.id.settings_action:
                if(selectDateRange.getVisibility() == View.VISIBLE) {
                    dateRangeText.setVisibility(View.VISIBLE);
                    selectDateRange.setVisibility(View.GONE);
                }else if(selectDateRange.getVisibility() == View.GONE){
                    dateRangeText.setVisibility(View.GONE);
                    selectDateRange.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches attendance for the range strings it was built with; each date change starts a new
     * instance.
     */
    private class GetAttendance extends AsyncTask<String, String, String> {

        AppResponseBean response;
        /**
         * These strings hold the dd/MM/yyyy text sent to the server and shadow the activity's
         * Calendar fields of the same names.
         */
        String start_date, end_date, exceptionMsg;
        List<AttendanceModel> tempList;


        public GetAttendance(String start_date, String end_date){
            this.start_date = start_date;
            this.end_date = end_date;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A fresh list on each run keeps rows from an earlier range out of this result.
            tempList = new ArrayList<AttendanceModel>();
            no_records_view.setVisibility(View.GONE);
            if (!context.isFinishing() || !context.isDestroyed()) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            try {
                // The request is named by the "m_get_facility_attendence_url" key and carries the
                // facility id plus both range strings.
                ServerConnection serverConnection = new ServerConnection("m_get_facility_attendence_url");
                serverConnection.addParams("facility_id", encFacilityId);
                serverConnection.addParams("start_date", start_date);
                serverConnection.addParams("end_date", end_date);
                response = serverConnection.getResponse(context);
                // Status 200 is parsed, and status 500 reports the system error message.
                if (response.getStatusCode() == 200) {
                    JSONObject checkObj = new JSONObject(response.getAppData());
                    // The "data" value is read as text and then parsed into an array of record
                    // objects.
                    JSONArray BookingData = new JSONArray(checkObj.getString("data"));
                    Log.v("BookingData", "BookingData "+BookingData);

                    if(BookingData.length()>0){
                        for(int i=0; i< BookingData.length(); i++){
                            // Null block and mobile become "-" and a null out_time becomes an
                            // empty string; a record missing any other key throws JSONException,
                            // which is reported as code 2.
                            AttendanceModel attendance = new AttendanceModel(BookingData.getJSONObject(i).getString("name"),
                                                BookingData.getJSONObject(i).isNull("block") ? "-" : BookingData.getJSONObject(i).getString("block"),
                                                BookingData.getJSONObject(i).isNull("mobile_phone") ? "-" : BookingData.getJSONObject(i).getString("mobile_phone"),
                                                    BookingData.getJSONObject(i).getString("no_of_visitors"),
                                                    BookingData.getJSONObject(i).getString("in_date"),
                                                    BookingData.getJSONObject(i).getString("in_time"),
                                                    BookingData.getJSONObject(i).isNull("out_time") ? "" : BookingData.getJSONObject(i).getString("out_time"),
                                                    BookingData.getJSONObject(i).getString("prof_img_full_path")
                                    );
                            tempList.add(attendance);
                        }

                        // Progress codes: 0 delivers rows, 1 means the range has no records, and 2
                        // means an error whose text is in exceptionMsg.
                        publishProgress("0");
                    }else{
                        publishProgress("1");
                    }

                } else if(response.getStatusCode() == 500){
                    exceptionMsg = context.getString(R.string.systemErrorMessage);
                    publishProgress("2");
                }

            } catch (ServerSystemException e) {
                exceptionMsg = context.getString(R.string.systemErrorMessage);
                publishProgress("2");
                e.printStackTrace();
            } catch (NoNetworkConnException e) {
                exceptionMsg = context.getString(R.string.noNetworkConnection);
                publishProgress("2");
                e.printStackTrace();
            } catch (NotAuthorizedException e) {
                exceptionMsg = context.getString(R.string.notAuthorizedError);
                publishProgress("2");
                e.printStackTrace();
            } catch (JSONException e) {
                exceptionMsg = context.getString(R.string.systemErrorMessage);
                publishProgress("2");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // This local progress shadows the activity's ProgressBar field, which is why the cases
            // below reach the bar through ViewAttendance.this.
            int progress = Integer.parseInt(values[0]);
            switch (progress) {
                case 0:
                    // The shared list is cleared with each result, so a new range replaces the
                    // old rows rather than adding to them.
                    attendanceList.clear();
                    attendanceList.addAll(tempList);
                    attendAdapter.notifyDataSetChanged();
                    ViewAttendance.this.progress.setVisibility(View.GONE);
                    break;
                case 1:
                    // The old rows are cleared so a previous range's records do not sit beside the
                    // no-records message.
                    attendanceList.clear();
                    attendAdapter.notifyDataSetChanged();
                    no_records_view.setVisibility(View.VISIBLE);
                    ViewAttendance.this.progress.setVisibility(View.GONE);
                    break;
                case 2:
                    attendanceList.clear();
                    attendAdapter.notifyDataSetChanged();
                    ViewAttendance.this.progress.setVisibility(View.GONE);
                    // The message is passed through Html.fromHtml so any markup in the string
                    // resource is rendered.
                    new AcNotification().showAlert(true, Html.fromHtml(exceptionMsg), context);
                    break;
                default:
                    ViewAttendance.this.progress.setVisibility(View.GONE);
                    break;
            }
        }
    }

}
