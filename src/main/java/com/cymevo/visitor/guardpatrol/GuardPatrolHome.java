/*
 * Builds a three-tab patrol screen: a toolbar, a tab strip and a ViewPager whose adapter makes one
 * fragment per tab, with listeners keeping the tab and the page in step. Permission results that
 * reach the activity are passed on to every fragment its manager holds. The up button goes back to
 * the home screen instead of only closing this one.
 */
package com.cymevo.visitor.guardpatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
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

/**
 * Guard patrol home with three tabs: routes, stops and swipes. Tab order here must match the
 * positions handled in TabPagerAdapter.getItem.
 */
public class GuardPatrolHome extends AppCompatActivity {
    /**
     * This is the activity itself, used here for string lookups.
     */
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guard_patrol_home_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mContext = this;
        setSupportActionBar(toolbar);

        // These calls must follow setSupportActionBar, because the action bar is null before it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.gp_guard_patrol_label);

        // Initializing TabLayout
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_frame);

        // Fixed mode shows all three tabs at once, without scrolling.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.white));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.light_gray_bg_color), ContextCompat.getColor(this, R.color.white));

        // Adding tabs
        tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.gp_routes_tab_label)));
        tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.gp_stops_tab_label)));
        tabLayout.addTab(tabLayout.newTab().setText(mContext.getString(R.string.gp_swipes_tab_label)));
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

        // The count is read after the three tabs are added; each added tab needs a case in
        // getItem, which returns null for any other position.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Keeps the tab strip and the pager in step in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tapped tab moves the page; the page-change listener above covers the other
                // direction.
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

    /**
     * Makes a new fragment for each position; the state adapter may destroy pages it no longer
     * holds and make them again later, keeping only their saved state.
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
                    return new PatrolRoutesFrag();
                case 1:
                    return new PatrolStopsFrag();
                case 2:
                    return new PatrolSwipesFrag();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    /**
     * The tabs ask for permissions through this activity, so their results arrive here. Each tab
     * uses its own request codes, so every result is passed to every tab.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // getFragments lists the fragments this manager currently holds, so a page the adapter has
        // removed gets no result. Each fragment must ignore request codes it did not issue.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeScreen.class);
                // CLEAR_TOP returns to the HomeScreen in the task instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If the task holds no HomeScreen, a new one is started.
                startActivity(intent);
                return true;
            default:
                // Any other item is left to the normal menu handling.
                return false;
        }
    }
}
