/*
 * Lets the user filter visitor passes by name, a start-to-end date range, phone number and pass
 * status, then opens VisitorPassList with the criteria in a Bundle under the "choice" extra.
 * onCreate binds the views and seeds both dates with today. onStart wires the date fields to two
 * DatePickerDialogs built in onCreateDialog, and wires two search buttons that share the same
 * checks and bundle keys but mark the search as local or online. The picker listeners keep start ≤
 * end ≤ today, using the sYear/eYear fields that the dialogs and update methods also read and
 * write.
 */
package com.cymevo.visitor.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cymevo.visitor.ACVisitorMenuActivity;
import com.cymevo.visitor.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchVisitor extends ACVisitorMenuActivity {

    EditText vName, vStartDate, vEndDate, vPhone;
    Button searchBtn, searchBtnLocal;
    Spinner passStatus;
    private String sel_start_date, sel_end_date;
    private String pass_status_str;
    Context context;
    /**
     * Ids passed to showDialog and switched on in onCreateDialog: 0 opens the start-date picker
     * and 1 opens the end-date picker.
     */
    static final int SDATE_DIALOG_ID = 0;
    static final int EDATE_DIALOG_ID = 1;
    /**
     * ft renders dates as yyyy-MM-dd for the search bundle, while the text fields show dd/MM/yyyy.
     */
    SimpleDateFormat ft;
    /**
     * The last accepted start and end dates in Calendar terms, so the month is zero-based; they
     * seed the pickers and are the bounds each listener checks the other date against.
     */
    private int sYear;
    private int sMonth;
    private int sDay;
    private int eYear;
    private int eMonth;
    private int eDay;
    /**
     * Captured once when the activity is constructed and never changed, so it is the "today" upper
     * bound for both dates, including its time of day, for the life of the screen.
     */
    final Calendar cal= Calendar.getInstance();
    ActionBar actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_visitor_pass);
        vName = (EditText) findViewById(R.id.visitor_name_text);
        vStartDate = (EditText) findViewById(R.id.dov_start_date_text);
        vEndDate = (EditText) findViewById(R.id.dov_end_date_text);
        vPhone = (EditText) findViewById(R.id.phone_number_text);
        searchBtn = (Button) findViewById(R.id.search_button);
        searchBtnLocal = (Button) findViewById(R.id.search_button_local);
        passStatus = (Spinner) findViewById(R.id.pass_status_drop_down);
        context = this;
        eYear=cal.get(Calendar.YEAR);
        eMonth=cal.get(Calendar.MONTH);
        eDay=cal.get(Calendar.DAY_OF_MONTH);
        sYear=eYear;
        sMonth=eMonth;
        sDay=eDay;
        // Locale.US fixes the digits and separators regardless of the device locale.
        ft = new SimpleDateFormat ("yyyy-MM-dd", Locale.US);
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        // These calls must come after ft is assigned, because they format with it.
        updateStartDate(sYear,sMonth,sDay);
        updateEndDate(eYear,eMonth,eDay);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners and the spinner adapter are set here, so they are set again each time the
        // activity becomes visible; setting a listener replaces the previous one.
        vStartDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // showDialog builds the dialog through onCreateDialog only the first time for each
                // id and reuses that dialog afterwards.
                showDialog(SDATE_DIALOG_ID);
            }
        });
        vEndDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(EDATE_DIALOG_ID);
            }
        });
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              searchOnLineData();
            }
        });
        searchBtnLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lengths here are untrimmed, so whitespace counts as input; the per-field checks
                // below trim. Because onCreate fills both date fields, this message appears only
                // if those fields are empty too.
                if((vName.getText().toString().length())==0 && (vStartDate.getText().toString().length())==0 && (vEndDate.getText().toString().length())==0  && (vPhone.getText().toString().length())==0){
                    Toast.makeText(SearchVisitor.this, context.getString(R.string.enter_atleast_one_field_msg), Toast.LENGTH_LONG).show();
                }
                else{
                    if (form_validation()) {

                    Bundle getVehicleVisitorDetailsBundle = new Bundle();
                    // Each criterion is added only when its field has non-blank text. Name and
                    // phone are stored untrimmed, and the dates come from sel_start_date and
                    // sel_end_date in yyyy-MM-dd rather than the shown text.
                    if (vName.getText().toString().trim().length() != 0)
                        getVehicleVisitorDetailsBundle.putString("name", vName.getText().toString());//Visitor Name
                    if (vStartDate.getText().toString().trim().length() != 0)
                        getVehicleVisitorDetailsBundle.putString("vstartdate", sel_start_date);//Visitor Start Date

                    if (vEndDate.getText().toString().trim().length() != 0)
                        getVehicleVisitorDetailsBundle.putString("venddate", sel_end_date);//Visitor End Date

                    if (vPhone.getText().toString().trim().length() != 0)
                        getVehicleVisitorDetailsBundle.putString("phone", vPhone.getText().toString());//Visitor mob num


                    // Pass status is always included, as 1, 2 or 3, from the label last reported
                    // by the spinner listener.
                    getVehicleVisitorDetailsBundle.putInt("pass_status", getPassStatusCode(pass_status_str));//Pass Status


                    // list_target 0 with target "local" is all that distinguishes this search from
                    // searchOnLineData, which sends 1 and "online".
                    getVehicleVisitorDetailsBundle.putInt("list_target", 0);
                    getVehicleVisitorDetailsBundle.putString("target", "local");
                    startActivity(new Intent(SearchVisitor.this, VisitorPassList.class).putExtra("choice", getVehicleVisitorDetailsBundle));
                }else{
                    Toast.makeText(getBaseContext(),context.getString(R.string.valid_details_validation_msg),Toast.LENGTH_SHORT).show();
                }
            }
        }
        });


        // The labels come from R.array.pass_status_array, and getPassStatusCode compares them as
        // exact strings.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                SearchVisitor.this, R.array.pass_status_array, R.layout.custom_spinner_layout);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        passStatus.setAdapter(adapter);

        passStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // pass_status_str is set only here, and it holds the displayed label rather than a
                // position.
                pass_status_str = adapterView.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

    }

    /**
     * Runs the same empty check, validation and bundle building as the local button handler,
     * differing only in target "online" and list_target 1.
     */
    private void searchOnLineData(){
        if((vName.getText().toString().length())==0 && (vStartDate.getText().toString().length())==0 && (vEndDate.getText().toString().length())==0  && (vPhone.getText().toString().length())==0){
            Toast.makeText(SearchVisitor.this, context.getString(R.string.enter_atleast_one_field_msg), Toast.LENGTH_LONG).show();
        }
        else{
            if (form_validation()) {

                Bundle getVehicleVisitorDetailsBundle = new Bundle();
                if (vName.getText().toString().trim().length() != 0)
                    getVehicleVisitorDetailsBundle.putString("name", vName.getText().toString());//Visitor Name
                if (vStartDate.getText().toString().trim().length() != 0)
                    getVehicleVisitorDetailsBundle.putString("vstartdate", sel_start_date);//Visitor Start Date

                if (vEndDate.getText().toString().trim().length() != 0)
                    getVehicleVisitorDetailsBundle.putString("venddate", sel_end_date);//Visitor End Date

                if (vPhone.getText().toString().trim().length() != 0)
                    getVehicleVisitorDetailsBundle.putString("phone", vPhone.getText().toString());//Visitor mob num


                getVehicleVisitorDetailsBundle.putInt("pass_status", getPassStatusCode(pass_status_str));//Pass Status


                getVehicleVisitorDetailsBundle.putString("target", "online");
                getVehicleVisitorDetailsBundle.putInt("list_target", 1);
                startActivity(new Intent(SearchVisitor.this, VisitorPassList.class).putExtra("choice", getVehicleVisitorDetailsBundle));
            }else{
                Toast.makeText(getBaseContext(),context.getString(R.string.valid_details_validation_msg),Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Accepts a start date that is before both cal and the current end date, or that falls on the
     * same calendar day as the end date; anything else shows a toast.
     */
    private DatePickerDialog.OnDateSetListener sDateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            // c and c1 keep the current time of day and replace only the date, so before()
            // compares instants, which is why a same-day match is tested separately. Example: with
            // the end on day 10, picking day 10 passes the second branch and picking day 12
            // reaches the toast.
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);

            Calendar c1 = Calendar.getInstance();
            c1.set(eYear,eMonth,eDay);
            if( c.before(cal) &&  c.before(c1) ){
                updateStartDate(year,monthOfYear,dayOfMonth);
            }else if (c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == c1.get(Calendar.MONTH)
                    && c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH)){
                updateStartDate(year,monthOfYear,dayOfMonth);

            }   else{

                    Toast.makeText(getBaseContext(), "Invalid Start Date " ,Toast.LENGTH_SHORT).show();
                    // The dialog is reused across shows, so the picker is moved back to the last
                    // accepted start date instead of keeping the rejected one.
                    view.updateDate(sYear, sMonth, sDay);

            }


        }
    };

    /**
     * Accepts an end date that is before cal and after the start, or that is the same day as cal
     * or as the start date; a future date fails every branch.
     */
    private DatePickerDialog.OnDateSetListener eDateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
            Calendar c = Calendar.getInstance();
            c.set(year, monthOfYear, dayOfMonth);

            Calendar c1 = Calendar.getInstance();
            c1.set(sYear, sMonth, sDay);

            // A date of today never passes c.before(cal), because c is created after cal and so
            // has a later time of day on the same date; the next branch accepts that day
            // explicitly.
            if(c.before(cal) &&  c.after(c1)){
                updateEndDate(year,monthOfYear,dayOfMonth);
            }else if (c.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                    && c.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                updateEndDate(year,monthOfYear,dayOfMonth);
            }else if (c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == c1.get(Calendar.MONTH)
                    && c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH)) {
                updateEndDate(year,monthOfYear,dayOfMonth);
            }else{

                    Toast.makeText(getBaseContext(), "Invalid End Date",Toast.LENGTH_SHORT).show();
                    // Resets the reused picker to the last accepted end date.
                    view.updateDate(eYear, eMonth, eDay);

            }

        }
    };
    /**
     * Stores the accepted start date, then writes it to the field as dd/MM/yyyy and to
     * sel_start_date as yyyy-MM-dd. Example: month index 2 and day 5 show as 05/03/yyyy and are
     * sent as yyyy-03-05.
     */
    private void updateStartDate(int year, int month, int dayOfMonth){
        sYear=year; sMonth= month; sDay=dayOfMonth;

        // This local cal shadows the field, so the creation-time bound is left unchanged.
        Calendar cal = Calendar.getInstance();
        cal.set(sYear, sMonth, sDay);
        Date date = cal.getTime();
        // Set selected date into textview
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        vStartDate.setText(sdf.format(date));
        sel_start_date = ft.format( date );

    }
    /**
     * Works the same way as updateStartDate, but fills vEndDate and sel_end_date.
     */
    private void updateEndDate(int year, int month, int dayOfMonth){
        eYear=year; eMonth= month; eDay=dayOfMonth;


        Calendar cal = Calendar.getInstance();
        cal.set(eYear, eMonth, eDay);
        Date date = cal.getTime();
        // Set selected date into textview
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy",  Locale.US);
        vEndDate.setText(sdf.format(date));
        sel_end_date = ft.format( date );

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The picker takes its starting values only when the dialog is first created; later shows
        // reuse the dialog. Unknown ids return null.
        switch (id) {
            case SDATE_DIALOG_ID:
                return new DatePickerDialog(this, sDateSetListener, sYear, sMonth,sDay);
            case EDATE_DIALOG_ID:
                return new DatePickerDialog(this, eDateSetListener, eYear, eMonth,eDay);
        }
        return null;
    }
    /**
     * True only for exactly ten ASCII digits and nothing else; nine or eleven digits, spaces, '+'
     * or dashes fail.
     */
    private boolean isValidMobileNumber(String mobnum) {


        Pattern MOB_PATTERN;
        boolean ret;
        String mobnumPattern = "^[0-9]{10}$";
        MOB_PATTERN = Pattern.compile(mobnumPattern);
        Matcher matcher = MOB_PATTERN.matcher(mobnum);
        if (matcher.matches()) {
            ret = true;
         } else ret = false;

        return ret;
    }

    /**
     * True when the text starts with a letter or digit and continues with letters, digits,
     * hyphens, underscores or whitespace. For example, "ab-c d_1" passes, while "-abc" and "a.b"
     * fail. Callers pass trimmed text.
     */
    private boolean is_alpha_dash_space(String name) {

        Pattern ALPHADASHSPACE_PATTERN;
        boolean ret;
        String alphadashspacePattern = "^[a-zA-Z0-9][-a-zA-Z0-9_\\s]*$";
        ALPHADASHSPACE_PATTERN =Pattern.compile(alphadashspacePattern);
        Matcher matcher = ALPHADASHSPACE_PATTERN.matcher(name);
        if (matcher.matches()) {
            ret = true;
             } else ret = false;
        return ret;

    }

    /**
     * Returns true when every non-blank name and phone passes its pattern and skips blank fields.
     * Dates are not checked here, because the picker listeners already constrain them.
     */
    private boolean form_validation(){
        boolean err_flag = true ;
        if (vName.getText().toString().trim().length() != 0) {
            if (!(is_alpha_dash_space(vName.getText().toString().trim())))
                err_flag = false;
        }
        if (vPhone.getText().toString().trim().length() != 0) {
            if(!(isValidMobileNumber(vPhone.getText().toString().trim())))
                err_flag = false;
        }

        return err_flag;

    }

    /**
     * Maps the spinner label to the pass_status code: "All" gives 1, "Active" gives 2, and any
     * other label gives 3. Matching is exact and case-sensitive.
     */
    private int getPassStatusCode(String passStatus){
        if(passStatus.equals("All"))
            return 1;
        else if (passStatus.equals("Active"))
            return 2;
        else
            return 3;
    }
}
