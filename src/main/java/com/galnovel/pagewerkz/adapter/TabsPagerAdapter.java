package com.galnovel.pagewerkz.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galnovel.library.PageWerkzApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tabs. The number of tabs follows the login state when the adapter is created (not the
 * fragments added so far), because MainActivity loops up to getCount() while it adds them.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final int tabCount;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        tabCount = countTabs();
    }

    /**
     * The same rule as MainActivity.setupTabIcons: logged out or one-time login shows one tab;
     * user type "4" gets the live-book tab (and on tablets the review tab) by their flags.
     */
    private static int countTabs() {
        if (PageWerkzApp.getToken().equals("") || PageWerkzApp.ONE_TIME_LOGIN) {
            return 1;
        }
        if (!PageWerkzApp.getUserType().equals("4")) {
            return 2;
        }
        boolean liveBook = PageWerkzApp.getLiveBookFlag().equals("true");
        if (PageWerkzApp.isTablet()) {
            boolean review = PageWerkzApp.getReviewFlag().equals("true");
            return 2 + (review ? 1 : 0) + (liveBook ? 1 : 0);
        }
        return liveBook ? 3 : 2;
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * One id per fragment, so a rebuilt adapter finds each fragment under its own tag whatever its
     * new position.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
