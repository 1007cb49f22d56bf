/*
 * Lets the user write a message and send it to a set of units, starting with the unit named in the
 * launching intent. The selected units live in sel_units (unit id to display name):
 * populateSelectedUnits draws them as chips, the SelectVisitingWhom result adds to them, and a
 * confirm dialog removes them. The template button runs GetTemplatesTask, which fills
 * template_list and opens a dialog whose rows copy a template into the message box. The send
 * button runs SendMessageTask, which posts the unit ids and text and, on status 200, stores one
 * local Message per unit through saveMessageSent. Both tasks write the shared response field and
 * pass results to the UI thread through numbered publishProgress codes.
 */
package com.cymevo.visitor.directory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.ACHelper;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.customviews.FlowLayout;
import com.cymevo.visitor.entry.SelectVisitingWhom;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.cymevo.visitor.message.ACMessageDataSource;
import com.cymevo.visitor.message.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes care of sending messages to the residents of the selected units.
 *
 */
public class SendMessageActivity extends AppCompatActivity {

    private static final String TAG = "SendMessageActivity";

    /**
     * Request code passed to startActivityForResult for the unit picker; onActivityResult only
     * acts on results that carry this code.
     */
    private static final int SELECT_VISITING_WHOM = 2;
    /**
     * Always this activity, typed as Activity so the tasks can call isFinishing on it and use it
     * for dialogs, toasts and string lookups.
     */
    Activity mContext;
    private Toolbar toolbar;
    EditText message_txt_view;
    ImageView btn_msg_templates;
    /**
     * Maps unit id to display name. Insertion order sets the chip order and the order of ids sent
     * to the server, and a repeated id replaces the old name, so each unit appears once.
     */
    LinkedHashMap<String, String> sel_units;
    Button btn_send_message;
    FlowLayout sel_units_layout;
    AlertDialog.Builder builder;
    AlertDialog descDialog;
    /**
     * Written by GetTemplatesTask on its background thread, then read on the UI thread after
     * publishProgress. It is cleared before each fill, so pressing the button twice does not
     * double the list.
     */
    ArrayList<String> template_list;
    /**
     * Shared by both tasks; whichever request finished last leaves its response here.
     */
    AppResponseBean response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_message_layout);
        mContext = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.send_message_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with ru_id and unit_name; together they become
        // the first entry in sel_units.
        String ru_id = extras.getString("ru_id");
        String unit_name = extras.getString("unit_name");
        sel_units_layout = findViewById(R.id.sel_units_layout);
        btn_send_message = findViewById(R.id.btn_send_message);
        message_txt_view = findViewById(R.id.message_txt);
        btn_msg_templates = findViewById(R.id.btn_msg_templates);
        sel_units = new LinkedHashMap<>();
        template_list = new ArrayList<>();
        sel_units.put(ru_id, unit_name);
        populateSelectedUnits();
        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text is trimmed before the check, so a message of only spaces, e.g. "   ", has
                // length 0 and shows the enter-message toast instead of sending.
                if (message_txt_view.getText().toString().trim().length() > 0) {
                    //if units are selected then send msg to those units else msg cant be send
                    if (sel_units.size() > 0) {
                        // A new task is built on every click because an AsyncTask instance can be
                        // executed only once.
                        new SendMessageTask().execute();
                    } else {
                        Toast.makeText(mContext, getString(R.string.select_units_valid_msg), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(mContext, getString(R.string.enter_message_valid), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //get templates when pressed on button
        btn_msg_templates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GetTemplatesTask(mContext).execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar home button is handled, and it closes the screen. The method returns
        // true for every item, so all of them count as consumed.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        return true;
    }

    /**
     * This method will display all the  selected units.
     */
    private void populateSelectedUnits() {
        // Works on a copy so that the "add_more" sentinel is shown as a chip but never enters
        // sel_units, which is what gets sent. The sentinel is added last, so the add chip always
        // ends the row.
        final LinkedHashMap<String,String> tempSelUnits = new LinkedHashMap<>();
        tempSelUnits.putAll(sel_units);
        tempSelUnits.put("add_more","add_more");
        // Clears the old chips first, because every call inflates a chip for each unit again.
        sel_units_layout.removeAllViewsInLayout();
        for (Map.Entry<String,String> item : tempSelUnits.entrySet()) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View unit_display_layout = inflater.inflate(R.layout.unit_display, null,false);
            final RelativeLayout unit_root_view = unit_display_layout.findViewById(R.id.unit_root_view);
            final CardView unit_card = unit_display_layout.findViewById(R.id.unit_card);
            final TextView unit_name_txt = unit_display_layout.findViewById(R.id.unit_name);
            final ImageView remove_unit_icon = unit_display_layout.findViewById(R.id.remove_unit);
            final String unit_id = item.getKey();
            // The sentinel chip has no remove icon, uses orange styling and opens the unit picker
            // instead of showing a name.
            if (unit_id.equals("add_more")) {
                remove_unit_icon.setVisibility(View.GONE);
                unit_card.setCardBackgroundColor(ContextCompat.getColorStateList(mContext, R.color.light_orange));
                unit_name_txt.setText(mContext.getString(R.string.add_cap_label));
                unit_name_txt.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                unit_root_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tempSelUnits.remove("add_more");
                        Intent intent = new Intent(mContext, SelectVisitingWhom.class);
                        if (sel_units.size() > 0) {
                            // The current selection is passed only when it is not empty, so the
                            // picker can know which units are already chosen.
                            intent.putExtra("prev_sel_res_units", sel_units);
                        }
                        intent.putExtra("from_add_staff_page", true);
                        // The result comes back to onActivityResult under SELECT_VISITING_WHOM,
                        // where it is merged into sel_units and the chips are rebuilt.
                        startActivityForResult(intent, SELECT_VISITING_WHOM);
                    }
                });
            } else {
                unit_name_txt.setText(item.getValue());
                remove_unit_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //ask for confirmation before removing the unit
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(getResources().getString(R.string.alert_title_label))
                                .setMessage(getResources().getString(R.string.remove_sel_unit_msg))
                                .setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // The chip is only hidden, not rebuilt. Removing the key
                                        // from sel_units is what drops the unit from the next send
                                        // and from the next rebuild.
                                        unit_root_view.setVisibility(View.GONE);
                                        sel_units.remove(unit_id);
                                    }
                                }).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // getButton is called after show(), because the dialog's buttons exist
                        // only once it is shown, so the styling below must come after it.
                        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                        pbutton.setTextSize(Float.valueOf(18));

                        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.btn_primary_color));
                        nbutton.setTextSize(Float.valueOf(18));

                    }
                });
            }
            sel_units_layout.addView(unit_display_layout);
        }
    }

    /**
     * This method will save the messages sent to the db.
     * @param sel_units
     * @param message_txt
     * @param mContext
     */
    public void saveMessageSent(ArrayList<String> sel_units,String  message_txt,Context mContext) {
        // Writes one Message per unit id, and all of them share the same text, sender and
        // timestamp. For example, two selected units give two rows that differ only in ru_id. The
        // sender comes from the "Login" preferences key security_pin_in_use and defaults to "".
        ACMessageDataSource dataSource = ACMessageDataSource.getInstanceDataSource(mContext);
        // Locale.US keeps the formatted digits ASCII whatever the device locale is, and the time
        // uses the device's default time zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        SharedPreferences sp = getSharedPreferences("Login", Context.MODE_PRIVATE);
        String user_user_uid = sp.getString("security_pin_in_use", "");
        String current_date_time = sdf.format(date);
        //insert message to device db
        for(String ru_id : sel_units) {
            Message mMessage = new Message(ru_id,message_txt,user_user_uid,current_date_time);
            dataSource.insertMessage(mMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        HashMap<String, String> multiple_selected_units_map = new HashMap<>();
        String flat_no = "";
        String owner_name = "";
        switch (requestCode) {
            case SELECT_VISITING_WHOM:
                if (resultCode == RESULT_OK) {
                    String perform_action_for = data.getStringExtra("vis_whom");
                    // Only a "resident" result is merged. Any other OK result still rebuilds the
                    // chips below.
                    if (perform_action_for.equals("resident")) {
                        multiple_selected_units_map = (HashMap<String, String>) data.getSerializableExtra("sel_units");
                        //values arrive as "flat@owner"; keep only the flat number
                        for (Map.Entry<String, String> item : multiple_selected_units_map.entrySet()) {
                            String total_name = item.getValue();
                            // A value such as "A-101@Owner" splits into ["A-101", "Owner"], so the
                            // map value becomes "A-101".
                            String[] unit_owner_name = total_name.split("@");
                            flat_no = unit_owner_name[0];
                            owner_name = unit_owner_name[1];
                            // Putting a key that already exists only replaces its value, so the
                            // map is changed in place while entrySet is still being iterated.
                            multiple_selected_units_map.put(item.getKey(), flat_no);
                        }
                        //add the newly selected units to the displayed ones
                        if (multiple_selected_units_map.size() > 0) {
                            // Ids already in sel_units get their display name replaced and keep
                            // their position. New ids are added after the existing ones.
                            sel_units.putAll(multiple_selected_units_map);
                        }
                    }
                    // A full rebuild brings back the add chip and shows the merged units in map
                    // order.
                    populateSelectedUnits();
                }
                break;

        }
    }


    /**
     * This method displays the templates.
     * @param message_templates
     */
    public void displayTemplates(ArrayList message_templates){
        // Reuses device_selection_layout as the template picker. The submit label is hidden below
        // because picking a row both applies and closes.
        View device_layout = ((LayoutInflater) getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.device_selection_layout,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView device_sel_submit = (TextView) device_layout.findViewById(R.id.sel_attend_device_txt);
        device_sel_submit.setVisibility(View.GONE);
        ListView devices_list = (ListView) device_layout.findViewById(R.id.device_list);
        devices_list.setDivider(null);
        TemplateAdapter dev_adapter = new TemplateAdapter(this, message_templates);
        devices_list.setAdapter(dev_adapter);
        builder = new AlertDialog.Builder(this);
        builder.setView(device_layout);
        // Kept in a field so that a TemplateAdapter row click can dismiss this dialog.
        descDialog = builder.create();
        // The dialog is shown only while the activity is not finishing, since the task may end
        // after the screen has been closed.
        if(!isFinishing()) {
            descDialog.show();//show templates dialog
        }
    }

    /**
     * GetTemplatesTask will make connection with the server and get the predefined templates
     */
    private class GetTemplatesTask extends AsyncTask<Void, String, Void> {

        /**
         * Used as an Activity in onPreExecute and onPostExecute, so the caller must pass an
         * Activity.
         */
        Context context;
        ProgressDialog dialog;

        String exceptionMessage;
        public GetTemplatesTask(Context context) {
            this.context=context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.get_msg_templates_label));
            if(!((Activity) context).isFinishing()) {
                dialog.show();//show progress dialog
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                //call api to get message templates
                ServerConnection connection = new ServerConnection("m_get_gk_notification_template_url");
                connection.setIs_service_call(true);
                response = connection.getResponse(context);
                // On status 200 the app data is read as templates → Security_front_office, taking
                // each object's "Text" field. Any status other than 200 or 500 publishes nothing,
                // so the progress dialog just closes with no message.
                if (response.getStatusCode() == 200) {
                    JSONObject app_data = new JSONObject(response.getAppData());
                    JSONObject templates_data = app_data.getJSONObject("templates");
                    JSONArray templates_array = templates_data.getJSONArray("Security_front_office");
                    template_list.clear();
                    for(int i=0;i<templates_array.length();i++) {
                        JSONObject json_object = templates_array.getJSONObject(i);
                        String template_msg = json_object.getString("Text");
                        template_list.add(template_msg);
                    }
                    // Code "1" moves the display onto the UI thread. Code "2" means an error alert
                    // and code "3" means a not-authorized alert, and both carry the message in
                    // progress[1].
                    publishProgress("1");
                } else if (response.getStatusCode() == 500) {
                    publishProgress("2", response.getStatusMessage());
                }
            } catch (NoNetworkConnException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.noNetworkConnection));
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                String msg = new ACHelper().getNotAuthorizedMsg(e, mContext);
                publishProgress("3", msg);
            } catch (ServerSystemException | JSONException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.systemErrorMessage));
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // progress[0] is the numeric code and progress[1] is the text shown for codes 2 and 3.
            // Code 3 text is read as HTML.
            switch (Integer.parseInt(progress[0])) {
                case 1://display templates
                    displayTemplates(template_list);
                    break;
                case 2://error occurred
                    new AcNotification().showAlert(false, progress[1], mContext);
                    break;
                case 3://no authorized msg
                    new AcNotification().showAlert(true, Html.fromHtml(progress[1]), mContext);
                    break;
            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed only while the activity is still alive, because
            // dismissing from a finished screen cannot reach a valid window.
            if (dialog.isShowing() && !((Activity) context).isFinishing()) {
                dialog.dismiss();
            }
        }
    }
    /**
     * Adapter to display data in listview
     */
    public class TemplateAdapter extends BaseAdapter {

        /**
         * Created lazily from the activity's system service the first time a row is drawn.
         */
        private LayoutInflater inflater = null;
        private ArrayList<String> mTemplateList;
        private Activity activity;


        public TemplateAdapter(Activity activity, ArrayList<String> mTemplateList) {
            this.mTemplateList = mTemplateList;
            this.activity = activity;
        }

        @Override
        public long getItemId(int position) {
            // A row's position doubles as its id, since templates have no id of their own.
            return position;
        }

        @Override
        public int getCount() {
            return mTemplateList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTemplateList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (inflater == null) {
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Recycled rows are reused, but their text and click listener are set again below, so
            // a recycled row never shows a stale template.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.template_message_row, parent, false);
            }
            final String sel_template_obj = mTemplateList.get(position);
            TextView template_msg = (TextView) convertView.findViewById(R.id.template_msg);
            LinearLayout layout_root = (LinearLayout) convertView.findViewById(R.id.layout_root);
            template_msg.setText(sel_template_obj);
            layout_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces whatever is in the message box with the chosen template, then
                    // closes the picker through the descDialog field.
                    message_txt_view.setText(sel_template_obj);
                    descDialog.dismiss();
                }
            });

            return convertView;
        }
    }

    /**
     * SendMessageTask will make connection with the server and ask to send the given message to selected citizens
     */
    private class SendMessageTask extends AsyncTask<Void, String, Void> {

        ProgressDialog dialog;
        String message_txt;
        String exceptionMessage;

        protected void onPreExecute() {
            super.onPreExecute();
            // The text is taken on the UI thread before the request starts, so later edits do not
            // change what is sent. It is trimmed to match the check in onCreate.
            message_txt = message_txt_view.getText().toString().trim();
            dialog = new ProgressDialog(mContext);
            dialog.setTitle("");
            dialog.setMessage(mContext.getString(R.string.sending_msg_label));
            // The user cannot close the dialog with back while the request runs, which prevents a
            // second send from being started over it.
            dialog.setCancelable(false);//modalDialog
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // A single snapshot of the ids in insertion order is used for both the server
                // request and the local save, so both cover the same units.
                ArrayList<String> sel_units_list = new ArrayList<String>(sel_units.keySet());
                JSONArray ru_ids = new JSONArray(sel_units_list);
                //call api to send new msg
                ServerConnection connection = new ServerConnection("m_send_security_office_push_notification_url");
                connection.setIs_service_call(true);
                // Sent as a JSON array of id strings, for example ["12","15"] for two selected
                // units.
                connection.addParams("ru_id",ru_ids);
                connection.addParams("message",message_txt);
                response = connection.getResponse(mContext);
                if (response.getStatusCode() == 200) {
                    //save entered msges to the device db
                    saveMessageSent(sel_units_list,message_txt,mContext);
                    // Success reuses code 3, so it appears in the same HTML alert style as a
                    // not-authorized message.
                    publishProgress("3", mContext.getString(R.string.message_sent_passes_msg));
                } else if (response.getStatusCode() == 500) {
                    publishProgress("2", response.getStatusMessage());
                }
            } catch (NoNetworkConnException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.noNetworkConnection));
            } catch (NotAuthorizedException e) {
                Log.i(TAG, e.getMessage(), e);
                String msg = new ACHelper().getNotAuthorizedMsg(e, mContext);
                publishProgress("3", msg);
            } catch (ServerSystemException e) {
                Log.i(TAG, e.getMessage(), e);
                publishProgress("2", mContext.getString(R.string.systemErrorMessage));
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // This task only publishes codes 2 and 3. There is no display step here because no
            // data comes back for the screen.
            switch (Integer.parseInt(progress[0])) {
                case 2://error occurred
                    new AcNotification().showAlert(false, progress[1], mContext);
                    break;
                case 3://message sent or not authorized msg
                    new AcNotification().showAlert(true, Html.fromHtml(progress[1]), mContext);
                    break;

            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Same rule as in GetTemplatesTask: the dialog is dismissed only while the activity is
            // not finishing.
            if (dialog.isShowing() && !mContext.isFinishing()) {
                dialog.dismiss();
            }
        }
    }

}
