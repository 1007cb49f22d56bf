/*
 * Shows the unit-selection layout, installs its toolbar as the action bar and then hides that bar,
 * so only the layout's own views appear.
 */
package com.cymevo.visitor.entry;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.R;

public class UnitSelection extends AppCompatActivity {

    Toolbar toolbar;
    Toolbar searchtollbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_unit_layout);
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();




    }

}
