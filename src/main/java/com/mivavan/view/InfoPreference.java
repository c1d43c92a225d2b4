/*
 * A preference whose behaviour is driven by a single target string read from its XML attributes.
 * When it is built, a target equal to the version URI string or to the About class name makes the
 * summary show the version label followed by the app's versionName. A click is dispatched on that
 * string: http/https targets open as URLs, file targets open in FragmentAboutUs when the context
 * is an Activity, the version URI opens the market page, and any other value is started as an
 * activity component.
 */
package com.mivavan.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.mivavan.about.About;
import com.mivavan.about.Intents;
import com.mivavan.about.R;
import com.mivavan.about.frament.FragmentAboutUs;

public class InfoPreference extends Preference {
	private String mUri;

	public InfoPreference(Context context) {
		this(context, null);
	}

	public InfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.lib_info_preference);
		// Reads index 0, the first attribute in lib_info_preference. It is null when the XML omits
		// that attribute.
		mUri = typedArray.getString(0);
		typedArray.recycle();
		if (context.getString(R.string.version_uri).equals(mUri) ||
				About.class.getName().equals(mUri)) {
			try {
				PackageInfo info = getContext()
						.getPackageManager()
						.getPackageInfo(
								getContext().getPackageName(), 0);
				// set summary values
				String format = context.getString(R.string.version) + " " + info.versionName;
				 setSummary(format);
			} catch (PackageManager.NameNotFoundException e) {
				// If the app's own package cannot be found, the summary is simply left unset.
				e.printStackTrace();
			}
		}
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return doOnClick(preference);
			}
		});
	}

	protected boolean doOnClick(Preference preference) {
		Uri uri = Uri.parse(mUri);
		if ("http".equals(uri.getScheme())
				|| "https".equals(uri.getScheme())) {
			Intents.openUrl(getContext(), mUri);
		} else if ("file".equals(uri.getScheme())) {
			Context context = getContext();
			// A non-Activity context cannot host the fragment, so the file URI is handed to
			// openUrl instead.
			if (context instanceof Activity) {
				FragmentAboutUs.show((Activity) getContext(), mUri);
			} else {
				Intents.openUrl(getContext(), mUri);
			}
		} else if (getContext().getString(R.string.version_uri).equals(mUri)) {
			Intents.startMarketAppActivity(getContext());
		} else {
			ComponentName component = null;
			// Example: "com.example/.Main" is unflattened into a package and class, while
			// "com.example.Main" with no slash is taken as a class in this app's own package.
			if (mUri.contains("/")) {
				component = ComponentName.unflattenFromString(mUri);
			} else {
				component = new ComponentName(getContext(), mUri);
			}
			Intent intent = new Intent();
			intent.setComponent(component);
			getContext().startActivity(intent);
		}
		// Returning false leaves the click unconsumed.
		return false;
	}
}
