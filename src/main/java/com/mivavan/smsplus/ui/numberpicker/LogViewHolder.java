/*
 * Caches one list row's avatar and two text views, found once by id, alongside the owning
 * fragment.
 */
package com.mivavan.smsplus.ui.numberpicker;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;

class LogViewHolder {
	ImageView avatar;
	TextView text1;
	TextView text2;
	View root;
	final SMSFragment fragment;

	public LogViewHolder(SMSFragment fragment, View v) {
		this.fragment = fragment;
		this.root = v;
		avatar = (ImageView) root.findViewById(R.id.avatar);
		text1 = (TextView) root.findViewById(android.R.id.text1);
		text2 = (TextView) root.findViewById(android.R.id.text2);
		// Tagging the row lets a recycled view return this holder via getTag, skipping repeated
		// lookups.
		root.setTag(this);
	}
}
