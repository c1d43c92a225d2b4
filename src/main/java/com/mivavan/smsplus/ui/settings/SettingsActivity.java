/*
 * Shows the settings as tabbed pages. onCreate picks a theme and inflates the layout and toolbar.
 * addFragment then builds the list of preference fragments, wraps it in PagerAdapter, and wires up
 * the pager, the tab indicator and the page animation. While the screen is resumed it listens to
 * the default shared preferences, and a change to the language key relaunches MainActivity.
 */
package com.mivavan.smsplus.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.CONFIG.NIGHT_MODE;
import com.mivavan.smsplus.util.SIMUtils;
import com.mivavan.smsplus.view.TabPageIndicatorFont;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private TabPageIndicatorFont indicator;
    private PagerAdapter adapter;
    private ViewPager viewpager;

    private void addFragment(int title) {
        setTitle(title);

        viewpager = (ViewPager) findViewById(R.id.viewpager);
        ArrayList fragments = new ArrayList();
        fragments.add(AppSettingFragment.newInstance(R.string.app_settings, R.xml.preferences_app));
        fragments.add(MMSSettingFragment.newInstance(R.string.pref_messages_header, R.xml.preferences_mms));
        fragments.add(SecuritySettingFragment.newInstance(R.string.pref_security_setting, R.xml.preferences_security));
        // The SIM page is added only on dual-SIM devices, so later tabs shift: on a single-SIM
        // device the contacts page is the fourth tab instead of the fifth.
        if (SIMUtils.isDualSim(getApplicationContext()))
            fragments.add(BaseSettingFragment.newInstance(R.string.pref_sim, R.xml.preferences_sim));
        fragments.add(BaseSettingFragment.newInstance(R.string.pref_contacts_name, R.xml.preferences_contacts));
        adapter = new PagerAdapter(this, getFragmentManager(), fragments);

        indicator = (TabPageIndicatorFont) findViewById(R.id.indicator);
        indicator.setTypeface(getFontFact());
        // Tab colours are replaced only when the toolbar is colour-filled, matching the theme
        // chosen in onCreate.
        if (CONFIG.isFillToolbarColor(this))
            indicator.setColorStateList(getResources().getColorStateList(R.drawable.tab_indicator));

        viewpager.setAdapter(adapter);
        indicator.setViewPager(viewpager);
        viewpager.setPageTransformer(true, new DepthPageTransformer());

        findAndSetActionBar();

        viewpager.setOffscreenPageLimit(0);
    }

    /**
     * Starts MainActivity in a new task with CLEAR_TOP, so activities above an existing
     * MainActivity are cleared; the bundle becomes its extras only when it is non-null.
     */
    public static void relaunch(Context ctx, Bundle bundle, boolean clearTake) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null)
            intent.putExtras(bundle);
        ctx.startActivity(intent);
    }

    @Override
    protected boolean isRegisTerArrowBack() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Night mode picks one theme pair, and the fill-toolbar setting picks dark or light within
        // it; for example, night mode with a filled toolbar gives AppThemeDark.
        int light, dark;
        if (NIGHT_MODE.isInNightMode(this)) {
            light = R.style.AppThemeLight;
            dark = R.style.AppThemeDark;
        } else {
            light = R.style.AppThemeLight1;
            dark = R.style.AppThemeDark1;
        }

        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it.
        setTheme(CONFIG.isFillToolbarColor(this) ? dark : light);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        addFragment(R.string.settings);
    }

    private boolean handled;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The home (up) button closes this screen; the method returns the handled field for
            // every item.
            case android.R.id.home:
                finish();
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is added in onResume and removed here, so preference changes are acted on
        // only while the screen is in the foreground.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the language preference triggers a relaunch, passing on the extras this activity
        // was started with.
        if ("language".equals(key)) {
            relaunch(this, getIntent().getExtras(), true);
        }
    }

}
