/*
 * Checks today's visit records for a list of user IDs at one facility and then asks the operator
 * to confirm an entry or an exit. The task shows a progress dialog and sends one request item per
 * user ID to the server in the background. It sorts the returned visits newest first and reduces
 * the outcome to one numeric code sent through publishProgress. On the UI thread, onProgressUpdate
 * turns that code into an error alert, an "already entered/exited" alert, or one of three
 * confirmation dialogs. Confirming starts a ClubHouseIn or ClubHouseOut task with the chosen
 * visitor count and a timestamp taken at the moment of the tap. The isEntryExit mode steers the
 * whole flow: 1 asks for entry, 0 asks for exit, and 2 lets the latest visit decide.
 */
package com.cymevo.visitor.clubhouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.AppResponseBean;
import com.cymevo.visitor.R;
import com.cymevo.visitor.ServerConnection;
import com.cymevo.visitor.exception.NoNetworkConnException;
import com.cymevo.visitor.exception.NotAuthorizedException;
import com.cymevo.visitor.exception.ServerSystemException;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is a one-shot AsyncTask, and context must be an Activity because onPreExecute, the
 * alerts and the dialogs all cast it to one.
 */
class CheckAttendence extends AsyncTask<String, String, String> {

    Context context;
    String comm_id, encFacilityId;
    /**
     * Only the six-argument constructor sets totalVis, so it stays 0 otherwise. isEntryExit is the
     * mode: 1 means entry, 0 means exit, and 2 means the latest visit decides.
     */
    int totalVis, isEntryExit;
    /**
     * Member details shown by confirmDialog for codes 4 and 5; only the nine-argument constructor
     * sets them.
     */
    String member_name, preview_prof_img, mobile_numbers, member_pin;
    ProgressDialog dialog;
    /**
     * Holds the text of the code-1 alert. On a 200 response it first takes the server's status
     * message, but that path then publishes a code other than 1.
     */
    String exceptionMessage;
    AppResponseBean response;
    SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    Date date = new Date();
    /**
     * Today's date in dd/MM/yyyy, fixed when the task object is built. It is sent as both
     * start_date and end_date, so the query covers that single day.
     */
    String formatedDate = ft.format(date);
    private ArrayList<String> user_id;
    /**
     * Filled by doInBackground and then read on the UI thread by the dialogs and handed to
     * ClubHouseOut. After sorting, index 0 holds the visit with the greatest in_date_time.
     */
    ArrayList<VisitRecords> visitRecords = new ArrayList<>();

    /**
     * Member-form constructor: with it, codes 4 and 5 can show the member's name, photo, phone and
     * PIN. totalVis keeps its default of 0.
     */
    public CheckAttendence(Context context, String encFacilityId, ArrayList<String> user_id, String comm_id, String preview_prof_img, String member_name, String mobile_numbers, String member_pin, int isEntryExit) {
        this.context = context;
        this.encFacilityId = encFacilityId;
        this.user_id = user_id;
        this.comm_id = comm_id;
        this.member_name = member_name;
        this.preview_prof_img = preview_prof_img;
        this.mobile_numbers = mobile_numbers;
        this.member_pin = member_pin;
        this.isEntryExit = isEntryExit;
    }

