/*
 * Reads a vehicle number or sticker number from a text field and, when it is non-empty after
 * trimming, opens MemDirVehList with it; otherwise a validation toast appears. Each submit tap is
 * also logged as a user action through SaveFirebaseAnalytics.
 */
package com.cymevo.visitor.directory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cymevo.visitor.R;
import com.cymevo.visitor.SaveFirebaseAnalytics;

public class MemDirVehSearchFrag extends Fragment
{
    Context mContext;

    EditText veh_search_reg_txt;
    Button btn_submit;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the click listener, which uses it to log, start the activity and show the
        // toast.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.mem_dir_veh_search_frag_layout, container, false);
        veh_search_reg_txt = view.findViewById(R.id.veh_search_reg_txt);
        btn_submit = view.findViewById(R.id.btn_submit);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set in onStart, after onCreateView has bound the button, and set again on each start,
        // replacing the earlier listener.
        btn_submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save UI click of Firebase Analytics.
                SaveFirebaseAnalytics.setUserAction("MemDirVehSearch", "SearchMemVehSubmitBtn", mContext);

                // Trimming makes input of only spaces count as empty, e.g. "  " gives length 0 and
                // shows the toast.
                String veh_search_str = veh_search_reg_txt.getText().toString().trim();

                if(veh_search_str.length() != 0)
                {
                    // Search string is having text.
                    mContext.startActivity(new Intent(mContext, MemDirVehList.class).putExtra("veh_search_str", veh_search_str));
                }
                else
                {
                    // Search string is empty.
                    Toast.makeText(mContext, mContext.getString(R.string.veh_num_or_sticker_num_valid_msg), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
