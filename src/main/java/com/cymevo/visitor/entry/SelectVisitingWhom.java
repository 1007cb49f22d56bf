/*
 * Lets the user pick whom a visitor is visiting, as pager pages under a tab strip. onCreate reads
 * any earlier selections and the add-staff flag from the intent extras, then adds either one
 * Resident tab or Resident, Staff and Others tabs. TabPagerAdapter builds one fragment per tab and
 * passes the stored selections to it as arguments, so the fields must be set before the adapter is
 * created. Paired listeners keep the selected tab and the visible page in step.
 */
package com.cymevo.visitor.entry;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cymevo.visitor.R;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

/**
 * This class displays the screen which lists residents, staff and others as three
 * separate tabs.
 */
public class SelectVisitingWhom extends AppCompatActivity {

    /**
     * Earlier resident unit selections from the "prev_sel_res_units" extra, handed on to
     * ResidentFrag; null when the extra is absent.
     */
    HashMap<String,String> prev_sel_units = null;
    HashMap<String,String> prev_sel_staff = null;
    /**
     * Set by the mere presence of the "from_add_staff_page" key; its value is never read. It
     * decides both the tabs built and the fragments the adapter returns.
     */
    Boolean from_add_staff = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The extra must hold a serialized HashMap of strings, or the unchecked cast fails here.
        if (extras != null && extras.containsKey("prev_sel_res_units")) {
            prev_sel_units = (HashMap<String, String>) extras.getSerializable("prev_sel_res_units");
        }
        if (extras != null && extras.containsKey("prev_sel_staff")) {
            prev_sel_staff = (HashMap<String, String>) extras.getSerializable("prev_sel_staff");
        }

        if (extras != null && extras.containsKey("from_add_staff_page")) {
            from_add_staff = true;
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.select_visitor_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_frame);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.white));
        // Unselected tab labels are light gray and the selected one is white, matching the white
        // indicator.
        tabLayout.setTabTextColors(ContextCompat.getColor(this,R.color.light_gray_bg_color),
                ContextCompat.getColor(this,R.color.white));

        // In add-staff mode one tab is added and the strip is hidden, so the adapter gets a count
        // of 1 and only the resident page can be shown.
        if (from_add_staff) {
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.resident_label)));
            tabLayout.setVisibility(View.GONE);
            getSupportActionBar().setTitle(R.string.select_block_unit);
        } else {
            getSupportActionBar().setTitle(R.string.select_label);
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.resident_label)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.staff_label)));
            tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.others_label)));
        }

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count is taken from the tabs just added (1 or 3), so page positions line up
        // with tab positions.
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping the pager selects the matching tab; the listener below does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen; any other item is left unhandled by returning
        // false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * An inner class, so getItem reads the activity's add-staff flag and stored selections when
     * each fragment is created.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public TabPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            //When opened from the add staff page, only the resident units tab is shown
            if (from_add_staff) {
                switch (position) {
                    case 0:
                        ResidentFrag residentFrag = new ResidentFrag();
                        Bundle bundle = new Bundle();
                        if (prev_sel_units != null) {
                            bundle.putSerializable("prev_sel_res_units", prev_sel_units);
                        }
                        // The flag is passed as the string "true", not as a boolean.
                        bundle.putString("from_add_staff", "true");
                        residentFrag.setArguments(bundle);
                        return residentFrag;
                    default:
                        // Positions past 0 never occur here because the count is 1 in this mode.
                        return null;
                }
            } else {
                switch (position) {
                    case 0:
                        ResidentFrag residentFrag = new ResidentFrag();
                        Bundle bundle = new Bundle();
                        if (prev_sel_units != null) {
                            bundle.putSerializable("prev_sel_res_units", prev_sel_units);
                        }
                        residentFrag.setArguments(bundle);
                        return residentFrag;
                    case 1:
                        StaffFrag staffFrag = new StaffFrag();
                        // The bundle variable declared under case 0 is in scope here but
                        // unassigned, so it must be assigned before use.
                        bundle = new Bundle();
                        if (prev_sel_staff != null) {
                            bundle.putSerializable("prev_sel_staff", prev_sel_staff);
                        }
                        staffFrag.setArguments(bundle);
                        return staffFrag;
                    case 2:
                        VisWhomOthersFrag visWhomOthersFrag = new VisWhomOthersFrag();
                        // The Others page is created without arguments.
                        return visWhomOthersFrag;
                    default:
                        return null;
                }
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
