package com.cymevo.visitor.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages of the staff screen when block-level attendance is off: the staff id keypad (entry) and
 * the searchable staff list (exit).
 */
public class StaffPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public StaffPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new StaffEntryFrag();
            case 1:
                return new StaffExitFrag();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
