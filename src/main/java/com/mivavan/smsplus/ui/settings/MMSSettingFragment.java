/*
 * MMS settings page that copies the APN values (MMSC, proxy, port) from CONFIG into three text
 * entries and the shared preferences, and offers a reset behind a confirmation dialog. On creation
 * the entries are filled, and if no MMSC is known the default APNs are loaded and the entries
 * refilled when that finishes. Changes to the APN keys refill the entries, and every change and
 * click is also passed on to the base fragment so its handlers still run.
 */
package com.mivavan.smsplus.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.CONFIG;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.PrefUtils;
import com.klinker.android.send_message.ApnUtils;

public class MMSSettingFragment extends BaseSettingFragment {
	public static MMSSettingFragment newInstance(int title, int resId) {
		MMSSettingFragment f = new MMSSettingFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("resId", resId);
		f.setArguments(args);

		return f;
	}

	/**
	 * Set in onCreate; setDetailApn dereferences all three, so it must not run before they are
	 * looked up.
	 */
	private EditTextPreference mmsc;
	private EditTextPreference mmsProxy;
	private EditTextPreference mmsPort;

	final void resetApn() {
		// The listener refills the entries once defaults are loaded, catching and printing any
		// error so it does not escape the callback.
		ApnUtils.initDefaultApns(getActivity(), new ApnUtils.OnApnFinishedListener() {
			@Override
			public void onFinished() {
				try {
					setDetailApn();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each value goes to the summary, the edit text and the preference under the entry's key, so
	 * all three stay in step with CONFIG.
	 */
	final void setDetailApn() {
		String value = CONFIG.getMmsc(getActivity());
		mmsc.setSummary(value);
		mmsc.setText(value);
		PrefUtils.setString(getActivity(), mmsc.getKey(), value);

		value = CONFIG.getMmsProxy(getActivity());
		mmsProxy.setSummary(value);
		mmsProxy.setText(value);
		PrefUtils.setString(getActivity(), mmsProxy.getKey(),
				value);

		value = CONFIG.getMmsPort(getActivity());
		mmsPort.setSummary(value);
		mmsPort.setText(value);
		PrefUtils.setString(getActivity(), mmsPort.getKey(), value);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The checkbox reflects CONFIG.isSendSms, and the base handler flips that value on click.
		CheckBoxPreference sendLikeSmsPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_send_like_sms));
		sendLikeSmsPreference.setDefaultValue(CONFIG.isSendSms(getActivity()));
		sendLikeSmsPreference.setOnPreferenceClickListener(this);
		sendLikeSmsPreference.setChecked(CONFIG.isSendSms(getActivity()));

		CheckBoxPreference mMSEnablePerference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_mms_enabled));

		mmsc =  (EditTextPreference) findPreference(getString(R.string.pref_mmsc_key));
		mmsProxy = (EditTextPreference) findPreference(
				getString( R.string.pref_mms_proxy_key));
		mmsPort = (EditTextPreference) findPreference(getString(R.string.pref_mms_port_key));

		setDetailApn();

		// Reset runs only when the MMSC from CONFIG is null or empty, after the entries were
		// already filled with whatever is stored.
		if (TextUtils.isEmpty(CONFIG.getMmsc(getActivity()))) {
			resetApn();
		}

		findPreference(getString(R.string.pref_key_mms_reset)).setOnPreferenceClickListener(
				this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (getString( R.string.pref_key_mms_reset).equals(key)) {
			// The dialog is built on every reset click but shown only while the activity exists
			// and is not finishing.
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.message_apn_reset)
					.setTitle(R.string.reset)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog1, int which) {
							dialog1.dismiss();
						}
					}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog1, int which) {
							try {
								// If resetApn throws, the error is swallowed and dismiss is
								// skipped, so the dialog stays open.
								resetApn();
								dialog1.dismiss();
							} catch (Throwable e) {
                            }
						}
					}).create();

			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				dialog.show();
			}
		}
		// Delegating lets the base class handle the send-like-SMS key set up in onCreate; its
		// false return keeps the normal preference behaviour.
		return super.onPreferenceClick(preference);
	}

    @Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any of the APN keys or the recipient limit refreshes all three entries from CONFIG.
		if (key.equals(getString(R.string.pref_mmsc_key))) {
			setDetailApn();
		} else if (key.equals(getString(R.string.pref_key_recipient_limit))) {
			setDetailApn();
		} else if (key.equals(getString(R.string.pref_mms_proxy_key))
				|| key.equals(getString(R.string.pref_mms_port_key))) {
			setDetailApn();
		} else if (key.equals(getString(R.string.pref_key_send_mms_pending))) {
			// Logs only when the pending flag is now false.
			if (!PrefUtils.getBoolean(
                    getActivity(), getString(R.string.pref_key_send_mms_pending), false)) {
				Logging.e("Send mms pedding");
			}
		}
        // The base handling runs afterwards, so keys such as font size, language and night mode
        // still trigger their relaunch on this page.
        super.onSharedPreferenceChanged(sharedPreferences, key);
	}
}
