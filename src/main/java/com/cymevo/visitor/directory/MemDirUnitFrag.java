/*
 * Shows the blocks stored in the local blocks data source as a four-column grid and opens
 * MemDirSelectUnit for the tapped block. onAttach keeps the context, and onCreate reads every row
 * into the shared blocks list and the id-to-name map before any view exists. onStart then attaches
 * a fresh BlockAdapters to the same list each time the fragment starts. The adapter holds a
 * reference to the fragment's list rather than a copy, so whatever getBlocksFromDB put there is
 * what the grid shows.
 */
package com.cymevo.visitor.directory;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MemDirUnitFrag extends Fragment
{
    BlockAdapters blockAdapter;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so onCreate can use it
     * to open the data source.
     */
    Context mContext;

    private RecyclerView blocks_view;
    List<Blocks> blocks;

    ACBlocksDataSource blocksDbHelper;
    /**
     * Maps each block id to its name; keys sort as strings, and a repeated id keeps the name from
     * its last row.
     */
    TreeMap <String, String> blockDetails;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        blocks = new ArrayList<>();
        blocksDbHelper = ACBlocksDataSource.getInstanceDataSource(mContext);
        blockDetails = new TreeMap<>();
        // Loading here rather than in onStart runs the query once per fragment instance, not on
        // every return to the screen.
        getBlocksFromDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_club_house_member, container, false);
        blocks_view = rootView.findViewById(R.id.blocks_view);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Four blocks per row; the adapter is rebuilt on each start over the same list, so it
        // shows the list's current content.
        blocks_view.setLayoutManager(new GridLayoutManager(mContext,4));

        blockAdapter = new BlockAdapters(blocks);
        blocks_view.setAdapter(blockAdapter);
        blockAdapter.notifyDataSetChanged();
    }

    public void getBlocksFromDB()
    {
        List <Long> existing_block_ids = new ArrayList<>();
        Cursor cursor;

        // Column 0 holds the block id and column 1 its name, as read below.
        cursor = blocksDbHelper.getBlocks();

        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            // Clearing only when rows came back leaves the list as it was when the query returns
            // null or no rows.
            blocks.clear();

            while (!cursor.isAfterLast())
            {
                Blocks block = new Blocks();

                block.setBlock_name(cursor.getString(1));
                block.setBlock_id(cursor.getString(0));
                blocks.add(block);

                blockDetails.put(cursor.getString(0), cursor.getString(1));

                cursor.moveToNext();
            }

        }

        // Closed whether or not it had rows, covering the empty-result branch as well.
        if (cursor != null)
        {
            cursor.close();
        }
    }

    public class Blocks
    {
        String block_name;
        String block_id;
        /**
         * Starts at 0 for every new block.
         */
        Integer selec_unit_count = 0;

        public String getBlock_name()
        {
            return block_name;
        }

        public void setBlock_name(String block_name)
        {
            this.block_name = block_name;
        }

        public String getBlock_id()
        {
            return block_id;
        }

        public void setBlock_id(String block_id)
        {
            this.block_id = block_id;
        }

        public Integer getSelec_unit_count()
        {
            return selec_unit_count;
        }

        public void setSelec_unit_count(Integer selec_unit_count)
        {
            this.selec_unit_count = selec_unit_count;
        }
    }

    private class BlockAdapters extends RecyclerView.Adapter<BlockAdapters.MyViewHolder>
    {
        List<Blocks> blocks;

        public BlockAdapters(List<Blocks> blocks)
        {
            this.blocks = blocks;
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_select_layout, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position)
        {
            holder.block_name.setText(blocks.get(position).getBlock_name());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The listener captures the position given at bind time and passes that
                    // block's name and id as the extras "blockName" and "blockId".
                    startActivity(new Intent(getContext(), MemDirSelectUnit.class).putExtra("blockName", blocks.get(position).getBlock_name()).putExtra("blockId", blocks.get(position).getBlock_id()));
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // Reads the fragment's list directly, so the count follows whatever getBlocksFromDB
            // loaded.
            return blocks.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder
        {
            TextView block_name;
            CardView rootView;

            public MyViewHolder(@NonNull View itemView)
            {
                super(itemView);

                block_name = itemView.findViewById(R.id.block_name);
                rootView = itemView.findViewById(R.id.root_view);
            }

        }
    }
}
