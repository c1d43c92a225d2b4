/*
 * Serves a fixed list of fragments to a view pager. The count and each page come straight from the
 * list, and each tab title is the string resource that the list element reports through
 * getTitleRes, resolved with the stored context.
 */
package com.mivavan.smsplus.ui.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import java.util.ArrayList;

public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(Context context, FragmentManager fm, ArrayList fragments) {
        super(fm);
        this.fragments = fragments;
        this.context = context;
    }

    ArrayList fragments;
    private Context context;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every element must be a BaseSettingFragment here, or this cast throws
        // ClassCastException.
        BaseSettingFragment fragment = (BaseSettingFragment) fragments.get(position);
        int title = fragment.getTitleRes();
        return context.getString(title);
    }
}
