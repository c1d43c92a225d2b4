/*
 * Hosts a two-page tabbed pager of puzzle-text lists, one TextPuzzleFragment per page, with a
 * font-styled tab indicator and a depth transition between pages. onCreate reads the edit flag
 * from the launching intent, and the inner adapter passes it to every page it creates, along with
 * the page index that each fragment uses as its group.
 */
package com.mivavan.smsplus.ui.conv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.view.TabPageIndicatorFont;

import java.util.ArrayList;

public class TextPuzzleActivity extends BaseActivity {
	private ViewPager viewpager;
	private PagerAdapter adapter;
	private TabPageIndicatorFont indicator;
	boolean mEditMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpage_tab_layout);

		findAndSetActionBar();
		setTitle(R.string.YourCollection);

		viewpager = (ViewPager) findViewById(R.id.pager);

		// Only the size of this list is read, by getCount, so its two entries give the pager two
		// pages.
		ArrayList mUrlFonts = new ArrayList<String>();

		mEditMode = getIntent().getBooleanExtra("EXTRA_EDIT", false);

		mUrlFonts.add("http://www.app-host.example/fonts/fonts_analytics.html?q=favorite");
		mUrlFonts.add("http://www.app-host.example/fonts/fonts_analytics.html?q=other");

		adapter = new PagerAdapter(getSupportFragmentManager(), mUrlFonts);
		indicator = (TabPageIndicatorFont) findViewById(R.id.indicator);

		viewpager.setAdapter(adapter);
		indicator.setTypeface(getFontFact());
		indicator.setViewPager(viewpager);
		viewpager.setPageTransformer(true, new DepthPageTransformer());
	}

	public class PagerAdapter extends FragmentStatePagerAdapter {
		ArrayList mUrlFonts;

		public PagerAdapter(FragmentManager fm, ArrayList urlFonts) {
			super(fm);
			mUrlFonts = urlFonts;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return mUrlFonts.size();
		}

		@Override
		public Fragment getItem(int position) {
			return TextPuzzleFragment.newInstance(position, mEditMode);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 1 gets the list title; position 0 and any other position get the favourite
			// title.
			switch (position) {
			case 1:
				return TextPuzzleActivity.this.getResources().getString(R.string.viewpage_list);
			case 0:
				return TextPuzzleActivity.this.getResources().getString(R.string.viewpage_favorite);
			default:
				return TextPuzzleActivity.this.getResources().getString(R.string.viewpage_favorite);
			}
		}
	}
}