    /**
     * Visitor-total constructor: confirmExitDialog acts only when totalVis is above 0, and
     * otherwise shows an alert.
     */
    public CheckAttendence(Context context, String encFacilityId, ArrayList<String> user_id, String comm_id, int totalVis, int isEntryExit) {
        this.context = context;
        this.encFacilityId = encFacilityId;
        this.user_id = user_id;
        this.comm_id = comm_id;
        this.totalVis = totalVis;
        this.isEntryExit = isEntryExit;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Starts from an empty list so that only this response's records are sorted and inspected.
        visitRecords.clear();
        dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        // Set the progress dialog message
        dialog.setMessage(context.getString(R.string.checking_attendance_msg));

        // Showing is skipped while the Activity is finishing, so no dialog window is attached to a
        // closing Activity.
        if (!dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            ServerConnection connection = new ServerConnection("m_get_facility_visit_details");
            JSONArray jsonArray = new JSONArray();
            // One request covers every user: each ID becomes its own object carrying the same
            // community, facility and one-day date range. An empty list sends an empty array.
            for (int i = 0; i < user_id.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("community_id", comm_id);
                jsonObject.put("facility_id", encFacilityId);
                jsonObject.put("user_id", user_id.get(i));
                jsonObject.put("start_date", formatedDate);
                jsonObject.put("end_date", formatedDate);
                jsonArray.put(jsonObject);
            }
            connection.addParams("facility_visit_records", jsonArray);
            response = connection.getResponse(context.getApplicationContext());
            // Only a 200 response is parsed; the separate status check after this block reports
            // any other status.
            if (response.getStatusCode() == 200) {
                exceptionMessage = response.getStatusMessage();
                JSONObject jsonObject_osv_data = new JSONObject(response.getAppData());

                // getJSONArray throws JSONException when "data" is missing or is not an array, and
                // that exception lands in the system-error catch below.
                JSONArray jsonArray_data = jsonObject_osv_data.getJSONArray("data");

                if (jsonArray_data.length() > 0) {
                    for (int i = 0; i < jsonArray_data.length(); i++) {
                        JSONObject getVisitorObject = (JSONObject) jsonArray_data.get(i);
                        VisitRecords visitRecord = new VisitRecords();
                        visitRecord.setCommunity_id(getVisitorObject.getString("community_id"));
                        visitRecord.setFacility_id(getVisitorObject.getString("facility_id"));
                        visitRecord.setFacility_track_id(getVisitorObject.getString("facility_track_id"));
                        visitRecord.setIn_date_time(getVisitorObject.getString("in_date_time"));
                        // For a JSON null, getString returns the text "null", which is why the out
                        // time is compared with that string further down.
                        visitRecord.setOut_date_time(getVisitorObject.getString("out_date_time"));
                        visitRecord.setUser_id(getVisitorObject.getString("user_id"));
                        visitRecord.setNo_of_visitors(getVisitorObject.getString("no_of_visitors"));
                        visitRecords.add(visitRecord);
                        // The list is re-sorted after every add. The final order is the same as
                        // one sort after the loop.
                        Collections.sort(visitRecords, new Comparator<VisitRecords>() {
                            @Override
                            public int compare(VisitRecords o1, VisitRecords o2) {
                                // The reversed string comparison puts the greatest in_date_time
                                // first. This matches newest-first only when the timestamp text
                                // sorts in time order, as fixed-width year-first formats do.
                                return o2.getIn_date_time().compareTo(o1.getIn_date_time());
                            }
                        });
                    }

                    // An out time of "null" on the latest visit means the user is still inside.
                    // Traced: mode 2 inside gives 4 (member exit form), and mode 2 otherwise gives
                    // 5 (member entry form). Mode 0 inside gives 2 (exit confirmation), and mode 1
                    // not inside gives 0 (entry form). Every other case, such as mode 1 while
                    // inside or mode 0 after leaving, gives 3.
                    if (visitRecords.size() > 0 && isEntryExit == 2 && (visitRecords.get(0).getOut_date_time().equals("null") || visitRecords.get(0).getOut_date_time() == null)) {
                        publishProgress("4");
                    } else if (visitRecords.size() > 0 && isEntryExit == 2 && (visitRecords.get(0).getOut_date_time() != null || !visitRecords.get(0).getOut_date_time().equals("null"))) {
                        publishProgress("5");
                    } else if (visitRecords.size() > 0 && isEntryExit == 0 && (visitRecords.get(0).getOut_date_time().equals("null") || visitRecords.get(0).getOut_date_time() == null)) {
                        publishProgress("2");
                    } else if (visitRecords.size() > 0 && isEntryExit == 1 && !visitRecords.get(0).getOut_date_time().equals("null")) {
                        publishProgress("0");
                    } else {
                        publishProgress("3");
                    }
                } else {
                    // With no visits today, entry mode goes straight to the entry form, mode 2 to
                    // the member entry form, and exit mode to "already exited". Any other mode
                    // publishes nothing.
                    if (isEntryExit == 1) {
                        publishProgress("0");
                    } else if (isEntryExit == 2) {
                        publishProgress("5");
                    } else if (isEntryExit == 0) {
                        publishProgress("3");
                    }
                }
            }
            // A status other than 200 shows the system error.
            if (response.getStatusCode() != 200) {
                exceptionMessage = context.getResources().getString(R.string.systemErrorMessage);
                publishProgress("1");
            }

        } catch (ServerSystemException e) {
            exceptionMessage = context.getResources().getString(R.string.systemErrorMessage);
            publishProgress("1");
            e.printStackTrace();
        } catch (NoNetworkConnException e) {
            exceptionMessage = context.getResources().getString(R.string.noNetworkConnection);
            publishProgress("1");
            e.printStackTrace();
        } catch (NotAuthorizedException e) {
            exceptionMessage = context.getResources().getString(R.string.notAuthorizedError);
            publishProgress("1");
            e.printStackTrace();
        } catch (JSONException e) {
            exceptionMessage = context.getResources().getString(R.string.systemErrorMessage);
            publishProgress("1");
            e.printStackTrace();
        }


        // The result is ignored; all UI work happens through publishProgress.
        return null;
    }


