/*
 * Lists the residential units of one block in a four-column grid and opens the details screen for
 * the unit the user taps. onCreate reads the block id, block name and facility id from the
 * launching intent, loads the block's units from the local units data source into unitsList, and
 * binds them through UnitAdapters. The toolbar search view feeds each text change into the
 * adapter's filter, which narrows the shown units by unit number. Tapping a unit passes its
 * number, intercom and id, along with the block name and facility id, to UnitDetails and closes
 * this screen.
 */
package com.cymevo.visitor.clubhouse;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.List;

public class SelectUnit extends AppCompatActivity
{
    Activity context;
    ACUnitsDataSource unitsDbHelper;
    /**
     * Full list of units for the block; the adapter starts with this same list object, and the
     * filter keeps searching it.
     */
    List<ResidentialUnit> unitsList;
    private RecyclerView units_View;
    private Toolbar toolbar;
    private String blockName,blockId;
    /**
     * Passed through unchanged to UnitDetails when a unit is tapped.
     */
    String encFacilityId;
    UnitAdapters unitAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_unit);

        context =   this;
        toolbar =   (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_unit_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        units_View  =   (RecyclerView) findViewById(R.id.units_view);

        unitsList   =    new ArrayList<ResidentialUnit>();
        unitsDbHelper=  ACUnitsDataSource.getInstanceDataSource(context);

        blockId        =   getIntent().getStringExtra("blockId");
        blockName      =   getIntent().getStringExtra("blockName");
        encFacilityId  =   getIntent().getStringExtra("encFacilityId");

        // Loads the units before the adapter is created, so the adapter's first list already holds
        // the rows.
        getUnitsByBlockId(blockId);

        units_View.setLayoutManager(new GridLayoutManager(context,4));
        unitAdapter =    new UnitAdapters(unitsList);
        units_View.setAdapter(unitAdapter);
        unitAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager2    = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView2          = (SearchView)menu.findItem(R.id.btn_search_exp_vis).getActionView();

        searchView2.setSearchableInfo(searchManager2.getSearchableInfo(getComponentName()));
        searchView2.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Every keystroke re-filters the grid; an empty query restores the full unit list.
                unitAdapter.getFilter().filter(s);
                return false;
            }
        });
        return true;
    }

    /**
     * Reads each row of the block's cursor into unitsList, mapping column 1 to unit number, column
     * 0 to unit id, column 2 to block id and column 3 to intercom, then closes the cursor. An
     * empty cursor leaves unitsList empty.
     */
    private void getUnitsByBlockId(String blockId)
    {
        Cursor unitList =   unitsDbHelper.getUnitbyBlockId(blockId);
        Log.v("unitList ","unitList "+unitList.getCount());
        if(!(unitList==null)&& unitList.getCount()>0)
        {
            unitList.moveToFirst();
            while(!unitList.isAfterLast())
            {
                unitsList.add(new ResidentialUnit(unitList.getString(1),unitList.getString(0),unitList.getString(2),unitList.getString(3)));
                unitList.moveToNext();
            }
        }
        if (unitList != null)
            unitList.close();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, handled or not, so each menu event is reported as consumed.
        return true;
    }


    /**
     * Holds its own reference to the list it displays; publishResults swaps that reference for the
     * filtered list, while the activity's unitsList is left untouched.
     */
    private class UnitAdapters extends RecyclerView.Adapter<UnitAdapters.MyViewHolder> implements Filterable
    {
        CustomFilter mFilter;
        List<ResidentialUnit> unitsList;

        public UnitAdapters(List<ResidentialUnit> unitsList)
        {
            this.unitsList =    unitsList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view  =   LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_select_item_layout,parent,false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position)
        {
            holder.unit_name.setText(unitsList.get(position).getUnit_num());

            // Starts UnitDetails with the tapped unit's data and finishes this activity, so
            // backing out of the details screen does not return here. The handler reads unitsList
            // at click time, using the position captured at bind time.
            holder.root_view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent  intent  =   new Intent(getBaseContext(),UnitDetails.class);
                    intent.putExtra("blockName",blockName);
                    intent.putExtra("unitNum",unitsList.get(position).getUnit_num());
                    intent.putExtra("intercom",unitsList.get(position).getIntercom());
                    intent.putExtra("unitId",unitsList.get(position).getUnit_id());
                    intent.putExtra("encFacilityId",encFacilityId);
                    startActivity(intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return unitsList.size();
        }

        /**
         * Created once, on first use, and bound to the list the adapter held then, which is the
         * full unit list because no filtering has run yet. Later queries therefore search all
         * units, not the last filtered subset.
         */
        @Override
        public Filter getFilter() {
            if (mFilter == null)
            {
                mFilter = new CustomFilter(unitsList,UnitAdapters.this);
            }
            return mFilter;
        }

        private class CustomFilter extends Filter
        {
            List<ResidentialUnit> unitsList;
            SelectUnit.UnitAdapters unitAdapter;

            public CustomFilter(List<ResidentialUnit> unitsList,SelectUnit.UnitAdapters unitAdapter) {
                this.unitsList   = unitsList;
                this.unitAdapter =   unitAdapter;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results =   new FilterResults();

                if(constraint != null && constraint.length() > 0)
                {
                    ArrayList<ResidentialUnit> unitList =   new ArrayList<>();
                    for(ResidentialUnit user : unitsList)
                    {
                        if(user.getUnit_num().toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            unitList.add(user);
                        }
                    }
                    results.count   =   unitList.size();
                    results.values  =   unitList;
                }
                else
                {
                    results.count   =   unitsList.size();
                    results.values  =   unitsList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Replaces the adapter's list with the filtered result; notifyDataSetChanged here
                // resolves to the enclosing UnitAdapters, which is the same adapter.
                unitAdapter.unitsList   =   (List<ResidentialUnit>)results.values;
                notifyDataSetChanged();
            }
        }

        /**
         * Caches the unit label and the card whose click opens that unit's details.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder
        {
            TextView unit_name;
            CardView root_view;

            public MyViewHolder(View itemView)
            {
                super(itemView);
                unit_name   =   (TextView) itemView.findViewById(R.id.unit_name);
                root_view   =   (CardView)itemView.findViewById(R.id.root_view);
            }
        }
    }

    /**
     * Plain holder for one unit row; block_name and res_unit_name are not set by the constructor
     * and stay null until their setters run.
     */
    public class ResidentialUnit implements Comparable<ResidentialUnit>
    {
        String unit_num;
        String block_name,intercom;
        String unit_id;
        String block_id;
        String res_unit_name;
        boolean is_selected;

        public ResidentialUnit(String unit_num, String unit_id, String block_id,String intercom)
        {
            this.unit_num   =   unit_num;
            this.unit_id    =   unit_id;
            this.block_id   =   block_id;
            this.intercom   =   intercom;
        }

        /**
         * isIs_selected and is_selected both return the same flag, which is false until
         * setIs_selected is called.
         */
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

        @Override
        public int compareTo(ResidentialUnit o) {
            if(unit_id.equals(o.getUnit_id()))
            {
                return 0;
            }
            return -1;
        }
    }
}
