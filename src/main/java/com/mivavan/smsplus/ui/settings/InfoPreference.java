/*
 * Preference that reads a target URI from a styleable attribute and, when clicked, opens it as a
 * web or file link, a store page, or an explicit component. For the store URI or values starting
 * with "about", the summary becomes the app version name. Clicks go through a wrapper that catches
 * any Throwable, so a bad target only prints a stack trace.
 */
package com.mivavan.smsplus.ui.settings;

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

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.util.Intents;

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
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.lib_info_preference);
		// Index 0 of the styleable, which is null when the attribute is absent; the market check
		// below is written to tolerate that.
		mUri = a.getString(0);
		a.recycle();
		
		if (context.getString(R.string.market_uri).equals(mUri) || (mUri != null && mUri.startsWith("about"))) {
			// build app info
			try {
				PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
				setSummary(context.getString(R.string.app_version) + " "+ info.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				boolean ret = false;
				try{
					ret = doOnClick(pref);
				}
				catch(Throwable e){ e.printStackTrace(); }
				
				return ret;
			}
		});
	}	
	protected boolean doOnClick(Preference pref) {
		String scheme = Uri.parse(mUri).getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			Intents.openUrl(getContext(), mUri);
		}
		else if ("file".equals(scheme) ) {
			// File links are opened only when the context is not an Activity.
			if (! (getContext() instanceof Activity)) {
				Intents.openUrl(getContext(), mUri);
			}
		} 
		// intent
		else {
			if (getContext().getString(R.string.market_uri).equals(mUri)) {
				Intents.startMarketAppActivity(getContext());
				return false;
			}
			
			// A value containing a slash is parsed as "package/class"; otherwise it is treated as
			// a class name in this app's own package.
			ComponentName c = mUri.contains("/") ? ComponentName.unflattenFromString(mUri) : new ComponentName(getContext(), mUri);
			Intent i = new Intent();
			i.setComponent(c);
			getContext().startActivity(i);
		}
		
		// The click is never reported as consumed.
		return false;
	}
}
