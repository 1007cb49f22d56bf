/*
 * Lets the user pick residential units block by block and returns the choice to the host activity.
 * onCreate loads blocks, then units, from local data sources. Each unit is named after its block
 * and pre-marked if its id is in a prior selection passed in the arguments. A grid shows blocks
 * with a count badge; tapping one opens a dialog grid of that block's units with a text search.
 * Tapping a unit first checks that member records exist and that the unit has a resident, then
 * toggles it in the shared selection lists and block counts. The done button returns a map of unit
 * id to labelled name and finishes the activity.
 */
package com.cymevo.visitor.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.ACRUMemberDataSource;
import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.AcNotification;
import com.cymevo.visitor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

public class ResidentFrag extends Fragment {
    GridView blocks_view,mGridView;
    BlockAdapter blockAdapter;
    /**
     * Shared by reference with every BlockAdapter built in onStart, so count changes made here
     * show on the next notifyDataSetChanged.
     */
    ArrayList<ResidentialBlock> blocks;
    /**
     * Every unit of every block, loaded once in onCreate; dialogs show subsets holding the same
     * objects, so a flag set through one is seen by all.
     */
    ArrayList<ResidentialUnit> res_units;
    /**
     * All currently selected units across blocks; this is what the done button returns.
     */
    ArrayList<ResidentialUnit> sel_res_units;
    /**
     * Units selected while the current block dialog is open; it is refilled each time a dialog
     * opens and cleared when the dialog closes.
     */
    ArrayList<ResidentialUnit> temp_sel_res_units;
    Context mContext;
    private LayoutInflater mInflater;
    /**
     * Block id to block name, filled by getBlocksFromDB and read by getUnitsFromDB to build unit
     * names, so blocks must load first.
     */
    TreeMap<String,String> blockDetails;
    Button btn_selection_done;
    Boolean is_mutiple_sel_enabled=true;
    AlertDialog alertDialogObject;
    ACBlocksDataSource blocksDbHelper;
    ACUnitsDataSource unitsDbHelper;
    /**
     * Unit ids selected earlier, read from the "prev_sel_res_units" argument; units whose id is a
     * key start selected.
     */
    HashMap<String,String> prev_sel_res_units=null;
    TableRow btn_mul_sel_row;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate in the Fragment lifecycle, so mContext is already set when
        // the data sources are fetched below.
        super.onCreate(savedInstanceState);

        blocks = new ArrayList<>();
        res_units = new ArrayList<>();
        sel_res_units = new ArrayList<>();
        temp_sel_res_units = new ArrayList<>();
        blockDetails = new TreeMap<>();
        //Getting the instances of the blocks and units data sources
        blocksDbHelper = ACBlocksDataSource.getInstanceDataSource(mContext);
        unitsDbHelper = ACUnitsDataSource.getInstanceDataSource(mContext);

        Bundle args = this.getArguments();
        if(args!=null){
            if (args.containsKey("prev_sel_res_units")){
                prev_sel_res_units = (HashMap<String, String>) args.getSerializable("prev_sel_res_units");
            }
        }

        // Order matters: getUnitsFromDB needs blockDetails for unit names and the blocks list to
        // count prior selections per block.
        getBlocksFromDB();
        getUnitsFromDB();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;

