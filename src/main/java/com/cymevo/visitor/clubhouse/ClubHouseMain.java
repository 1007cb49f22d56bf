package com.cymevo.visitor.clubhouse;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cymevo.visitor.R;

/**
 * Entry and exit screen of one facility, opened from a ClubHouse row with the facilityName and
 * encFacilityId extras. It hosts ClubHouseMemberFrag, which reads encFacilityId from here.
 */
public class ClubHouseMain extends AppCompatActivity {

    String facilityName;
    /**
     * Read by ClubHouseMemberFrag in its onCreate and passed on to SelectUnit.
     */
    String encFacilityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, because a fragment restored by it already
        // reads encFacilityId.
        facilityName = getIntent().getStringExtra("facilityName");
        encFacilityId = getIntent().getStringExtra("encFacilityId");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_house_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.club_house);
        getSupportActionBar().setSubtitle(facilityName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.club_house_container, new ClubHouseMemberFrag())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
