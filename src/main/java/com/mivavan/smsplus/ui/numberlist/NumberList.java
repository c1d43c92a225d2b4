package com.mivavan.smsplus.ui.numberlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.view.TabPageIndicatorFont;

import java.util.ArrayList;

/**
 * Started by GroupEditor with "mGroup": pages the group's numbers and, for the spam group (id 3),
 * its spam keys. The pages add items through the options menu, which is inflated here; the pager
 * shows the menu of the current page only.
 */
public class NumberList extends BaseActivity {
    Group mGroup;
    final ArrayList<Fragment> mPages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroup = getIntent().getParcelableExtra("mGroup");
        if (mGroup == null) {
            finish();
            return;
        }
        setContentView(R.layout.main_numberpicker);
        findAndSetActionBar();
        getSupportActionBar().setSubtitle(mGroup.label);
        mPages.add(NumberListFragment.newInstance(mGroup, R.string.numberlist_numbers));
        if (mGroup.id == 3L) {
            mPages.add(SpamKeyListFragment.newInstance(mGroup, R.string.numberlist_spam_keys));
        }
        ViewPager pager = (ViewPager) findViewById(R.id.vp_main);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mPages.get(position);
            }

            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(mPages.get(position).getArguments().getInt("title"));
            }
        });
        TabPageIndicatorFont indicator = (TabPageIndicatorFont) findViewById(R.id.ti_main);
        indicator.setTypeface(getFontFact());
        indicator.setViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.number_list, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
