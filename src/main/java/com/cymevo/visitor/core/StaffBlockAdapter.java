package com.cymevo.visitor.core;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Pages of the staff screen when block-level attendance is on: the society keypad, the block
 * keypad and the searchable staff list (exit).
 */
public class StaffBlockAdapter extends StaffPagerAdapter {

    public StaffBlockAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm, NumOfTabs);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new StaffBlockEntryFrag();
            case 2:
                return new StaffExitFrag();
            default:
                // Tab 0 is the society keypad, as in the two-tab screen.
                return super.getItem(position);
        }
    }
}
