/*
 * Shows the options screen for one conversation or folder as the single page of a ViewPager.
 * onCreate reads the number, group, color, id and option flag from the launching intent and passes
 * them to OptionConvFragment.newInstance. The resulting fragment is the only entry in the list
 * that PagerAdapter serves.
 */
package com.mivavan.smsplus.ui.conv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.ui.BaseActivity;

import java.util.ArrayList;

public class ActivityOptionConv extends BaseActivity {
    private ViewPager viewpager;
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_conv);
        findAndSetActionBar();
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        String number = getIntent().getStringExtra("_number");
        final Group mGroup = getIntent().getParcelableExtra("mGroup");
        // Both color and id default to -1 when the extra is absent. The option flag defaults to
        // false.
        int color = getIntent().getIntExtra("_color", -1);
        long _id = getIntent().getLongExtra("_id", -1L);
        boolean isFolder = getIntent().getBooleanExtra("_option", false);
        ArrayList Fragment = new ArrayList();
        OptionConvFragment mMainOption = OptionConvFragment.newInstance(number, color, mGroup, isFolder, _id);
        Fragment.add(mMainOption);
        adapter = new PagerAdapter(getSupportFragmentManager(), Fragment);
        viewpager.setAdapter(adapter);
    }

    @Override
    protected boolean isRegisTerArrowBack() {
        return true;
    }

    /**
     * Serves fragments by index from the list it is given, so the page count is the list size.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        ArrayList listFragment;

        public PagerAdapter(FragmentManager fm, ArrayList Fragment) {
            super(fm);
            this.listFragment = Fragment;
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public Fragment getItem(int index) {
            // The list is untyped, so each entry is cast. A non-Fragment entry would throw here.
            Fragment mFragment = (Fragment) listFragment.get(index);
            return mFragment;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and re-create every page whenever the adapter is
            // notified of a change.
            return POSITION_NONE;
        }

    }

}
