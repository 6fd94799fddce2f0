/*
 * Supplies the six tutorial pages to a ViewPager. getItem builds a new fragment for a position,
 * and getCount fixes the number of pages at 6.
 */
package com.sysaLor.halo.halotutorials;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {


        Fragment fragment;
        // Positions 0 to 5 each map to one page, with labels stored only as "msg". Because
        // getCount returns 6, the default ScreenOneFragment is reached only for a position outside
        // that range.
        switch (position) {
            case 0:
                fragment = ScreenOneFragment.newInstance("FirstFragment, Instance 1");
                break;
            case 1:
                fragment = VisualAlertsFragment.newInstance("SecondFragment, Instance 1");
                break;
            case 2:
                fragment = AudibleAlertsFragment.newInstance("ThirdFragment, Instance 1");
                break;
            case 3:
                fragment = MobileAlertsFragment.newInstance("ThirdFragment, Instance 2");
                break;
            case 4:
                fragment = NightLightFragment.newInstance("ThirdFragment, Instance 3");
                break;
            case 5:
                fragment = InviteFriendsFragment.newInstance("ThirdFragment, Instance 3");
                break;
            default:
                fragment = ScreenOneFragment.newInstance("ThirdFragment, Default");
                break;
        }
        return fragment;


    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, because raising it alone would add extra
        // ScreenOneFragment pages from the default branch.
        return 6;
    }
}
