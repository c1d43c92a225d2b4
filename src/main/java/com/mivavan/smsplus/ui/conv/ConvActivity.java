/*
 * Shows one conversation screen: it works out the conversation from the launching intent, applies
 * that conversation's personalized theme, and places either a ConvFragment or a
 * SpamMessageListFragment in R.id.content_container. A broadcast receiver registered in
 * onSafeCreate lets other components switch the conversation, push new NumberOptions or refresh
 * the toolbar while the screen is open. A settings overlay is inflated from a ViewStub the first
 * time toogleMenu runs. It edits mOption's color and background, and each change flows through
 * onSave, which persists the options, then onConvSelected, which reloads them and rebuilds the
 * fragment. A one-pixel-wide overlay window, added when the activity attaches to its window and
 * removed on detach, measures the visible height and passes the soft-keyboard height on to the
 * ConvFragment.
 */
package com.mivavan.smsplus.ui.conv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.colorpicker.ColorPickerDialog;
import com.mivavan.smsplus.colorpicker.ColorPickerSwatch;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.quickreply.QuickReplyService;
import com.mivavan.smsplus.style.ColorGenerator;
import com.mivavan.smsplus.style.PersonalizedHelper;
import com.mivavan.smsplus.ui.bg.BackgroundEditor;
import com.mivavan.smsplus.ui.compose.AbstractComposeActivity;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.ThemeUtil;
import com.mivavan.smsplus.util.Util;
import com.mivavan.smsplus.view.ConvToolbar;
import com.mivavan.smsplus.view.TextDrawable;
import com.mivavan.smsplus.view.ViewUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.ArrayList;
import java.util.HashMap;

public class ConvActivity extends AbstractComposeActivity {

