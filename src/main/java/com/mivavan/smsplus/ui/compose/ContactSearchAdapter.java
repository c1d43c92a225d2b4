/*
 * Turns a list of ConvItem entries into contact rows showing a name, a formatted number, a type
 * label and an avatar loaded in the background. Rows that share a contact id with the row above
 * are grouped: their name is hidden, and a Boolean tag on the icon view tells the image loader not
 * to draw their avatar. getView sets that tag before it asks the loader for the image, so the
 * loader sees the current row's decision. Dummy items are drawn as a "create new" row with the
 * number in bold and a plain default avatar.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.NumberUtil;

import java.util.ArrayList;

public class ContactSearchAdapter extends ArrayAdapter {
	private Context context;
	private ArrayList items;
	private ImageLoader imageLoader;

	/**
	 * The items list is kept by reference, and getCount, getItem and getView all read it rather
	 * than the ArrayAdapter's own storage.
	 */
	public ContactSearchAdapter(Context context, ArrayList items) {
		super(context, R.layout.contact_item);
		this.context = context;
		this.items = items;
		// The loader is sized to the theme's preferred list row height.
		imageLoader = new ImageLoader(context, getListPreferredItemHeight()) {
			protected Bitmap processBitmap(Object data) {
				Bitmap avatar = null;
				ConvItem convItem = (ConvItem) data;

				// Dummy entries get a default bitmap built from a fixed color instead of a contact
				// icon.
				if (convItem.dummy) {
					Bitmap tempBitmap = BitmapUtil.getBitMapDefault(context, -7829368);
					BitmapDrawable drawableIcon = new BitmapDrawable(context.getResources(), tempBitmap);
					avatar = drawableIcon.getBitmap();
				} else {
					avatar = BitmapUtil.drawableToBitmap(context, convItem.getIcon(context, -1));
				}

				return avatar;
			}

			// A Boolean tag on the view decides directly whether to display; a missing or
			// non-Boolean tag falls back to the base loader's rule.
			protected boolean shouldDisplayBitmap(ImageView imageView) {
				boolean shouldDisplay = false;
				if (imageView == null) {
					shouldDisplay = super.shouldDisplayBitmap(imageView);
				} else {
					Object tagObject = imageView.getTag();
					if (tagObject == null) {
						shouldDisplay = super.shouldDisplayBitmap(imageView);
					} else {
						if (tagObject instanceof Boolean) {
							shouldDisplay = (Boolean)imageView.getTag();
						} else {
							shouldDisplay = super.shouldDisplayBitmap(imageView);
						}
					}
				}

				return shouldDisplay;
			}
		};
	}

	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();
		// Resolves the theme's list row height attribute and converts it to whole pixels for this
		// display; the context must be an Activity for the window manager cast.
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return (int) typedValue.getDimension(metrics);
	}

	private void groupSamePersonInContact(Holder holder, int position) {
		try {
			// Reset first so a recycled view does not keep a previous row's false tag or hidden name.
			holder.icon.setTag(true);
			holder.name.setVisibility(View.VISIBLE);
			if (position == 0) {
				return;
			}

			if (holder == null) {
				return;
			}

			ConvItem currentItem = (ConvItem) items.get(position);
			ConvItem pastItem = (ConvItem) items.get(position - 1);
			long pastContactId = pastItem.contactId;
			long currentContactId = currentItem.contactId;
			// Example: contact ids 5, 5, 8 in rows 0 to 2 show the name in rows 0 and 2 and hide
			// it in row 1.
			boolean displayName = pastContactId != currentContactId ? true : false;

			holder.name.setVisibility(displayName ? View.VISIBLE : View.GONE);
			holder.icon.setTag(displayName);
		} catch (Throwable e) {
			Logging.e(e);
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		// The position doubles as the id, so an id stays tied to an item only while the list order
		// is unchanged.
		return pos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.number = (TextView) convertView.findViewById(R.id.number);
			holder.icon = (ImageView) convertView.findViewById(R.id.photo);
			holder.detail = (TextView) convertView.findViewById(R.id.detail);
			holder.vDetail = convertView.findViewById(R.id.vDetail);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ConvItem item = (ConvItem) items.get(position);
		holder.name.setText(item.name);
		holder.number.setText(NumberUtil.formatNumber(item.number));
		holder.detail.setText(item.type);

		// Must run before loadImage, which reads the icon tag set here.
		groupSamePersonInContact(holder, position);
		imageLoader.loadImage(item, holder.icon);
		// The detail block is hidden for dummy rows.
		holder.vDetail.setVisibility(item.dummy ? View.GONE : View.VISIBLE);

		// For a dummy row, the plain name set above is replaced by the create-new label with the
		// number in bold; the trimmed name is also written back into the item.
		if (item.dummy) {
			item.name = item.name.trim();
			String strCreateSpan = context.getString(R.string.create_new) + " <b>"
					+ NumberUtil.formatNumber(item.name) + "</b>";
			Spanned styledResults = Html.fromHtml(strCreateSpan);
			holder.name.setText(styledResults);
		}

		return convertView;
	}

	class Holder {
		TextView name;
		TextView number;
		ImageView icon;
		TextView detail;
		View vDetail;
	}
}
