/*
 * Collects either a visitor's ten-digit mobile number or a four-digit visitor pass code, then
 * sends the visitor to the next screen. Views are bound in onCreateView and the click listener is
 * attached in onStart, so the button exists before its listener is set. The click handler checks
 * the inputs and, for a usable number or code, calls handleNextButtonClick. That method looks up
 * today's expected visitors by phone or by pass code, then opens VerifyMobNum or NewVisitor, or
 * creates the visitor entry directly through ACHelper. The "Login" shared preferences file
 * supplies the community id and receives the verification flags.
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

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorConfigDataSource;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.customviews.PinEntryEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VisitorPassFrag extends Fragment {

    /**
     * Two pin-style inputs hold the mobile number and the visitor pass code; both are assigned in
     * onCreateView and read on each click.
     */
    PinEntryEditText mob_num_entry,txt_pin_entry;
    Context mContext;
    Activity mActivity;
    Button btn_next;
    TextView invalid_otp_msg;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context and activity are cached here because the click handler, which runs after
        // attachment, uses them for system services, preferences and dialogs.
        mContext = context;
        mActivity = getActivity();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.enter_mob_num_layout,
                container, false);
        btn_next = (Button) rootView.findViewById(R.id.btn_next);
        mob_num_entry = (PinEntryEditText)rootView.findViewById(R.id.mob_num_entry);
        txt_pin_entry = (PinEntryEditText)rootView.findViewById(R.id.txt_pin_entry);
        invalid_otp_msg = (TextView)rootView.findViewById(R.id.invalid_otp_msg);
        return rootView;
    }
    
    @Override
    public void onStart(){
        super.onStart();
        // The listener is set in onStart rather than onCreateView; each start replaces the
        // previous listener with a new one.
        btn_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            
                // Clears any error left by a previous attempt before the inputs are checked again.
                invalid_otp_msg.setVisibility(View.GONE);
                
                // Hide Keypad.....
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding the keyboard needs a window token from the focused view; when nothing has
                // focus the step is skipped.
                if(mActivity.getCurrentFocus()!=null)
                    imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getApplicationWindowToken(), 0);
                
                String mob_num =  mob_num_entry.getText().toString();
                String code =  txt_pin_entry.getText().toString();

                // Both fields empty: whether the visitor may go on without details depends on the
                // community's cont_num setting, looked up with the comm_id saved in Login
                // preferences. When it is "mandatory" an alert is shown; otherwise NewVisitor
                // opens with an empty number as an unexpected visitor.
                if(mob_num.length()==0 && code.length()==0){
                    String comm_id = mContext.getSharedPreferences("Login", 0).getString("comm_id", null);
                    String contMandatoryStatus = ACVisitorConfigDataSource.getInstanceDataSource(mContext).getVisitorsConfig(comm_id).get("cont_num");
                    if (contMandatoryStatus.equals("mandatory")) {
                        new AcNotification().alertDialog(getString(R.string.alert_header),getString(R.string.valid_mob_n_otp_msg), "" , mActivity);
                    }else{
                        startActivity(new Intent(mContext, NewVisitor.class)
                                .putExtra("mob_num", mob_num)
                                .putExtra("is_expected_visitor", false)
                                .putExtra("visitor_type", "visitor")
                        );
                    }
                }else if ((isValidMobileNumber(mob_num) && mob_num.length() == 10)) {
                    // A ten-digit number wins even if a code was also typed; for example
                    // "9876543210" with "1234" takes the phone path in handleNextButtonClick.
                    handleNextButtonClick(mContext,mob_num,code);
                }else if (code.length()==4 && mob_num.length()==0){
                    // The pass code path is taken only with an empty number, e.g. "" and "1234"; a
                    // partial number such as "98765" plus a code falls through to the alert below.
                    handleNextButtonClick(mContext,mob_num,code);
                }else {
                    new AcNotification().alertDialog(getString(R.string.alert_header),getString(R.string.valid_mob_n_otp_msg), "" , mActivity);
                }
            }
        });
    }
    
    /**
     * True only when the whole string is exactly ten ASCII digits; "98765 43210" or
     * "+919876543210" fail because of the anchors and the digit class. The pattern is compiled
     * again on every call.
     */
    private boolean isValidMobileNumber(String mobileNumber) {
        String regex = "^[0-9]{10}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(mobileNumber);
        return matcher.matches();
    }
    
    /**
     * The mContext parameter shadows the field. The phone path runs when mob_num has ten
     * characters, else the pass path when v_pass has four, else an alert is shown; both lookups
     * are limited to today's date.
     */
    private void handleNextButtonClick(Context mContext, final String mob_num, final String v_pass) {
        invalid_otp_msg.setVisibility(View.GONE);
        final String default_visitor_type = "visitor";
        // Reset verify status
        SharedPreferences pref = mContext.getSharedPreferences("Login", 0);
        SharedPreferences.Editor editor = pref.edit();
        // Drops any verification flag left by an earlier visitor so the following screens start
        // unverified; commit writes synchronously before the lookups below.
        editor.remove("is_mob_num_verified");
        editor.commit();
        
        // Get Today Date
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        java.util.Date date = new Date();
        String dateStr = simpleDateFormat.format(date);
        Cursor cursor;
        if (!mob_num.equals("") && mob_num.length() == 10) {
            // Check if someone has added him as expected visitor
            cursor = ACVisitorDataSource.getInstanceDataSource(mContext)
                    .getExpectedVisitorByVisPhoneAndVisitDate(mob_num, dateStr);
            // A row for this phone and today sends the visitor to VerifyMobNum with the row's type
            // and exp_guid; a null visitor_type column falls back to "visitor".
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String varification_code = cursor.getString(cursor
                        .getColumnIndex("verification_code"));
                final String visitor_type;
                if(cursor.isNull(cursor.getColumnIndex("visitor_type"))) visitor_type=default_visitor_type;
                else visitor_type = cursor.getString(cursor.getColumnIndex("visitor_type"));


                startActivity(new Intent(mContext,
                        VerifyMobNum.class).putExtra("mob_num", mob_num)
                                .putExtra("visitor_type", visitor_type)
                                .putExtra("exp_vis_guid",
                                        cursor.getString(cursor
                                                .getColumnIndex("exp_guid"))));
            } else { // He is new visitor
                // Send verification code over this phone number
                new SendVerifCodeTask(mContext).execute(mob_num);
                // No expected entry: a task is started to send a verification code to the number,
                // and NewVisitor opens straight away without waiting for it.
                startActivity(new Intent(mContext,
                        NewVisitor.class).putExtra("mob_num", mob_num)
                                .putExtra("is_expected_visitor", false)
                                .putExtra("visitor_type", default_visitor_type)
                );
            }
            // The cursor is closed only after the intent above has read exp_guid from it.
            if (cursor != null) cursor.close();
        } else if (!v_pass.equals("") && v_pass.length() == 4) {
            HashMap<String,String> exp_vis_guid_and_ruid = new HashMap<>();
            // Check visitor pass has been created for him or not
            cursor = ACVisitorDataSource.getInstanceDataSource(mContext)
                    .getExpectedVisitorByVisOTPAndVisitDate(v_pass, dateStr);
            // A pass code that matches no row for today shows the inline invalid message rather
            // than a dialog.
            if (cursor != null && cursor.getCount() > 0) {
                // The details below come from the first row only; later rows add only to the ru_id
                // map.
                cursor.moveToFirst();
                String verificationCode = cursor.getString(cursor
                        .getColumnIndex("verification_code"));
                String mobile = cursor.getString(cursor
                        .getColumnIndex("visitor_phone"));
                String RUID = cursor.getString(cursor
                        .getColumnIndex("ru_id"));
                String visGuid = cursor.getString(cursor
                        .getColumnIndex("exp_guid"));
                String vis_org = cursor.isNull(cursor
                        .getColumnIndex("vis_org_name")) ? ""
                                : cursor.getString(cursor
                                        .getColumnIndex("vis_org_name"));
                String vis_veh_num = cursor.isNull(cursor
                        .getColumnIndex("veh_number")) ? ""
                                : cursor.getString(cursor
                                        .getColumnIndex("veh_number"));
                String vis_name = cursor.isNull(cursor
                        .getColumnIndex("visitor_name")) ? ""
                                : cursor.getString(cursor
                                        .getColumnIndex("visitor_name"));
                String vis_mob = cursor.isNull(cursor
                        .getColumnIndex("visitor_phone")) ? ""
                                : cursor.getString(cursor
                                        .getColumnIndex("visitor_phone"));
                final String visitor_type;
                if(cursor.isNull(cursor.getColumnIndex("visitor_type"))) visitor_type=default_visitor_type;
                else visitor_type=cursor.getString(cursor.getColumnIndex("visitor_type"));

                // Starting at the first row, each row maps ru_id to exp_guid. Rows that share an
                // ru_id keep the last exp_guid, so the map size counts distinct ru_ids; for
                // example, rows with ru_ids A, B and A give size 2.
                while(!cursor.isAfterLast()){
                    exp_vis_guid_and_ruid.put(cursor.getString(cursor.getColumnIndex("ru_id")),
                            cursor.getString(cursor.getColumnIndex("exp_guid")));
                    cursor.moveToNext();
                }

                // Only the first row's stored code is compared with the typed code, and only an
                // exact match goes on.
                if (verificationCode.equals(v_pass)) {
                    //Check if size of exp_vis_guid_and_ruid is greater than 1
                    if(exp_vis_guid_and_ruid.size()>1){
                        // More than one distinct ru_id: the whole map goes to NewVisitor so the
                        // form receives every pass entry instead of one being created
                        // automatically.
                        startActivity(new Intent(mContext, NewVisitor.class)
                                .putExtra("mob_num", mobile==null?"":mobile)
                                .putExtra("is_expected_visitor", true)
                                .putExtra("exp_vis_guid", visGuid)
                                .putExtra("exp_vis_details", exp_vis_guid_and_ruid)
                                .putExtra("visitor_type", visitor_type));

                    }else {

                        // Single ru_id: the pass details go into a bundle, with null name, phone,
                        // vehicle and organisation already turned into empty strings.
                        Bundle visitorBundle = new Bundle();
                        visitorBundle.putString("vis_name", vis_name);
                        visitorBundle.putString("mob_num", vis_mob);
                        visitorBundle.putString("vis_veh_num", vis_veh_num);
                        visitorBundle.putString("vis_org", vis_org);
                        visitorBundle.putString("ru_id", RUID);
                        visitorBundle.putString("exp_guid", visGuid);

                        SharedPreferences pref1 = mContext.getSharedPreferences("Login", 0);
                        SharedPreferences.Editor editor1 = pref1.edit();
                        // Marks the visitor as verified through the pass code; these flags are
                        // stored before either branch below runs.
                        editor1.putInt("code_status",1);
                        editor1.putString("verif_code", verificationCode);
                        editor1.putInt("is_mob_num_verified", 1);
                        editor1.commit();

                        // All mandatory fields present: create the visitor entry directly
                        if (new ACHelper().checkMandatoryFieldValues(mContext, visitorBundle,visitor_type)) {
                            // When ACHelper reports that all mandatory fields for this visitor
                            // type are filled, the entry is created without showing the form.
                            new ACHelper().createVisitorForExpVis(mContext, exp_vis_guid_and_ruid, visitorBundle,visitor_type);
                        } else {
                            // Otherwise open the new visitor form with the pass details
                            startActivity(new Intent(mContext, NewVisitor.class)
                                    .putExtra("mob_num", mobile==null?"":mobile)
                                    .putExtra("is_expected_visitor", true)
                                    .putExtra("exp_vis_guid", visGuid)
                                    .putExtra("exp_vis_details", exp_vis_guid_and_ruid)
                                    .putExtra("visitor_type", visitor_type));
                        }
                    }
                } else {
                    invalid_otp_msg.setVisibility(View.VISIBLE);
                }
            } else {
                invalid_otp_msg.setVisibility(View.VISIBLE);
            }
            // Runs on both the matched and the unmatched paths once the cursor is no longer
            // needed.
            if (cursor != null) cursor.close();
        } else {
            // Reached when there is neither a ten-character number nor a four-character code.
            new AcNotification().alertDialog(mContext.getString(R.string.alert_header),
                    getString(R.string.valid_mob_n_otp_msg), "",
                    (Activity) mContext);
        }

    }
}
