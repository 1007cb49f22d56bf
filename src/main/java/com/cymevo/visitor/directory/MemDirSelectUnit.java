/*
 * Shows the residential units of one block as a four-column grid, where a cell turns red while
 * today falls within that unit's quarantine dates, and lets the user narrow the grid from a
 * toolbar search box. onCreate reads the block id from the launching intent, loads the matching
 * rows into unitsList, and gives that same list to UnitAdapters. Each change to the search text
 * runs the adapter's filter, which swaps the adapter's list for the matching subset and redraws
 * it. Tapping a cell opens MemDirUnitDetail with the unit's id under "ru_id".
 */
package com.cymevo.visitor.directory;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MemDirSelectUnit extends AppCompatActivity {

    private RecyclerView units_View;
    /**
     * Filled once by getUnitsByBlockId and never changed afterwards. The adapter and its filter
     * both start from this same list object, so every search can go back to the full set of units.
     */
    List<ResidentialUnit> unitsList;
    UnitAdapters unitAdapter;
    ACUnitsDataSource unitsDbHelper;
    private Toolbar toolbar;
    private String blockId, blockName;
    Activity context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_unit);
        context = this;
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_unit_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        units_View = (RecyclerView)findViewById(R.id.units_view);
        unitsList = new ArrayList<>();
        unitsDbHelper = ACUnitsDataSource.getInstanceDataSource(context);
        // The launching intent must carry extras with "blockId". getExtras returns null when an
        // intent has no extras, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        blockId = extras.getString("blockId");
        blockName = extras.getString("blockName");
        // Rows are read synchronously on the main thread before the adapter is created, so the
        // adapter's first layout already contains them.
        getUnitsByBlockId(blockId);
        // Four cells per row. Units fill the grid left to right in the order the cursor returned
        // them.
        units_View.setLayoutManager(new GridLayoutManager(context,4));
        unitAdapter = new UnitAdapters(unitsList);
        units_View.setAdapter(unitAdapter);
        unitAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.btn_search_exp_vis).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Only text changes are handled. Submitting returns false, so the SearchView falls back to
        // its default submit behaviour using the searchable info set above.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke. Clearing the box sends an empty string, which the
                // filter treats as "show all units".
                unitAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }

    /**
     * Fetch list of units of a block
     */
    private void getUnitsByBlockId(String block_id){
        // The column order follows the constructor call below: 0 is the unit id, 1 the unit
        // number, 2 the block id, 3 the intercom, 4 the quarantine start and 5 the quarantine end.
        Cursor cur = unitsDbHelper.getUnitbyBlockId(block_id);
        // A null or empty cursor leaves unitsList empty, and the grid then shows nothing.
        if (null != cur && cur.getCount() > 0) {
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                ResidentialUnit resUnits = new ResidentialUnit(cur.getString(1),cur.getString(0),
                        cur.getString(2),cur.getString(3));
                resUnits.setQrtn_start_date(cur.getString(4));
                resUnits.setQrtn_end_date(cur.getString(5));
                unitsList.add(resUnits);
            }
        }
        // The cursor is closed whether or not it held any rows.
        if (null != cur) {
            cur.close();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow has an action, which is to close this screen. True is
        // returned for every item, so every selection counts as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }
    /**
     * Bean class for Residential Unit
     */
    public class ResidentialUnit implements Comparable<ResidentialUnit>{
        /**
         * The parameter order (number, id, block, intercom) differs from the cursor's column order
         * (id, number, block, intercom). Callers must map the columns explicitly.
         */
        public ResidentialUnit(String unit_num, String unit_id,String block_id,String intercom){
            this.unit_num = unit_num;
            this.unit_id = unit_id;
            this.block_id = block_id;
            this.intercom = intercom;
        }

        String unit_num,block_id,unit_id,res_unit_name,qrtn_start_date,qrtn_end_date,intercom;
        String block_name;
        boolean is_selected;

        public boolean isIs_selected() {
            return is_selected;
        }

        public String getIntercom() {
            return intercom;
        }

        public void setIntercom(String intercom) {
            this.intercom = intercom;
        }

        public boolean is_selected() {
            return is_selected;
        }

        public void setIs_selected(boolean is_selected) {
            this.is_selected = is_selected;
        }

        public String getBlock_name() {
            return block_name;
        }

        public void setBlock_name(String block_name) {
            this.block_name = block_name;
        }

        public String getUnit_num() {
            return unit_num;
        }

        public void setUnit_num(String unit_num) {
            this.unit_num = unit_num;
        }

        public String getBlock_id() {
            return block_id;
        }

        public void setBlock_id(String block_id) {
            this.block_id = block_id;
        }

        public String getUnit_id() {
            return unit_id;
        }

        public void setUnit_id(String unit_id) {
            this.unit_id = unit_id;
        }

        public String getRes_unit_name() {
            return res_unit_name;
        }

        public void setRes_unit_name(String res_unit_name) {
            this.res_unit_name = res_unit_name;
        }

        public String getQrtn_start_date() {
            return qrtn_start_date;
        }

        public void setQrtn_start_date(String qrtn_start_date) {
            this.qrtn_start_date = qrtn_start_date;
        }

        public String getQrtn_end_date() {
            return qrtn_end_date;
        }

        public void setQrtn_end_date(String qrtn_end_date) {
            this.qrtn_end_date = qrtn_end_date;
        }

        /**
         * Two units compare equal only when their unit_id strings match. Any other pair gives -1
         * in both directions, so the result defines no ordering for sorting.
         */
        @Override
        public int compareTo(ResidentialUnit o) {
            if (unit_id.equals(o.getUnit_id())){
                return 0;
            }
            return -1;
        }
    }
    /*
    Adapter for Residential Unit recycler view
     */
    private class UnitAdapters extends RecyclerView.Adapter<UnitAdapters.MyViewHolder> implements Filterable {

        /**
         * Starts as the activity's full list. publishResults later replaces this reference with
         * each filter result, and getItemCount and onBindViewHolder read whichever list it
         * currently points to.
         */
        List<ResidentialUnit> unitsList;
        CustomFilter mFilter;

        public UnitAdapters(List<ResidentialUnit> listdata) {
            this.unitsList = listdata;
        }
        @Override
        public UnitAdapters.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listItem= LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_select_item_layout, parent, false);
            return new MyViewHolder(listItem);
        }

        @Override
        public void onBindViewHolder(final UnitAdapters.MyViewHolder holder, final int position) {
            // Cells show only the unit number. The id used for navigation stays hidden in the list
            // entry.
            holder.unit_name.setText(unitsList.get(position).getUnit_num());
            holder.root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), MemDirUnitDetail.class);
                    // The position is fixed at bind time, but the list is read at click time. This
                    // picks the unit at that position in whichever list the adapter holds when the
                    // cell is tapped.
                    intent.putExtra("ru_id",unitsList.get(position).getUnit_id());
                    startActivity(intent);
                }
            });
            // Both branches set both colours because holders are recycled. Without the else
            // branch, a cell reused from a quarantined unit would stay red.
            if (checkUnitIsQuaratine(unitsList.get(position).getQrtn_start_date(),unitsList.get(position).getQrtn_end_date())){
                holder.unit_name_root.setBackgroundColor(ContextCompat.getColor(context,R.color.red_color));
                holder.unit_name.setTextColor(ContextCompat.getColor(context,R.color.white));
            }else {
                holder.unit_name_root.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
                holder.unit_name.setTextColor(ContextCompat.getColor(context,R.color.font_primary));
            }

        }


        @Override
        public int getItemCount() {
            return unitsList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView unit_name;
            RelativeLayout unit_name_root;
            CardView root_view;
            public MyViewHolder(View itemView) {
                super(itemView);
                this.unit_name = (TextView) itemView.findViewById(R.id.unit_name);
                this.root_view = (CardView) itemView.findViewById(R.id.root_view);
                this.unit_name_root = (RelativeLayout) itemView.findViewById(R.id.unit_name_root);
            }
        }

        /**
         * Created lazily and then cached. The first call comes from onQueryTextChange before any
         * filtering has run, so the filter captures the full list rather than a filtered subset.
         */
        @Override
        public Filter getFilter() {
            if(mFilter==null) {
                mFilter=new CustomFilter(unitsList,UnitAdapters.this);
            }

            return mFilter;
        }

        // True when today lies between the quarantine start and end dates, both inclusive
        public boolean checkUnitIsQuaratine(String sDate,String eDate){
            boolean isQuarantine = false;
            try {
                // A null or empty start or end date means not quarantined, and no parsing is
                // attempted.
                if (null != sDate && sDate.length() > 0 && null != eDate && eDate.length() > 0) {

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    // Strict parsing rejects impossible values, such as day 31 in month 02, with a
                    // ParseException instead of rolling them into the next month.
                    sdf.setLenient(false);
                    Date start_date = sdf.parse(sDate);
                    Date end_date = sdf.parse(eDate);
                    // Today is formatted and then parsed back, which drops its time of day to
                    // midnight, the same as the parsed bounds. Without this step, a unit whose end
                    // date is today would compare after its end and would not turn red.
                    String formated = sdf.format(new Date());
                    Date formatedDate = sdf.parse(formated);
                    int compareToStart = formatedDate.compareTo(start_date);
                    int compareToEnd = formatedDate.compareTo(end_date);
                    // Both bounds are inclusive. For example, a unit whose start date and end date
                    // are both today gives compareToStart 0 and compareToEnd 0, so it counts as
                    // quarantined.
                    if (compareToStart >= 0 && compareToEnd <= 0){
                        isQuarantine = true;
                    }
                }
            }catch (ParseException e){
                // Any badly formed date leaves the result false, so the unit is drawn white.
                e.printStackTrace();
            }

            return isQuarantine;
        }
        //Custom Filter Class
        private class CustomFilter extends Filter
        {
            /**
             * The full list, kept so that each query filters all units and not the previous
             * query's result.
             */
            List<ResidentialUnit> unitsList;
            UnitAdapters unitAdapter;

            public CustomFilter(List<ResidentialUnit> unitsList, UnitAdapters unitAdapter) {
                this.unitsList=unitsList;
                this.unitAdapter=unitAdapter;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results=new FilterResults();
                // A null or empty query returns the original list object itself, which restores
                // every unit.
                if(constraint != null && constraint.length()>0)
                {
                    //LOOP THROUGH AND COMPARE EACH ITEM
                    List<ResidentialUnit> foundVisitors=new ArrayList<>();
                    for(ResidentialUnit user:unitsList)
                    {
                        // Case-insensitive substring match on the unit number only. For example,
                        // the query "a1" matches both "A12" and "B-A1".
                        if(user.getUnit_num().toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            foundVisitors.add(user);
                        }
                    }
                    results.count=foundVisitors.size();
                    results.values=foundVisitors;
                }else {
                    results.count = unitsList.size();
                    results.values=unitsList;
                }
                return results;
            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                //REFRESH
                unitAdapter.unitsList = (List<ResidentialUnit>) results.values;
                // The adapter's list was just swapped to the filtered result above. This redraws
                // the enclosing adapter, which is the same instance the filter holds as
                // unitAdapter.
                notifyDataSetChanged();
            }
        }
    }
}
