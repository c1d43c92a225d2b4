/*
 * A list preference for choosing the display language, with entries built from the
 * display_language_values string array. Each code becomes a Locale, and its label is the
 * language's name in that same language, with the country appended and the first letter
 * capitalized. The labels are then sorted case-insensitively, and the entries and values are
 * filled in as parallel arrays. The summary shows the label of the code stored via LocaleUtil, or
 * the default label when none is stored. The dialog gets a cancel button and a translate button
 * that opens the localization URL.
 */
package com.mivavan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.about.R;
import com.mivavan.util.LocaleUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguagePreference extends ListPreference {
	private String mSelectedLang;

	/**
	 * Pairs a stored code with its label. Its natural order compares labels with the
	 * default-locale Collator, and toString returns the label.
	 */
	static class Lang implements Comparable {
		static Collator sCollator = Collator.getInstance();
		String code;
		String display;

		public Lang(String code, String display) {
			this.code = code;
			this.display = display;
		}

		public int compareTo(Object another) {
			return sCollator.compare(display, ((Lang) another).display);
		}

		public String toString() {
			return display;
		}
	};

	public LanguagePreference(Context context) {
		super(context);
		init(context);
	}

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mSelectedLang = LocaleUtil.getLangCode(context);
		// Stays empty when a code is stored but matches none of the array entries.
		String selectedDisplay = "";

		// set the title now
		if (TextUtils.isEmpty(mSelectedLang)) {
			selectedDisplay = context.getString(R.string.default_);
		}
		setTitle(R.string.language);
		setDialogTitle(R.string.language);
		String[] langEntries = context.getResources().getStringArray(
				R.array.display_language_values);
		ArrayList<Lang> old = new ArrayList<Lang>();
		if (langEntries != null) {
			for (String code : langEntries) {
				Locale loc = null;

				if (code.contains("_")) {
					// Example: "zh_TW" gives parts "zh" and "TW". "en_" gives only "en", because
					// split drops trailing empty strings, so it takes the size == 1 branch.
					String[] langs = code.split("_");
					int size = langs.length;
					if (size == 1) {
						loc = new Locale(langs[0]);
					} else if (size > 1) {
						loc = new Locale(langs[0], langs[1]);
					}
				} else {
					loc = new Locale(code);
				}

				if (loc != null) {
					// The language is named in its own language, for example "de" gives "Deutsch".
					// The country name, however, uses the default locale.
					String displayName = loc.getDisplayLanguage(loc);
					if (TextUtils.isEmpty(displayName)) {
						// An empty code produces an empty language name, so that entry is shown
						// with the default label.
						displayName = context.getString(R.string.default_);
					}
					String country = loc.getDisplayCountry();
					if (!TextUtils.isEmpty(country)) {
						displayName = displayName + " (" + country + ")";
					}
					if (displayName.length() >= 1) {
						// The first character is upper-cased using the default locale's rules.
						displayName = displayName.substring(0, 1).toUpperCase()
								+ displayName.substring(1);
					}
					if (mSelectedLang != null && mSelectedLang.equals(code)) {
						selectedDisplay = displayName;
					}
					old.add(new Lang(code, displayName));
				}
			}
		}

		// now sort this guy
		try {
			// Sorting compares labels case-insensitively. Any exception is swallowed, leaving the
			// list in the order it had reached.
			Collections.sort(old, new Comparator<Lang>() {

				@Override
				public int compare(Lang lhs, Lang rhs) {
					int comparision = 0;
					try {
						comparision = lhs.display
								.compareToIgnoreCase(rhs.display);
					} catch (Throwable e) {
					}
					return comparision;
				}
			});
		} catch (Throwable e) {
		}
		int length = old.size();
		String entries[] = new String[length];
		String entryValues[] = new String[length];

		// got the display now
		setSummary(selectedDisplay);

		// convert to entries and entries values
		for (int i = 0; i < length; i++) {
			Lang lang = old.get(i);
			// Index i in both arrays refers to the same language, so the label shown maps to the
			// code that gets saved.
			entries[i] = lang.display;
			entryValues[i] = lang.code;
		}
		setEntries(entries);
		setEntryValues(entryValues);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The superclass runs first so its list items are in place before these buttons are added.
		super.onPrepareDialogBuilder(builder);
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.translate,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(getContext().getString(
										R.string.get_localization_url)));
						// Opens the localization URL in whatever activity handles ACTION_VIEW; the
						// AlertDialog dismisses itself after the button click.
						getContext().startActivity(intent);
					}
				});
	}
}
