/*
 * Lets the user reorder or remove a list of patrol stops received through the launching intent,
 * then returns the edited list as the activity result. The list arrives under the
 * "sel_checkpoints" extra, and the adapter works on that same ArrayList. Every move or removal in
 * the rows therefore changes the object that the done button later returns with RESULT_OK. Rows
 * move by tapping the up and down arrows or by long-press dragging, which ItemTouchHelper routes
 * through the callback into the adapter's onItemMove. Cancelling from the menu asks for
 * confirmation, then closes without setting a result.
 */
package com.cymevo.visitor.guardpatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.R;

import java.util.ArrayList;
import java.util.Collections;

public class ArrangeCheckpoints extends AppCompatActivity {

    RecyclerView checkpoints_listview;
    Activity mContext;
    /**
     * Shared with the adapter by reference. It stays null when the intent carries no extras, and
     * getItemCount calls size() on it.
     */
    ArrayList<PatrolStop> sel_checkpoints;
    TextView btn_arrange_checkpoints;
    /**
     * Kept as a field so the button listeners built in confirmDiscard can reach the dialog once
     * create() has assigned it.
     */
    AlertDialog confirmDelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.arrange_checkpoints_layout);
        mContext = this;
        checkpoints_listview = (RecyclerView)findViewById(R.id.checkpoints_listview);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // The cast is unchecked, so whatever the caller stored under this key must really be
            // an ArrayList of PatrolStop.
            sel_checkpoints = (ArrayList<PatrolStop>) bundle.getSerializable("sel_checkpoints");
        }

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and closes the screen
        // without a result.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.arrange_checkpoints_label);

        btn_arrange_checkpoints = (TextView)findViewById(R.id.btn_arrange_checkpoints);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        checkpoints_listview.setLayoutManager(mLayoutManager);
        CheckpointsAdapter mSiteList = new CheckpointsAdapter(sel_checkpoints);
        checkpoints_listview.setAdapter(mSiteList);

        // ItemTouchHelper passes long-press drag events to this callback, which forwards each step
        // to the same adapter, so drags and arrow taps reorder one list.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mSiteList);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(checkpoints_listview);

        btn_arrange_checkpoints.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Returns the same list instance the adapter has been changing, so the caller
                // receives the order shown on screen.
                Bundle current_bundle = new Bundle();
                current_bundle.putSerializable("sel_checkpoints", sel_checkpoints);
                Intent returnIntent = new Intent();
                returnIntent.putExtras(current_bundle);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cancel_menu, menu);
        // Returning true makes the inflated cancel menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.cancel_action:
                confirmDiscard();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        // Other ids return false so the framework can still handle them.
        return false;
    }

    /**
     * Builds a confirmation dialog from the delete-dialog layout, relabelled for discarding. "No"
     * only closes the dialog. "Discard" closes it and finishes the activity without calling
     * setResult, so the caller sees the default cancelled result.
     */
    private void confirmDiscard()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View confirmDelDialogView = inflater.inflate(R.layout.confirm_stop_delete_dialog, null);

        final TextView cancel_button = (TextView)confirmDelDialogView.findViewById(R.id.cancel_dialog);
        cancel_button.setText(R.string.no_go_back_label);
        final TextView delete_button = (TextView)confirmDelDialogView.findViewById(R.id.delete_dialog);
        delete_button.setText(getString(R.string.discard_label));
        TextView desc_txt = (TextView)confirmDelDialogView.findViewById(R.id.desc_txt);
        desc_txt.setText(R.string.route_discard_msg);
        TextView title_txt = (TextView)confirmDelDialogView.findViewById(R.id.title_txt);
        title_txt.setText(R.string.confirm_discard_title);


        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();
            }
        });

        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelDialog.cancel();
                finish();
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(confirmDelDialogView);

        confirmDelDialog = builder.create();
        // Showing a dialog on an activity that is already finishing can fail because its window is
        // going away, so the dialog is skipped then.
        if (!mContext.isFinishing()) {
            confirmDelDialog.show();
        }
    }

    /**
     * Binds the shared list to rows and performs every reorder, from both arrow taps and drag
     * steps. It keeps no copy, so edits go straight into sel_checkpoints.
     */
    public class CheckpointsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

        private ArrayList<PatrolStop> mCheckpointsList;

        public CheckpointsAdapter(ArrayList<PatrolStop> CheckpointsArrayList) {
            mCheckpointsList = CheckpointsArrayList;
        }

        @Override
        public int getItemCount() {
            return mCheckpointsList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.arrange_checkpoint_row, parent, false);
                return new CheckpointRow(itemView);
        }

        //This method is called to display the details of the checkpoints.
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            PatrolStop patrol_point = mCheckpointsList.get(position);
            CheckpointRow mCheckpointRow = (CheckpointRow)holder;
            mCheckpointRow.checkpoint_name.setText(patrol_point.getPatrol_stop_point_name());

            // The first row hides its up arrow and the last row hides its down arrow, so a tap can
            // never move an item past either end; a single-row list hides both. INVISIBLE still
            // keeps the arrow's space in the row layout.
            if (position == 0) {
                mCheckpointRow.move_cp_up.setVisibility(View.INVISIBLE);
            } else {
                mCheckpointRow.move_cp_up.setVisibility(View.VISIBLE);
            }

            if (position == mCheckpointsList.size() -1) {
                mCheckpointRow.move_cp_down.setVisibility(View.INVISIBLE);
            } else {
                mCheckpointRow.move_cp_down.setVisibility(View.VISIBLE);
            }

            mCheckpointRow.move_cp_up.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The listeners capture the bound position, so each tap ends with
                    // notifyDataSetChanged; rebinding every row refreshes those positions and the
                    // arrow visibility. For example, in [A,B,C] tapping up on C (position 2) calls
                    // onItemMove(1, 2), which swaps indices 1 and 2 to give [A,C,B].
                    onItemMove(position-1, position);
                    notifyDataSetChanged();
                }
            });

            mCheckpointRow.move_cp_down.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onItemMove(position, position+1);
                    notifyDataSetChanged();
                }
            });

            mCheckpointRow.remove_cp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Removal shifts every later item down by one, and the full rebind gives their
                    // listeners the new positions.
                    mCheckpointsList.remove(position);//Remove from the mCheckpointsList list
                    notifyDataSetChanged();
                }
            });
        }


        /**
         * Moves one item by swapping it with each neighbour in turn, which keeps the relative
         * order of the others. Moving from 0 to 3 in [A,B,C,D] swaps (0,1), (1,2), (2,3) and gives
         * [B,C,D,A]. Moving from 3 to 0 swaps (3,2), (2,1), (1,0) and gives [D,A,B,C]. Equal
         * positions run no swaps. notifyItemMoved animates only that one row.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mCheckpointsList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mCheckpointsList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }


        /**
         * Looks up the row's views once so binding only sets text, visibility and listeners.
         */
        public class CheckpointRow extends RecyclerView.ViewHolder {

            TextView checkpoint_name;
            ImageView move_cp_up;
            ImageView move_cp_down;
            ImageView remove_cp;


            public CheckpointRow(View mRow) {

                super(mRow);
                checkpoint_name = (TextView)mRow.findViewById(R.id.patrol_point_name_txt);
                move_cp_up = (ImageView)mRow.findViewById(R.id.move_cp_up);
                move_cp_down = (ImageView)mRow.findViewById(R.id.move_cp_down);
                remove_cp = (ImageView)mRow.findViewById(R.id.remove_cp);
            }

        }

    }

    /**
     * Lets the touch callback move items without depending on the concrete adapter class.
     */
    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);
    }

    /**
     * Turns long-press drags into list moves, vertically only, with swiping disabled.
     */
    public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

        private final ItemTouchHelperAdapter mAdapter;

        public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drags go up or down only. A swipe flag of 0, together with isItemViewSwipeEnabled
            // returning false, means ItemTouchHelper never starts a swipe.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

            // Called each time a dragged row passes a neighbour, so a long drag arrives as several
            // one-step moves. Returning true tells ItemTouchHelper the move was applied.
            mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Re-bind every row once a drag ends so positions and arrows match the new order.
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder source, int direction) {
        }
    }
}