    /**
     * Field initializers run when the task is constructed; the entry or exit time sent is
     * formatted with currentDT when submit is tapped.
     */
    final SimpleDateFormat currentDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    Date dNow = new Date();
    String currentDateTime = currentDT.format(dNow);


    @Override
    protected void onProgressUpdate(String... update) {
        super.onProgressUpdate(update);
        // The code is one of the strings 0 to 5 published above. Every case closes the progress
        // dialog before opening the next dialog.
        switch (Integer.parseInt(update[0])) {
            case 0: {
                dialog.dismiss();
                confirmEnterDialog(1, user_id, currentDateTime, encFacilityId, totalVis, context);
                break;
            }
            case 1: {
                dialog.dismiss();
                AcNotification acNotification = new AcNotification();
                // Html.fromHtml renders any simple markup in the message before the alert is shown
                // on the task's Activity.
                acNotification.showAlert(true, Html.fromHtml(exceptionMessage), (Activity) context);
                break;
            }
            case 2: {
                dialog.dismiss();
                confirmExitDialog(0, user_id, currentDateTime, visitRecords, totalVis, context);
                break;
            }
            case 3: {
                dialog.dismiss();
                // In exit mode, code 3 means there is no open visit to close. In entry mode it
                // means the latest visit is still open.
                if (isEntryExit == 0) {
                    AcNotification notification = new AcNotification();
                    notification.alertDialog(context.getString(R.string.alert_header), context.getString(R.string.already_exited), "", (Activity) context);
                } else {
                    AcNotification notification = new AcNotification();
                    notification.alertDialog(context.getString(R.string.alert_header), context.getString(R.string.already_entered), "", (Activity) context);
                }
                break;
            }
            case 4: {
                dialog.dismiss();
                // Mode-2 result: the latest visit is open, so the member form opens in its exit
                // layout (0). Code 5 opens the same form in its entry layout (1).
                confirmDialog(user_id, preview_prof_img, member_name, mobile_numbers, member_pin, context, 0);
                break;
            }
            case 5: {
                dialog.dismiss();
                confirmDialog(user_id, preview_prof_img, member_name, mobile_numbers, member_pin, context, 1);

                break;
            }
        }
    }


