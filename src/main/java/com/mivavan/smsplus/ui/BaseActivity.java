/*
 * Shared activity base that applies locale, fonts and a theme before the window is created, then
 * tints the status bar and styles the toolbar. The theme and the toolbar and status bar colors all
 * come from the same two inputs: the fill-toolbar setting and night mode. Subclasses that return
 * true from isRegisTerArrowBack get a receiver registered in onCreate and unregistered in
 * onDestroy. Each broadcast to that receiver recounts notifiable threads since creation and
 * redraws the navigation icon with the count. Lifecycle callbacks are reported to the application
 * object, and results for request code 18 go to overridable screen lock hooks.
 */
package com.mivavan.smsplus.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivavan.analytics.Analytics;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.font.TypefaceSpan;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.util.LocaleUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.SystemBarTintManager;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.view.TextDrawable;

import java.util.HashMap;

/**
 * Base activity that applies the app theme, night mode, status bar tint and
 * toolbar styling.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate after super.onCreate, so it is null before then.
     */
    public SystemBarTintManager mTintManager = null;

    /**
     * Bound to the thread that constructs the activity; subclasses use it to post work to that
     * thread.
     */
    protected Handler mHandler = new Handler();

    /**
     * Assigned only through setSupportActionBar, so it stays null when no toolbar was found; every
     * toolbar helper checks it for null.
     */
    protected Toolbar mToolBar;

    /**
     * Read once in onCreate before the theme is chosen, so a change takes effect only after a
     * restart such as switchNightMode performs.
     */
    protected boolean isInNightMode;

    /**
     * Subclasses that return true skip the translucent status flag and the custom overlay theme in
     * onCreate.
     */
    protected boolean isDialogTheme() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Attached before super.onCreate, so it is in place before any layout is inflated.
        FontFactory.attach(this);

        boolean isTranslucentStatusBar = CONFIG.isFillToolbarColor(this);

        isInNightMode = CONFIG.NIGHT_MODE.isInNightMode(this);

        if (!isDialogTheme()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The translucent status flag exists only from KitKat on; older versions skip it.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            // setTheme must run before super.onCreate for the chosen style to apply to the window.
            applyCustomTheme(isTranslucentStatusBar);
        }

        // Set before super.onCreate so resources loaded afterward use this locale.
        LocaleUtil.setLocale(this);
        super.onCreate(savedInstanceState);

        mTintManager = new SystemBarTintManager(this);

        mTintManager.setStatusBarTintEnabled(isTranslucentStatusBar);
        Resources resources = getResources();
        int updatedColor = isTranslucentStatusBar ? resources.getColor(R.color.gbv_header_bg_color_fill) : resources.getColor(R.color.gbv_header_bg_color);

        // The status bar color comes from a theme attribute, colorPrimary when fill is on and
        // colorPrimaryDark otherwise, and is then adjusted for night mode.
        if (!isTranslucentStatusBar) {
            updatedColor = ThemeUtil.getColor(this, R.attr.colorPrimaryDark);

        } else {
            updatedColor = ThemeUtil.getColor(this, R.attr.colorPrimary);

        }

        int colorPrimaryDark = CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode, updatedColor);

        mTintManager.setStatusBarTintColor(colorPrimaryDark);

        // Baseline for counting notifiable threads in updateArrowBack.
        timeCheck = System.currentTimeMillis();
        // Registered only when the subclass opts in; onDestroy checks the same method before
        // unregistering.
        if (isRegisTerArrowBack()) {
            registerReceiver(reciverArrowBack, new IntentFilter(UPDATE_ACTION_BAR_CONV));
        }
    }

    /**
     * Restarts at MainActivity so the new night mode is read in onCreate; CLEAR_TASK removes the
     * existing activities and only works together with NEW_TASK.
     */
    protected void switchNightMode(Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Toast.makeText(context, getString(R.string.message_switch_night_mode, CONFIG.NIGHT_MODE.getNightModeName(context)), Toast.LENGTH_SHORT).show();
        finish();
        context.startActivity(intent);

    }

    /**
     * Picks one of four overlay styles: dark or default by night mode, full-screen when
     * fillCustomBackground is true. For example, night mode with fill gives
     * Overlay_Theme_Common_Dark_FullScreen.
     */
    protected void applyCustomTheme(boolean fillCustomBackground) {
        int defaultGbvHeaderBgColor = isInNightMode ? R.style.Overlay_Theme_Common_Dark : R.style.Overlay_Theme_Common_Default;
        int defaultGbvHeaderBgColorFill = isInNightMode ? R.style.Overlay_Theme_Common_Dark_FullScreen : R.style.Overlay_Theme_Common_Default_FullScreen;
        // Apply theme
        int style = fillCustomBackground ? defaultGbvHeaderBgColorFill : defaultGbvHeaderBgColor;
        setTheme(style);
    }

    /**
     * Does nothing until a toolbar has been set.
     */
    public void applyToolBarColorTheme() {
        if (mToolBar != null) {
            mToolBar.setTitleTextColor(ThemeUtil.getColor(this, R.attr.colorActionBarTextColor));
            mToolBar.setSubtitleTextColor(ThemeUtil.getColor(this, R.attr.colorSubtitleTextViewColor));
            mToolBar.setNavigationIcon(ThemeUtil.getResId(this, R.attr.actionBarClose));
        }
    }

    protected void detectBgIsFill() {
        boolean isTranslucentStatusBar = CONFIG.isFillToolbarColor(this);

        Resources resources = getResources();

        int colorPrimaryDark = isTranslucentStatusBar ? resources.getColor(R.color.gbv_header_bg_color_fill) : resources.getColor(R.color.gbv_header_bg_color);

        // With fill on, the background is the theme's colorPrimary; otherwise it is the fixed
        // newPrimaryColor. Either one passes through the night mode adjustment.
        int toolbarBackground = isTranslucentStatusBar ? ThemeUtil.getColor(this, R.attr.colorPrimary) : resources.getColor(R.color.newPrimaryColor);
        toolbarBackground = CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode, toolbarBackground);
        setToolbarBackground(toolbarBackground);
    }

    /**
     * Requires a support action bar already set, because getSupportActionBar is dereferenced
     * without a check.
     */
    protected void setToolbarBackground(int bg) {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(bg));

        if (mToolBar != null) {
            mToolBar.setBackgroundColor(bg);
        }
    }

    protected void setToolbarBackgroundRes(int res) {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(res));

        if (mToolBar != null) {
            mToolBar.setBackgroundResource(res);
        }
    }

    /**
     * Call after setContentView. If the layout has no ab_main toolbar, no action bar is set and no
     * styling is applied.
     */
    protected void findAndSetActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ab_main);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            detectBgIsFill();
            applyToolBarColorTheme();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this);
    }

    @Override
    protected void onStop() {
        SmsApp.view_stopped(this);
        super.onStop();
    }

    public Toolbar getToolBar() {
        return mToolBar;
    }

    @Override
    protected void onDestroy() {
        SmsApp.view_destroy(this);
        super.onDestroy();
        // Guarded by the same opt-in check as registration; any exception from unregistering is
        // swallowed.
        if (isRegisTerArrowBack()) {
            try{
                unregisterReceiver(reciverArrowBack);
            }catch (Throwable e){}
        }
    }

    /**
     * Broadcast action that makes opted-in activities run updateArrowBack.
     */
    public static String UPDATE_ACTION_BAR_CONV = "UPDATE_ACTION_BAR_CONV";

    protected boolean isRegisTerArrowBack() {
        return false;
    }

    /**
     * Holds this activity and is registered only between onCreate and onDestroy.
     */
    BroadcastReceiver reciverArrowBack = new ArrowBackReceiver(this);

    /**
     * Start of the time window passed to queryNotifiableThreads.
     */
    private long timeCheck = System.currentTimeMillis();

    @Override
    protected void onPause() {
        SmsApp.view_paused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        SmsApp.view_resumed(this);
        super.onResume();
    }

    public Typeface getFontFact() {
        return FontFactory.getInstance().getCacheTypeFace();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 18 is routed: RESULT_OK calls the passed hook and any other result
        // calls the failed hook. Every result still reaches super.
        if (requestCode == 18) {
            if (resultCode != RESULT_OK) {
                onValidateScreenLockFailed();
            } else {
                onValidateScreenLockPassed();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty by default; subclasses override it to react to an OK result for request code 18.
     */
    protected void onValidateScreenLockPassed() {

    }

    protected void onValidateScreenLockFailed() {

    }

    protected void startValidatePattern() {
        CONFIG.startValidatePattern(this);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string resource and goes through the CharSequence overload, so both
        // overloads get the font span.
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title is ignored and the previous title stays.
        if (!TextUtils.isEmpty(title)) {

            SpannableString s = new SpannableString(title);
            // The span covers the whole title and uses the cached typeface and the user's text
            // scale.
            s.setSpan(new TypefaceSpan(this, FontFactory.getInstance().getCacheTypeFace(), CONFIG.getScaleText(this)), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            super.setTitle(s);
        }
    }

    public void onFinish() {
        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The menu key is logged and returns false without calling super; all other keys use the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            {
                Logging.e("onKeyDown no show menu, block in Base");
            }
            break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                onFinish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Keeps mToolBar in step with the action bar so the toolbar helpers can reach it.
        mToolBar = toolbar;
    }

    /**
     * Updates the navigation icon with the number of notifiable threads.
     */
    final void updateArrowBack() {
        // Fetches the number map, then counts notifiable threads since timeCheck. Any failure is
        // printed and the icon is left unchanged.
        try {
            HashMap<Long, String> numberMap = SmsHelperFactory.get(this).getNumberMap();
            int sizeNotify = SmsHelperFactory.get(this).queryNotifiableThreads(numberMap, timeCheck).size();

            updateNavigationIcon(sizeNotify);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    public void updateNavigationIcon(int sizeNotify) {
        // A positive count draws a text drawable: the escaped character followed by the count in
        // parentheses, so 4 gives (4) after it. Zero or less restores the theme's close icon.
        if (sizeNotify > 0) {
            setNavigationIcon(TextDrawable.builder(getApplicationContext())
                    .beginConfig()
                    .textColor(ThemeUtil.getColor(this, R.attr.colorActionBarTextColor))
                    .fontSize(getResources().getDimensionPixelSize(R.dimen.block_item_textview_size_min))
                    .bold()
                    .useFont(FontFactory.getInstance().getCacheTypeFace()).endConfig().buildRect("\u2190(" + sizeNotify + ")", 0)
            );
        } else {
            setNavigationIcon(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this, R.attr.actionBarClose)));
        }
    }

    private void setNavigationIcon(Drawable drawable) {
        Logging.e("setNavigationIcon %s", mToolBar != null);
        // The icon is set only when a toolbar exists.
        if(mToolBar != null) mToolBar.setNavigationIcon(drawable);
    }
}
