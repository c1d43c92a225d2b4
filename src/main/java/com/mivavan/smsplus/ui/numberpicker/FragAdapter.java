/*
 * Supplies the number picker's three tabs: the SMS log at position 0, contacts at 1 and a
 * custom-number page at 2. Each page fragment is created fresh when the pager asks for it.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mivavan.smsplus.R;

class FragAdapter extends FragmentStatePagerAdapter {
    final NumberPicker picker;

    public FragAdapter(NumberPicker picker, FragmentManager fm) {
        super(fm);
        this.picker = picker;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new SMSFragment();

        if (position == 1)
            return new NumberFragment();

        if (position == 2)
            return new CustomFragment();

        // Only positions outside 0–2 reach here, and the pager asks for no more pages than
        // getCount.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0)
            return picker.getString(R.string.info_sms_logs);

        if (position == 1)
            return picker.getString(R.string.mk_contact);

        // Any position other than 0 or 1 gets the custom-number title.
        return picker.getString(R.string.mk_custom_number);
    }

}
