/*
 * Shows the top-level settings menu: a list of icon rows that each open a settings page, feedback,
 * support or a web link, plus a promo card for a companion app. onCreate picks a theme and
 * inflates the layout. Then initView fetches and tints the rows, setOnClick wires them all to
 * onClick, and initAdBetterDiary decides what the card does. onClick sends each of the six page
 * rows to WrapperActivity with an index that selects the fragment there.
 */
package com.mivavan.smsplus.ui.settings;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.ui.BaseActivity;
import com.mivavan.smsplus.ui.Feedback;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Intents;
import com.mivavan.smsplus.util.SIMUtils;

public class SettingsActivityNew extends BaseActivity implements View.OnClickListener{
    private TextView mTxtSettingApp;
    private TextView mTxtSettingMms;
    private TextView mTxtSettingPrivacy;
    private TextView mTxtSettingDualSim;
    private TextView mTxtSettingInformation;
    private TextView mTxtSettingBackup;
    private TextView mTxtSettingFeedBack;
    private TextView mTxtSettingSupport;
    private TextView mTxtSettingBetaChannel;
    /**
     * Shown only when the companion package is not installed; see initAdBetterDiary.
     */
    private CardView mCardAdBetterDiary;

    /**
     * Tints the icon with SRC_ATOP, so its shape keeps its alpha but takes the given colour, then
     * places it on the left of the row text at its intrinsic size; a null drawable leaves the row
     * without an icon.
     */
    private void filterColor(int color, int drawableRes, TextView textView) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    private void initAdBetterDiary() {
        mCardAdBetterDiary = (CardView) findViewById(R.id.card_ad_betterdiary);
        PackageManager pm = getPackageManager();
        ApplicationInfo ret = null;
        // getApplicationInfo throws when the package is not installed; the catch leaves ret null,
        // and that null is how absence is detected below.
        try {
            ret = pm.getApplicationInfo("com.mivavan.diary", 0);
        } catch (Throwable e) {
            // ignore
        }
        // If the app is not installed, a tap opens the store page for the package; if it is
        // installed, the card is removed from the layout with GONE.
        if (ret == null) {
            mCardAdBetterDiary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intents.startMarketAppActivity(SettingsActivityNew.this, "com.mivavan.diary");
                }
            });
        } else {
            mCardAdBetterDiary.setVisibility(View.GONE);
        }
    }

    private void initView() {
        mTxtSettingApp = (TextView) findViewById(R.id.txt_setting_app);
        mTxtSettingMms = (TextView) findViewById(R.id.txt_setting_mms);
        mTxtSettingPrivacy = (TextView) findViewById(R.id.txt_setting_privacy);
        mTxtSettingDualSim = (TextView) findViewById(R.id.txt_setting_dual_sim);
        // The dual-SIM row starts hidden and is shown only when SIMUtils reports a dual-SIM
        // device.
        mTxtSettingDualSim.setVisibility(View.GONE);
        mTxtSettingInformation = (TextView) findViewById(R.id.txt_setting_information);
        mTxtSettingBackup = (TextView) findViewById(R.id.txt_setting_backup);
        if (SIMUtils.isDualSim(getApplicationContext())) {
            mTxtSettingDualSim.setVisibility(View.VISIBLE);
        }
        // One colour tints every row icon, including rows that end up hidden.
        final int color = getResources().getColor(R.color.color_material_dark);
        filterColor(color, R.drawable.ic_settings_app, mTxtSettingApp);
        filterColor(color, R.drawable.ic_settings_mms, mTxtSettingMms);
        filterColor(color, R.drawable.ic_settings_privacy, mTxtSettingPrivacy);
        filterColor(color, R.drawable.ic_settings_dual_sim, mTxtSettingDualSim);
        filterColor(color, R.drawable.ic_settings_information, mTxtSettingInformation);
        filterColor(color, R.drawable.ic_settings_main_backup, mTxtSettingBackup);

        mTxtSettingFeedBack = (TextView) findViewById(R.id.txt_setting_feedback);
        mTxtSettingSupport = (TextView) findViewById(R.id.txt_setting_support);
        mTxtSettingBetaChannel = (TextView) findViewById(R.id.txt_setting_beta_channel);
        filterColor(color, R.drawable.ic_settings_feedback, mTxtSettingFeedBack);
        filterColor(color, R.drawable.ic_settings_support, mTxtSettingSupport);
        filterColor(color, R.drawable.ic_settings_beta_channel, mTxtSettingBetaChannel);
        // The beta channel row is always hidden here, though it still gets a listener in
        // setOnClick.
        mTxtSettingBetaChannel.setVisibility(View.GONE);
    }

    /**
     * Must run after initView, since it uses the row fields that initView fills; the three social
     * links are looked up directly instead of being kept in fields.
     */
    private void setOnClick() {
        mTxtSettingApp.setOnClickListener(this);
        mTxtSettingMms.setOnClickListener(this);
        mTxtSettingPrivacy.setOnClickListener(this);
        mTxtSettingDualSim.setOnClickListener(this);
        mTxtSettingInformation.setOnClickListener(this);
        mTxtSettingBackup.setOnClickListener(this);
        mTxtSettingFeedBack.setOnClickListener(this);
        mTxtSettingSupport.setOnClickListener(this);
        mTxtSettingBetaChannel.setOnClickListener(this);
        findViewById(R.id.txt_social_twitter).setOnClickListener(this);
        findViewById(R.id.txt_social_facebook).setOnClickListener(this);
        findViewById(R.id.txt_social_gplus).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Indices 0 to 5 are passed to WrapperActivity.start and match that activity's switch; for
        // example, the privacy row sends 2, which opens the privacy fragment there.
        switch (v.getId()) {
            case R.id.txt_setting_app:
                WrapperActivity.start(this, 0);
                return;
            case R.id.txt_setting_mms:
                WrapperActivity.start(this, 1);
                return;
            case R.id.txt_setting_privacy:
                WrapperActivity.start(this, 2);
                return;
            case R.id.txt_setting_dual_sim:
                WrapperActivity.start(this, 3);
                return;
            case R.id.txt_setting_information:
                WrapperActivity.start(this, 4);
                return;
            case R.id.txt_setting_backup:
                WrapperActivity.start(this, 5);
                return;
            case R.id.txt_setting_feedback:
                Feedback.start(this);
                return;
            case R.id.txt_setting_support:
                Intents.openMivaVanSupport(this);
                return;
            case R.id.txt_setting_beta_channel:
                Intents.openUrl(this, R.string.beta_channel_link);
                return;
            case R.id.txt_social_twitter:
                Intents.openUrl(this, "https://twitter.example/SampleApps");
                return;
            case R.id.txt_social_facebook:
                Intents.openUrl(this, "https://facebook.example/SampleApps");
                return;
            case R.id.txt_social_gplus:
                Intents.openUrl(this, "https://plus.example/+SampleApps/");
                return;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. Two flags choose one of four styles; for example, fill toolbar on and night mode off
        // gives SettingActivity_Normal_NormalToolbar.
        final boolean isInNightMode = CONFIG.NIGHT_MODE.isInNightMode(this);
        final int themeId = CONFIG.isFillToolbarColor(this)?
                isInNightMode ? R.style.SettingActivity_Night_NormalToolbar : R.style.SettingActivity_Normal_NormalToolbar :
                isInNightMode ? R.style.SettingActivity_Night_FillToolbar : R.style.SettingActivity_Normal_FillToolbar;
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
        findAndSetActionBar();
        initView();
        setOnClick();
        // Runs last because it looks up the card from the layout set above.
        initAdBetterDiary();
    }
}
