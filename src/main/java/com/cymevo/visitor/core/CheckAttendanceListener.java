package com.cymevo.visitor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cymevo.visitor.SaveFirebaseAnalytics;

/**
 * Click listener of a staff row's attendance button: opens the staff member's attendance
 * history (StaffAttendDialogFragment), as StaffDetail's own button does. The dialog shows
 * entries and exits alike, so the row's entry/exit mode is not passed on.
 */
public class CheckAttendanceListener implements View.OnClickListener {
    private final Context context;
    private final String staff_id, staff_type, staff_name, staff_profile_img;
    private final Bitmap staff_image;

    public CheckAttendanceListener(int is_entry_or_exit, Context context, String staff_id, String staff_type,
                                   String staff_name, Bitmap staff_image, String staff_profile_img) {
        this.context = context;
        this.staff_id = staff_id;
        this.staff_type = staff_type;
        this.staff_name = staff_name;
        this.staff_image = staff_image;
        this.staff_profile_img = staff_profile_img;
    }

    @Override
    public void onClick(View view) {
        SaveFirebaseAnalytics.setUserAction("StaffEntryExitAdapter", "StaffAttendanceBtn", context);
        StaffAttendDialogFragment dialog_attand = new StaffAttendDialogFragment();
        Bundle args = new Bundle();
        args.putString("staff_id", staff_id);
        args.putString("staff_type", staff_type);
        args.putString("staff_name", staff_name);
        args.putParcelable("staff_image", staff_image);
        args.putString("staff_profile_img", staff_profile_img);
        dialog_attand.setArguments(args);
        dialog_attand.show(((FragmentActivity) context).getSupportFragmentManager(), "staff_attend");
    }
}
