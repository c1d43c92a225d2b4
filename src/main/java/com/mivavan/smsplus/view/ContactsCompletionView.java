/*
 * Turns recipients into tokens in a token-completion text field. For typed free text,
 * defaultObject looks the number up in the app's own database or through the SMS helper, depending
 * on the group's isSaveToDb flag. If no recipient is found it falls back to a bare ConvItem named
 * after the text. getViewForObject accepts either a contacts Cursor row or a ConvItem, turns it
 * into a ConvItem and inflates a themed token view with label, formatted number and icon. setGroup
 * must be called before any typed text becomes a token, because defaultObject reads the group.
 */
package com.mivavan.smsplus.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.util.ThemeUtil;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView {
	public ContactsCompletionView(Context context) {
		super(context);
	}

	public ContactsCompletionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactsCompletionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the token for typed text, looking up a known recipient first.
	 */
	@Override
	protected Object defaultObject(String text) {
		ConvItem number = null;
		if (getGroup().isSaveToDb()) {
			number = DbHelper.getInstance(getContext()).getThreadNumber(text);
		} else {
			number = SmsHelperFactory.get(getContext())
					.queryRecipientNumberByNumber(text);
		}
		// When neither lookup finds a recipient, the typed text serves as both number and name, so
		// typing 555 gives a token labelled 555.
		if (number == null) {
			number = new ConvItem(text);
			number.name = text;

		}
		Log.e("defaultObject", text);
		return number;
	}

	private Group mGroup;

	public Group getGroup() {
		return mGroup;
	}

	public void setGroup(Group group) {
		mGroup = group;
	}

	/**
	 * Show number with name in tokencompletetextview
	 */
	@Override
	protected View getViewForObject(Object object) {
		String name = null;
		String number = null;
		ConvItem number_ = null;
		// Cursor rows are read positionally: column 0 as the id and column 2 as the name, while
		// the number column is found by the Phone.NUMBER name.
		if (object instanceof Cursor) {
			Cursor cursor = (Cursor) object;
			long personId = cursor.getLong(0);
			name = cursor.getString(2);
			number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			number_ = new ConvItem(number);
			number_.name = name;
			number_.id = personId;
		} else if (object instanceof ConvItem) {
			number_ = (ConvItem) object;
		}
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = (LinearLayout) l.inflate(
				R.layout.token_item_contacts_add, (ViewGroup) getParent(),
				false);
		TextView nameView = (TextView) view
				.findViewById(R.id.token_contact_name);
		TextView numberView = (TextView) view
				.findViewById(R.id.token_contact_number);
		String displayLabel = number_.getDisplayLabel(getContext());
		// A display label of "-1" falls back to the raw number.
		nameView.setText(displayLabel.equals("-1") ? number_.getNumber()
				: displayLabel);
		numberView.setText(NumberUtil.formatNumber(number_.number));
		Drawable icon = number_.getIcon(getContext(), -1);
		((ImageView) view.findViewById(R.id.token_contact_icon))
				.setImageDrawable(icon);

		nameView.setTextColor(ThemeUtil.getColor(getContext(),
				R.attr.item_token_contact_primary_label));
		numberView.setTextColor(ThemeUtil.getColor(getContext(),
				R.attr.item_token_contact_secondary_label));
		return view;
	}
}