        View rootView = mInflater.inflate(R.layout.resident_frag_layout, container, false);
        blocks_view = (GridView) rootView.findViewById(R.id.blocks_view);
        btn_selection_done = (Button) rootView.findViewById(R.id.btn_selection_done);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is made on each start but wraps the same blocks list, so counts kept
        // across restarts still show.
        blockAdapter = new BlockAdapter(blocks);
        blocks_view.setAdapter(blockAdapter);
        btn_selection_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are unit ids, so the same id listed twice collapses into one entry; each
                // value is the unit name with "@resident" appended, e.g. "A-101@resident".
                HashMap <String,String> selectedUnits = new HashMap<>();
                for (int x = 0;x<sel_res_units.size();x++){
                    ResidentialUnit res_unit = sel_res_units.get(x);
                    selectedUnits.put(res_unit.getUnit_id(),res_unit.getRes_unit_name()+"@resident");
                }
                Intent i = new Intent();
                // The result carries "vis_whom" set to "resident" and the id-to-name map under
                // "sel_units", with RESULT_OK.
                i.putExtra("vis_whom","resident");
                i.putExtra("sel_units",selectedUnits);
                getActivity().setResult(Activity.RESULT_OK,i);
                getActivity().finish();
            }
        });
    }

    public class ResidentialBlock{
         String block_name;
         String block_id;
         /**
          * Count of selected units in this block, starting at 0; updateSelUnitCountOnBlocks adds
          * or subtracts, and the block tile shows it only when above zero.
          */
         Integer selec_unit_count=0;

        public String getBlock_name() {
            return block_name;
        }

        public void setBlock_name(String block_name) {
            this.block_name = block_name;
        }

        public String getBlock_id() {
            return block_id;
        }

        public void setBlock_id(String block_id) {
            this.block_id = block_id;
        }

        public Integer getSelec_unit_count() {
            return selec_unit_count;
        }

        public void setSelec_unit_count(Integer selec_unit_count) {
            this.selec_unit_count = selec_unit_count;
        }

    }
    public class ResidentialUnit implements Comparable<ResidentialUnit> {
        String block_id;
        String unit_num;
        String block_name;
        String res_unit_name;
        String unit_id;
        /**
         * Mirrors membership in sel_res_units; set through updateSelUnitStateOnUnitsData or
         * directly when restoring a prior selection.
         */
        boolean is_selected;
        String qrtn_start_date;
        String qrtn_end_date;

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

        @Override
        public int compareTo(ResidentialUnit another) {
            // Equal unit ids give 0; any other pair gives -1, whatever the order of the two units.
            if (this.unit_id.equals(another.getUnit_id())){
                return 0;
            }else {
                return -1;
            }
        }
    }


    public class BlockAdapter extends BaseAdapter {
        ArrayList<ResidentialBlock> blocks;
        public BlockAdapter(ArrayList<ResidentialBlock> blocks){
            this.blocks = blocks;

        }
        @Override
        public int getCount() {
            return blocks.size();
        }

        @Override
        public ResidentialBlock getItem(int position) {
            return blocks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call, so the count badge stays in the layout's
            // default state unless the count is positive.
            convertView = mInflater.inflate(R.layout.block_select_layout, parent, false);
            TextView blk_name = (TextView) convertView.findViewById(R.id.block_name);
            TextView sel_unit_count = (TextView) convertView.findViewById(R.id.sel_unit_count);
            CardView  root_view = (CardView) convertView.findViewById(R.id.root_view);
            final ResidentialBlock mBlock = getItem(position);
            blk_name.setText(mBlock.getBlock_name());
            if (mBlock.getSelec_unit_count()>0){
                sel_unit_count.setText(mBlock.getSelec_unit_count().toString());
                sel_unit_count.setVisibility(View.VISIBLE);
            }
            root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new dialog and replaces alertDialogObject, mGridView and
                    // btn_mul_sel_row, so unit clicks act on the most recently opened dialog.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    View view = mInflater.inflate(R.layout.select_unit_layout, null);
                    alertDialog.setView(view);

                    mGridView = (GridView) view.findViewById(R.id.units_view);
                    ImageView search_icon = (ImageView) view.findViewById(R.id.btn_search_icon);
                    ImageView back_navig = (ImageView) view.findViewById(R.id.btn_back_navig);
                    final CardView title_view = (CardView) view.findViewById(R.id.title_view);
                    final CardView unit_search_view = (CardView) view.findViewById(R.id.unit_search_view);
                    final SearchView unit_search = (SearchView) view.findViewById(R.id.search_view);
                    btn_mul_sel_row = (TableRow) view.findViewById(R.id.btn_mul_sel_row);

                    // The list holds the same unit objects as res_units, so selection flags
                    // changed in the dialog persist after it closes.
                    ArrayList<ResidentialUnit> filtered_units = getUnitsbyBlock_id(mBlock.getBlock_id());
                    final UnitAdapter adapter = new UnitAdapter(filtered_units);

                    mGridView.setAdapter(adapter);
                    // Rebuilt from flags already set, so the multi-select buttons show at once
                    // when the block has selected units.
                    temp_sel_res_units.clear();
                    for (ResidentialUnit unit: filtered_units){
                        if (unit.is_selected){
                            temp_sel_res_units.add(unit);
                        }
                    }

                    if (temp_sel_res_units!=null&&temp_sel_res_units.size()>0){
                        btn_mul_sel_row.setVisibility(View.VISIBLE);
                    }
                    search_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            title_view.setVisibility(View.GONE);
                            unit_search_view.setVisibility(View.VISIBLE);
                        }
                    });
                    back_navig.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            title_view.setVisibility(View.VISIBLE);
                            unit_search_view.setVisibility(View.GONE);
                            // An empty query makes the filter restore the block's full unit list.
                            adapter.getFilter().filter("");
                        }
                    });
                    unit_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            adapter.getFilter().filter(newText);
                            return true;
                        }
                    });
                    Button btn_mul_sel_cancel = (Button) view.findViewById(R.id.btn_mul_sel_cancel);
                    Button btn_mul_sel_done = (Button) view.findViewById(R.id.btn_mul_sel_done);
                    btn_mul_sel_done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each tap has already written its change to sel_res_units, the block
                            // counts and the unit flags, so closing here only drops the per-dialog
                            // list; the cancel button below does the same.
                            alertDialogObject.cancel();
                            temp_sel_res_units.clear();
                        }
                    });
                    btn_mul_sel_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialogObject.cancel();
                            temp_sel_res_units.clear();
                        }
                    });
                    alertDialogObject = alertDialog.create();
                    alertDialogObject.show();

                }
            });
            return convertView;
        }
    }
    public class UnitAdapter extends BaseAdapter implements Filterable {
        ArrayList<ResidentialUnit> adap_res_units;
        /**
         * Holds the same list reference as adap_res_units; the filter searches this one and
         * replaces adap_res_units with its result, so the full list survives filtering.
         */
        ArrayList<ResidentialUnit> main_cpy_res_units;
        ResUnitFilter mFilter;

        public UnitAdapter(ArrayList<ResidentialUnit> adap_res_units){
            this.adap_res_units = adap_res_units;
            main_cpy_res_units = adap_res_units;

        }
        @Override
        public int getCount() {
            return adap_res_units.size();
        }

        @Override
        public ResidentialUnit getItem(int position) {
            return adap_res_units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.unit_select_item_layout, parent, false);
            final CardView root_view = (CardView) convertView.findViewById(R.id.root_view);
            final TextView unit_name = (TextView) convertView.findViewById(R.id.unit_name);
            final RelativeLayout unit_name_root = (RelativeLayout) convertView.findViewById(R.id.unit_name_root);
            // Captured for the listener; after a filter publishes new results the grid is redrawn
            // and listeners are rebound to the new items.
            final ResidentialUnit res_unit = getItem(position);
            unit_name.setText(res_unit.getUnit_num());
            root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both lookups run on every tap; sync is checked first, and the resident check
                    // matters only when member records exist.
                    boolean residentStatus=getResidentStatus(getItem(position).getUnit_id());
                    boolean rumemberStatus=getSyncStatus();
                    if(rumemberStatus){
                        if (residentStatus){
                            //Single selection: toggle the unit and close the dialog
                            if (!is_mutiple_sel_enabled){
                                if (!res_unit.is_selected) {
                                    //close the dialog box
                                    alertDialogObject.cancel();
                                    //add item to selected units list
                                    sel_res_units.add(res_unit);
                                    //increase the selected count of its block
                                    updateSelUnitCountOnBlocks(res_unit.getBlock_id(), 1);
                                    //update selection status on original data
                                    updateSelUnitStateOnUnitsData(res_unit.getUnit_id(), 1);
                                } else {
                                    //remove item from selected units list
                                    sel_res_units.remove(res_unit);
                                    //decrease the selected count of its block
                                    updateSelUnitCountOnBlocks(res_unit.getBlock_id(), -1);
                                    //update selection status on original data
                                    updateSelUnitStateOnUnitsData(res_unit.getUnit_id(), 0);
                                    if (checkUnitIsQuaratine(res_unit.getQrtn_start_date(), res_unit.getQrtn_end_date())) {
                                        unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_color));
                                    } else {
                                        unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                                    }
                                    //close the dialog box
                                    alertDialogObject.cancel();
                                }
                            }else {
                                // Multi-selection mode: the tile is repainted in place and the
                                // dialog stays open; the unit goes into both the per-dialog and
                                // the overall list.
                                if (!res_unit.is_selected){
                                    temp_sel_res_units.add(res_unit);
                                    sel_res_units.add(res_unit);
                                    unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext,R.color.btn_selection_color));
                                    updateSelUnitCountOnBlocks(res_unit.getBlock_id(), 1);
                                    //update selection status on original data
                                    updateSelUnitStateOnUnitsData(res_unit.getUnit_id(), 1);
                                    // Shows the done and cancel row once any unit in this dialog
                                    // is selected.
                                    btn_mul_sel_row.setVisibility(View.VISIBLE);
                                }else {
                                    // already selected, so deselect it
                                    temp_sel_res_units.remove(res_unit);
                                    sel_res_units.remove(res_unit);
                                    updateSelUnitCountOnBlocks(res_unit.getBlock_id(), -1);
                                    //update selection status on original data
                                    updateSelUnitStateOnUnitsData(res_unit.getUnit_id(), 0);
                                    // A deselected unit falls back to red with white text if it is
                                    // in quarantine today, else white with the primary text color.
                                    if (checkUnitIsQuaratine(res_unit.getQrtn_start_date(), res_unit.getQrtn_end_date())) {
                                        unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_color));
                                        unit_name.setTextColor(ContextCompat.getColor(mContext,R.color.white));
                                    } else {
                                        unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                                        unit_name.setTextColor(ContextCompat.getColor(mContext,R.color.font_primary));
                                    }
                                }
                            }
                        }else{
                            AcNotification acnotify= new AcNotification();
                            // Shown when no member row of this unit has 1 in column 3.
                            acnotify.alertDialog(getString(R.string.alert_header),getString(R.string.vacant_flat),"",(Activity)mContext);
                        }
                    }else{
                        AcNotification acnotify= new AcNotification();
                        // Shown when the member table is empty.
                        acnotify.showAlert(true,getString(R.string.synchronization_msg),(Activity)mContext);
                    }
                }
            });
            // Colors at draw time: selected wins over quarantine, then quarantine red, then plain
            // white.
            if (res_unit.is_selected){
                unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext,R.color.btn_selection_color));
                unit_name.setTextColor(ContextCompat.getColor(mContext,R.color.white));
            }else{
                if (checkUnitIsQuaratine(res_unit.getQrtn_start_date(), res_unit.getQrtn_end_date())) {
                    unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red_color));
                    unit_name.setTextColor(ContextCompat.getColor(mContext,R.color.white));
                } else {
                    unit_name_root.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
                    unit_name.setTextColor(ContextCompat.getColor(mContext,R.color.font_primary));
                }
            }
            return convertView;
        }
        private boolean getSyncStatus() {
            ACRUMemberDataSource acruMemberDataSource= ACRUMemberDataSource.getInstanceDataSource(mContext);
            Cursor runitMember_res = acruMemberDataSource.getRuMember();
            // Any row at all counts as synced; the cursor is closed on both paths.
            if (runitMember_res.getCount() > 0) {
                //members synced
                runitMember_res.close();
                return true;
            } else {
                // Not synced yet
                runitMember_res.close();
                return false;
            }
        }
        /**
         * Looks through this unit's member rows and returns true on the first row whose column 3
         * is 1; with no rows, or none with 1, it returns false.
         */
        private boolean getResidentStatus(String unit_id) {
            ACRUMemberDataSource acruMemberDataSource= ACRUMemberDataSource.getInstanceDataSource(mContext);
            Boolean residentStatus=false;
                Cursor Member_res = acruMemberDataSource.getmember(unit_id);
                Member_res.moveToFirst();
            if (Member_res.getCount() > 0) {
                while (!Member_res.isAfterLast()) {
                    if (Member_res.getInt(3)==1){
                        residentStatus = true;
                        break;
                    } else {
                        residentStatus = false;
                        Member_res.moveToNext();
                    }
                }
            }
            Member_res.close();
            return residentStatus;
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null)
                mFilter = new ResUnitFilter();
            return mFilter;
        }

        public class ResUnitFilter extends Filter {

            /**
             * Runs off the UI thread; an empty or null query returns the full list, otherwise a
             * case-insensitive substring match on the unit number, so "1" matches "101" and "210".
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                //create a filter result object
                FilterResults filteredData = new FilterResults();
                ArrayList<ResidentialUnit> res_units;
                if (constraint==null|| constraint.length()==0){
                    filteredData.values = main_cpy_res_units;
                    filteredData.count = main_cpy_res_units.size();
                }else {
                    res_units = new ArrayList<>();
                    for (ResidentialUnit res_unit: main_cpy_res_units){
                        if (res_unit.getUnit_num().toLowerCase().contains(constraint.toString().toLowerCase())){
                            res_units.add(res_unit);
                        }
                    }
                    filteredData.values = res_units;
                    filteredData.count = res_units.size();
                }
                return filteredData;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; the adapter then draws from the filtered list while
                // main_cpy_res_units keeps the whole block.
                adap_res_units = (ArrayList<ResidentialUnit>) results.values;

                notifyDataSetChanged();
            }
        }
    }

    public void getBlocksFromDB(){
        ResidentialBlock block;
        ArrayList<ResidentialBlock> blocks = new ArrayList<>();

        Cursor blocks_res = blocksDbHelper.getBlocks();
        // With a null or empty cursor the existing blocks and blockDetails are left as they are.
        if (blocks_res!=null&&blocks_res.getCount()>0){

            blocks_res.moveToFirst();
            this.blocks.clear();

            while (!blocks_res.isAfterLast()){

                block = new ResidentialBlock();
                // Column 0 is the block id and column 1 the block name.
                block.setBlock_name(blocks_res.getString(1));
                block.setBlock_id(blocks_res.getString(0));
                this.blocks.add(block);
                blockDetails.put(blocks_res.getString(0),blocks_res.getString(1));
                blocks_res.moveToNext();
            }
        }
        if (blocks_res!=null) blocks_res.close();
    }
    /**
     * Reads column 0 as unit id, 1 as unit number, 2 as block id and 4 and 5 as quarantine start
     * and end, appending each unit to res_units.
     */
    public void getUnitsFromDB(){
        ResidentialUnit res_unit;
        Cursor units_res = unitsDbHelper.getUnits();
        if (units_res!=null&&units_res.getCount()>0){
            units_res.moveToFirst();

            String blk_id,unit_num,unit_id;

            while (!units_res.isAfterLast()){
                blk_id = units_res.getString(2);
                unit_id = units_res.getString(0);
                unit_num = units_res.getString(1);
                res_unit = new ResidentialUnit();
                res_unit.setUnit_id(unit_id);
                res_unit.setUnit_num(unit_num);
                res_unit.setBlock_id(blk_id);
                // Name is block name, dash, unit number, e.g. block "A" and unit "101" give
                // "A-101"; an id missing from blockDetails puts the text null before the dash.
                res_unit.setRes_unit_name(blockDetails.get(blk_id)+"-"+unit_num);
                res_unit.setQrtn_start_date(units_res.getString(4));
                res_unit.setQrtn_end_date(units_res.getString(5));

                //select from previous selection
                if (prev_sel_res_units!=null&&prev_sel_res_units.containsKey(unit_id)){
                    res_unit.setIs_selected(true);
                    // The unit itself is marked by the line above; since it joins res_units only
                    // below, this call reaches only entries loaded earlier with the same id.
                    updateSelUnitStateOnUnitsData(unit_id,1);
                    // Block counts are set up here, before onStart creates blockAdapter;
                    // updateSelUnitCountOnBlocks checks for a null adapter for this reason.
                    updateSelUnitCountOnBlocks(blk_id,1);
                    sel_res_units.add(res_unit);
                }

                res_units.add(res_unit);
                units_res.moveToNext();
            }
        }
        if (units_res!=null) units_res.close();
    }
    /**
     * Returns a new list holding the same unit objects whose block id matches, kept in load order.
     */
    public ArrayList<ResidentialUnit> getUnitsbyBlock_id(String block_id){
        ArrayList<ResidentialUnit> filtered_units = new ArrayList<>();
        for (int x=0;x<res_units.size();x++ ){
            ResidentialUnit unit = res_units.get(x);
            if (unit.getBlock_id().equals(block_id)){
                filtered_units.add(unit);
            }
        }
        return filtered_units;
    }
    /**
     * Adds cntOp to every block with a matching id, e.g. a count of 2 with -1 becomes 1; there is
     * no lower bound. It then refreshes the block grid if the adapter exists.
     */
    public void updateSelUnitCountOnBlocks(String blk_id,Integer cntOp){
        for (int x=0;x<blocks.size();x++ ){
            if (blocks.get(x).getBlock_id().equals(blk_id)){
                int selecCount = blocks.get(x).getSelec_unit_count();
                blocks.get(x).setSelec_unit_count(selecCount+cntOp);
            }
        }
        if (blockAdapter!=null)
        blockAdapter.notifyDataSetChanged();
    }
    /**
     * A state of 1 selects every unit with this id; any other value deselects them.
     */
    public void updateSelUnitStateOnUnitsData(String unit_id,Integer state){
        for (int x=0;x<res_units.size();x++ ){
            ResidentialUnit unit = res_units.get(x);
            if (unit.getUnit_id().equals(unit_id)){
                if (state==1){
                    unit.setIs_selected(true);
                }else {
                    unit.setIs_selected(false);
                }
            }
        }
    }
    /**
     * Returns true only when both dates are non-empty, parse strictly as dd/MM/yyyy and today lies
     * between them, inclusive at both ends.
     */
    public boolean checkUnitIsQuaratine(String startDateString,String endDateString){
        boolean inQuarantine = false;
        if (startDateString!=null&&startDateString.length()>0&&endDateString!=null&&endDateString.length()>0){
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            // Non-lenient parsing rejects impossible dates such as 31/02 rather than rolling them
            // over, so such a unit reads as not in quarantine.
            sdf.setLenient(false);
            Date startDate,endDate,todayDate;
            try {
                startDate = sdf.parse(startDateString);
                endDate = sdf.parse(endDateString);
                // Formatting and reparsing today drops the time of day, so a range that starts and
                // ends today still matches.
                String todayDateString = sdf.format(new Date());
                todayDate = sdf.parse(todayDateString);
                if ((todayDate.compareTo(startDate)>=0)&&(todayDate.compareTo(endDate)<=0))
                {
                    inQuarantine=true;
                }
            } catch (ParseException e) {
                // A parse failure is logged and the method returns false.
                e.printStackTrace();
            }
        }
        return inQuarantine;
    }
}
