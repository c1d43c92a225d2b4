/*
 * Runs LocaleUtil.setLocale before creation, reports each start through Analytics.sendScreen, and
 * calls a_2 from setContentView and from the pause, resume and destroy callbacks. Every hook here
 * returns false or null, so the a_2 calls only run in subclasses that override those hooks.
 */
package com.mivavan.about.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.mivavan.about.R;
import com.mivavan.analytics.Analytics;
import com.mivavan.util.LocaleUtil;

import org.a.a.a_2;
import org.a.a.c;

public class BaseActivity extends ActionBarActivity {
    protected boolean isShowBannerAd() {
        return false;
    }

    protected boolean isShowInterstitialAd() {
        return false;
    }

    protected String getInterstitialAdId() {
        return null;
    }
    private c getInAppPurchaseCallback() {
        return null;
    }

    protected boolean hasInAppPurchaseAd() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleUtil.setLocale(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The a_2 calls come after super.setContentView, so the layout is inflated before
        // R.id.ad_container is passed to a_2.a.
        super.setContentView(layoutResID);

        if (isShowBannerAd()) {
            a_2.a(this, R.id.ad_container);
        }
        if (isShowInterstitialAd()) {
            initInterstitialAd(getInterstitialAdId());
            // Nested, so this call also needs interstitials to be enabled.
            if (hasInAppPurchaseAd()) {
                a_2.a(this, getInAppPurchaseCallback());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume and destroy repeat the isShowBannerAd check, so these a_2 calls follow the
        // same condition as the one in setContentView.
        if (isShowBannerAd()) {
            a_2.c();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isShowBannerAd()) {
            a_2.d();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isShowBannerAd()) {
            a_2.b();
        }
    }

    private void initInterstitialAd(String adUnitId) {
        // Skips when the interstitial id is null or empty.
        if (isShowInterstitialAd() && !TextUtils.isEmpty(getInterstitialAdId())) {
            a_2.a(this, adUnitId, 100);
        }
    }
}
