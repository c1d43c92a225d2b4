/*
 * Supplies the pages of the compose screen's contact pager, building each fragment for the host
 * activity's mGroup. Page 0 shows frequent contacts and page 1 all contacts, each with a matching
 * title, and the count is fixed at 2. Every page reads activity.mGroup, so the group must be set
 * before the pager gets this adapter.
 */
package com.mivavan.smsplus.ui.compose;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mivavan.smsplus.R;

class PagerContactAdapter extends FragmentStatePagerAdapter {

    final ComposeActivity activity;

    public PagerContactAdapter(ComposeActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        if (activity.mGroup.isLocked()) {
        }
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Position mapping: 0 is frequent contacts, 1 is contacts, 2 is contact groups, and any
        // other position falls back to contacts.
        switch (position) {
            case 1:
                fragment = ContactsListFragment.newInstance(activity.mGroup);
                break;
            case 2:
                fragment = ContactGroupFragment.newInstance(activity.mGroup);
                break;
            case 0:
                fragment = ContactsListFrequentFragment.newInstance(activity.mGroup);
                break;
            default:
                fragment = ContactsListFragment.newInstance(activity.mGroup);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String label = "";
        // Titles follow the same position mapping; a position with no match gets an empty title.
        switch (position) {
            case 1:
                label = activity.getResources().getString(R.string.acv_contacts);
                break;
            case 2:
                label = activity.getResources().getString(R.string.acv_group);
                break;
            case 0:
                label = activity.getResources().getString(R.string.acv_frequency);
                break;
        }
        return label;
    }
}
