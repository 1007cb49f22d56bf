/*
 * Lists every security PIN returned by ACCredentialDatasource in a vertical RecyclerView, each row
 * carrying two image buttons. One button opens VisitorsByPinList and the other MessageByPinList,
 * both given the row's PIN as the "ref_pin" extra. The PIN list is read once in onCreate and
 * handed to PinsAdapter by reference, and the toolbar's up arrow closes the screen.
 */
package com.cymevo.visitor.directory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.visitor.R;
import com.cymevo.visitor.auth.ACCredentialDatasource;
import com.cymevo.visitor.message.MessageByPinList;

import java.util.ArrayList;

public class SecurityPinList extends AppCompatActivity
{

    ArrayList<String> pinList;
    RecyclerView recyclerView;
    PinsAdapter mPinsAdapter;
    /**
     * This activity, used as the context for the data source and the layout manager.
     */
    Activity mContext;

    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_pin_list_layout);
        mContext = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.pin_entries_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces the default up indicator with a white back arrow.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        recyclerView = findViewById(R.id.pins_list);

        // Read once on the main thread when the activity is created; returning to the screen does
        // not reload it.
        pinList = ACCredentialDatasource.getInstanceDataSource(mContext).getAllSecurityPins();
        mPinsAdapter = new PinsAdapter(pinList);
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        // Vertical is LinearLayoutManager's default, set here explicitly.
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(mPinsAdapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        // Only the toolbar's up arrow is handled; other items return false.
        if(id != android.R.id.home)
        {
            // It is a different menu item, not handled here.
            return false;
        }
        else
        {
            // Close this activity.
            finish();
            return true;
        }
    }

    private class PinsAdapter extends RecyclerView.Adapter<PinsAdapter.MyViewHolder>
    {
        ArrayList<String> mPinList;

        public PinsAdapter(ArrayList<String> mPinList)
        {
            this.mPinList = mPinList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pin_entries_row, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position)
        {
            // Both listeners below capture the position given at bind time and read the PIN at
            // that index when tapped.
            holder.pin_num_txt.setText(mPinList.get(position));
            holder.btn_visitor_pin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(SecurityPinList.this, VisitorsByPinList.class);
                    // Both target screens receive the PIN under the same "ref_pin" key.
                    intent.putExtra("ref_pin",mPinList.get(position));
                    startActivity(intent);
                }
            });

            holder.btn_message_pin.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(SecurityPinList.this, MessageByPinList.class);
                    intent.putExtra("ref_pin",mPinList.get(position));
                    startActivity(intent);
                }
            });


        }

        @Override
        public int getItemCount()
        {
            // One row per PIN; an empty list shows no rows.
            return mPinList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder
        {

            TextView pin_num_txt;
            ImageView btn_visitor_pin;
            ImageView btn_message_pin;
            public MyViewHolder(@NonNull View itemView)
            {
                super(itemView);
                pin_num_txt = itemView.findViewById(R.id.pin_txt);
                btn_visitor_pin = itemView.findViewById(R.id.btn_visitor_pin);
                btn_message_pin = itemView.findViewById(R.id.btn_message_pin);
            }
        }
    }
}
