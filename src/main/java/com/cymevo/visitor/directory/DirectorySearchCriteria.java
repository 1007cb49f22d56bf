/*
 * Sets up a toolbar with an up arrow, a fixed two-tab strip and a ViewPager whose adapter makes
 * one fragment per tab position. Listeners in both directions keep the selected tab and the shown
 * page the same. The adapter's page count is taken from the tabs added, so each added tab needs a
 * matching position in TabPagerAdapter.getItem, which returns null for any other position.
 */
package com.cymevo.visitor.directory;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cymevo.visitor.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Member directory opened from the dashboard. The first tab browses the blocks and their units,
 * the second searches a vehicle by number or sticker number.
 */
public class DirectorySearchCriteria extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_search_criteria_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these calls
        // must follow it.
        getSupportActionBar().setTitle(R.string.bus_member_directory_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_frame);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.light_gray_bg_color),
                ContextCompat.getColor(this, R.color.white));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.bus_units_label)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.vehicles_label)));

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The count is read after both tabs are added, so the pager gets two pages.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        // A swipe or page change moves the tab indicator; the tab listener below moves the page
        // when a tab is tapped.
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
        switch (item.getItemId()) {
            // The up arrow only finishes, which returns to whichever screen opened the directory.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Makes a new fragment for each position it is asked for; a FragmentStatePagerAdapter may
     * destroy pages it no longer holds and make them again later from their saved state.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public TabPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MemDirUnitFrag();
                case 1:
                    return new MemDirVehSearchFrag();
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
