/*
 * Supplies BackgroundEditor's three pages (pattern, solid color and photo backgrounds) and their
 * titles, which come from the editor's string resources.
 */
package com.mivavan.smsplus.ui.bg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mivavan.smsplus.R;

class FragPagerAdapter extends FragmentStatePagerAdapter {
    final BackgroundEditor editor;
    public FragPagerAdapter(BackgroundEditor backgroundEditor, FragmentManager
            supportFragmentManager) {
        super(supportFragmentManager);
        editor = backgroundEditor;

    }
    @Override
    public int getCount() {
        // The count 3 matches getItem and getPageTitle, where every index of 2 or more maps to the
        // photo page.
        return 3;
    }

    @Override
    public Fragment getItem(int arg1) {
         if (arg1 == 0){
            // A new fragment is built only when the state adapter has no saved one for this
            // position.
            return new PatternBackground();
        } else if (arg1 == 1) {
            return new PureBackground();
        } else {
            return new PhotoBackground();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return editor.getString(R.string.pre_made_backgrounds);
        } else if (position == 1) {
            return editor.getString(R.string.solid_backgrounds);
        } else {
            return editor.getString(R.string.custom_photo);
        }
    }
}
