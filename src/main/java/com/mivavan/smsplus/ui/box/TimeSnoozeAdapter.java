/*
 * Feeds a single-choice list whose row labels come from five fixed string resources, looked up by
 * position. The list passed to the constructor only sets the row count through ArrayAdapter, so it
 * must have at most five entries, or getView indexes past the end of items. The row whose position
 * equals the selected index is drawn checked, and ViewHolder tags let recycled rows skip
 * findViewById.
 */
package com.mivavan.smsplus.ui.box;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.mivavan.smsplus.R;

import java.util.ArrayList;

public class TimeSnoozeAdapter extends ArrayAdapter {
	private CharSequence[] items;
	private LayoutInflater mInflater;
	/**
	 * Position drawn as checked; -1 or any value outside the rows leaves every row unchecked.
	 */
	private int itemCheck = -1;

	public class ViewHolder {
		public View root;
		public CheckedTextView checkedTextView;

		public ViewHolder(View root) {
			super();
			checkedTextView = (CheckedTextView) root.findViewById(android.R.id.text1);
			this.root = root;
			root.setTag(this);
		}
	}

	public TimeSnoozeAdapter(Context context, ArrayList objects, int selected) {
		// Resource ids of 0 are never used for inflation, because getView inflates its own layout.
		super(context, 0, 0, objects);
		mInflater = LayoutInflater.from(context);
		itemCheck = selected;
		items = new CharSequence[] { context.getString(R.string.time_off),
				context.getString(R.string.time_one_hour), context.getString(R.string.time_eight_hour),
				context.getString(R.string.time_forever), context.getString(R.string.single_dialog_on) };
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Uses the platform single-choice row, whose text view has the id android.R.id.text1
			// that ViewHolder looks up.
			convertView = mInflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		((ViewHolder) holder).checkedTextView.setText(items[position]);
		((ViewHolder) holder).checkedTextView.setChecked(itemCheck == position);
		((ViewHolder) holder).checkedTextView.setTextColor(getContext().getResources().getColor(R.color.black));
		return convertView;
	}

}
