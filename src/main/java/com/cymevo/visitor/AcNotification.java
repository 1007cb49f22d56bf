/*
 * Shows the app's alert and result dialogs over a given activity, each shown only while that
 * activity is not finishing. The two showAlert variants differ in message type and button label,
 * and finish the activity on OK only when check is true; alertDialog only dismisses, and
 * showDialog either closes the screen or moves on to AddServiceStaff.
 */
package com.cymevo.visitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevo.visitor.staffonboarding.AddServiceStaff;

public class AcNotification {

    /**
     * The alert is not cancellable, so OK is the only way out; with check true, OK also finishes
     * the calling activity.
     */
    public void showAlert(final boolean check, String msg, final Activity context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.alert_title_label);
        alert.setMessage(msg);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(check) {
                    context.finish();
                }
            }
        });
        alert.setCancelable(false);

        if(!context.isFinishing()) {
            alert.show();
        }
    }

    public void showAlert(final boolean check, Spanned msg, final Activity context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.alert_title_label);
        alert.setMessage(msg);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        // This variant uses literal button text where the String variant uses the ok_cap_label
        // resource, and it dismisses the dialog explicitly before finishing.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(check) {
                    context.finish();
                }
            }
        });
        alert.setCancelable(false);

        if(!context.isFinishing()) {
            alert.show();
        }
    }

    public void alertDialog(String title, String msg, String extraMsg, Activity context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setTitle(title);
        // extraMsg goes on a second line; a null extraMsg shows as the text null. Unlike
        // showAlert, this dialog keeps the default cancellable behaviour.
        alert.setMessage(msg +"\n" +extraMsg);

        // Setting Icon to Dialog
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setPositiveButton(R.string.ok_cap_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        if(!context.isFinishing()) {
            alert.show();
        }
    }

    /**
     * Shows custom_alert_dialog with the given label and id; OK and the cancel icon both close the
     * dialog and finish the activity, while add more starts AddServiceStaff and then finishes, so
     * the calling screen is replaced rather than kept beneath it.
     */
    public void showDialog(final Activity context, String AddedLabel, String id) {

        Button btn_ok, btn_adddmore;
        final Dialog dialog = new Dialog(context);

        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_alert_dialog);

        dialog.setCancelable(false);
        TextView tv_title = (TextView)dialog.findViewById(R.id.staff_added_label);
        tv_title.setText(AddedLabel);
        ImageView cancel = (ImageView) dialog.findViewById(R.id.cancel);

        TextView visitor_id = (TextView)dialog.findViewById(R.id.staff_id);
        visitor_id.setText(id);

        btn_ok = (Button)dialog.findViewById(R.id.btn_ok);
        btn_adddmore = (Button)dialog.findViewById(R.id.btn_add_more);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                context.finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.finish();
            }
        });

        btn_adddmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.startActivity(new Intent(context, AddServiceStaff.class));
                context.finish();
            }
        });
        if(!context.isFinishing()) {
            dialog.show();
        }
    }
}
