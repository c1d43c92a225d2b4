/*
 * Preference-screen fragment that inflates the XML resource passed in its arguments and reacts
 * both to preference clicks and to shared-preference changes, the latter only between onResume and
 * onPause. Visual changes such as font, language, colour, status bar and night mode are applied by
 * relaunching MainActivity. The night-mode code shares the customNightMode and advance fields:
 * onCreate detaches the custom-time entry unless activation is 3, and loadCustomTimeView
 * reattaches it and fills its summary. Results from the font picker and other started screens come
 * back through onActivityResult by request code.
 */
package com.mivavan.smsplus.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.haibison.android.lockpattern.util.Settings;
import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.font.FontFactory;
import com.mivavan.smsplus.font.FontPicker;
import com.mivavan.smsplus.ui.box.MainActivity;
import com.mivavan.smsplus.ui.conv.TextPuzzleActivity;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.util.LocaleUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;

public class BaseSettingFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Read from the arguments in onCreate, so subclasses can use them only after super.onCreate
	 * returns.
	 */
	protected int resId;
	protected int titleId;
	/**
	 * Kept so the entry can be detached from and reattached to advance as the night-mode
	 * activation changes.
	 */
	private Preference customNightMode;
	private PreferenceGroup advance;

	/**
	 * Relaunches MainActivity so the new mode takes effect, then shows a toast naming the current
	 * mode.
	 */
	final void applyNightMode() {
		relaunch(getActivity(), new Bundle(), true);
		Toast.makeText(
				getActivity(),
				getString(R.string.text_dialog_night_apply_activation,
						CONFIG.NIGHT_MODE.getNightModeName(getActivity())),
				Toast.LENGTH_SHORT).show();
	}

	public int getTitleRes() {
		// Reads the arguments, so it throws if the fragment was not built through newInstance.
		return getArguments().getInt("title");
	}

    public static BaseSettingFragment newInstance(int title, int resId) {
		BaseSettingFragment f = new BaseSettingFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("resId", resId);
		f.setArguments(args);

		return f;
	}

	private void onNightModeChange(String value) {

		// Integer.valueOf throws NumberFormatException on a non-numeric value; the caller passes
		// "0" when the key is absent.
		int activation = Integer.valueOf(value);
		// The custom info is invalidated and night mode switched off before either branch runs, so
		// every activation change starts from that state.
		CONFIG.NIGHT_MODE.invalidateCustomNightModeInfo(getActivity());
		CONFIG.NIGHT_MODE.setInNightMode(getActivity(), false);

		// 3: custom time, 1: follow sunrise/sunset
		if (3 == activation) {

			// For custom time nothing is applied yet; the entry is only shown, and applyNightMode
			// runs once the user presses Done in the time dialog opened by clicking it.
			loadCustomTimeView();

		} else {
			if (1 == activation) {
				SmsApp.retrieveLocation(getActivity());
			}

			applyNightMode();
		}
	}

	private void showCustomTimePicker() {

		// Only the Done button applies the mode; Cancel does nothing here.
		CONFIG.NIGHT_MODE.showPickTimeDialog(getFragmentManager(),
				getActivity(), new CONFIG.NIGHT_MODE.OnDialogButtonClick() {

					@Override
					public void onDialogButtonDone() {
						applyNightMode();
					}

					@Override
					public void onDialogButtonCancel() {
					}
				});
	}

	protected void loadCustomTimeView() {
		// Both fields are set only for pref_app, so on other pages this does nothing.
		if (customNightMode != null && advance != null) {
			try {
				advance.addPreference(customNightMode);
			} catch (Exception e) {
				// we already have one, so do not have to do more!
				Logging.e("Existed");
			}
			// The summary is refreshed only when activation is 3, showing either placeholder text
			// or the stored range as "start - end" formatted by showTimeFormat.
			if (3 == CONFIG.NIGHT_MODE
					.getNightModeActivation(getActivity())) {
				if (!CONFIG.NIGHT_MODE.isValidCustomNightMode(getActivity())) {

					// set default
					customNightMode
							.setSummary(getString(R.string.text_night_mode_custom_time));
				} else {

					CONFIG.NIGHT_MODE.NightModeInfo info = CONFIG.NIGHT_MODE
							.getCustomNightModeInfo(getActivity());
					String start = CONFIG.NIGHT_MODE.showTimeFormat(
							getActivity(), info.startTime);
					String end = CONFIG.NIGHT_MODE.showTimeFormat(
							getActivity(), info.endTime);

					// set summary from config data
					customNightMode.setSummary(start + " - " + end);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 13 matches the font picker launched in onPreferenceClick.
		switch (requestCode) {
			case 13:
				if (resultCode == Activity.RESULT_OK) {
					FontFactory.getInstance().reset();
					// After a font is accepted the cached fonts are reset and the app relaunched;
					// the early return skips super.onActivityResult.
					relaunch(getActivity(), new Bundle(), true);
					return;
				}
				// do nothing;
				break;

			case 17:
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(getActivity(),
							R.string.toast_remove_passcode, Toast.LENGTH_LONG)
							.show();
					// With RESULT_OK, 17 shows the toast and stops; otherwise it falls into case
					// 18, whose own RESULT_OK check then fails too, so nothing more happens.
					break;
				}
			case 18:
				if (resultCode == Activity.RESULT_OK) {


					CONFIG.startCreatePattern(BaseSettingFragment.this);

				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		resId = args.getInt("resId");
		titleId = args.getInt("title");
		// Preferences must be inflated here before any findPreference, including the lookups in
		// subclass onCreate after super returns.
		addPreferencesFromResource(resId);
		if (resId == R.xml.pref_app) {

			advance = (PreferenceGroup) findPreference(
					getString(R.string.key_preference_advance));
			customNightMode = findPreference(getString(R.string.pref_key_night_mode_custom_time));
			customNightMode.setOnPreferenceClickListener(this);

			// Activation other than 3 removes the custom-time entry, so it is visible only in
			// custom-time mode.
			if (CONFIG.NIGHT_MODE
					.getNightModeActivation(getActivity()) != 3) {
				advance.removePreference(customNightMode);
			} else {
				loadCustomTimeView();
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes made while paused are not handled
        // here.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		// Each branch compares the key with a resource string; returning false at the end leaves
		// the preference's own click behaviour in place, such as a checkbox toggling.
		if (getString(R.string.pref_key_font).equals(key)) {
			startActivityForResult(new Intent(getActivity(), FontPicker.class),
					13);
		}  else if (getString(R.string.pref_date_header_key).equals(key)) {
			if (CONFIG.isShowDateHeaderOnPreference(getActivity())) {
				// Toggles by writing -1 when the preference currently reads as shown and -2
				// otherwise.
				CONFIG.setDefaultShowDateHeader(getActivity(), -1);
			} else {
				CONFIG.setDefaultShowDateHeader(getActivity(), -2);
			}
		} else if (getString(R.string.pref_key_recent_frequent_emoji).equals(key)) {
			if (CONFIG.isShowFrequentRecentEmoji(getActivity())) {
				// Same toggle pattern, writing Integer.MIN_VALUE when currently shown and
				// Integer.MAX_VALUE otherwise.
				CONFIG.setFrequentRecentEmoji(getActivity(), -2147483648);
			} else {
				CONFIG.setFrequentRecentEmoji(getActivity(), 2147483647);
			}
		} else if (getString(R.string.pk_pattern_edt).equals(key)) {
			// An existing pattern is validated first; with none, creation starts directly.
			if (Settings.Security.hasPattern(getActivity())) {
				CONFIG.startValidatePattern(getActivity(),
						this);
			} else {
				CONFIG.startCreatePattern(this);
			}
		} else if (getString(R.string.pref_key_send_like_sms).equals(key)) {
			// Writes 2 when currently sending as SMS and 1 otherwise.
			if (CONFIG.isSendSms(getActivity())) {
				CONFIG.setSendLikeSms(getActivity(),
						2);
			} else {
				CONFIG.setSendLikeSms(getActivity(),
						1);
			}
		} else if (getString(R.string.pref_key_text_puzzle).equals(key)) {
			startActivity(new Intent(getActivity(), TextPuzzleActivity.class)
					.putExtra("EXTRA_EDIT", true));
		} else if (getString(R.string.pref_key_night_mode_custom_time).equals(
				key)) {
			showCustomTimePicker();
		}

		return false;
	}

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A font-size change updates CONFIG, clears cached fonts and relaunches with the current
		// activity's extras, unlike the other branches, which pass an empty Bundle.
		if (key.equals(getString(R.string.message_font_size_key))) {
			CONFIG.updateFontSize(getActivity());
			FontFactory.getInstance().reset();
			relaunch(getActivity().getBaseContext(), getActivity().getIntent().getExtras(),
					true);
		} else if (LocaleUtil.LANGUAGE.equals(key)) {
			relaunch(getActivity(), new Bundle(), true);
		} else if (key.equals(getString(R.string.pref_style_color_key))) {
			relaunch(getActivity(), new Bundle(), true);
            Util.setAnalyticActionBar(getActivity(),
                    CONFIG.isFillToolbarColor(getActivity()) ? "fill color" : "not fill color");
		} else if (key.equals(getString(R.string.pref_night_mode_key))) {
			onNightModeChange(sharedPreferences.getString(key, "0"));
		} else if (key.equals(getString(R.string.pref_key_status_bar))) {
			relaunch(getActivity(), new Bundle(), true);
		}
	}

	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets startActivity work from the base context passed on font-size
	 * changes, and CLEAR_TOP drops activities above an existing MainActivity.
	 */
	protected void relaunch(final Context context, final Bundle extras,
			final boolean newTask) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// getIntent().getExtras() can be null, so null extras are skipped.
		if (extras != null)
			intent.putExtras(extras);
		context.startActivity(intent);

	}
}
