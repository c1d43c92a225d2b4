/*
 * Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator), which is not served
 * (source apklib only): a view that follows a ViewPager.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
