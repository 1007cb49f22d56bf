/*
 * Takes a four-character vehicle number and, on Next, looks up visitors expected today with that
 * number in the local visitor data source. If the first row's vehicle number equals the input, it
 * marks verification as passed in the "Login" preferences. It then opens NewVisitor as an expected
 * visitor, passing a map of ru_id to exp_guid built from all rows. Otherwise NewVisitor opens as a
 * walk-in carrying the typed number. The host activity is captured in onAttach and used for focus,
 * dialogs and navigation.
 */
package com.cymevo.visitor.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.customviews.PinEntryEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VehiclePassFrag extends Fragment {


    PinEntryEditText txt_pin_entry;
    Button btn_next;
    Context mContext;
    Activity mActivity;
    TextView invalid_otp_msg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context promptContext) {
        super.onAttach(promptContext);
        this.mContext = promptContext;
        // getActivity() already returns the host here, because attachment is in progress.
        this.mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_pass_frag_layout, container, false);
        txt_pin_entry = (PinEntryEditText) view.findViewById(R.id.txt_pin_entry);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        invalid_otp_msg = (TextView) view.findViewById(R.id.invalid_otp_msg);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invalid_otp_msg.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // getCurrentFocus can return null, so the keyboard is hidden only when some view
                // has focus.
                if (mActivity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getApplicationWindowToken(), 0);
                }
                String vehicle_number = txt_pin_entry.getText().toString();
                // Exactly four characters go on, e.g. "1234"; "123" or "12345" shows an alert
                // instead.
                if(vehicle_number.length()==4) {
                    handleNextButtonClick(mContext, vehicle_number);
                }else{
                    new AcNotification().alertDialog(getString(R.string.alert_header), getString(R.string.vehicle_number_validation_msg), "", mActivity);
                }
            }
        });
    }

    private void handleNextButtonClick(Context context, String veh_number){
        invalid_otp_msg.setVisibility(View.GONE);
        HashMap<String, String> expected_vis_map = new HashMap<>();
        Cursor expectedVisitorCursor;
        String vis_type = "visitor";

        // Locale.US keeps the date digits ASCII, so the query string is the same in every device
        // locale.
        SimpleDateFormat sdf_exp_visit_date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date today = new Date();
        String today_as_string = sdf_exp_visit_date.format(today);

        ACVisitorDataSource dsVisitorSource = ACVisitorDataSource.getInstanceDataSource(context);
        expectedVisitorCursor = dsVisitorSource.getExpectedVisitorByVehNumAndVisitDate(veh_number, today_as_string);

        // A null or empty cursor means nobody is expected today with this number, so the walk-in
        // path runs.
        if(expectedVisitorCursor != null && expectedVisitorCursor.getCount()>0) {
            expectedVisitorCursor.moveToFirst();
            // Details come from the first row only; later rows feed just the ru_id map.
            String verification_code = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("verification_code"));
            String visitor_phone = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("visitor_phone"));
            String visitor_unit_id = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("ru_id"));
            String visitor_exp_guid = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("exp_guid"));
            String vis_org_name = "";
            String exp_veh_number;
            int is_vis_org_null= expectedVisitorCursor.getColumnIndex("vis_org_name");
            int is_veh_num_null= expectedVisitorCursor.getColumnIndex("veh_number");
            int is_vis_name_null= expectedVisitorCursor.getColumnIndex("visitor_name");
            int is_vis_mob_null= expectedVisitorCursor.getColumnIndex("visitor_phone");
            int is_vis_type_null= expectedVisitorCursor.getColumnIndex("visitor_type");

            if(!expectedVisitorCursor.isNull(is_vis_org_null)){
                vis_org_name = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("vis_org_name"));
            }

            // A null vehicle number becomes "", which can never equal the four-character input, so
            // that record takes the non-matching branch.
            if(expectedVisitorCursor.isNull(is_veh_num_null)){
                exp_veh_number="";
            }else{
                exp_veh_number = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("veh_number"));
            }

            if(!expectedVisitorCursor.isNull(is_vis_name_null)){
                String vis_name = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("visitor_name"));
            }

            if(!expectedVisitorCursor.isNull(is_vis_mob_null)){
                visitor_phone = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("visitor_phone"));
            }

            // A missing type defaults to "visitor".
            if(expectedVisitorCursor.isNull(is_vis_type_null)){
                vis_type="visitor";
            }else{
                vis_type = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("visitor_type"));
            }

            // Exact, case-sensitive comparison; only an equal number treats the visitor as
            // expected.
            if(exp_veh_number.equals(veh_number)) {
                // The cursor is still on the first row, so every row is added; rows sharing an
                // ru_id keep the last exp_guid.
                while (!expectedVisitorCursor.isAfterLast()) {
                    String visitor_ru_id = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("ru_id"));
                    String visitor_exp_guid_df = expectedVisitorCursor.getString(expectedVisitorCursor.getColumnIndex("exp_guid"));
                    expected_vis_map.put(visitor_ru_id, visitor_exp_guid_df);
                    expectedVisitorCursor.moveToNext();
                }

                // Flags the code and mobile number as verified and stores the first row's
                // verification code; commit writes synchronously, so the values are saved before
                // NewVisitor is started.
                SharedPreferences settings = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("code_status", 1);
                editor.putString("verif_code", verification_code);
                editor.putInt("is_mob_num_verified", 1);
                editor.commit();

                //Start Activity.
                startActivity(new Intent(context, NewVisitor.class)
                        .putExtra("mob_num", visitor_phone == null ? "" : visitor_phone)
                        .putExtra("is_expected_visitor", true)
                        .putExtra("exp_vis_guid", visitor_exp_guid)
                        .putExtra("exp_vis_details", expected_vis_map)
                        .putExtra("visitor_type", vis_type));
            }else{
                // A record was found but its vehicle number differs, so the visitor goes through
                // the walk-in path with the typed number.
                startActivity(new Intent(context, NewVisitor.class)
                        .putExtra("mob_num", "")
                        .putExtra("veh_num", veh_number)
                        .putExtra("is_expected_visitor", false)
                        .putExtra("visitor_type", "visitor"));
            }
        }else{
            startActivity(new Intent(context, NewVisitor.class)
                    .putExtra("mob_num", "")
                    .putExtra("veh_num", veh_number)
                    .putExtra("is_expected_visitor",false)
                    .putExtra("visitor_type", "visitor"));
        }
        expectedVisitorCursor.close();
    }

}
