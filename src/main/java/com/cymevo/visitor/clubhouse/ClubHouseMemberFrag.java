/*
 * Lists the blocks stored in the local database as a four-column grid inside ClubHouseMain.
 * onCreate reads the facility id from the host activity and loads the blocks into a list and an
 * id-to-name map. onStart then attaches an adapter over that list. Tapping a block opens
 * SelectUnit with the block's name and id and the facility id.
 */
package com.cymevo.visitor.clubhouse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ClubHouseMemberFrag extends Fragment 
{
    Context mContext;
    ACBlocksDataSource blocksDbHelper;
    List<Blocks> blocks;
    String encFacilityId;
    ClubHouseMain clubHouseMain;

    private RecyclerView blocks_view;
    BlockAdapters blockAdapter;
    TreeMap<String, String> blockDetails;

    @Override
    public void onAttach(Context context) 
    {
        super.onAttach(context);
        // mContext is set here, before onCreate, because onCreate needs it to open the blocks data
        // source.
        mContext=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        blocks=new ArrayList<>();
        blocksDbHelper=ACBlocksDataSource.getInstanceDataSource(mContext);
        blockDetails=new TreeMap<>();
        // The host must be a ClubHouseMain, or the cast throws. Its encFacilityId is read once and
        // passed on by every block click.
        clubHouseMain=(ClubHouseMain) getActivity();
        encFacilityId=clubHouseMain.encFacilityId;
        // Blocks are loaded once each time the fragment is created, before any view exists, so
        // onStart only has to attach them.
        getBlocksFromDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) 
    {
        View rootView = inflater.inflate(R.layout.fragment_club_house_member, container, false);
        blocks_view=(RecyclerView) rootView.findViewById(R.id.blocks_view);
        return rootView;
    }

    @Override
    public void onStart() 
    {
        super.onStart();
        // A new adapter over the same blocks list is created each time the fragment starts, so
        // returning to it shows the rows loaded in onCreate, four per row.
        blocks_view.setLayoutManager(new GridLayoutManager(mContext, 4));
        blockAdapter=new BlockAdapters(blocks);
        blocks_view.setAdapter(blockAdapter);
        blockAdapter.notifyDataSetChanged();
    }

    public void getBlocksFromDB() {
        ArrayList<String> blocksDetail=new ArrayList<>();

        // Column 0 holds the block id and column 1 holds its name.
        Cursor cursor = blocksDbHelper.getBlocks();

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The list is cleared only when rows exist, so a null or empty cursor leaves any
            // blocks already in it.
            blocks.clear();
            while (!cursor.isAfterLast()) {
                Blocks b = new Blocks();
                b.setBlock_name(cursor.getString(1));
                b.setBlock_id(cursor.getString(0));
                blocks.add(b);
                // The TreeMap orders ids as strings, so "10" sorts before "9". A repeated id keeps
                // only its last name in the map but adds two entries to the list.
                blockDetails.put(cursor.getString(0),cursor.getString(1));
                cursor.moveToNext();
            }
        }
        // The cursor is closed whether or not it had any rows.
        if (cursor != null) {
            cursor.close();
        }
    }

    private class BlockAdapters extends RecyclerView.Adapter<BlockAdapters.MyViewHolder>
    {
        List<Blocks> blocks;

        public BlockAdapters(List<Blocks> blocks)
        {
            this.blocks=blocks;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) 
        {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.block_select_layout, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull BlockAdapters.MyViewHolder holder, int position) 
        {
            holder.block_name.setText(blocks.get(position).getBlock_name());

            holder.rootView.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    // Opens SelectUnit for the tapped block, passing along the facility id taken
                    // from the host activity.
                    Intent intent = new Intent(getContext(), SelectUnit.class);
                    intent.putExtra("blockName", blocks.get(position).getBlock_name());
                    intent.putExtra("blockId", blocks.get(position).getBlock_id());
                    intent.putExtra("encFacilityId", encFacilityId);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return blocks.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder 
        {
            TextView block_name;
            CardView rootView;
            public MyViewHolder(@NonNull View itemView) 
            {
                super(itemView);
                block_name=(TextView) itemView.findViewById(R.id.block_name);
                rootView=(CardView) itemView.findViewById(R.id.root_view);
            }
        }
    }

    /**
     * Holds one block's id and name as read from the database. selec_unit_count starts at 0 rather
     * than null.
     */
    public class Blocks 
    {
        String block_id, block_name;
        Integer selec_unit_count = 0;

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
}
