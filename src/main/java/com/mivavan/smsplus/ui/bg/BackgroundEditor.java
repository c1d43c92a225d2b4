/*
 * Edits the chat background of either one number (a NumberOptions under "_option") or a group
 * ("mGroup"); with neither, it finishes at once. The three background tabs from FragPagerAdapter
 * sit in a ViewPager, and when toolbar filling is on, the toolbar, status bar and tab strip take
 * the entity's color adjusted for night mode. The remove menu item asks for confirmation, deletes
 * the stored image, resets the background fields and returns the edited object with RESULT_OK.
 * Everywhere the option takes precedence over the group when both are given.
 */
package com.mivavan.smsplus.ui.bg;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.model.PersonalizedAttr;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.DialogUtils;
import com.mivavan.smsplus.util.FileUtil;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.view.TabPageIndicatorFont;
import com.squareup.picasso.Picasso;

public class BackgroundEditor extends BaseActivity {
    private ViewPager mPager;
    private FragPagerAdapter mAdapter;
    private TabPageIndicatorFont mIndicator;
    private NumberOptions mOption;
    private Group mGroup;
    /**
     * Starting page for the tab indicator; with no assignment in this class it stays 0, the first
     * tab.
     */
    private int mStart;

    /**
     * Puts the edited object back under the key it arrived with, so the caller reads the result
     * the same way it passed it in.
     */
    final Intent setExtraNotifiable(Intent intent) {
        if (mOption != null) {
            intent.putExtra("_option", mOption);
        } else if (mGroup != null) {
            intent.putExtra("mGroup", mGroup);
        }
        return intent;
    }

    @Override
    protected boolean isRegisTerArrowBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        final Intent it = getIntent();
        mOption = it.getParcelableExtra("_option");
        mGroup = it.getParcelableExtra("mGroup");
        // With neither extra, no layout is inflated and the activity ends.
        if (mOption == null && mGroup == null) {
            finish();
        } else {
            setContentView(R.layout.theme_editor_activity);
            findAndSetActionBar();
            String subTitle = "";
            if (mOption != null) {
                subTitle = mOption.number;
            } else if (mGroup != null) {
                subTitle = mGroup.label;
            }
            getSupportActionBar().setSubtitle(subTitle);
            mPager = (ViewPager) findViewById(R.id.pager);
            // A limit of 3 covers all three pages, so no tab's fragment is destroyed while
            // swiping.
            mPager.setOffscreenPageLimit(3);
            mAdapter = new FragPagerAdapter(this, getSupportFragmentManager());
            mPager.setAdapter(mAdapter);

            mIndicator = (TabPageIndicatorFont) findViewById(R.id.indicator);
            mIndicator.setTypeface(getFontFact());
            mIndicator.setViewPager(mPager, mStart);
            // The color starts as the theme accent, is replaced by the option's or group's color,
            // and then goes through the night-mode adjustment.
            if (CONFIG.isFillToolbarColor(this)) {
                int color = getResources().getColor(ThemeUtil.getResId(this, R.attr.holoAccentColor));
                if (mOption != null) {
                    color = mOption.color;
                } else if (mGroup != null) {
                    color = mGroup.color;
                }
                color = CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode, color);
                setToolbarBackground(color);
                // The tint manager may be absent, so the status bar is tinted only when it exists.
                if (mTintManager != null){
                    mTintManager.setStatusBarTintColor(color);
                }
                mIndicator.setBackgroundColor(color);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.background_conv_option, menu);
        // With no option or group, the remove item keeps the visibility the menu resource gives
        // it.
        PersonalizedAttr a = getNotifiable();
        if (a != null) {
            MenuItem remove = menu.findItem(R.id.remove);
            // -2: no background set
            remove.setVisible(!TextUtils.isEmpty(a.backgroundUrl) || a.backgroundType != -2);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void showRemoveConfirm() {
        final DialogFragment dlg = DialogUtils.
                getFragmentDialog(getString(R.string.remove_background) + "?", null, getString(android.R.string.ok),
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                    final PersonalizedAttr attr = getNotifiable();
                                    // Only the positive button with an existing object acts;
                                    // cancel just dismisses, and any exception is ignored.
                                    if (DialogInterface.BUTTON_POSITIVE == which && attr != null) {
                                        final String url = attr.backgroundUrl;
                                        // The file is deleted and Picasso's cached copy
                                        // invalidated, so the old image is not shown from memory
                                        // afterwards.
                                        if (!TextUtils.isEmpty(url)){
                                            FileUtil.deleteFile(url);
                                            Picasso.with(BackgroundEditor.this).invalidate(url);
                                            attr.backgroundUrl = null;
                                        }
                                        final Intent intent = new Intent();
                                        // -2 is the same "no background" value the menu uses to
                                        // hide the remove item.
                                        attr.backgroundType = -2;
                                        attr.inverter = -1;
                                        setExtraNotifiable(intent);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        });
        // The dialog is not shown on an activity that is already finishing.
        if (!isFinishing()) {
            dlg.show(getFragmentManager(), null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOk = false;
        final int _id_ = item.getItemId();
        // Home is consumed here; remove opens the dialog but still passes to super, and any other
        // item goes only to super.
        if (_id_ == android.R.id.home) {
            finish();
            isOk = true;
        } else if (_id_ == R.id.remove) {
            showRemoveConfirm();
        }

        return isOk || super.onOptionsItemSelected(item);
    }

    /**
     * Returns the option if set, else the group, else null; both serve as PersonalizedAttr so the
     * remove dialog and menu treat them alike.
     */
    public PersonalizedAttr getNotifiable() {
        if (mOption != null) {
            return mOption;
        }
        if (mGroup != null) {
            return mGroup;
        }
        return null;
    }

}
