/*
 * Shows the visitor pass queue as three tabs (inside, waiting and rejected) over a pager that
 * cannot be swiped, so page changes come from tab taps or from code. Tab selection moves the
 * pager, and a page-change listener moves the tab indicator, which keeps the two in step. An
 * optional select_tab extra picks the starting page, and the up button returns to HomeScreen.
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

import com.cymevo.visitor.HomeScreen;
import com.cymevo.visitor.R;
import com.cymevo.visitor.customviews.NonSwipeableViewPager;
import com.google.android.material.tabs.TabLayout;

public class VisitorPassQueue extends AppCompatActivity{
    Context mContext;
    public static String PASS_INSIDE_TAB_REFRESH = "pass_inside_tab_refresh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.visitor_pass_queue_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mContext = this;
        setSupportActionBar(toolbar);

        // The up arrow enabled here is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.dashhboard_create_visitor_label);

        // Initializing TabLayout
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_frame);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this,R.color.white));
        tabLayout.setTabTextColors(ContextCompat.getColor(this,R.color.light_gray_bg_color),ContextCompat.getColor(this,R.color.white));



        // Adding tabs
        tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.inside_tab_label)));
        // The order of the tabs added here must match the positions in TabPagerAdapter.getItem: 0
        // inside, 1 waiting, 2 rejected.
        tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.waiting_tab_label)));
        tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.rejected_label)));
        final NonSwipeableViewPager viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);

        // Creating TabPagerAdapter adapter
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        // The adapter's page count comes from the tab count, so it equals the three tabs added
        // above.
        viewPager.setAdapter(pagerAdapter);
        // Keeps the tab indicator on the shown page when the pager's position is changed from
        // code.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Set TabSelectedListener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only selection is handled; reselecting the current tab does nothing.
                viewPager.setCurrentItem(tab.getPosition());
            }
            
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            
            }
            
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            
            }
        });


        if (extras != null) {
            // getInt returns 0 when select_tab is absent, so the first tab is shown; a given index
            // must be 0 to 2 to match a tab.
            int defaultTab = extras.getInt("select_tab");
            tabLayout.setScrollPosition(defaultTab, 0.0f, true);
            viewPager.setCurrentItem(defaultTab);
        }

    }

    /**
     * Builds a fresh fragment whenever the pager needs a page; FragmentStatePagerAdapter may
     * destroy off-screen pages and call getItem again later.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        public TabPagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle;
            switch (position) {
                case 0:
                    PassQueueInsideFrag tab1 = new PassQueueInsideFrag();
                    bundle = new Bundle();
                    tab1.setArguments(bundle);
                    return tab1;
                case 1:
                    PassQueueWaitingFrag tab2 = new PassQueueWaitingFrag();
                    bundle = new Bundle();
                    tab2.setArguments(bundle);
                    return tab2;
                case  2:
                    // Unlike the first two tabs, the rejected tab gets no arguments bundle.
                    PassQueueRejectFrag tab3 = new PassQueueRejectFrag();
                    return tab3;
                default:
                    // Not reached while the count is three, since positions then run from 0 to 2.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeScreen.class);
                // With CLEAR_TOP, an existing HomeScreen in the task is brought forward and the
                // activities above it, this one included, are finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                // Returning false leaves any other menu item to default handling.
                return false;

        }
    }
}
