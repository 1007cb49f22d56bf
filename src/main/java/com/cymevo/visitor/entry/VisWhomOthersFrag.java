/*
 * Collects a free-text person to meet under the "others" choice and returns it to the host
 * activity. On Done, a non-blank entry becomes one map entry from the typed text to that text plus
 * "@others", so "Reception" maps to "Reception@others"; blank input gives an empty map. The result
 * carries vis_whom "others" and the map under sel_others with RESULT_OK, and the activity is then
 * finished.
 */
package com.cymevo.visitor.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cymevo.visitor.R;

import java.util.HashMap;

public class VisWhomOthersFrag extends Fragment{

    Context mContext;
    Button btn_done;
    EditText to_meet_txt;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vis_whom_others_frag_layout, container, false);
        to_meet_txt = (EditText) rootView.findViewById(R.id.to_meet_txt);
        btn_done = (Button) rootView.findViewById(R.id.btn_selection_done);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();


        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> others_details = new HashMap<String, String>();
                // Trimming only decides whether the entry is blank; the untrimmed text is used as
                // both key and value, so " Desk " is stored with its spaces.
                if(to_meet_txt.getText().toString().trim().length() != 0) {
                    others_details.put(to_meet_txt.getText().toString(), to_meet_txt.getText().toString() + "@others");
                }
                Intent data = new Intent();
                data.putExtra("vis_whom", "others");
                data.putExtra("sel_others", others_details);
                getActivity().setResult(Activity.RESULT_OK,data);
                getActivity().finish();
            }
        });

    }
}
