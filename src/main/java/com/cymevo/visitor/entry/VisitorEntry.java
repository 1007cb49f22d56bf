/*
 * Shows a screen with two tabs, a visitor pass list and a vehicle pass list, each backed by a
 * fragment in a ViewPager. onCreate adds the tabs first, sizes the pager adapter from the tab
 * count, and links tab taps and page swipes so both widgets stay on the same index. A caller can
 * open a given tab by putting an int under "select_tab" in the launching intent's extras. The
 * toolbar's up arrow returns to HomeScreen.
 */
package com.cymevo.visitor.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.google.android.material.tabs.TabLayout;

public class VisitorEntry extends AppCompatActivity {

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_pass_queue_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        mContext = VisitorEntry.this;
        setSupportActionBar(toolbar);
        // Relies on setSupportActionBar having run just before; without it getSupportActionBar()
        // can return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.vis_entry_screen_title);

        //Tab Layout
        TabLayout tabLayout = findViewById(R.id.tab_frame);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(VisitorEntry.this, R.color.white));

        // The first color is for unselected tab text, the second for the selected tab.
        tabLayout.setTabTextColors(ContextCompat.getColor(VisitorEntry.this, R.color.light_gray_bg_color), ContextCompat.getColor(VisitorEntry.this, R.color.white));

        // Set icon into tab layout
        TabLayout.Tab tabOne = tabLayout.newTab();
        tabOne.setText(mContext.getString(R.string.visitor_pass_label));
        tabOne.setIcon(R.drawable.visitor_tab_ic);
        tabLayout.addTab(tabOne);
        TabLayout.Tab tabTwo = tabLayout.newTab();
        tabTwo.setText(mContext.getString(R.string.vehicle_pass_label));
        tabTwo.setIcon(R.drawable.vehicle_tab_ic);
        tabLayout.addTab(tabTwo);

        final ViewPager viewPager = findViewById(R.id.pager);
        // Must come after both addTab calls, because the adapter takes its page count from
        // getTabCount(), which is 2 here, so pages 0 and 1 match the two tabs.
        final TabPagerAdapter adapter = new TabPagerAdapter (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping the pager moves the tab selection; the listener below does the reverse, so
        // tapping a tab changes the page.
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

        // Select the tab requested by the caller
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without "select_tab" open
            // the visitor pass tab; both the indicator and the pager are moved so they agree from
            // the start.
            int selectIndex = bundle.getInt("select_tab");
            tabLayout.setScrollPosition(selectIndex, 0f, true);
            viewPager.setCurrentItem(selectIndex);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // If a HomeScreen is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the
                // activities above it, this one included, instead of leaving them on the back
                // stack.
                startActivity(new Intent(VisitorEntry.this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
        }
        return false;
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;
        public TabPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the visitor pass fragment and 1 the vehicle pass fragment, in the
            // order the tabs were added; each call builds a new fragment with an empty argument
            // bundle.
            switch (position) {
                case 0:
                    VisitorPassFrag tab1 = new VisitorPassFrag();
                    Bundle bundle1 = new Bundle();
                    tab1.setArguments(bundle1);
                    return tab1;
                case 1:
                    VehiclePassFrag tab2 = new VehiclePassFrag();
                    Bundle bundle2 = new Bundle();
                    tab2.setArguments(bundle2);
                    return tab2;
                default:
                    return null;
            }
        }
        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

}
