/*
 * Lets the user pick one residential block from a searchable grid before an attendance action is
 * taken for a staff member. onCreate reads the staff details from the intent extras and the saved
 * block id from the "Login" preferences. It loads every block from ACBlocksDataSource into
 * blocksList and marks the saved one as selected. BlockAdapter shows the blocks and records a tap
 * in sel_block_id. BlockFilter narrows the grid as the search text changes while keeping that
 * selection. Done passes the staff details and sel_block_id to StaffList.checkAttendanceMethod.
 */
package com.cymevo.visitor.attendance;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.R;
import com.cymevo.visitor.core.StaffList;

import java.util.ArrayList;

/**
 * Extending StaffList is what makes the cast of context to StaffList in the Done handler valid.
 */
public class StaffBlockSelection extends StaffList {

    String staff_name;
    String staff_mod_num;
    String staff_user_id;
    String staff_role;
    String staff_type;
    String staff_profile_pic;
    String staff_id_card_num;
    String attd_device_id;
    Bitmap staff_profile_bitmap;
    ArrayList<ResidentialBlock> blocksList;
    ACBlocksDataSource blocksDbHelper;
    BlockAdapter blockAdapter;
    private GridView blocks_View;
    Activity context;
    private Toolbar toolbar;
    /**
     * pref_sel_block_id is the block saved in preferences; sel_block_id is the current choice,
     * which starts as the saved block when it is found and changes on each tap.
     */
    String pref_sel_block_id;
    String sel_block_id;
    SearchView searchView;
    Button btn_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff_block);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.staff_name = extras.getString("staff_name");
            this.staff_user_id = extras.getString("staff_user_id");
            this.staff_id_card_num = extras.getString("staff_id_card_num");
            this.staff_mod_num = extras.getString("staff_mob_num");
            this.staff_role = extras.getString("staff_role");
            this.staff_profile_pic = extras.getString("staff_profile_pic");
            this.staff_type = extras.getString("staff_type");
            this.attd_device_id = extras.getString("attd_device_id");
        }
        context = this;
        SharedPreferences sharedPref = getSharedPreferences(
                "Login", Context.MODE_PRIVATE);
        // Defaults to "" when no block has been saved, so a block is preselected only if its id
        // equals the stored string.
        pref_sel_block_id = sharedPref.getString("sel_block_id", "");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_block_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        blocks_View = (GridView) findViewById(R.id.blocks_view);
        btn_done = (Button) findViewById(R.id.btn_done);
        searchView = (SearchView) findViewById(R.id.search_view);


        blocksList = new ArrayList<>();
        blocksDbHelper = ACBlocksDataSource.getInstanceDataSource(context);
        // Must fill blocksList before the adapter is built, because the adapter and its filter
        // hold this same list object rather than a copy.
        getBlocksFromDB();

        blockAdapter = new BlockAdapter(blocksList);

        blocks_View.setAdapter(blockAdapter);
        int currentposition = blocks_View.getFirstVisiblePosition();
        blocks_View.setSelection(currentposition);
        blockAdapter.notifyDataSetChanged();

        searchView.setIconifiedByDefault(false);

        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.search_block_label));
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs asynchronously, and every keystroke re-filters the full list,
                // including deleting back to empty, which restores all blocks.
                blockAdapter.getFilter().filter(newText);
                return true;
            }
        });


        // sel_block_id is the saved block, the last tapped block, or null if neither exists.
        // Clearing the query afterwards restores the full grid through onQueryTextChange.
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ((StaffList) context).checkAttendanceMethod(context, staff_user_id,
                        staff_name, staff_type, 2, true, sel_block_id);

                searchView.setQuery("", false);
                searchView.setIconified(true);

            }
        });
    }

    /**
     * Column 0 is the block id and column 1 the name. The list is cleared only when the cursor has
     * rows, so an empty result leaves any earlier contents in place.
     */
    public void getBlocksFromDB() {
        Cursor cursor = blocksDbHelper.getBlocks();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            blocksList.clear();
            while (!cursor.isAfterLast()) {

                ResidentialBlock resId = new ResidentialBlock();
                resId.setBlock_name(cursor.getString(1));
                resId.setBlock_id(cursor.getString(0));
                if (cursor.getString(0).equals(pref_sel_block_id)) {
                    resId.setIs_selected(true);
                    sel_block_id = pref_sel_block_id;
                }
                blocksList.add(resId);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * blocks starts as blocksList and is swapped for the filtered list by
     * BlockFilter.publishResults. getCount and getItem always reflect the current search.
     */
    public class BlockAdapter extends BaseAdapter implements Filterable {
        ArrayList<ResidentialBlock> blocks;
        BlockFilter mFilter;

        public BlockAdapter(ArrayList<ResidentialBlock> blocks) {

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

            // convertView is not reused; each call inflates a fresh row, so the listener and
            // colours are always set from the item at this position.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.block_select_layout, parent, false);

            TextView block_name = (TextView) rowView.findViewById(R.id.block_name);
            TextView sel_unit_count_txt = (TextView) rowView.findViewById(R.id.sel_unit_count);
            RelativeLayout block_name_root = (RelativeLayout) rowView.findViewById(R.id.block_name_root);
            CardView root_view = (CardView) rowView.findViewById(R.id.root_view);


            final ResidentialBlock mBlock = getItem(position);

            block_name.setText(mBlock.getBlock_name());

            root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Enforces a single selection: only blocks in the currently shown list are
                    // updated. Hidden blocks keep their old flag until publishResults resets every
                    // shown block against sel_block_id.
                    sel_block_id = mBlock.getBlock_id();
                    for (ResidentialBlock block : blocks) {

                        if (block.getBlock_id().equals(mBlock.getBlock_id())) {
                            block.setIs_selected(true);

                        } else {
                            block.setIs_selected(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // Selected blocks get the selection colour with white text; all others get a white
            // card with the primary font colour.
            if (mBlock.is_selected) {
                root_view.setBackgroundColor(ContextCompat.getColor(context, R.color.btn_selection_color));
                block_name.setTextColor(ContextCompat.getColor(context, R.color.white));

            } else {
                root_view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                block_name.setTextColor(ContextCompat.getColor(context, R.color.font_primary));
            }

            return rowView;
        }

        @Override
        public Filter getFilter() {

            // One filter over the full blocksList is reused, so a newer query supersedes a pending
            // older one. Every query starts from all blocks, not from the previous result.
            if (mFilter == null)
                mFilter = new BlockFilter(this, blocksList);
            return mFilter;
        }

        public class BlockFilter extends Filter {

            BlockAdapter adapter;
            ArrayList<ResidentialBlock> blockList;

            public BlockFilter(BlockAdapter adapter, ArrayList<ResidentialBlock> blockList) {
                super();
                this.adapter = adapter;
                this.blockList = blockList;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (constraint == null || constraint.length() == 0) {
                    results.values = blockList;
                    results.count = blockList.size();

                } else {
                    ArrayList<ResidentialBlock> filteredBlocks = new ArrayList<>();

                    for (ResidentialBlock block : blockList) {
                        // Matching is a case-insensitive substring test, e.g. "Tower B" matches
                        // both "b" and "WER".
                        if (block.getBlock_name().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredBlocks.add(block);
                        }
                    }

                    results.values = filteredBlocks;
                    results.count = filteredBlocks.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The ResidentialBlock objects are shared between the full and filtered lists, so
                // the flags set here also hold when the search is cleared.
                adapter.blocks = (ArrayList<ResidentialBlock>) results.values;
                for (ResidentialBlock block : blocks) {

                    if (block.getBlock_id().equals(sel_block_id)) {
                        block.setIs_selected(true);

                    } else {
                        block.setIs_selected(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Plain holder for one grid cell: block id, display name and the selected flag the adapter
     * uses to colour the card.
     */
    public class ResidentialBlock {
        String block_name;
        String block_id;
        boolean is_selected;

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

        public boolean isIs_selected() {
            return is_selected;
        }

        public void setIs_selected(boolean is_selected) {
            this.is_selected = is_selected;
        }
    }

}