    /**
     * Shows the member form for the first user ID with name, phone, units, PIN and photo. On
     * submit it starts ClubHouseIn in entry layout (1) or ClubHouseOut in exit layout (0), using
     * the counter value and the time of the tap.
     */
    public void confirmDialog(ArrayList<String> user_id, String preview_prof_img, String member_name, String mobile_numbers, String member_pin, Context context, int is_entry_or_exit) {
        // Units are looked up for the first ID only, while the whole list still goes to the task
        // started on submit.
        String mem_id = user_id.get(0);
        String mem_unit = getUnits(mem_id, context);
        //To display custom dialog layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.confirm_entry_exit_mem_dialog, null);

        if (is_entry_or_exit == 1) {
            TextView confirm_label = customView.findViewById(R.id.confirm_label);
            confirm_label.setText(R.string.confirm_entry_label);
        } else {

            TextView confirm_label = customView.findViewById(R.id.confirm_label);
            confirm_label.setText(R.string.confirm_exit_query_label);
            TextView btn_submit = customView.findViewById(R.id.btn_submit);
            btn_submit.setText(R.string.exit_label);
            TextView no_vis_lable = customView.findViewById(R.id.no_vis_lable);
            // The exit layout hides the visitor-count row, yet submit still reads num_of_vis_txt
            // for the count it passes to ClubHouseOut.
            no_vis_lable.setVisibility(View.GONE);
            LinearLayout no_vis_count = customView.findViewById(R.id.no_vis_count);
            no_vis_count.setVisibility(View.GONE);
        }
        TextView mem_name_label = customView.findViewById(R.id.mem_name_label);
        mem_name_label.setText(member_name);
        // An empty number leaves the layout's own text in that field.
        if (!mobile_numbers.equals("")) {
            TextView mem_mobile_no_label = customView.findViewById(R.id.mem_mobile_no_label);
            mem_mobile_no_label.setText(mobile_numbers);
        }

        // A member with no unit names shows "-" instead of a blank field.
        if (mem_unit.equals("")) {
            TextView mem_block_name_label = customView.findViewById(R.id.mem_block_name_label);
            mem_block_name_label.setText("-");
        } else {
            TextView mem_block_name_label = customView.findViewById(R.id.mem_block_name_label);
            mem_block_name_label.setText(mem_unit);
        }

        TextView mem_pin_no_value = customView.findViewById(R.id.mem_pin_no_value);
        mem_pin_no_value.setText(member_pin);
        final TextView btn_submit = customView.findViewById(R.id.btn_submit);
        final TextView btn_cancel = customView.findViewById(R.id.btn_cancel);
        final TextView increase_vis_num = customView.findViewById(R.id.increase_vis_num);
        final TextView reduce_vis_num = customView.findViewById(R.id.reduce_vis_num);
        final TextView num_of_vis_txt = customView.findViewById(R.id.num_of_vis_txt);

        ImageView mem_prof_pic = customView.findViewById(R.id.mem_prof_pic);
        // Picasso loads the photo asynchronously into a 200 by 200 pixel view and shows the
        // default image until it arrives.
        Picasso.get().load(preview_prof_img).placeholder(R.drawable.default_image).resize(200, 200).into(mem_prof_pic);
        //Initialize the Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(customView);
        final AlertDialog dialog = builder.create();
        if (!dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }


        // Made non-cancelable after showing, so neither back nor a touch outside closes it; only
        // the cancel and submit buttons do.
        dialog.setCancelable(false);

        reduce_vis_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is parsed from the shown text, and the minus button stops at 1: for
                // example, 2 becomes 1, and a further tap keeps it at 1.
                int previous_num = Integer.parseInt(num_of_vis_txt.getText().toString());
                if (previous_num > 1) {
                    num_of_vis_txt.setText("" + (previous_num - 1));
                }
            }
        });

        increase_vis_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous_num = Integer.parseInt(num_of_vis_txt.getText().toString());
                // There is no upper bound; each tap adds one.
                num_of_vis_txt.setText("" + (previous_num + 1));
            }
        });


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (is_entry_or_exit == 1) {
                    int tot_num_vis = Integer.parseInt(num_of_vis_txt.getText().toString());
                    // Entry passes the facility ID and the chosen count, while exit below passes
                    // the sorted visitRecords field instead.
                    new ClubHouseIn(user_id, currentDT.format(new Date()), encFacilityId, tot_num_vis, context).execute();
                } else if (is_entry_or_exit == 0) {
                    int tot_num_vis = Integer.parseInt(num_of_vis_txt.getText().toString());
                    new ClubHouseOut(user_id, currentDT.format(new Date()), visitRecords, tot_num_vis, context).execute();
                }
            }
        });

    }

    /**
     * Builds a comma-separated list of unit names for a member from the local member rows, adding
     * one name per row whose ru_id is present and non-empty. For example, rows for units A and B
     * give "A, B", and no rows give an empty string.
     */
    private String getUnits(String mem_id, Context context) {
        ACRUMemberDataSource ds = ACRUMemberDataSource.getInstanceDataSource(context);
        Cursor cursor = ds.getRUMemberByUserId(mem_id);
        String unitsList = "";
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // A separator goes in front of each later row once the text is non-empty.
                if (unitsList.length() > 0) {
                    unitsList += ", ";
                }
                if (!cursor.isNull(cursor.getColumnIndex("ru_id")) && cursor.getString(cursor.getColumnIndex("ru_id")).length() != 0) {
                    unitsList += ACUnitsDataSource.getInstanceDataSource(context).getUnitNameById(cursor.getString(cursor.getColumnIndex("ru_id")), true);
                }

                cursor.moveToNext();
            }
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }
        return unitsList;
    }


    /**
     * Confirms an exit only when totalVis is positive; otherwise it shows the "select at least one
     * member" alert. It is called with isEntryExit 0, so the exit title and message are used, and
     * the Exit button starts ClubHouseOut.
     */
    private void confirmExitDialog(int isEntryExit, ArrayList<String> user_id, String currentDateTime, ArrayList<VisitRecords> visitRecordList, int totalVis, Context context) {
        if (totalVis > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            if (isEntryExit == 0) {
                alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_exit_label));
                alertDialogBuilder.setMessage(R.string.disallow_member_msg);
            } else if (isEntryExit == 1) {
                alertDialogBuilder.setTitle(context.getResources().getString(R.string.confirm_entry_label));
                alertDialogBuilder.setMessage(R.string.allow_member_msg);
            }
            // Non-cancelable, so only the two buttons close it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_cap_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.exit_label), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (isEntryExit == 0) {
                        // Uses the visitRecords field rather than the visitRecordList parameter;
                        // code 2 passes that same list. The time is taken when Exit is tapped.
                        new ClubHouseOut(user_id, currentDT.format(new Date()), visitRecords, totalVis, context).execute();
                    }
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            AcNotification notification = new AcNotification();
            notification.alertDialog(context.getResources().getString(R.string.alert_header), context.getString(R.string.select_atleast_one_member_exit), "", (Activity) context);
        }

    }


    /**
     * Shows the plain entry form with a visitor counter. On submit it starts ClubHouseIn for every
     * user ID with the chosen count. Code 0 calls it with isEntryExit 1.
     */
    private void confirmEnterDialog(int isEntryExit, ArrayList<String> user_id, String currentDateTime, String encFacilityId, int totalVis, Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.confirm_entry_alert, null);

        final TextView btn_submit = customView.findViewById(R.id.btn_submit);
        final TextView btn_cancel = customView.findViewById(R.id.btn_cancel);
        final TextView increase_vis_num = customView.findViewById(R.id.increase_vis_num);
        final TextView reduce_vis_num = customView.findViewById(R.id.reduce_vis_num);
        final TextView num_of_vis_txt = customView.findViewById(R.id.num_of_vis_txt);

        //Initialize the Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(customView);


        final AlertDialog dialog = builder.create();
        if (!dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }


        dialog.setCancelable(false);

        // Same counter rules as the member form: the minus button never goes below 1, and the plus
        // button has no limit.
        reduce_vis_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous_num = Integer.parseInt(num_of_vis_txt.getText().toString());
                if (previous_num > 1) {
                    num_of_vis_txt.setText("" + (previous_num - 1));
                }
            }
        });

        increase_vis_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previous_num = Integer.parseInt(num_of_vis_txt.getText().toString());
                num_of_vis_txt.setText("" + (previous_num + 1));
            }
        });


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit acts only in entry mode. A count of 0 or less closes the form and shows
                // the visitor-count alert instead of starting ClubHouseIn.
                if (isEntryExit == 1) {
                    int tot_num_vis = Integer.parseInt(num_of_vis_txt.getText().toString());
                    if (tot_num_vis > 0) {
                        dialog.dismiss();
                        new ClubHouseIn(user_id, currentDT.format(new Date()), encFacilityId, tot_num_vis, context).execute();
                    } else {
                        dialog.dismiss();
                        AcNotification notification = new AcNotification();
                        notification.alertDialog(context.getResources().getString(R.string.alert_header), context.getString(R.string.no_of_visitor_check), "", (Activity) context);
                    }

                }
            }
        });

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Closes the progress dialog even when no code was published, for example with empty data
        // and a mode other than 0, 1 or 2.
        dialog.dismiss();

    }
}
