/*
 * Verifies a visitor's mobile number with a one-time code before passing the visitor on to
 * registration. onCreate reads the number from the intent. When the number has exactly ten
 * characters, onCreate loads today's expected-visitor rows for it, keeps their ru_id-to-exp_guid
 * pairs and the code from the last row, and starts a 30-second countdown whose expiry continues to
 * NewVisitor unverified. Without such a number the extra buttons are hidden, and the entered code
 * itself is used to find the expected visit. The verify button records the outcome in the "Login"
 * shared preferences and then either creates the visitor through ACHelper or opens NewVisitor. Up,
 * back, skip, change-number and destroy each cancel the timer so that its expiry does not later
 * open NewVisitor.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.ACVisitorDataSource;
import com.cymevo.visitor.customviews.PinEntryEditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VerifyMobNum extends AppCompatActivity {
    TextView timer_txt_view,no_otp_label,enter_otp_label;
    CountDownTimer mTimer;
    Button resend_otp_txt,btn_verify,change_number_txt,skip_otp_label;

    /**
     * mob_num_verif_code holds the verification code of the last expected-visitor row read in
     * onCreate, and the verify button compares against it first.
     */
    String mobile_num,visitor_name,mob_num_verif_code ;
    TextView enter_digit_code_label;
    PinEntryEditText enter_pin_view;
    /**
     * Set once the resend button is pressed; only after that does the verify button also accept
     * the code saved under verif_code in preferences.
     */
    Boolean does_new_otp_req = false;
    /**
     * Seconds shown by the countdown, decremented on each tick separately from the timer's own
     * remaining time.
     */
    int time  = 30;
    Context mContext;
    String exp_vis_guid,visitor_type;
    /**
     * Maps each matching expected visit's ru_id to its exp_guid; two or more entries make
     * verification open NewVisitor with the whole map instead of creating the visitor directly.
     */
    HashMap<String, String> exp_vis_details;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_mob_num_layout);
        mContext = this;
        Bundle data = getIntent().getExtras();
        mobile_num = data.getString("mob_num");
        exp_vis_guid = data.getString("exp_vis_guid");
        visitor_type = data.getString("visitor_type");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.verify_ur_num_label));
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        enter_pin_view = (PinEntryEditText)findViewById(R.id.enter_pin_view);
        enter_digit_code_label = (TextView)findViewById(R.id.enter_digit_code_label);
        enter_otp_label = (TextView)findViewById(R.id.enter_otp_label);
        no_otp_label = (TextView)findViewById(R.id.no_otp_label);
        btn_verify = (Button)findViewById(R.id.btn_verify);
        skip_otp_label = (Button)findViewById(R.id.skip_otp_label);
        change_number_txt = (Button)findViewById(R.id.change_number_txt);
        resend_otp_txt = (Button)findViewById(R.id.resend_otp_txt);
        timer_txt_view = (TextView)findViewById(R.id.timer_txt_view);

        enter_pin_view.addTextChangedListener(new GenericTextWatcher(enter_pin_view));
        exp_vis_details = new HashMap<String, String>();
        // Exactly ten characters counts as a number a code was sent to; anything else, including
        // null, switches the screen to lookup by code only.
        if(mobile_num != null && mobile_num.length() == 10) {
            enter_otp_label.setText(getResources().getString(R.string.enter_otp_sent_label) + " " + mobile_num);
            // Expected visits are matched by phone and today's date, formatted as yyyy-MM-dd with
            // Locale.US so the digits stay ASCII whatever the device locale is.
            String mCurDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            Cursor exp_visitor_cur = ACVisitorDataSource.getInstanceDataSource(mContext)
                    .getExpectedVisitorByVisPhoneAndVisitDate(mobile_num, mCurDate);

            if (exp_visitor_cur != null && exp_visitor_cur.getCount() > 0) {
                String ru_id, exp_guid;
                exp_visitor_cur.moveToFirst();
                // Each row adds its ru_id/exp_guid pair, while visitor_name and mob_num_verif_code
                // are overwritten, so after two rows they hold the second row's values; a repeated
                // ru_id keeps only the later exp_guid.
                while (!exp_visitor_cur.isAfterLast()) {
                    visitor_name = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_name"));
                    mob_num_verif_code = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("verification_code"));
                    ru_id = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("ru_id"));
                    exp_guid = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("exp_guid"));
                    exp_vis_details.put(ru_id, exp_guid);
                    exp_visitor_cur.moveToNext();
                }
            }
            exp_visitor_cur.close();


            //started a count down timer
            mTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timer_txt_view.setText("0:" + time);
                    time--;
                }
                @Override
                public void onFinish() {
                    // no code entered in time: continue unverified
                    SharedPreferences shared = getSharedPreferences("Login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putInt("code_status", 1);
                    editor.putString("verif_code", mob_num_verif_code);
                    editor.putInt("is_mob_num_verified", 0);
                    editor.commit();
                    // Continues as an expected visitor with the number, the passed-in guid and
                    // type, and the collected ru_id map; this screen is not finished, so it stays
                    // in the back stack.
                    startActivity(new Intent(getBaseContext(), NewVisitor.class).putExtra("mob_num", mobile_num).putExtra("is_expected_visitor", true)
                            .putExtra("exp_vis_guid", exp_vis_guid)
                            .putExtra("visitor_type", visitor_type)
                            .putExtra("exp_vis_details", exp_vis_details));

                }
            }.start();
        }
        else{
            // no number to send an OTP to; only the entered code is checked



            resend_otp_txt.setVisibility(View.GONE);
            change_number_txt.setVisibility(View.GONE);
            skip_otp_label.setVisibility(View.GONE);
            no_otp_label.setVisibility(View.GONE);
            enter_otp_label.setVisibility(View.INVISIBLE);
        }



    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the Up button is handled: it cancels the timer before finishing so that expiry
        // cannot open NewVisitor afterwards, and other items return false for default handling.
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if(mTimer != null) {
                    mTimer.cancel();
                }
                finish();
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Cancelled after the default back handling so that a pending expiry does not open
        // NewVisitor once the screen is left.
        if(mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelled here as well because the screen can be destroyed without Up or back being
        // pressed; cancelling an already cancelled timer has no effect.
        if(mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Listeners are set in onStart, so each onStart replaces them with new ones bound to the
        // same fields.
        skip_otp_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip stops the countdown first so that its expiry cannot launch a second
                // NewVisitor, then stores the same unverified state the timer's expiry does.
                if(mTimer != null) {
                    mTimer.cancel();
                }
                SharedPreferences shared = getSharedPreferences("Login", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putInt("code_status", 1);
                editor.putString("verif_code", mob_num_verif_code);
                editor.putInt("is_mob_num_verified", 0);
                editor.commit();
                startActivity(new Intent(getBaseContext(), NewVisitor.class).putExtra("mob_num", mobile_num).putExtra("is_expected_visitor", true)
                        .putExtra("exp_vis_guid", exp_vis_guid)
                        .putExtra("visitor_type", visitor_type)
                        .putExtra("exp_vis_details", exp_vis_details));
            }
        });
        change_number_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the countdown and returns to VisitorEntry, with CLEAR_TOP removing the
                // screens above an existing VisitorEntry instance.
                mTimer.cancel();
                startActivity(new Intent(getBaseContext(), VisitorEntry.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        resend_otp_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag lets verification also accept the code stored under verif_code in
                // preferences; the task is given the current number.
                does_new_otp_req = true;
                new SendVerifCodeTask(mContext).execute(mobile_num);
            }
        });
        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ver_code = enter_pin_view.getText().toString();

                String verif_code;
                int code_status;
                // Read before branching; the defaults of 0 and an empty string apply when nothing
                // has been stored yet.
                SharedPreferences shared = getSharedPreferences("Login", Context.MODE_PRIVATE);
                code_status = (shared.getInt("code_status", 0));
                verif_code = (shared.getString("verif_code", ""));

                if(mobile_num != null && mobile_num.length() == 10) {  // mobile number has the full 10 digits
                    // An entry equal to the loaded code passes at once; a different entry passes
                    // only after resend was pressed, with code_status 1 and the entry equal to the
                    // stored verif_code.
                    if (ver_code.equals(mob_num_verif_code) || (does_new_otp_req && code_status == 1 && ver_code.equals(verif_code))) {
                        // Success is recorded as verified with the loaded code, replacing any code
                        // stored after a resend.
                        SharedPreferences shared1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor1 = shared1.edit();
                        editor1.putInt("code_status", 1);
                        editor1.putString("verif_code", mob_num_verif_code);
                        editor1.putInt("is_mob_num_verified", 1);
                        editor1.commit();
                        mTimer.cancel();
                        // With two or more expected visits for this number, NewVisitor receives
                        // the whole map; with zero or one, today's row is read again to try
                        // creating the visitor directly.
                        if(exp_vis_details != null && exp_vis_details.size() > 1){
                            startActivity(new Intent(getBaseContext(), NewVisitor.class).putExtra("mob_num", mobile_num).putExtra("is_expected_visitor", true)
                                    .putExtra("visitor_type", visitor_type)
                                    .putExtra("exp_vis_guid", exp_vis_guid)
                                    .putExtra("exp_vis_details", exp_vis_details));
                        }
                        else{
                            String mCurDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                            Cursor exp_visitor_cur = ACVisitorDataSource.getInstanceDataSource(mContext)
                                    .getExpectedVisitorByVisPhoneAndVisitDate(mobile_num,mCurDate);
                            // Only the first row is used. Missing organisation, vehicle, name and
                            // phone become empty strings, and a missing visitor_type falls back to
                            // "visitor", shadowing the field of the same name.
                            if(exp_visitor_cur != null && exp_visitor_cur.getCount() > 0){
                                exp_visitor_cur.moveToFirst();
                                String vis_mob_cap_ver = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("verification_code"));
                                String mob_num = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_phone"));
                                String ru_id = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("ru_id"));
                                String exp_guid = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("exp_guid"));
                                String org_name = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("vis_org_name")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("vis_org_name"));
                                String veh_num = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("veh_number")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("veh_number"));
                                String visitor_name = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("visitor_name")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_name"));
                                String visitor_phone = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("visitor_phone")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_phone"));
                                String visitor_type = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("visitor_type")) ? "visitor" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_type"));
                                Bundle data = new Bundle();
                                data.putString("vis_name", visitor_name);
                                data.putString("mob_num", visitor_phone);
                                data.putString("vis_veh_num",veh_num);
                                data.putString("vis_org",org_name);
                                data.putString("ru_id", ru_id);
                                data.putString("exp_guid",exp_guid);
                                // When ACHelper accepts the bundle's mandatory fields for this
                                // type, the visitor is created from the expected visit; otherwise
                                // NewVisitor is opened to complete them, using the phone from the
                                // row.
                                if(new ACHelper().checkMandatoryFieldValues(mContext,data,visitor_type)){
                                    new ACHelper().createVisitorForExpVis(mContext,exp_vis_details, data,visitor_type);
                                }
                                else{
                                    startActivity(new Intent(getBaseContext(), NewVisitor.class).putExtra("mob_num", mob_num).putExtra("is_expected_visitor", true)
                                            .putExtra("visitor_type", visitor_type)
                                            .putExtra("exp_vis_guid", exp_vis_guid).putExtra("exp_vis_details", exp_vis_details));
                                }


                            }
                            exp_visitor_cur.close();



                        }
                    } else {
                        // A wrong code clears the pin field and turns the label into a red error;
                        // the text watcher restores the label on the next keystroke.
                        enter_pin_view.setText("");
                        enter_digit_code_label.setTextColor(ContextCompat.getColor(mContext, R.color.material_dark_red));
                        enter_digit_code_label.setText(mContext.getString(R.string.enter_valid_otp_label));

                    }
                }
                else if(mobile_num == null || mobile_num.length() < 10 || mobile_num.equals("-")){
                    // without a usable number the visitor is looked up by the entered code
                    if(ver_code.length() == 4){
                        // Only a four-character entry is looked up, matched by code and today's
                        // date; shorter or longer entries leave the screen unchanged.
                        String mCurDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                        Cursor exp_visitor_cur = ACVisitorDataSource.getInstanceDataSource(mContext)
                                .getExpectedVisitorByVisOTPAndVisitDate(ver_code, mCurDate);
                        if(exp_visitor_cur != null && exp_visitor_cur.getCount() > 0 ){
                            String org_name, v_type,visitor_phone, ru_id,exp_vis_guid;
                            exp_visitor_cur.moveToFirst();
                            String vis_mob_cap_ver = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("verification_code"));
                            String mob_num = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_phone"));
                            ru_id = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("ru_id"));
                            exp_vis_guid = exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("exp_guid"));
                            org_name = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("vis_org_name")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("vis_org_name"));
                            String veh_num = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("veh_number")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("veh_number"));
                            String visitor_name = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("visitor_name")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_name"));
                            visitor_phone = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("visitor_phone")) ? "" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_phone"));
                            v_type = exp_visitor_cur.isNull(exp_visitor_cur.getColumnIndex("visitor_type")) ? "visitor" : exp_visitor_cur.getString(exp_visitor_cur.getColumnIndex("visitor_type"));
                            // The ru_id pair is added to the shared map before the code is
                            // compared, so it stays there even when the comparison fails.
                            exp_vis_details.put(ru_id,exp_vis_guid);
                            // The row's stored code must equal the entry exactly before the visit
                            // is treated as verified.
                            if(vis_mob_cap_ver.equals(ver_code)){
                                Bundle data = new Bundle();
                                data.putString("vis_name", visitor_name);
                                data.putString("mob_num", visitor_phone);
                                data.putString("vis_veh_num",veh_num);
                                data.putString("vis_org",org_name);
                                data.putString("ru_id", ru_id);
                                data.putString("exp_guid",exp_vis_guid);

                                // Stores the verified state with the row's own code, because no
                                // code was loaded in onCreate on this path.
                                SharedPreferences shared1 = getSharedPreferences("Login", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor1 = shared1.edit();
                                editor1.putInt("code_status", 1);
                                editor1.putString("verif_code", vis_mob_cap_ver);
                                editor1.putInt("is_mob_num_verified", 1);
                                editor1.commit();

                                // Makes the same create-or-complete choice as the ten-digit path,
                                // using the row's type; the phone extra falls back to an empty
                                // string when the row has none.
                                if(new ACHelper().checkMandatoryFieldValues(mContext,data,v_type)){
                                    new ACHelper().createVisitorForExpVis(mContext,exp_vis_details, data,v_type);
                                }
                                else{
                                    startActivity(new Intent(getBaseContext(), NewVisitor.class)
                                            .putExtra("mob_num", (mob_num == null ? "" : mob_num)).putExtra("is_expected_visitor", true)
                                            .putExtra("exp_vis_guid",exp_vis_guid)
                                            .putExtra("visitor_type", v_type)
                                            .putExtra("exp_vis_details", exp_vis_details));
                                }
                            }
                            else{
                                enter_pin_view.setText("");
                                enter_digit_code_label.setTextColor(ContextCompat.getColor(mContext, R.color.material_dark_red));
                                enter_digit_code_label.setText(mContext.getString(R.string.enter_valid_otp_label));
                            }

                        }
                        else{

                            // No row for this code today gives the same error display as a wrong
                            // code.
                            enter_pin_view.setText("");
                            enter_digit_code_label.setTextColor(ContextCompat.getColor(mContext, R.color.material_dark_red));
                            enter_digit_code_label.setText(mContext.getString(R.string.enter_valid_otp_label));
                        }
                        exp_visitor_cur.close();
                    }
                }

            }
        });
    }

    /**
     * Watches the pin field only to clear an error state: any non-empty content resets the label
     * to the normal prompt in the secondary colour.
     */
    public class GenericTextWatcher implements TextWatcher
    {
        private View view;
        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Clearing the field after a wrong code leaves it empty, so the red error stays until
            // the next character is typed.
            if(enter_pin_view.getText().toString().length() >= 1) {
                enter_digit_code_label.setText(getResources().getText(R.string.enter_otp_label));
                enter_digit_code_label.setTextColor(ContextCompat.getColor(mContext, R.color.font_secondary));
            }
        }
    }

}
