/*
 * Builds a three-tab screen of expected visitors in which a TabLayout and a ViewPager are kept in
 * step both ways. Swiping a page moves the tab indicator through TabLayoutOnPageChangeListener,
 * and tapping a tab moves the pager through setCurrentItem. The pager adapter creates one
 * ExpVisFrag per position and gives it the category at the same index of EXP_VIS_TYPES, so the tab
 * order, the label order and the array order must agree.
 */
package com.cymevo.visitor.core;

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
 * Expected visitors, one tab per visitor category (guest, cab, delivery). Each tab is an
 * ExpVisFrag given its category as the "exp_vis_type" argument.
 */
public class ExpVisCatg extends AppCompatActivity {

    /**
     * Tab order; each value is the "exp_vis_type" ExpVisFrag filters on. An ordinary guest is
     * typed "visitor", as the entry flow and its visitor configuration name it.
     */
    static final String[] EXP_VIS_TYPES = {"visitor", "cab", "delivery"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exp_vis_catg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.expected_visitors_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_frame);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.light_gray_bg_color),
                ContextCompat.getColor(this, R.color.white));
        // These labels are added in the order of EXP_VIS_TYPES: position 0 is the guest label for
        // "visitor", 1 the vehicle transport label for "cab", and 2 the delivery label for
        // "delivery".
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.guest_tab_label)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.veh_transport_label)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.delivery_home_services_label)));

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The page count comes from the tab count, which must not exceed EXP_VIS_TYPES.length, or
        // getItem would index past the array.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Only a selection moves the pager; unselecting a tab or tapping the current one again
        // does nothing.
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
            // The toolbar's up arrow closes this screen and returns to the one below it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set once at construction to the number of tabs, three here.
         */
        int mNumOfTabs;

        public TabPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        /**
         * FragmentStatePagerAdapter calls this only when it needs a new fragment for a position.
         * The category travels in the fragment's arguments, so a fragment that the system
         * recreates still has it.
         */
        @Override
        public Fragment getItem(int position) {
            ExpVisFrag expVisFrag = new ExpVisFrag();
            Bundle bundle = new Bundle();
            bundle.putString("exp_vis_type", EXP_VIS_TYPES[position]);
            expVisFrag.setArguments(bundle);
            return expVisFrag;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }
}
