/*
 * Stores and applies the user's chosen language code, kept in the default shared preferences under
 * the "language" key. locale() does two things: it makes a "translate" preference open a
 * localization URL, and it registers a change listener that passes each new language code to an
 * optional callback. setLocale() reads the same stored code through getLangCode() and pushes it
 * into both the JVM default locale and the context's resource configuration.
 */
package com.mivavan.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivavan.about.R;

import java.util.Locale;

public class LocaleUtil {
	public static String LANGUAGE = "language";
	private static String TRANSLATE = "translate";
	private static SharedPreferences.OnSharedPreferenceChangeListener sLanguageListener;

	public interface Callback {
		public void onLanguageSelected(String lang);
	}

	/**
	 * Returns null when the context is null or when no language has been stored yet.
	 */
	public static String getLangCode(Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String lang = prefs.getString(LANGUAGE, null);
			return lang;
		} else {
			return null;
		}
	}

	public static void locale(final PreferenceFragment fragment) {
		locale(fragment, null);
	}

	/**
	 * The callback may be null; the listener is still registered, but it then reports nothing.
	 */
	public static void locale(final PreferenceFragment fragment,
			final Callback callback) {
		Preference pref = fragment.findPreference(TRANSLATE);
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(fragment
									.getString(R.string.get_localization_url)));
					fragment.startActivity(intent);
					// Returning false leaves the click unconsumed, so the preference's default
					// click handling still runs.
					return false;
				}
			});
		}

		// A new listener is registered on every call and never unregistered; the latest one is
		// kept referenced here because preferences only hold listeners weakly.
		sLanguageListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

							@Override
							public void onSharedPreferenceChanged(
									SharedPreferences sharedPreferences,
									String key) {
								// Changes to other keys are ignored. The code is re-read through
								// the fragment's activity, so if that activity is null,
								// getLangCode yields null.
								if (LANGUAGE.equals(key) && callback != null) {
									callback.onLanguageSelected(getLangCode(fragment
											.getActivity()));
								}
							}
						};
		PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
				.registerOnSharedPreferenceChangeListener(sLanguageListener);
	}

	public static void setLocale(Context context) {
		if (context != null) {
			String lang = getLangCode(context);
			// A null or empty code leaves the current locale and configuration untouched.
			if (!TextUtils.isEmpty(lang)) {
				Locale locale = null;
				// Example: "pt_BR" splits into language "pt" and country "BR". "fil" (no
				// underscore) or "a_b_c" (three parts) is passed whole as a language-only locale.
				if (lang.length() > 2) {
					String[] l = lang.split("_");
					if (l.length == 2) {
						locale = new Locale(l[0], l[1]);
					} else {
						locale = new Locale(lang);
					}
				} else {
					locale = new Locale(lang);
				}
				// Both are updated so that Locale-based formatting and resource lookup use the
				// same language.
				Locale.setDefault(locale);
				Configuration configuration = new Configuration();
				configuration.locale = locale;
				context.getResources().updateConfiguration(configuration,
						context.getResources().getDisplayMetrics());
			}
		}
	}
}