    /**
     * Broadcast actions handled by receiverUpdate; onSafeCreate registers them together with
     * "DOWNLOAD_DONE_CONV". The fields are static but not final, so they can be reassigned.
     */
    public static String SELECTED_CONV = "SELECTED_CONV";
    public static String UPDATE_SETTING_CONV = "UPDATE_SETTING_CONV";
    public static String UPDATE_ACTION_BAR_CONV = "UPDATE_ACTION_BAR_CONV";
    /**
     * Root of the settings overlay; stays null until inflateDimmer succeeds, and hideMenu checks
     * it for null before touching it.
     */
    View mDimmer;
    Conv mConv;
    ConvToolbar mConvBar;
    /**
     * Options edited by the settings overlay. onConvSelected takes them from mConv.getOptions();
     * when that yields nothing, onSafeCreate builds a default set.
     */
    NumberOptions mOption;
    private ImageView mPanningView;
    private ViewStub mStubOptions;
    private DbHelper mDb;
    PersonalizedHelper mPerHelper;
    /**
     * Set only at the end of onSafeCreate: true when the default options had to be built, false
     * otherwise.
     */
    private boolean mNew;
    private BroadcastReceiver receiverUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Search text is cleared on every SELECTED_CONV, but mConv is replaced only when a
                // conversation is already shown and the ids differ. The fragment is not rebuilt
                // here; only its compose view is torn down.
                if (action.equals(SELECTED_CONV)) {
                    IdConvTemp = (Long) intent.getExtras().get("_id");
                    mTextQuerySearch = "";
                    Conv conv = intent.getExtras().getParcelable("conv");
                    if (mConv != null && mConv.id != conv.id) {
                        mConv = conv;
                        if (convFragmentTemp != null)
                            convFragmentTemp.onDestroyConposeView();
                    }
                } else if (action.equals(UPDATE_SETTING_CONV)) {
                    Logging.e("reload setting %s", UPDATE_SETTING_CONV);
                    try {
                        // Applies options sent by another screen, restyles the activity and
                        // rebuilds the fragment without animation. Any failure, such as a missing
                        // extra, is caught and printed.
                        NumberOptions option = (NumberOptions) intent.getExtras().get("_option");
                        mConv.setOption(option);
                        mConv.resolvePersonalizedAttr(context, getGroup());
                        updateSettingConv();
                        reloadFragmentConv(false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (action.equals(UPDATE_ACTION_BAR_CONV)) {
                    try {
                        String workingNumber = intent.getExtras().getString("EXTRA_WORKING");
                        // Normalized the same way onPause and onResume store it: trimmed with all
                        // spaces removed. When the loosely compared working number belongs to
                        // another conversation, the navigation icon's count of notifiable threads
                        // is refreshed.
                        String currentNumber = mConv.getNumberList().trim().replace(" ", "");
                        if (!PhoneNumberUtils.compare(workingNumber, currentNumber)) {
                            updateNavitation();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (action.equals("DOWNLOAD_DONE_CONV")) {
                    try {
                        // Unlike UPDATE_SETTING_CONV, this branch refreshes only the status bar
                        // and leaves the background, action bar and fragment as they are.
                        NumberOptions option = (NumberOptions) intent.getExtras().get("_option");
                        mConv.setOption(option);
                        mConv.resolvePersonalizedAttr(context, getGroup());
                        mPerHelper.updateConvStatusBar(mConvBar, mConv, mTintManager);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    View mMenuContentView;
    private SmsHelper smsHelper;
    private boolean mScheduler = false;
    /**
     * Passed to each new ConvFragment; it comes from the EXTRA_TEXT_SEARCH extra and is reset to
     * "" when another conversation is selected.
     */
    String mTextQuerySearch = "";
    private ImageView mBackgroundChild;

    /**
     * Non-null only after reloadFragmentConv has placed the spam list; onBackPressed uses it to
     * decide whether the system back action runs.
     */
    private Fragment fragmentBase;

    @Override
    protected void applyCustomTheme(boolean isTranslucent) {
        // Picks one of four themes from two choices, night mode and translucency; in night mode
        // the translucent case uses AppTheme_NoActionBar_Conv_Dark.
        boolean isDarkMode = CONFIG.NIGHT_MODE.isInNightMode(this);
        int theme;
        if (isTranslucent) {
            theme = isDarkMode ? R.style.AppTheme_NoActionBar_Conv_Dark : R.style.AppTheme_NoActionBar_Conv_Translucent_Light;
        } else {
            theme = isDarkMode ? R.style.AppTheme_NoActionBar_Conv_Dark_NoTranslucent : R.style.AppTheme_NoActionBar_Conv_NoTranslucent;
        }
        setTheme(theme);
    }

    public ConvToolbar getConvBar() {
        return mConvBar;
    }

    public Group getGroup() {
        return mGroup;
    }

    /**
     * Overlay view whose laid-out height shows how much of the screen the keyboard leaves visible.
     */
    View mInjectingView;
    int mHeightStatusBar;

    // Adds an invisible full-height overlay whose height follows the visible area,
    // so the conversation fragment can react to the soft keyboard.
    private void addGlobalView() {
        if (!addViewGlobal) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logging.e("addGlobalView");
                        addViewGlobal = true;
                        mHeightStatusBar = getStatusBarHeight();
                        mInjectingView = new View(mContext);
                        mInjectingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Display height minus overlay height minus status bar. For
                                // example, 1920 - 1100 - 75 = 745 px of keyboard, and 1920 - 1845
                                // - 75 = 0 when the keyboard is closed. preHeight makes sure the
                                // fragment is told only about changes.
                                int heightDiff = getWindowManager().getDefaultDisplay()
                                        .getHeight() - mInjectingView.getHeight() - mHeightStatusBar;
                                if (convFragmentTemp != null && addViewGlobal && preHeight != heightDiff) {
                                    preHeight = heightDiff;
                                    convFragmentTemp.setGlobalLayoutHeight(heightDiff);
                                }
                            }
                        });
                        // One pixel wide and full height; the overlay can neither take focus nor
                        // be touched, so it never intercepts input meant for the activity.
                        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                                1, WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSPARENT);
                        mParams.gravity = Gravity.RIGHT | Gravity.TOP;
                        // The bit is already set in the constructor, so this OR leaves the flags
                        // unchanged.
                        mParams.flags = mParams.flags | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

                        mParams.token = getWindow().getDecorView().getWindowToken();
                        getWindowManager().addView(mInjectingView, mParams);
                    } catch (Throwable e) {
                        addViewGlobal = false;
                    }
                }
            }, 100);
        }
    }

    /**
     * Set from the "_id" extra of a SELECTED_CONV broadcast.
     */
    long IdConvTemp = -1;
    int preHeight;
    ConvFragment convFragmentTemp;
    /**
     * Timestamp passed to queryNotifiableThreads in updateNavitation; onSafeCreate resets it when
     * the screen is created.
     */
    long timeCheckNewMess = System.currentTimeMillis();

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name and returns 0 when no such
        // resource exists.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Guards against adding the overlay twice. It is true from the moment the delayed runnable
     * starts until removeGlobalView succeeds or the add fails.
     */
    boolean addViewGlobal = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                final NumberOptions option = (NumberOptions) data.getParcelableExtra("_option");
                if (!TextUtils.isEmpty(mOption.backgroundUrl)) {
                    Picasso picasso = Picasso.with(getBaseContext());
                    picasso.invalidate(mOption.backgroundUrl);
                    picasso.invalidate("file://" + mOption.backgroundUrl);
                }
                mOption.backgroundType = option.backgroundType;
                mOption.backgroundUrl = option.backgroundUrl;
                mOption.paletteColor = option.paletteColor;
                mOption.inverter = option.inverter;
                updateFragmentConv();
                updateBackgroundValue(mBackgroundChild);
                Util.setAnalyticConfigNotification(this, "setting conv", "select background " + mOption.backgroundType);
            }
        } else if (requestCode == 19) {
            if (resultCode == RESULT_OK) {
                updateFragmentConv();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        addGlobalView();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open menu closes first; then the ConvFragment decides, and
        // only when its onBackPress returns true does the activity go back and tear down the
        // compose view. If the ConvFragment returns false, or neither fragment is present, the
        // press is consumed and the screen stays.
        if (mMenuViewVisible) {
            hideMenu();
            return;
        }
        if (convFragmentTemp != null && convFragmentTemp.onBackPress()) {
            super.onBackPressed();
            convFragmentTemp.onDestroyConposeView();
        } else if (fragmentBase != null) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the personalized background and bars after a configuration change; any
        // failure is ignored.
        try {
            updateSettingConv();
        } catch (Throwable th) {
        }
    }

    /**
     * Any exception stops the remaining steps silently, so a failure in loadContactInfo or
     * loadOptions leaves the toolbar and fragment as they were. onSafeCreate calls this with
     * false; updateFragmentConv calls it with true to animate the new fragment.
     */
    protected void onConvSelected(boolean changeSettingColor) {
        try {
            // A negative id marks a conversation without a thread yet. For groups not stored in
            // the app database, the thread is looked up by its numbers and adopted if one exists.
            if (mConv.id < 0 && !mGroup.isSaveToDb()) {
                Conv conv = smsHelper.queryThreadByNumber(mConv.getListNumbers());
                if (conv != null) {
                    mConv = conv;
                }
            }
            mConv.loadContactInfo(this);
            mConv.getListNumbers().get(0).loadOption = false;
            mConv.loadOptions(this);
            // mOption is replaced only when options exist, so defaults built in onSafeCreate
            // survive a reload that finds none.
            if (mConv.getOptions() != null) {
                mOption = mConv.getOptions();
            }
            mConvBar.stopActionMode();
            mConvBar.setConversation(mGroup, mConv);
            updateSettingConv();
            setTitle(mConv.getDisplayLabel(this));
            reloadFragmentConv(changeSettingColor);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OutOfMemoryError clears Picasso's cache, shows a low-memory toast and closes the screen;
        // any other failure is reported as an invalid conversation.
        try {
            onSafeCreate();
        } catch (OutOfMemoryError oome) {
            PicassoTools.clearCache(Picasso.with(this));
            Toast.makeText(getApplicationContext(), R.string.msg_low_memory_sms, Toast.LENGTH_LONG).show();
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
            finishWithInvalidConv();
        }
    }

    /**
     * The body is empty and super is not called, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Wrapped in a try block because unregisterReceiver throws when onSafeCreate returned
        // before registering. Clearing the drawables releases the background bitmaps.
        try {
            unregisterReceiver(receiverUpdate);
            if (mPanningView != null)
                mPanningView.setImageDrawable(null);
            if (mBackgroundChild != null)
                mBackgroundChild.setImageDrawable(null);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        removeGlobalView();
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (convFragmentTemp != null)
            convFragmentTemp.onDestroyConposeView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home)) {
            onFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records which conversation is in front: "-2" when the app is no longer in the
        // foreground, otherwise this conversation's normalized number.
        if (!SmsApp.isForceground())
            CONFIG.setKeyConversationWorking(this, "-2");
        else if (mConv != null)
            CONFIG.setKeyConversationWorking(this, mConv.getNumberList().trim().replace(" ", ""));
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the working number is stored by the time the fragment
        // resumes; any open menu is hidden immediately.
        if (mGroup != null && mConv != null)
            CONFIG.setKeyConversationWorking(this, mConv.getNumberList().trim().replace(" ", ""));
        hideMenu();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onValidateScreenLockFailed() {
        // Closes the conversation before the base class handles the failed screen-lock check.
        onFinish();
        super.onValidateScreenLockFailed();
    }


    /**
     * Two entry paths. An ACTION_SENDTO or ACTION_VIEW intent carrying a URI supplies a number,
     * for example "smsto:12345" gives "12345". Any other intent supplies Group and Conv
     * parcelables as extras. Both paths then register the receiver, style the toolbar and select
     * the conversation.
     */
    private void onSafeCreate() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        timeCheckNewMess = System.currentTimeMillis();
        setContentView(R.layout.activity_sub_conv);
        mConvBar = (ConvToolbar) findViewById(R.id.conv_custom_actionbar);
        mPanningView = (ImageView) findViewById(R.id.img_panning);
        mStubOptions = (ViewStub) findViewById(R.id.viewstub_options);
        smsHelper = SmsHelperFactory.get(this);
        mDb = DbHelper.getInstance(this);
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)
                && (action.equals(Intent.ACTION_SENDTO) || Intent.ACTION_VIEW
                .equals(action)) && intent.getData() != null) {
            String number = intent.getData().getSchemeSpecificPart();
            if (!TextUtils.isEmpty(number)) {

                number = Util.checkNumber(number);
                Conv conv = smsHelper.queryThreadByNumber(number);
                if (conv == null) {
                    conv = new Conv();
                    conv.addItem(new ConvItem(number));
                }
                conv.loadContactInfo(this);
                // The thread found or built for the number is placed in group 1; if the database
                // has a thread for the same number in group 2, that thread and group 2 are used
                // instead. When the number is empty, mConv stays null and the checks after
                // onConvSelected close the screen.
                conv.groupId = 1;
                mConv = mDb.getThread(number, 2L);
                if (mConv == null) {
                    mConv = conv;
                } else {
                    mGroup = mDb.getGroup(2L);
                }
                // The incoming sms_body is wrapped in an intent stored on this activity's own
                // intent; reloadFragmentConv later reads it as "_extra_share_intent" for
                // ConvFragment.
                if (Intent.ACTION_VIEW.equals(action)) {
                    Intent intentShare = new Intent();
                    intentShare.putExtra("sms_body", intent.getStringExtra("sms_body"));
                    intentShare.setAction(action);
                    getIntent().putExtra("_extra_share_intent", intentShare);
                }
            }
            if (mGroup == null) {
                mGroup = mDb.getGroup(1L);
            }
            // On this path a conversation in group 2 always starts pattern validation; on the
            // extras path it also needs the action "ACTION_SECRECT".
            if (2L == mGroup.id)
                startValidatePattern();
        } else {
            mGroup = (Group) intent.getParcelableExtra("mGroup");
            mConv = intent.getParcelableExtra("conv");

            try {
                mTextQuerySearch = intent.getStringExtra("EXTRA_TEXT_SEARCH");
            } catch (Throwable th) {

            }
            try {
                mShowKeyBoard = intent.getBooleanExtra("EXTRA_SPAM_KEY", false);
            } catch (Throwable th) {

            }
            if (mGroup != null && 2L == mGroup.id
                    && !TextUtils.isEmpty(action) && action.equals("ACTION_SECRECT"))
                startValidatePattern();

            if (mConv == null) {
                finishWithInvalidConv();
                return;
            }

            mScheduler = intent.getBooleanExtra("_extra_scheduler", false);
        }

        // Registered only after a conversation has been resolved; every earlier return skips it,
        // which is why onDestroy tolerates unregister failures.
        IntentFilter filter = new IntentFilter(SELECTED_CONV);
        filter.addAction(UPDATE_SETTING_CONV);
        filter.addAction(UPDATE_ACTION_BAR_CONV);
        filter.addAction("DOWNLOAD_DONE_CONV");
        registerReceiver(receiverUpdate, filter);
        mConvBar.setActivity(this);
        mPerHelper = new PersonalizedHelper();
        mConvBar.setTitleTextColor(ThemeUtil.getColor(this,
                R.attr.themeAppTitleColor));
        mConvBar.setSubtitleTextColor(ThemeUtil.getColor(this,
                R.attr.themeAppFgColor));
        mConvBar.setNavigationIcon(BitmapUtil.getSafeDrawable(this, ThemeUtil.getResId(this,
                R.attr.themeAppNaviIcon)));

        // Selects the conversation and builds the first fragment without animation. If no stored
        // options were found, default options follow: flags from the group, color resolved from
        // the first number for the group type, and an empty sound URI.
        onConvSelected(false);
        if (mOption == null) {
            if (mConv == null) {
                finishWithInvalidConv();
                return;
            }
            mOption = new NumberOptions.Builder().setFlags(0)
                    .setNumber(mConv.getNumber())
                    .setFlags(mGroup.flags).build();
            ArrayList<ConvItem> listNum = mConv.getListNumbers();
            boolean haveNum = (listNum != null && listNum.size() != 0);
            ConvItem convItem = (haveNum ? listNum.get(0) : null);
            if (convItem == null) {
                finishWithInvalidConv();
                return;
            }
            mOption.color = convItem.getResolvedColor(mGroup.type);
            mOption.soundUri = "";
            mNew = true;
        } else {
            mNew = false;
        }
        clearNotification();

        // Posted to the toolbar so the hint is built only after the first layout pass.
        mConvBar.post(new Runnable() {

            @Override
            public void run() {
                showHintViewSwipeToExit();
            }
        });
    }


    private void clearNotification() {
        // Cancels all notifications, records when they were cleared and stops QuickReplyService,
        // so no quick-reply UI stays open beside this screen.
        Util.cancelAllNotifications(this);
        CONFIG.setLastClearNotification(this);
        stopService(new Intent(this, QuickReplyService.class));
    }

    ShowcaseView showcaseView;
    Context mContext = this;

    final void showHintViewSwipeToExit() {
        // Shown once: the flag is written before the view is built, so even a failed build is not
        // retried. It also requires SmsApp.API16.
        if (SmsApp.API16 && CONFIG.isShowHintSwipe(getBaseContext())) {
            CONFIG.setShowHintSwipe(getBaseContext());
            try {
                final View view = LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.layout_hint_swipe_to_exit, null);
                view.setPadding(16, 300, 0, 0);
                // Fixed target point (16, 300), matching the hint view's padding, because no real
                // view is highlighted.
                Target fakeSource = new Target() {
                    @Override
                    public Point getPoint() {
                        return new Point(16, 300);
                    }
                };
                showcaseView = new ShowcaseView.Builder(this, true).setTarget(fakeSource).setContentTitle(R.string.hint_swipe_to_exit)
                        .setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showcaseView.removeView(view);
                                showcaseView.hide();
                            }
                        }).setStyle(R.style.CustomShowcaseTheme).build();
                showcaseView.setPadding(0, 0, 0, 0);

                // Slides the hint 200 px to the right over 1 s, repeated 100 times, and holds the
                // final position.
                final TranslateAnimation translateAnimation = new TranslateAnimation(0f, 200f, 0f, 0f);
                translateAnimation.setDuration(1000);
                translateAnimation.setFillAfter(true);
                translateAnimation.setRepeatCount(100);
                showcaseView.addView(view);
                // Bottom padding keeps the hint above the navigation bar.
                showcaseView.setPadding(0, 0, 0, Util.getNavigationBottomHeight(getBaseContext()));
                showcaseView.post(new Runnable() {

                    @Override
                    public void run() {
                        view.startAnimation(translateAnimation);
                    }
                });
            } catch (Throwable t) {
            }
        }
    }

    private void finishWithInvalidConv() {
        Toast.makeText(this, R.string.convNotFound, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Persists mOption. updateFragmentConv calls this before onConvSelected so that loadOptions
     * reads back the values just chosen.
     */
    private void onSave() {
        try {
            Logging.e("onSave  %s,%s", mConv.getNumber(),
                    mOption.color);
            mDb.insertOrUpdateNumberOptions(mOption);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void removeGlobalView() {
        Logging.e("removeViewGlobal");
        try {
            // preHeight is reset so that a later overlay reports its first height even if it
            // equals the old one. addViewGlobal is cleared only when the removal succeeds.
            preHeight = 0;
            getWindowManager().removeView(mInjectingView);
            addViewGlobal = false;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    boolean mMenuViewVisible = false;
    private boolean mShowKeyBoard = false;

    /**
     * Hides the overlay immediately without animation, and only when the dimmer exists and is
     * visible; the options menu is rebuilt afterwards.
     */
    final void hideMenu() {
        if (mDimmer != null && mDimmer.getVisibility() == View.VISIBLE) {
            mDimmer.setVisibility(View.INVISIBLE);
            mMenuContentView.setVisibility(View.INVISIBLE);

            mMenuViewVisible = false;
            invalidateOptionsMenu();
        }
    }

    /**
     * When hasAnimations is false or the content view is absent, nothing happens here. Otherwise
     * the content slides down by its own height and hideMenu() runs when the animation ends.
     */
    final void hideMenu(boolean hasAnimations) {
        Animator.AnimatorListener adapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideMenu();
            }
        };
        long duration = hasAnimations ? 200L : 100L;
        if (hasAnimations && mMenuContentView != null) {
            mMenuContentView.animate()
                    .translationY(mMenuContentView.getHeight())
                    .setListener(adapter)
                    .setInterpolator(new TimeInterpolator() {
                        @Override
                        public float getInterpolation(float v) {
                            // The interpolator doubles as a per-frame hook to fade the dimmer: at
                            // v = 0.4 the alpha is (1 - 0.4) * 125 = 75, reaching 0 at the end.
                            mDimmer.setBackgroundColor(Color.argb((int) ((1 - v) * 125), 0, 0, 0));
                            return v;
                        }
                    })
                    .setDuration(duration)
                    .start();
        }
    }

    /**
     * mMenuViewVisible turns true only when the animation ends, so a back press during the 200 ms
     * slide goes to the fragment instead of closing the menu.
     */
    public void showMenu() {
        Animator.AnimatorListener adapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mDimmer.setVisibility(View.VISIBLE);
                mMenuContentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mMenuViewVisible = true;
            }
        };

        long duration = 200L;
        int h = mMenuContentView.getHeight();
        // Before the first layout the content height is 0, so 300 px is used as the starting
        // offset.
        h = h == 0 ? 300 : h;
        mMenuContentView.setTranslationY(h);
        mMenuContentView.animate()
                .translationY(0)
                .setListener(adapter)
                .setInterpolator(new TimeInterpolator() {
                    @Override
                    public float getInterpolation(float v) {
                        // Dims the background in step with the slide: v = 0.5 gives an alpha of
                        // 62, ending at 125.
                        mDimmer.setBackgroundColor(Color.argb((int) (v * 125), 0, 0, 0));
                        return v;
                    }
                })
                .setDuration(duration)
                .start();

    }

    View mColorSchemeView;

    /**
     * Runs its body only once: after inflation the stub has no parent, and a non-null mDimmer
     * skips everything. It wires the dimmer tap, color_picker, color_scheme and background
     * buttons.
     */
    private void inflateDimmer() {
        if (mDimmer == null) {
            if (mStubOptions.getParent() != null)
                mStubOptions.inflate();
            mDimmer = findViewById(R.id.fr_dimmer);
            mMenuContentView = mDimmer.findViewById(R.id.content);
            mDimmer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideMenu(true);
                }
            });

            final OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.color_picker:
                            Intent intent = new Intent(getBaseContext(), ActivityOptionConv.class);
                            intent.putExtra("_number",mConv.getNumber());
                            intent.putExtra("mGroup",mGroup);
                            intent.putExtra("_color", mConv.getListNumbers().get(0)
                                    .getResolvedColor(mGroup.type));
                            intent.putExtra("_id", mConv.id);
                            // "_option" carries a boolean here, true when the conversation has
                            // more than one number.
                            intent.putExtra("_option", mConv.getListNumbers().size() > 1);
                            startActivityForResult(intent, 19);
                            break;
                    }
                }
            };
            mDimmer.findViewById(R.id.color_picker).setOnClickListener(listener);
            mDimmer.findViewById(R.id.layer_palette).setVisibility(View.GONE);
            mColorSchemeView = mDimmer.findViewById(R.id.custom);
            mDimmer.findViewById(R.id.color_scheme).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                            R.string.color_scheme,
                            ColorGenerator.getListColor(mGroup.type),
                            (mOption.color),
                            4,
                            getResources().getDimensionPixelSize(R.dimen.dp78));
                    dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            // The chosen color is saved and the fragment rebuilt through
                            // updateFragmentConv. When the first number has no photoUri, the
                            // cached info for the number is also cleared and an update broadcast
                            // sent for this conversation.
                            mOption.color = color;
                            updateColorScheme(mColorSchemeView);
                            updateFragmentConv();
                            try {
                                boolean userColor = TextUtils.isEmpty(mConv.getListNumbers().get(0).photoUri);
                                if (userColor) {
                                    SmsApp.clearInfoMap(mConv.getNumber());
                                    SmsApp.sendBroadcastUpdate(ConvActivity.this, mGroup, mConv.id);
                                }
                            } catch (Throwable e) {
                            }

                        }
                    });
                    // The dialog is shown only while the activity is not finishing, since a
                    // fragment transaction on a finishing activity can fail.
                    if (!isFinishing())
                        dialog.show(getFragmentManager(), "color_scheme");
                    Util.setAnalyticConfigNotification(ConvActivity.this, "setting conv", "color_scheme");
                }
            });
            final View backgroundView = mDimmer.findViewById(R.id.background);
            mBackgroundChild = (ImageView) backgroundView.findViewById(R.id.background_child);
            backgroundView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result returns through onActivityResult with request code 6.
                    startActivityForResult(new Intent(getApplicationContext(), BackgroundEditor.class)
                                    .putExtra("_option", mOption)
                                    .putExtra("mGroup", mGroup),
                            6);
                    Util.setAnalyticConfigNotification(ConvActivity.this, "setting conv", "select background");
                }
            });
        }
    }

    /**
     * Refreshes both previews each time the menu opens, because colors and backgrounds may have
     * changed since the overlay was inflated.
     */
    private void initDimmer() {
        updateColorScheme(mColorSchemeView);
        updateBackgroundValue(mBackgroundChild);
        if (convFragmentTemp != null)
            convFragmentTemp.hideViewSelect();
    }

    private void updateBackgroundValue(ImageView backgroundValue) {
        if (mPerHelper != null && backgroundValue != null) {
            mPerHelper.updateConvBackground(this, mConv, backgroundValue, true);
        }
    }

    final void updateColorScheme(View colorSchemeView) {
        // Preview is a round "M" drawable in the chosen color, adjusted for night mode.
        ViewUtil.setBackground(colorSchemeView,
                TextDrawable.builder(this)
                        .buildRound("M", CONFIG.NIGHT_MODE.getColorInNightMode(isInNightMode,
                                mOption.color))
        );
    }

    /**
     * Saving must come before onConvSelected, which reloads the options from storage; the rebuilt
     * fragment slides in with animation.
     */
    final void updateFragmentConv() {
        try {
            onSave();
            onConvSelected(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    final void updateNavitation() {
        try {
            // Only groups not saved in the app database are counted: the number of notifiable
            // threads, computed from the number map and timeCheckNewMess, becomes the badge on the
            // navigation icon.
            if (!mGroup.isSaveToDb()) {
                HashMap<Long, String> hashMapDistinct = SmsHelperFactory.get(this).getNumberMap();
                ArrayList<Conv> listConv = smsHelper.queryNotifiableThreads(hashMapDistinct, timeCheckNewMess);
                mConvBar.updateNavigationIcon(listConv.size());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    final void updateSettingConv() {
        // Attributes are resolved first because the background, action bar and status bar updates
        // all read them from mConv.
        mConv.resolvePersonalizedAttr(this, mGroup);
        mPerHelper.updateConvBackground(this, mConv, mPanningView, false);
        mPerHelper.updateConvActionBar(mConvBar, mConv);
        mPerHelper.updateConvStatusBar(mConvBar, mConv, mTintManager);
    }

    public void reloadFragmentConv(boolean animation) {
        // Each call replaces the whole fragment. Group 3 gets the spam list; any other group gets
        // a new ConvFragment built from the share intent, search text and keyboard flag.
        // commitAllowingStateLoss keeps the commit from throwing when a broadcast arrives after
        // the state has been saved.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (animation)
            fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.fade_out, R.anim.slide_in, R.anim.fade_out);
        fragmentBase = null;
        if (mGroup != null && mGroup.id == 3L) {
            fragmentBase = SpamMessageListFragment.newInstance(mGroup, mConv);
            fragmentTransaction.replace(R.id.content_container, fragmentBase);
        } else {
            convFragmentTemp = ConvFragment
                    .newInstance(
                            mConv,
                            mScheduler,
                            getIntent().getParcelableExtra("_extra_share_intent"),
                            mTextQuerySearch,
                            mShowKeyBoard);
            // Opening the keyboard closes the settings menu with animation so the two do not
            // overlap.
            convFragmentTemp.setCallBackKeyBoardShow(new keyBoardShow() {
                @Override
                public void viewkeyBoard(boolean bon) {
                    if (bon) {
                        hideMenu(true);
                    }
                }
            });
            fragmentTransaction.replace(R.id.content_container, convFragmentTemp);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Reloads contact info and options, then rebuilds the fragment without animation.
     */
    public void refreshUI() {
        onConvSelected(false);
    }

    public void toogleAttachment() {
        if (convFragmentTemp != null)
            convFragmentTemp.toogleAttachment();
    }

    public void toogleMenu() {
        // The first inflation failure clears Picasso's cache to free memory and is retried once;
        // the menu opens only if the dimmer was obtained.
        try {
            inflateDimmer();
        } catch(Throwable t){
            PicassoTools.clearCache(Picasso.with(getApplicationContext()));
            mDimmer = null;
        }
        if (mDimmer == null) {
            try {
                inflateDimmer();
            } catch (Throwable th) {
                mDimmer = null;
            }
        }
        if (mDimmer != null) {
            initDimmer();
            showMenu();
        }
    }

    /**
     * Callback from ConvFragment reporting whether the soft keyboard is shown.
     */
    public interface keyBoardShow {
        void viewkeyBoard(boolean show);
    }
}
