/*
 * Shows staff members in a RecyclerView with one of two row layouts, picked by is_entry_or_exit (1
 * gives the entry layout, any other value the exit layout), and starts the edit, detail, call and
 * attendance screens from each row. onBindViewHolder loads each profile picture through Picasso,
 * either from an "enc_" file through a "staff" scheme Uri or from the staff member's picture path,
 * and caches the decoded bitmap on the Staff object for the attendance flow. The static
 * showConfirmDialog asks the user to confirm an entry or exit, then passes a swipe Bundle to
 * RecordStaffSwipe, or opens AttendanceDeviceList when no device id is known. StaffFilter searches
 * the list captured on the first getFilter call, swaps the adapter's mStaffList, and toggles the
 * list and the no-records view. The mode field has to stay fixed once holders exist, because the
 * bind code casts each holder by that same field.
 */
package com.cymevo.visitor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;
import com.cymevo.visitor.attendance.AttendanceDeviceList;
import com.cymevo.visitor.staffonboarding.AddServiceStaff;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class StaffEntryExitAdapter extends RecyclerView.Adapter implements Filterable {
    /**
     * Context used to start activities, anchor popups and find the pictures folder; the call
     * option and the confirm dialog cast it to Activity, so it needs to be one there.
     */
    private Context activity;
    /**
     * Rows shown right now; StaffFilter.publishResults replaces it with each search result, so it
     * can be a subset of the list the filter keeps.
     */
    private List<Staff> mStaffList = null;
    private LayoutInflater inflater;
    /**
     * Shown in place of staff_listview when a search leaves no rows; only the six-argument
     * constructor sets it and staff_listview.
     */
    TextView no_records_view;
    /**
     * 1 selects the entry layout and StaffEntryRow, any other value the exit layout and
     * StaffExitRow; it is also passed on to StaffDetail and CheckAttendanceListener.
     */
    int is_entry_or_exit;
    RecyclerView staff_listview;

    /**
     * Set only by the five-argument constructor.
     */
    String sel_staff_user_id = null;
    String sel_staff_type;
    String attd_device_id;
    /**
     * Created on the first getFilter call and reused after that.
     */
    StaffFilter filter;

    //  for checking access rights group
    boolean addEditAccess;


    /**
     * Stores the mode and the selected staff and device, but leaves mStaffList null, so
     * getItemCount can't run until a list is set.
     */
    public StaffEntryExitAdapter(Activity activity, Integer entryOrExit, String sel_staff_user_id, String sel_staff_type, String attd_device_id) {
        this.activity = activity;
        is_entry_or_exit = entryOrExit;
        this.sel_staff_user_id = sel_staff_user_id;
        this.sel_staff_type = sel_staff_type;
        this.attd_device_id = attd_device_id;
    }

    public StaffEntryExitAdapter(Context activity) {
        this.activity = activity;
    }

    /**
     * Main constructor: keeps the given list as the backing data and looks up the list and
     * no-records views in parent_view, which the filter toggles later.
     */
    public StaffEntryExitAdapter(Context applicationContext, List<Staff> staff_list, int current_staff_type, String attd_device_id, boolean is_block_level_access, View parent_view) {
        mStaffList = staff_list;
        activity = applicationContext;
        is_entry_or_exit = current_staff_type;
        this.attd_device_id = attd_device_id;
        addEditAccess = is_block_level_access;
        no_records_view = (TextView) (parent_view.findViewById(R.id.no_records_view));
        staff_listview = (RecyclerView) (parent_view.findViewById(R.id.staff_list));
    }

    /**
     * Picks the layout by mode and ignores viewType, so all rows of one adapter share one holder
     * type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Change the inflated layout for different Entry Exit case
        View view;
        if (is_entry_or_exit == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_list_row_entry, parent, false);
            return new StaffEntryRow(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_list_row_exit, parent, false);
            return new StaffExitRow(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Kept final so the picture target and the click listeners below act on the staff member
        // bound here.
        final Staff staff_obj = mStaffList.get(position);
        // Picture loading is the same for both cases
        String picture_name = staff_obj.getStaff_prof_pic();
        // The tag holds the picture Target of the current bind; clearing it first means a target
        // left from an earlier bind of a recycled row no longer matches.
        holder.itemView.setTag(null);

        try {
            if (picture_name != null) {
                // Encoded pictures sit in a folder, named by a string resource, inside the app's
                // external pictures folder.
                File encoded_img_dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), activity.getString(R.string.directory_on_sd_card));
                if (encoded_img_dir.exists()) {
                    String directory_path = encoded_img_dir.getPath();
                    directory_path += File.separator;
                    // The encoded file carries the picture name with an "enc_" prefix; only when
                    // it exists is the staff Uri used.
                    String desc_file_path = encoded_img_dir.getPath() + File.separator + "enc_" + picture_name;
                    if (new File(desc_file_path).exists()) {
                        // Puts the picture name into the profile_img query parameter of a Uri with
                        // the "staff" scheme; the request resolves only if Picasso.get() has a
                        // request handler for that scheme.
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("staff").appendQueryParameter("profile_img", picture_name);
                        Uri uri = builder.build();

                        // Second consumer of the same Uri, used to capture the decoded bitmap
                        // rather than to display it.
                        Target target = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }

                            @Override
                            public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
                                // If decoding fails, the row falls back to the path-based picture
                                // while it still shows this staff member, and the cached bitmap is
                                // cleared.
                                if (holder.itemView.getTag() == this) {
                                    setStaffPicture(holder, staff_obj);
                                } else {
                                    // The row now shows someone else, so only the cached bitmap of
                                    // this staff member is dropped and the row's picture is left
                                    // alone.
                                    staff_obj.setStaff_prof_pic_unencoded(null);
                                }
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                // Caches the bitmap on the Staff object; a later bind passes it to
                                // CheckAttendanceListener.
                                staff_obj.setStaff_prof_pic_unencoded(bitmap);
                            }

                        };
                        // Picasso keeps targets only weakly, so storing the target as the view tag
                        // also keeps it alive until the load ends.
                        holder.itemView.setTag(target);
                        // Two requests for one Uri: this one fills the row's ImageView, the next
                        // one feeds the target above.
                        Picasso.get().load(uri)
                                .placeholder(R.drawable.default_image)
                                .resize(200, 200)
                                .into(is_entry_or_exit == 1
                                        ? ((StaffEntryRow) holder).staff_prof_pic
                                        : ((StaffExitRow) holder).staff_prof_pic);
                        Picasso.get().load(uri)
                                .placeholder(R.drawable.default_image)
                                .resize(200, 200)
                                .into(target);
                    } else {
                        setStaffPicture(holder, staff_obj);
                    }
                } else {
                    setStaffPicture(holder, staff_obj);
                }
            } else {
                setStaffPicture(holder, staff_obj);
            }
        } catch (Exception ex) {
            Log.d(getClass().getSimpleName(), ex.getMessage(), ex);
            setStaffPicture(holder, staff_obj);
        }

        // Set data and onClick behaviors for different Entry Exit case
        if (is_entry_or_exit == 1) {
            StaffEntryRow entry_row = (StaffEntryRow) holder;

            entry_row.staff_id_card_num.setText(staff_obj.getStaff_id_card_num());
            entry_row.staff_name_value.setText(staff_obj.getStaff_name());
            entry_row.staff_role_value.setText(staff_obj.getStaff_role());
            entry_row.staff_mob_no_value.setText(staff_obj.getStaff_mob_no());

            // The more-options button follows the access flag, and a maintenance_staff type hides
            // it even with access.
            if (addEditAccess)
                entry_row.moreOptionEntry.setVisibility(View.VISIBLE);
            else
                entry_row.moreOptionEntry.setVisibility(View.GONE);

            if (staff_obj.getStaff_type().equals("maintenance_staff")) {
                entry_row.moreOptionEntry.setVisibility(View.GONE);
            }

            entry_row.moreOptionEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored to the button that was tapped.
                    PopupMenu popup = new PopupMenu(activity, ((StaffEntryRow) holder).moreOptionEntry);
                    //  Inflating the Popup using xml file
                    popup.inflate(R.menu.edit_menu);
                    //  registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the edit item opens AddServiceStaff; returning false leaves the
                            // click unconsumed.
                            if (item.getItemId() == R.id.edit) {
                                Intent intent = new Intent(activity, AddServiceStaff.class);
                                // Looks up the staff member by the bound position in the current
                                // list, not through staff_obj.
                                intent.putExtra("staff_id", mStaffList.get(position).getStaff_user_id());
                                activity.startActivity(intent);
                            }
                            return false;
                        }
                    });
                    popup.show();
                    // Logs the action when the menu opens, whether or not an item is picked.
                    SaveFirebaseAnalytics.setUserAction("StaffEntryExitAdapter", "EditStaffBtn", activity);
                }

            });
            entry_row.staff_row_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaveFirebaseAnalytics.setUserAction("StaffEntryExitAdapter", "StaffRow", activity);
                    // Opens the detail screen for this staff member, always with is_block_level
                    // false and the adapter's mode.
                    activity.startActivity(
                            new Intent(activity, StaffDetail.class)
                                    .putExtra("staff_user_id", staff_obj.getStaff_user_id())
                                    .putExtra("staff_name", staff_obj.getStaff_name())
                                    .putExtra("staff_type", staff_obj.getStaff_type())
                                    .putExtra("is_block_level", false)
                                    .putExtra("is_entry_or_exit", is_entry_or_exit)
                    );
                }
            });
            // The bitmap is read at bind time, so one decoded after this bind reaches the listener
            // only on a later bind; picture_name goes along so the dialog can load the Uri
            // instead.
            entry_row.staff_check_attend.setOnClickListener(new CheckAttendanceListener(is_entry_or_exit, activity,
                    staff_obj.getStaff_user_id(), staff_obj.getStaff_type(), staff_obj.getStaff_name(), staff_obj.getStaff_prof_pic_unencoded(), picture_name));
        } else {
            StaffExitRow exit_row = (StaffExitRow) holder;

            // Unlike the entry row, the exit row puts the unique id in the staff_id_value view and
            // the id card number in a view of its own.
            exit_row.staff_id_card_num.setText(staff_obj.getStaff_unique_id());
            exit_row.staff_id_card_number.setText(staff_obj.getStaff_id_card_num());
            exit_row.staff_name_value.setText(staff_obj.getStaff_name());
            exit_row.staff_role_value.setText(staff_obj.getStaff_role());
            exit_row.staff_mob_no_value.setText(staff_obj.getStaff_mob_no());

            if (addEditAccess)
                exit_row.moreOption.setVisibility(View.VISIBLE);
            else
                exit_row.moreOption.setVisibility(View.GONE);

            if (staff_obj.getStaff_type().equals("maintenance_staff")) {
                exit_row.moreOption.setVisibility(View.GONE);
            }
            // An empty number or the "-" placeholder hides the call button.
            if (staff_obj.getStaff_mob_no().equals("") || staff_obj.getStaff_mob_no().equals("-")) {
                exit_row.call_option.setVisibility(View.GONE);
            } else {
                exit_row.call_option.setVisibility(View.VISIBLE);
            }
            exit_row.call_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in; it is started
                    // only on devices with telephony, otherwise an alert is shown.
                    Intent phone_intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", staff_obj.getStaff_mob_no(), null));
                    PackageManager packageManager = activity.getPackageManager();
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        Log.v("PhoneIntent", "has phone feature " + packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
                        activity.startActivity(phone_intent);
                    } else {
                        AcNotification ac_ntf = new AcNotification();
                        ac_ntf.showAlert(true, "Your device do not support calling feature", (Activity) activity);
                    }
                }
            });
            exit_row.moreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, ((StaffExitRow) holder).moreOption);
                    //  Inflating the Popup using xml file
                    popup.inflate(R.menu.edit_menu);
                    //  registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Unlike the entry row, any menu item here opens the edit screen.
                            Intent intent = new Intent(activity, AddServiceStaff.class);
                            intent.putExtra("staff_id", staff_obj.getStaff_user_id());
                            activity.startActivity(intent);
                            return false;
                        }
                    });
                    popup.show();
                    SaveFirebaseAnalytics.setUserAction("StaffEntryExitAdapter", "EditStaffBtn", activity);
                }

            });

            exit_row.staff_row_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaveFirebaseAnalytics.setUserAction("StaffEntryExitAdapter", "StaffRow", activity);
                    activity.startActivity(
                            new Intent(activity, StaffDetail.class)
                                    .putExtra("staff_user_id", staff_obj.getStaff_user_id())
                                    .putExtra("staff_name", staff_obj.getStaff_name())
                                    .putExtra("staff_type", staff_obj.getStaff_type())
                                    .putExtra("is_block_level", false)
                                    .putExtra("is_entry_or_exit", is_entry_or_exit)
                    );
                }
            });
            exit_row.staff_check_attend.setOnClickListener(new CheckAttendanceListener(is_entry_or_exit, activity,
                    staff_obj.getStaff_user_id(), staff_obj.getStaff_type(), staff_obj.getStaff_name(), staff_obj.getStaff_prof_pic_unencoded(), picture_name));
        }
    }

    /**
     * Builds and shows the confirm dialog for one staff member. In mode 1 it shows the entry
     * label; any other mode shows the exit question and relabels the submit button. mContext must
     * be an Activity, because it is cast for the finishing check and for RecordStaffSwipe.
     */
    public static void showConfirmDialog(final String attd_device_id, final String sel_staff_type, final String sel_staff_user_id,
                                         final int is_entry_or_exit, final Context mContext, String name, String role, String contact,
                                         Bitmap pic, String staff_id, String staff_prof_pic) {
        View dialogView;
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = layoutInflater.inflate(R.layout.confirm_entry_dialog_layout, null);
        if (is_entry_or_exit == 1) {
            ((TextView) dialogView.findViewById(R.id.confirm_label)).setText(R.string.confirm_entry_label);
        } else {
            ((TextView) dialogView.findViewById(R.id.confirm_label)).setText(R.string.confirm_exit_query_label);
            ((TextView) dialogView.findViewById(R.id.btn_submit)).setText(R.string.exit_label);
        }

        ((TextView) dialogView.findViewById(R.id.staff_id_value)).setText(staff_id);
        ((TextView) dialogView.findViewById(R.id.staff_name_value)).setText(name);
        ((TextView) dialogView.findViewById(R.id.staff_role_value)).setText(role);
        ((TextView) dialogView.findViewById(R.id.staff_mobile_value)).setText(contact);
        TextView cancelBtn, submitBtn;
        submitBtn = (TextView) dialogView.findViewById(R.id.btn_submit);
        cancelBtn = (TextView) dialogView.findViewById(R.id.btn_cancel);

        // A cached bitmap is shown directly; without one, the picture is loaded through the same
        // staff scheme Uri as in the row.
        if (pic != null)
            ((ImageView) dialogView.findViewById(R.id.staff_prof_pic)).setImageBitmap(pic);
        else {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("staff").appendQueryParameter("profile_img", staff_prof_pic);
            Uri uri = builder.build();
            Picasso.get().load(uri)
                    .placeholder(R.drawable.default_image)
                    .resize(200, 200)
                    .into((ImageView) dialogView.findViewById(R.id.staff_prof_pic));
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setView(dialogView);

        final AlertDialog descDialog = dialogBuilder.create();
        // show it
        if (!descDialog.isShowing()) {
            // The dialog is shown only while the activity isn't finishing, so it isn't attached to
            // a window that is going away.
            if (!((Activity) mContext).isFinishing())
                descDialog.show();
        }
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a device id the dialog closes and a swipe is recorded; without one the
                // dialog stays open and AttendanceDeviceList is started.
                if (attd_device_id != null) {
                    descDialog.dismiss();
                    // Getting Date and time in desired format
                    String swipe_timestamp = null;
                    // Locale.US keeps the digits ASCII; the pattern gives 24-hour time to the
                    // second, so 9:05:07 pm becomes "21:05:07".
                    SimpleDateFormat swipe_timestamp_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date now = new Date();
                    swipe_timestamp = swipe_timestamp_sdf.format(now);
                    // A fresh random id for each confirmed swipe, so two swipes of the same staff
                    // member can still be told apart.
                    String rec_unique_id = UUID.randomUUID().toString();

                    Bundle entry_data = new Bundle();
                    entry_data.putString("staff_id", sel_staff_user_id);

                    entry_data.putString("unique_id", rec_unique_id);
                    entry_data.putString("device_id", attd_device_id);

                    entry_data.putString("staff_type", sel_staff_type);

                    // Mode 1 records "IN", any other mode "OUT".
                    if (is_entry_or_exit == 1) {
                        entry_data.putString("swipe_status", "IN");
                    } else {
                        entry_data.putString("swipe_status", "OUT");
                    }
                    entry_data.putString("swipe_timestamp", swipe_timestamp);

                    // One Bundle is passed, holding staff_id, unique_id, device_id, staff_type,
                    // swipe_status and swipe_timestamp.
                    new RecordStaffSwipe((Activity) mContext).execute(new Bundle[]{entry_data});
                } else {
                    mContext.startActivity(new Intent(mContext, AttendanceDeviceList.class));
                }
            }

        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descDialog.dismiss();
            }
        });

    }

    /**
     * Path-based fallback used by every branch of the bind; the holder cast follows the adapter's
     * mode.
     */
    public void setStaffPicture(RecyclerView.ViewHolder holder, Staff staff_obj) {
        Picasso.get().load(staff_obj.getStaff_prof_pic_path())
                .placeholder(R.drawable.default_image)
                .resize(200, 200)
                .into(is_entry_or_exit == 1
                        ? ((StaffEntryRow) holder).staff_prof_pic
                        : ((StaffExitRow) holder).staff_prof_pic);
        // Clears any cached decoded bitmap, so the attendance flow gets no picture left from an
        // earlier load.
        staff_obj.setStaff_prof_pic_unencoded(null);
    }

    @Override
    public int getItemCount() {
        // Needs mStaffList to be non-null, which only the six-argument constructor and the filter
        // provide.
        return mStaffList.size();
    }

    @Override
    public Filter getFilter() {
        // Built once from the list held at that moment; later searches run over that list, not
        // over the filtered one that publishResults installs.
        if (filter == null) {
            filter = new StaffFilter(this, mStaffList);
        }

        return filter;
    }

    /**
     * Holder for the entry layout; staff_id_card_num is filled with the id card number.
     */
    public class StaffEntryRow extends RecyclerView.ViewHolder {
        TextView staff_id_card_num;
        TextView staff_name_value;
        ImageView staff_prof_pic;
        TextView staff_role_value;
        TextView staff_mob_no_value;
        CardView staff_row_root;
        TextView staff_record_swipe;
        TextView staff_check_attend;
        ImageView moreOptionEntry;

        public StaffEntryRow(View view) {
            super(view);
            staff_id_card_num = (TextView) view.findViewById(R.id.staff_id_value);
            staff_name_value = (TextView) view.findViewById(R.id.staff_name_value);
            staff_prof_pic = (ImageView) view.findViewById(R.id.staff_prof_pic);
            staff_role_value = (TextView) view.findViewById(R.id.staff_role_value);
            staff_mob_no_value = (TextView) view.findViewById(R.id.staff_mobile_value);
            staff_row_root = (CardView) view.findViewById(R.id.staff_row_root);
            staff_record_swipe = (TextView) view.findViewById(R.id.btn_record_swipe);
            staff_check_attend = (TextView) view.findViewById(R.id.btn_check_attend);
            // The layout id is spelled moreOptionentry, unlike the exit layout's moreOption.
            moreOptionEntry = (ImageView) view.findViewById(R.id.moreOptionentry);
        }
    }

    /**
     * Holder for the exit layout, which adds a separate id card view and a call button.
     */
    public class StaffExitRow extends RecyclerView.ViewHolder {
        TextView staff_id_card_num;
        TextView staff_id_card_number;
        TextView staff_name_value;
        ImageView staff_prof_pic;
        TextView staff_role_value;
        TextView staff_mob_no_value;
        CardView staff_row_root;
        TextView staff_record_swipe;
        TextView staff_check_attend;
        ImageView moreOption;
        ImageView call_option;

        public StaffExitRow(View view) {
            super(view);
            staff_id_card_num = (TextView) view.findViewById(R.id.staff_id_value);
            staff_id_card_number = (TextView) view.findViewById(R.id.staff_id_card_value);
            staff_name_value = (TextView) view.findViewById(R.id.staff_name_value);
            staff_prof_pic = (ImageView) view.findViewById(R.id.staff_prof_pic);
            staff_role_value = (TextView) view.findViewById(R.id.staff_role_value);
            staff_mob_no_value = (TextView) view.findViewById(R.id.staff_mobile_value);
            staff_row_root = (CardView) view.findViewById(R.id.staff_row_root);
            staff_record_swipe = (TextView) view.findViewById(R.id.btn_record_swipe);
            staff_check_attend = (TextView) view.findViewById(R.id.btn_check_attend);
            moreOption = (ImageView) view.findViewById(R.id.moreOption);
            call_option = (ImageView) view.findViewById(R.id.call_action);
            // Exit rows always hide the record-swipe button; entry rows keep the layout's own
            // visibility.
            staff_record_swipe.setVisibility(View.GONE);
        }
    }

    private class StaffFilter extends Filter {
        StaffEntryExitAdapter adapter;
        /**
         * Shadows the adapter's field and keeps the list the filter was built with, so clearing
         * the search brings all its rows back.
         */
        List<Staff> mStaffList = null;

        public StaffFilter(StaffEntryExitAdapter staffAdapter, List<Staff> staff_list) {
            this.adapter = staffAdapter;
            this.mStaffList = staff_list;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty query returns the whole kept list.
            if (constraint != null && constraint.length() != 0) {
                ArrayList<Staff> searchItems = new ArrayList<Staff>();

                for (Staff staff : mStaffList) {
                    // Only the name match ignores case: the query "an" matches a name containing
                    // "AN". Mobile number, id card number and unique id are matched as
                    // case-sensitive substrings. The else-if chain adds each staff member at most
                    // once.
                    if (staff.getStaff_name().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        searchItems.add(staff);
                    } else if (staff.getStaff_mob_no().contains(constraint.toString())) {
                        searchItems.add(staff);
                    } else if (staff.getStaff_id_card_num().contains(constraint.toString())) {
                        searchItems.add(staff);
                    }
                    else if (staff.getStaff_unique_id().contains(constraint.toString())) {
                        searchItems.add(staff);
                    }
                }
                results.values = searchItems;
                results.count = searchItems.size();

            } else {
                results.values = mStaffList;
                results.count = mStaffList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; the cast assumes the kept list is an
            // ArrayList when the query is empty.
            adapter.mStaffList = (ArrayList<Staff>) results.values;
            adapter.notifyDataSetChanged();
            // An empty result hides the list and shows the no-records view; any other result
            // reverses that.
            if (adapter.mStaffList != null && adapter.mStaffList.size() == 0) {
                staff_listview.setVisibility(View.GONE);
                no_records_view.setVisibility(View.VISIBLE);
            } else {
                staff_listview.setVisibility(View.VISIBLE);
                no_records_view.setVisibility(View.GONE);
            }
        }


    }
}
