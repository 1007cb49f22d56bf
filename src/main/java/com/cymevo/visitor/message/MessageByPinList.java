/*
 * Lists the messages sent with one security PIN and lets the user filter them by text. onCreate
 * takes the PIN from the intent and starts GetMessages, which loads the rows in the background,
 * replacing each unit id with its unit name. Back on the UI thread it either shows the empty label
 * or installs a MessageAdapter and reveals the search item. Each change in the search view goes to
 * the adapter's filter, which always matches against the full loaded list.
 */
package com.cymevo.visitor.message;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.ACUnitsDataSource;
import com.cymevo.visitor.R;

import java.util.ArrayList;

public class MessageByPinList extends AppCompatActivity {

    RecyclerView message_list_view;
    /**
     * The full loaded list; filtering reads from it but never changes it.
     */
    ArrayList<Message> messageList;
    Context mContext;
    ProgressBar progress;
    TextView no_records_label;
    /**
     * Stays null when the intent has no extras, and becomes "" when the extras lack the key.
     */
    String ref_pin;
    MessageAdapter mMessageAdapter;
    MenuItem search_menu_item;
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_pin_list_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progress = (ProgressBar) findViewById(R.id.progress);
        no_records_label = (TextView)findViewById(R.id.no_records_label);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.messages_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        Bundle bndl = getIntent().getExtras();
        if(bndl != null){
            ref_pin = bndl.getString("ref_pin", "");
        }
        mContext = this;
        message_list_view = (RecyclerView)findViewById(R.id.pins_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager)mLayoutManager).setOrientation(RecyclerView.VERTICAL);
        message_list_view.setLayoutManager(mLayoutManager);
        // Loading runs off the UI thread; the adapter is only set later, from onProgressUpdate.
        new GetMessages().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.exp_visitor_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        search_menu_item = menu.findItem(R.id.btn_search_exp_vis);
        SearchView searchView = (SearchView) search_menu_item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The list is filtered on every keystroke; submit returns false so the search view's
        // default handling still runs.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The adapter is null until loading finishes, so anything typed before that is not
                // applied.
                if(mMessageAdapter != null){
                    mMessageAdapter.getFilter().filter(s);
                }
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private class GetMessages extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on a worker thread and touches no views; it only signals "0" for no rows or "1" for
         * rows, and onProgressUpdate acts on that on the UI thread.
         */
        @Override
        protected String doInBackground(String... strings) {
            messageList = getVisitorsByPIN(ref_pin);
            if(messageList.size() == 0){
                publishProgress("0");
            }else{
                publishProgress("1");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            switch(Integer.parseInt(values[0])){
                case 0:
                    no_records_label.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    mMessageAdapter = new MessageAdapter(messageList);
                    message_list_view.setAdapter(mMessageAdapter);
                    // The options menu may not exist yet when loading ends, so the search item is
                    // shown only if it has been created.
                    if(search_menu_item != null){
                        search_menu_item.setVisible(true);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs after onProgressUpdate and hides the spinner whether or not rows were found.
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the cursor from the first row, where the data source left it, until it is past the
     * last row, looking up each unit name by ru_id. Each Message carries the unit name in place of
     * the id and empty PIN and time values, since only name and text are displayed; the cursor is
     * closed afterwards.
     */
    public ArrayList<Message> getVisitorsByPIN(String pin){
        ArrayList<Message> mList = new ArrayList<Message>();
        Cursor visitorCursor = ACMessageDataSource.getInstanceDataSource(mContext).getMessagesByPIN(pin);
        if(visitorCursor != null){
            // The count check skips the loop for an empty result.
            if(visitorCursor.getCount() > 0){
                while(!visitorCursor.isAfterLast()){
                    String unit_name = ACUnitsDataSource.getInstanceDataSource(mContext).getUnitNameById(visitorCursor.getString(0), true);
                    mList.add(new Message(unit_name, visitorCursor.getString(1), "", ""));
                    visitorCursor.moveToNext();
                }
            }
        }
        visitorCursor.close();
        return mList;
    }

    private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> implements Filterable {

        /**
         * The rows currently shown; this starts as the full list and is replaced by each filter
         * result.
         */
        ArrayList<Message> mMessageList;
        MessageFilter mFilter;

        public MessageAdapter(ArrayList<Message> mList) {
            mMessageList = mList;
        }

        @Override
        public MessageAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_visitor_layout, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return mMessageList.size();
        }

        @Override
        public void onBindViewHolder(MessageAdapter.MyViewHolder holder, int position) {
            holder.name_txt.setText(mMessageList.get(position).getRu_id());
            holder.visit_date_time_txt.setText(mMessageList.get(position).getMessage_sent());
        }

        @Override
        public Filter getFilter() {
            // One filter is reused, so a newer query supersedes a pending older one.
            if (mFilter == null)
                mFilter = new MessageFilter();
            return mFilter;
        }
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name_txt, visit_date_time_txt;
            public MyViewHolder(View view) {
                super(view);
                name_txt = (TextView) view.findViewById(R.id.name_txt);
                visit_date_time_txt = (TextView) view.findViewById(R.id.visit_date_time_txt);
            }
        }

        class MessageFilter extends Filter {
            /**
             * Runs on the filter's worker thread and does a case-insensitive substring match of
             * the query against unit name or message text. For example, "gate" becomes "GATE" and
             * keeps a row whose unit name is "Main Gate". A null or empty query returns the full
             * list.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults filterResults = new Filter.FilterResults();
                if(constraint != null && constraint.length() > 0){
                    String search = constraint.toString().toUpperCase();
                    ArrayList<Message> mFiltered_list = new ArrayList<Message>();

                    for(int i = 0; i < messageList.size(); i++){
                        // A unit that is no longer stored has no name (null) and matches on its text only.
                        if((messageList.get(i).getRu_id() != null && messageList.get(i).getRu_id().toUpperCase().contains(search)) ||
                                messageList.get(i).getMessage_sent().toUpperCase().contains(search)){
                            mFiltered_list.add(messageList.get(i));
                        }
                    }
                    filterResults.count = mFiltered_list.size();
                    filterResults.values = mFiltered_list;
                }else{
                    filterResults.count = messageList.size();
                    filterResults.values = messageList;
                }
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Runs on the UI thread and swaps in the new result, then redraws the whole list.
                mMessageList = (ArrayList<Message>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
