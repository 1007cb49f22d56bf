/*
 * Lists maintenance staff from the local staff data source so the user can pick one, and returns
 * that pick to the host activity. GetStaffData reads the cursor off the main thread and marks rows
 * whose user id is in the prev_sel_staff argument. Then, on the UI thread, it sorts the rows by
 * name, refills staff_list and installs a StaffAdapter. The adapter draws rows, toggles selection
 * and filters by the search box. Filtered lists hold the same Staff objects as staff_list, so
 * selection flags survive filtering. The Done button reads staff_list and sends the selected ids
 * and names back as the activity result, then finishes the activity.
 */
package com.cymevo.visitor.entry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.cymevo.visitor.ACStaffDataSource;
import com.cymevo.visitor.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class StaffFrag extends Fragment {
    ListView staff_listview;
    Context mContext;
    /**
     * Master list of every loaded staff member, sorted by name; the filter always searches it and
     * the Done button reads selection from it.
     */
    ArrayList<Staff> staff_list;
    private StaffAdapter adapter;
    LayoutInflater mInflater;
    /**
     * Number of rows currently selected; seeded from the preselected count when data loads,
     * changed by row taps, and used to decide when btn_done is shown or hidden.
     */
    int selected_count = 0;
    Button btn_done;
    /**
     * Keyed by staff user id and passed in as a fragment argument; only its keys are used, to mark
     * matching rows selected on each load. Stays null when the argument is absent.
     */
    HashMap<String, String> prev_sel_staff = null;
    SearchView searchView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        staff_list = new ArrayList<Staff>();

        Bundle args = getArguments();
        if(args != null ){
            if(args.containsKey("prev_sel_staff")) {
                // Unchecked cast: the argument must have been stored as a HashMap<String, String>.
                prev_sel_staff = (HashMap<String, String>) args.getSerializable("prev_sel_staff");
            }
        }

        // Required for onCreateOptionsMenu to be called, and that method is where the search view
        // is wired up.
        setHasOptionsMenu(true);

    }


    public StaffFrag(){}

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Kept for the loader, the menu and the adapter; onAttach runs before onCreate,
        // onCreateView and onCreateOptionsMenu, so they can rely on it.
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view =inflater.inflate(R.layout.vis_entry_staff_list_layout,container,false);
        staff_listview = (ListView) view.findViewById(R.id.staff_list);
        btn_done = (Button) view.findViewById(R.id.btn_selection_done);


        return  view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.exp_visitor_menu,menu);
        SearchManager searchManager =(SearchManager) mContext.getSystemService(android.content.Context.SEARCH_SERVICE);
        MenuItem searchByItem = menu.findItem(R.id.btn_search_exp_vis);

        // The search item's action view must be the androidx SearchView, or this cast throws.
        searchView = (SearchView) searchByItem.getActionView();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing extra, since results already follow each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke re-filters; text changed before the loader installs an adapter is
                // dropped.
                if(adapter != null && adapter.getFilter() !=null)
                    adapter.getFilter().filter(s);

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning to the fragment reloads the list from the database and
        // rebuilds the selection from prev_sel_staff.
        new GetStaffData().execute();

        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps staff user id to the name with an "@staff" suffix; for example, id u1 with
                // name X gives u1 → "X@staff". With nothing selected, the map is empty.
                HashMap<String,String> sel_staff_map = new HashMap<>();
                // Reads flags from staff_list rather than the filtered list, so a selection hidden
                // by the current search is still returned.
                for(Staff staff_obj : staff_list){
                    if(staff_obj.getIs_selected()){
                        sel_staff_map.put(staff_obj.getStaff_user_id(),staff_obj.getStaff_name()+"@staff");
                    }
                }

                Intent i = new Intent();
                i.putExtra("vis_whom","staff");
                i.putExtra("sel_staff",sel_staff_map);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }
        });

    }

    /**
     * Loads staff rows in the background and hands them to the UI thread through publishProgress
     * rather than onPostExecute; task id "0" is the only update it sends.
     */
    protected class GetStaffData extends AsyncTask<Void,String, Void>{

        /**
         * Built on the worker thread and copied into staff_list only on the UI thread, so the
         * worker never touches the adapter's list.
         */
        ArrayList<Staff> temp_staff_list;
        int loaded_selected_count = 0;

        protected void onPreExecute(){
            super.onPreExecute();
            temp_staff_list = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String ar_mob_no="";
            ACStaffDataSource dsStaffSource = ACStaffDataSource.getInstanceDataSource(mContext);
            Cursor cursorQMStaff= dsStaffSource.getMaintStaffMembers();
            if (cursorQMStaff != null && cursorQMStaff.getCount()>0){
                // Each pass builds one Staff from fixed column positions: 0 user id, 1 name, 2
                // role, 4 mobile, 6 picture name, 7 picture path.
                while (cursorQMStaff.isAfterLast() == false) {
                    Staff s = new Staff(cursorQMStaff.getString(1));
                    s.setStaff_prof_pic(cursorQMStaff.getString(6));
                    s.setStaff_role(cursorQMStaff.getString(2));
                    ar_mob_no = cursorQMStaff.getString(4);
                    // An empty mobile number is shown as "-".
                    if(ar_mob_no.length()==0) {
                        ar_mob_no="-";
                    }
                    else{
                        ar_mob_no=cursorQMStaff.getString(4);
                    }
                    s.setStaff_mob_no(ar_mob_no);
                    s.setStaff_user_id(cursorQMStaff.getString(0));
                    // Id card number and staff type are the same fixed values for every row from
                    // this query.
                    s.setStaff_id_card_num("-");
                    s.setStaff_type("maintenance_staff");
                    s.setStaff_prof_pic_path(cursorQMStaff.getString(7));
                    // Every matching row is counted, so several rows can start selected even
                    // though later taps leave only one selected.
                    if(prev_sel_staff != null) {
                        if (prev_sel_staff.containsKey(s.getStaff_user_id())) {
                            s.setIs_selected(true);
                            loaded_selected_count++;
                        }
                    }
                    temp_staff_list.add(s);


                    cursorQMStaff.moveToNext();

                }
            }
            // Closed before the UI update, since every needed value has already been copied into
            // Staff objects.
            if (cursorQMStaff != null)
                cursorQMStaff.close();
            publishProgress("0");

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            int task_id = Integer.parseInt(values[0]);
            if(task_id == 0){
                // String.compareTo is case-sensitive: "Zed" sorts before "adam" because uppercase
                // letters have lower char values.
                Collections.sort(temp_staff_list, new Comparator<Staff>() {
                    @Override
                    public int compare(final Staff object1, final Staff object2) {
                        return object1.getStaff_name().compareTo(object2.getStaff_name());
                    }
                });

                // Clear then add keeps the same staff_list instance that the Done listener and
                // filter read, and avoids duplicates when onStart reloads.
                staff_list.clear();
                staff_list.addAll(temp_staff_list);
                selected_count = loaded_selected_count;

                // A new adapter per load drops any active filter; its list starts as staff_list
                // itself.
                adapter = new StaffAdapter(mContext, staff_list);
                staff_listview.setAdapter(adapter);

            }
        }

    }

    /**
     * Rows come from mStaffList, which starts as the fragment's staff_list and is swapped by
     * StaffFilter for a filtered list. Selection lives on the shared Staff objects.
     */
    public class StaffAdapter extends BaseAdapter implements Filterable {

        private Context context;
        private List<Staff> mStaffList;
        /**
         * Picasso keeps only weak references to Target objects, so each pending target is held
         * here until it reports. The key is Staff identity, since Staff does not override equals.
         */
        private final HashMap<Staff, Target> pic_targets = new HashMap<>();
        private StaffFilter mFilter;

        public StaffAdapter(Context c, List<Staff> staffList) {
            mStaffList = staffList;
            this.context = c;
        }
        @Override
        public int getCount() {
            return mStaffList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mStaffList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Position doubles as id, so ids change when the filter changes the list.
            return arg0;
        }

        @Override
        public View getView(final int sel_pos, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, so every field below is set again, including the click
            // listener, because the row may have shown another staff member.
            if (view == null) {
                view = mInflater.inflate(R.layout.vis_entry_staff_list_row, parent, false);
            }
            final Staff staff_obj = mStaffList.get(sel_pos);
            TextView tv=(TextView) view.findViewById(R.id.staff_name_label);
            final ImageView prof_pic = (ImageView) view.findViewById(R.id.staff_prof_pic);
            TextView role_lbl = (TextView) view.findViewById(R.id.staff_role_label);
            TextView mobile_label = (TextView) view.findViewById(R.id.staff_mob_num_label);
            CardView staff_row_root = (CardView) view.findViewById(R.id.staff_row_root);
            final ImageView selected_icon = (ImageView) view.findViewById(R.id.selected_icon);
            tv.setText(staff_obj.getStaff_name());
            role_lbl.setText(staff_obj.getStaff_role());
            mobile_label.setText(staff_obj.getStaff_mob_no());


            final String picture_name = staff_obj.getStaff_prof_pic();
            // Drawing a selected row shows btn_done while the count is positive; unselected rows
            // only hide their icon and leave the button as it is.
            if(staff_obj.getIs_selected()){
                selected_icon.setVisibility(View.VISIBLE);
                if(selected_count>0){
                    btn_done.setVisibility(View.VISIBLE);
                }
            }
            else{
                selected_icon.setVisibility(View.GONE);
            }
            staff_row_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a selected row unselects it, and the button hides only when the
                    // count reaches 0. Example: two preselected rows give a count of 2, so one tap
                    // leaves 1 and the button stays visible.
                    if(staff_obj.getIs_selected()){
                        mStaffList.get(sel_pos).setIs_selected(false);
                        selected_icon.setVisibility(View.GONE);
                        selected_count--;
                        if(selected_count == 0){
                            btn_done.setVisibility(View.GONE);
                        }
                    }
                    else{
                        // Tapping an unselected row clears the flags in both lists and resets the
                        // count, then selects only this row, so the count ends at 1;
                        // notifyDataSetChanged redraws the other rows so their icons hide.
                        for(Staff stf : staff_list){
                            stf.setIs_selected(false);
                            selected_count = 0;
                        }
                        for(Staff stf : mStaffList){
                            stf.setIs_selected(false);
                            selected_count = 0;
                        }
                        mStaffList.get(sel_pos).setIs_selected(true);
                        notifyDataSetChanged();
                        selected_icon.setVisibility(View.VISIBLE);
                        selected_count++;
                        if(selected_count>0){
                            btn_done.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            try {
                if(picture_name!=null){
                    // If the app's pictures directory holds an "enc_" file for this picture name,
                    // the row loads a staff: URI that carries the name as the profile_img query
                    // parameter. Every other case, and any exception, falls back to
                    // setStaffPicture with the stored path.
                    File myDir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mContext.getString(R.string.directory_on_sd_card));
                    if (myDir.exists()) {
                        String file_path = myDir.getPath();
                        String file_separator = File.separator;
                        String full_file_path = myDir.getPath() + File.separator + "enc_" + picture_name;
                        File enc_picture_file = new File(full_file_path);
                        if (enc_picture_file.exists()) {
                            Uri enc_img_uri = null;
                            final Uri.Builder enc_img_uri_builder = new Uri.Builder();
                            enc_img_uri = enc_img_uri_builder.scheme("staff")
                                    .appendQueryParameter("profile_img", picture_name).build();
                            Target target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // Removes the entry only if it is still this target, because a
                                    // later getView for the same Staff may have replaced it.
                                    if (pic_targets.get(staff_obj) == this) {
                                        pic_targets.remove(staff_obj);
                                    }
                                    staff_obj.setStaff_prof_pic_unencoded(bitmap);
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                    if (pic_targets.get(staff_obj) == this) {
                                        pic_targets.remove(staff_obj);
                                    }
                                    // On failure the row shows the stored-path picture instead,
                                    // which also clears any cached bitmap.
                                    setStaffPicture(prof_pic,staff_obj);
                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {}
                            };
                            pic_targets.put(staff_obj, target);
                            // The same URI is loaded twice: once for display in the row and once
                            // into the target, whose callback stores the bitmap on the Staff
                            // object.
                            Picasso.get().load(enc_img_uri)
                                    .placeholder(R.drawable.default_image)
                                    .resize(200, 200)
                                    .into(prof_pic);
                            Picasso.get().load(enc_img_uri)
                                    .placeholder(R.drawable.default_image)
                                    .resize(200, 200)
                                    .into(target);
                        }
                        else {
                            setStaffPicture(prof_pic,staff_obj);
                        }
                    }
                    else{
                        setStaffPicture(prof_pic,staff_obj);
                    }
                }
                else {
                    setStaffPicture(prof_pic,staff_obj);
                }
            }catch (Exception ex){
                // The error is logged at debug level, and the row still gets a picture from the
                // stored path.
                Log.d(this.getClass().getSimpleName(), ex.getMessage(), ex);
                setStaffPicture(prof_pic,staff_obj);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one. It always
            // searches staff_list, not the list currently shown.
            if (mFilter == null)
                mFilter = new StaffFilter();
            return mFilter;
        }

        @SuppressLint("DefaultLocale")
        private class StaffFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Runs on the Filter's worker thread and does a case-insensitive substring match
                // on the name, e.g. "ar" matches "Mark" and "ARUN". A null or empty query returns
                // staff_list itself, not a copy.
                FilterResults results = new FilterResults();

                if (query != null && query.length() != 0) {
                    // We implement here the filter logic
                    ArrayList<Staff> currentList = new ArrayList<>();
                    for (Staff s : staff_list) {

                        if (s.getStaff_name().toLowerCase().contains(query.toString().toLowerCase()))
                            currentList.add(s);
                    }
                    results.values = currentList;
                    results.count = currentList.size();
                } else {
                    results.values = staff_list;
                    results.count = staff_list.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Replacing mStaffList only changes what the adapter shows; staff_list is left as
                // it is, so clearing the query brings back every row with its selection.
                mStaffList = (ArrayList<Staff>) results.values;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Fallback loader: draws the picture from the stored path into the view and clears the bitmap
     * cached on the Staff, so that cache only ever holds bitmaps from the staff: URI.
     */
    public void setStaffPicture(ImageView prof_pic_image_view, Staff staff_mem_obj) {
        Picasso.get().load(staff_mem_obj.getStaff_prof_pic_path())
                .placeholder(R.drawable.default_image)
                .resize(200, 200)
                .into(prof_pic_image_view);
        staff_mem_obj.setStaff_prof_pic_unencoded(null);
    }

    /**
     * Holder for one staff row; the name is set only by the constructor, which has no matching
     * setter, and is_selected starts false.
     */
    public class Staff{
        String staff_name = null;
        String staff_prof_pic = null;
        String staff_prof_pic_path = null;
        Bitmap staff_prof_pic_unencoded;
        String staff_role = null;
        String staff_mob_no = null;
        String staff_user_id = null;
        String staff_id_card_num = null;
        String staff_type = null;
        Boolean is_selected = false;

        public Staff(String name){
            staff_name = name;
        }

        public String getStaff_prof_pic_path() {
            return staff_prof_pic_path;
        }

        public void setStaff_prof_pic_path(String staff_prof_pic_path) {
            this.staff_prof_pic_path = staff_prof_pic_path;
        }

        public Boolean getIs_selected() {
            return is_selected;
        }

        public void setIs_selected(Boolean is_selected) {
            this.is_selected = is_selected;
        }

        public String getStaff_name() {
            return staff_name;
        }

        public String getStaff_prof_pic() {
            return staff_prof_pic;
        }

        public void setStaff_prof_pic(String staff_prof_pic) {
            this.staff_prof_pic = staff_prof_pic;
        }

        public String getStaff_role() {
            return staff_role;
        }

        public void setStaff_role(String staff_role) {
            this.staff_role = staff_role;
        }

        public String getStaff_mob_no() {
            return staff_mob_no;
        }

        public void setStaff_mob_no(String staff_mob_no) {
            this.staff_mob_no = staff_mob_no;
        }

        public String getStaff_user_id() {
            return staff_user_id;
        }

        public void setStaff_user_id(String staff_user_id) {
            this.staff_user_id = staff_user_id;
        }

        public Bitmap getStaff_prof_pic_unencoded() {
            return staff_prof_pic_unencoded;
        }

        public void setStaff_prof_pic_unencoded(Bitmap staff_prof_pic_unencoded) {
            this.staff_prof_pic_unencoded = staff_prof_pic_unencoded;
        }

        public String getStaff_id_card_num() {
            return staff_id_card_num;
        }

        public void setStaff_id_card_num(String staff_id_card_num) {
            this.staff_id_card_num = staff_id_card_num;
        }

        public String getStaff_type() {
            return staff_type;
        }

        public void setStaff_type(String staff_type) {
            this.staff_type = staff_type;
        }
    }

}
