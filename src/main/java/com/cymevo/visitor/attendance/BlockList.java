/*
 * Lists the blocks held in the local ACBlocksDataSource and saves the tapped block as sel_block_id
 * in the "Login" preferences before opening HomeScreen. The screen reuses the attendance device
 * list layout, menu and row layout. onCreate starts GetResBlockTask, which reads a cursor into the
 * shared blockList on a worker thread and reports an outcome code through publishProgress.
 * onProgressUpdate then binds BlocksAdapter, shows a no-records message, or shows a Retry
 * snackbar. The skip menu item goes to HomeScreen without saving a block.
 */
package com.cymevo.visitor.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.ACBlocksDataSource;
import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class BlockList extends AppCompatActivity {

    ListView mBlockListView;
    Activity mContext;
    TextView no_blocks_txt_view;
    /**
     * Filled by the background task and read by the adapter on the UI thread.
     */
    ArrayList<Block> blockList;
    /**
     * Points to the latest task's dialog so onDestroy can dismiss it if the activity closes while
     * loading.
     */
    ProgressDialog mProgressDialog;
    //* Private variables
    private static final String TAG = "BlockList";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendance_device_list_layout);

        blockList = new ArrayList<>();
        mBlockListView = (ListView)findViewById(R.id.attendance_device_list);
        mContext = this;
        no_blocks_txt_view = (TextView)findViewById(R.id.no_devices_txt);
        Toolbar toolBar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.select_block_label));

        GetResBlockTask getResTask = new GetResBlockTask(this.mContext);
        // Runs on the thread pool executor; Retry later uses plain execute().
        getResTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }//* onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.attend_device_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    //* AsyncTask that loads blocks of the complex from the local data source
    public class GetResBlockTask extends AsyncTask<Void, String, Void> {
        boolean onException = false;
        Bundle data;
        Context context;
        ProgressDialog dialog;
        /**
         * Set on the worker thread before publishProgress("2") and shown in the snackbar on the UI
         * thread.
         */
        String exceptionMessage;

        public GetResBlockTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(context);
            mProgressDialog = dialog;
            dialog.setTitle("");
            dialog.setMessage(context.getString(R.string.get_blocks_label));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Uses the activity's mContext instead of the task's context field; both refer to
                // this activity here.
                ACBlocksDataSource acResBlocksDataSource = ACBlocksDataSource.getInstanceDataSource(mContext);
                Cursor residentBlockcursor = acResBlocksDataSource.getBlocks();

                // A null or empty cursor skips the loop and leaves blockList as it was; the list
                // is cleared only when rows exist.
                if (residentBlockcursor != null && residentBlockcursor.getCount() > 0) {
                    residentBlockcursor.moveToFirst();
                    blockList.clear();
                    while (!residentBlockcursor.isAfterLast()) {
                        Block block = new Block();
                        // Reads by column position, so it relies on getBlocks returning the id in
                        // column 0 and the name in column 1.
                        block.setBlock_name(residentBlockcursor.getString(1));
                        block.setBlock_id(residentBlockcursor.getString(0));
                        blockList.add(block);
                        residentBlockcursor.moveToNext();
                    }
                }
                if (residentBlockcursor != null) residentBlockcursor.close();

                // Code "0" lists the blocks; code "1" carries the no-records text in values[1],
                // for example when the cursor had no rows.
                if (blockList.size() > 0) {
                    publishProgress("0");
                } else {
                    publishProgress("1", BlockList.this.getString(R.string.no_records_found_msg));
                }

            }catch (Exception e){
                // Any exception, including one from the data source or the cursor, becomes the
                // system error message with code "2".
                Log.d(TAG, e.getMessage(), e);
                exceptionMessage = context.getString(R.string.systemErrorMessage);
                publishProgress("2");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Closes the loading dialog before any outcome is shown; onPostExecute checks
            // isShowing again.
            hidedialog();
            switch (Integer.parseInt(values[0])) {
                case 0:
                    // Binds without a size check, because code "0" is published only for a
                    // non-empty list.
                    BlocksAdapter adapter = new BlocksAdapter(mContext, blockList);
                    mBlockListView.setAdapter(adapter);
                    break;
                case 1:
                    no_blocks_txt_view.setVisibility(View.VISIBLE);
                    no_blocks_txt_view.setText(values[1]);
                    mBlockListView.setVisibility(View.GONE);
                    break;
                case 2:
                    // The indefinite snackbar stays until Retry, which runs a new task instance
                    // because an AsyncTask can execute only once.
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.root_layout), exceptionMessage,
                            Snackbar.LENGTH_INDEFINITE).setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GetResBlockTask getResTask = new GetResBlockTask(mContext);
                            getResTask.execute();
                        }
                    });
                    snackbar.show();
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(dialog.isShowing()) {
                dialog.dismiss();
            }

        }

        private void hidedialog() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            onException = true;
        }
    }

    /**
     * Adapter class extends BaseAdapter
     * Custom adapter binds a list of data into a ListView
     */
    public class BlocksAdapter extends BaseAdapter {

        private Activity activity;
        private List<Block> mblockList;
        /**
         * Created on the first getView and reused for later rows.
         */
        private LayoutInflater inflater;

        public BlocksAdapter(Activity a, List<Block> d) {
            mblockList = d;
            activity = a;
        }

        @Override
        public int getCount() {
            return mblockList.size();
        }

        @Override
        public Object getItem(int position) {
            return mblockList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (inflater == null)
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row view is reused; its text and listener are replaced below for the new
            // position.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.device_list_row, parent, false);

            final Block block_obj = mblockList.get(position);

            // The row layout is the one used for devices, so its device_name view shows the block
            // name.
            TextView device_name = (TextView) convertView.findViewById(R.id.device_name);
            LinearLayout layoutRoot = (LinearLayout)convertView.findViewById(R.id.layout_root);

            device_name.setText(block_obj.getBlock_name());

            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = getSharedPreferences("Login", 0);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // apply() saves the selection asynchronously before HomeScreen is started.
                    editor.putString("sel_block_id", block_obj.getBlock_id());
                    editor.apply();

                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeScreen forward and clears the
                    // activities above it.
                    startActivity(new Intent(BlockList.this, HomeScreen.class).
                            setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                    // When AttendanceDeviceList started this screen with request code 25, it
                    // finishes on receiving this screen's result.
                    finish();
                }
            });

            return convertView;
        }

    }

    /**
     * Holds one block read from the cursor; as a non-static inner class, it keeps a reference to
     * the activity.
     */
    public class Block{
        String block_id;
        String block_name;

        public Block(){}

        public String getBlock_id() {
            return block_id;
        }

        public void setBlock_id(String block_id) {
            this.block_id = block_id;
        }

        public String getBlock_name() {
            return block_name;
        }

        public void setBlock_name(String block_name) {
            this.block_name = block_name;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){

            // Skip opens HomeScreen without writing sel_block_id, so any value already stored in
            // preferences is kept.
            case R.id.skip_item:
                startActivity(new Intent(BlockList.this, HomeScreen.class).
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                finish();
                return true;
            default:
                return false;
        }
    }
}
