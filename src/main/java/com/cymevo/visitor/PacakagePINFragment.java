/*
 * Shows a bottom-sheet PIN dialog for a package and checks the typed code against the verification
 * code passed in when it was created. On a match it dismisses itself and calls validatePackagePIN
 * on the host activity, so that activity must implement ValidatePackagePINInterface. Arguments go
 * into a Bundle at construction and are read back in onCreate; views are bound in onCreateView and
 * listeners attached in onStart.
 */
package com.cymevo.visitor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cymevo.visitor.customviews.PinEntryEditText;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PacakagePINFragment extends BottomSheetDialogFragment {

    Button btn_submit;
    TextView package_help_txt,invalid_otp_label;
    PinEntryEditText package_pin_entry;

    String package_id,approved_by;
    Long verf_code;

    public static PacakagePINFragment newInstance(String package_id, String approved_by, Long verf_code) {
        return new PacakagePINFragment(package_id, approved_by, verf_code);
    }

    public PacakagePINFragment() {
    }

    /**
     * Values go through setArguments so they survive recreation via the no-arg constructor, which
     * the framework uses when restoring the fragment.
     */
    public PacakagePINFragment(String package_id, String approved_by, Long verf_code) {
        Bundle args = new Bundle();
        args.putString("package_id", package_id);
        args.putString("approved_by", approved_by);
        args.putLong("verf_code", verf_code);
        setArguments(args);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the three arguments stored by the three-argument constructor.
        this.package_id = getArguments().getString("package_id");
        this.approved_by = getArguments().getString("approved_by");
        this.verf_code = getArguments().getLong("verf_code");
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_package_pin_layout, container, false);

        invalid_otp_label = view.findViewById(R.id.invalid_otp_label);
        package_help_txt = view.findViewById(R.id.package_help_txt);
        // The help text is formatted with the approver name.
        package_help_txt.setText(getString(R.string.package_help_label,approved_by));
        package_pin_entry = view.findViewById(R.id.package_pin_entry);
        package_pin_entry.setHighlightColor(getResources().getColor(R.color.material_light_blue));
        btn_submit = view.findViewById(R.id.btn_submit);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any edit to the PIN hides the invalid-code label, so the error clears as soon as the
        // user retypes.
        package_pin_entry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(invalid_otp_label.getVisibility() == View.VISIBLE){
                    invalid_otp_label.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (package_pin_entry.getText().toString().length() > 0){
                    // Only six-character input is parsed, then compared numerically, e.g. "012345"
                    // parses to 12345 and matches a verf_code of 12345; "12345" shows the invalid
                    // label without parsing.
                    if(package_pin_entry.getText().toString().length() == 6 && Long.parseLong(package_pin_entry.getText().toString()) == verf_code){
                        // The cast needs the host activity to implement
                        // ValidatePackagePINInterface, otherwise it throws ClassCastException.
                        dismiss();
                        ((ValidatePackagePINInterface) getActivity()).validatePackagePIN(package_id,approved_by);
                    } else {
                        invalid_otp_label.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Empty input gets a toast rather than the invalid-code label.
                    Toast.makeText(getContext(),
                            getString(R.string.package_otp_validation_msg),Toast.LENGTH_SHORT).show();
                }



            }
        });



    }



}
