/*
 * List preference whose entries are built from the languages array: each code becomes a Locale, is
 * labelled in its own language with an optional country, and the list is sorted by that label. The
 * current code from LocaleUtil picks the summary, falling back to the system-default text when the
 * code is empty. The dialog gets a cancel button and a positive button that opens the translation
 * URL.
 */
package com.mivavan.smsplus.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivavan.smsplus.R;
import com.mivavan.util.LocaleUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguagePreference extends ListPreference{

	

	private String mSelectedLang;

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
		// Starts empty, so a stored code that matches no array entry leaves a blank summary.
		String summary = "";
		if (TextUtils.isEmpty(mSelectedLang)) {
			summary = context.getString(R.string.system_default);
		}
        setTitle(R.string.language);
		setDialogTitle(R.string.language);
		
		final String[] langs = context.getResources().getStringArray(R.array.languages);

		final List<Lang> languages = new ArrayList<Lang>();
		if (langs != null) {
			for (String selected : langs) {

				Locale locale = null;
				// A code such as "pt_BR" gives language "pt" and country "BR"; "pt_" splits to one
				// part and gives only the language, and a bare "_" splits to nothing and the entry
				// is skipped.
				if (selected.contains("_")) {
					String[] lang = selected.split("_");
					if (lang.length == 1) {
						locale = new Locale(lang[0]);
					} else if (lang.length > 1) {
						locale = new Locale(lang[0], lang[1]);
					}
				} else {
					locale = new Locale(selected);
				}

				if (locale != null) {
					// The language name is written in that locale's own language; an empty code
					// gives an empty name and is shown as the system default.
					String display = locale.getDisplayLanguage(locale);
					if (TextUtils.isEmpty(display)) {
						display = context.getString(R.string.system_default);
					}
					// The country name uses the device's default locale rather than the entry's
					// own locale.
					String country = locale.getDisplayCountry();
					if (!TextUtils.isEmpty(country)) {
						display = display + " (" + country + ")";
					}
					// uppercase first char
					if (display.length() >= 1) {
						// The first letter is uppercased using the entry's locale rules.
						display = display.substring(0, 1).toUpperCase(locale)
								+ display.substring(1);
					}

					if (mSelectedLang != null && mSelectedLang.equals(selected)) {
						summary = display;
					}

					languages.add(new Lang(selected, display));
				}
			}
		}	
		try{
			// Sorting is case-insensitive by label, not through Lang.compareTo and its collator;
			// any failure is swallowed so the list still loads.
			Collections.sort(languages, new Comparator<Lang>() {
				@Override
				public int compare(Lang lhs, Lang rhs) {
					int ret = 0;
					try{
						ret = lhs.display.compareToIgnoreCase(rhs.display);
					}
					catch (Throwable e){}
					return ret;
				}
			});
		}
		catch (Throwable e){}
		
		// Parallel arrays keep each label at the same index as its code, which is how
		// ListPreference pairs entries with values.
		String[] codes = new String[languages.size()];
		String[] diplays = new String[languages.size()];
		
		setSummary(summary);
		for (int i=0; i<codes.length;i++) {
			Lang lang = languages.get(i);
			diplays[i] = lang.display;
			codes[i] = lang.code;
		}
		setEntries(diplays);
		setEntryValues(codes);
		
	}

	/**
	 * The collator ordering here is separate from the case-insensitive sort used in init; toString
	 * makes the label show wherever the object itself is displayed.
	 */
	static class Lang implements Comparable {
		static Collator sCollator = Collator.getInstance();
		String code;
		String display;

		public Lang(String code, String display) {
			this.code = code;
			this.display = display;
		}

		@Override
		public int compareTo(Object other) {
			return sCollator.compare(display, ((Lang) other).display);
		}

		@Override
		public String toString() {
			return display;
		}
	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //nothing
            }
        });
        // The positive button opens the translation URL in a viewer instead of confirming a
        // choice.
        builder.setPositiveButton(R.string.dialog_positive_contribute, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(R.string.translate_url)));
                getContext().startActivity(intent);
            }
        });
    }
}
