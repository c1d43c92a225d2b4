/*
 * Shows a swipeable screen with an about page and a recommended-apps page, a depth transition
 * between them, and a page indicator bound to the same pager. When the launching intent carries
 * ex_ad set to true, a_2.a receives this activity and the ad container id.
 */
package com.mivavan.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.mivavan.about.frament.FragmentAboutUs;
import com.mivavan.about.frament.FragmentOurApps;
import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.about.ui.BaseActivity;
import com.viewpagerindicator.PageIndicator;

import org.a.a.a_2;

import java.util.ArrayList;

public class About extends BaseActivity {
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib_activity_about);

        if (getIntent().getBooleanExtra("ex_ad", false)) {
            a_2.a(this,R.id.ad_container);
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
        mPager.setPageTransformer(true, new DepthPageTransformer());

        // indicator
        PageIndicator indicator = (PageIndicator) findViewById(R.id.page_indicator);
        // Must come after setAdapter, because the indicator library rejects a pager that has no
        // adapter.
        indicator.setViewPager(mPager);
    }

    /**
     * Both fragments are created once in the constructor and handed out by position, so getCount
     * is always 2 and positions 0 and 1 are the only valid ones.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {

        ArrayList fragments = new ArrayList();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new FragmentAboutUs());
            fragments.add(new FragmentOurApps());
        }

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
            // Any position other than 0 or 1 falls through to an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.about_us);
                    break;
                case 1:
                    title = getString(R.string.recommned_apps);
                    break;
            }

            return title;

        }
    }

}
