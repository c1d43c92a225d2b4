/*
 * Settings page that reuses the base fragment's preference handling and adds checkbox state for
 * the date header and the recent/frequent emoji row, plus click routing for the font and text
 * puzzle entries. newInstance packs the title and XML resource id into arguments, which the base
 * onCreate reads to inflate the preferences before this onCreate looks them up by key. The view
 * returned by the base class then gets the app font applied.
 */
package com.mivavan.smsplus.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.util.LocaleUtil;

public class AppSettingFragment extends BaseSettingFragment {
	public static AppSettingFragment newInstance(int title, int resId) {
		AppSettingFragment f = new AppSettingFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("resId", resId);
		f.setArguments(args);

		return f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the inflated XML holds a CheckBoxPreference under this key; if the key
        // is missing, findPreference returns null and the next call throws.
        CheckBoxPreference showDateHeaderPerference = (CheckBoxPreference) findPreference(getString(R.string.pref_date_header_key));
        showDateHeaderPerference.setDefaultValue(CONFIG.isShowDateHeader(getActivity()));
        // The checked state is taken from CONFIG rather than the stored preference value, and
        // clicks go to BaseSettingFragment.onPreferenceClick, which flips the CONFIG value.
        showDateHeaderPerference.setChecked(CONFIG.isShowDateHeader(getActivity()));
        showDateHeaderPerference.setOnPreferenceClickListener(this);

        CheckBoxPreference showRecentFrequentEmojiPerference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_recent_frequent_emoji));
        showRecentFrequentEmojiPerference.setDefaultValue(CONFIG.isShowFrequentRecentEmoji(getActivity()));
        showRecentFrequentEmojiPerference.setOnPreferenceClickListener(this);
        showRecentFrequentEmojiPerference.setChecked(CONFIG.isShowFrequentRecentEmoji(getActivity()));

        findPreference(getString(R.string.pref_key_font)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_key_text_puzzle)).setOnPreferenceClickListener(
                this);
        LocaleUtil.locale(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FontFactory.getInstance().applyFont(getActivity(), view);
        return view;
    }
}
