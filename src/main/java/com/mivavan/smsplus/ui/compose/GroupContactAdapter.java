/*
 * Turns a list of Conv groups into rows showing each group's label and a round avatar. getView
 * reuses row views through a ViewHolder kept in the view tag and hands each Conv to an
 * ImageLoader. The loader's processBitmap draws the avatar: the member count in a round text
 * drawable coloured with the first member's colour, or a placeholder icon tinted with that colour
 * when no initial comes back.
 */
package com.mivavan.smsplus.ui.compose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.view.TextDrawable;

import java.util.ArrayList;

public class GroupContactAdapter extends ArrayAdapter {

	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	public GroupContactAdapter(final Context context, int textViewResourceId,
			ArrayList convs) {
		super(context, textViewResourceId, convs);
		mInflater = LayoutInflater.from(context);

		// processBitmap gets the object passed to loadImage in getView, so it must be a Conv, and
		// it reads member 0, so each group needs at least one member.
		imageLoader = new ImageLoader(getContext(), 100) {
			protected Bitmap processBitmap(Object data) {
				Conv i = (Conv) data;
				Bitmap bitmap = null;

				// Group avatar shows the number of members
				String initial = NumberUtil.extractFirstChar(""
						+ i.getListNumbers().size(), ""
						+ i.getListNumbers().size());
				if (!TextUtils.isEmpty(initial)) {
					TextDrawable drawable = TextDrawable
							.builder(GroupContactAdapter.this.getContext())
							.buildRound(initial,
									((ConvItem) i.getListNumbers().get(0)).getResolvedColor(0));
					// The bitmap is HEAD_SIZE, and the drawable's bounds are set to the canvas
					// size so the round avatar fills it.
					bitmap = BitmapUtil.createSafeBitmap(context,
							SmsApp.HEAD_SIZE, null);
					Canvas canvas = new Canvas(bitmap);
					drawable.setBounds(0, 0, canvas.getWidth(),
							canvas.getHeight());
					drawable.draw(canvas);
				} else {
					Drawable icon = GroupContactAdapter.this.getContext().getResources().getDrawable(
							R.drawable.ic_contact_picture_holo_dark);
					// MULTIPLY tints the placeholder with the first member's colour so it matches
					// the text avatar's colouring.
					icon.setColorFilter(((ConvItem) i.getListNumbers().get(0)).getResolvedColor(0),
							PorterDuff.Mode.MULTIPLY);
					bitmap = BitmapUtil.drawableToBitmap(GroupContactAdapter.this.getContext(), icon);
				}

				return bitmap;
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; the tag then carries the
		// holder so later calls skip findViewById.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.prog_sms_contact_item, parent, false);

			holder = new ViewHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Conv i = (Conv) getItem(position);
		holder.name.setText(i.getDisplayLabel(getContext()));
		imageLoader.loadImage(i, holder.icon);

		return convertView;
	}

	class ViewHolder {
		TextView name;
		ImageView icon;

		public ViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.name);
			icon = (ImageView) view.findViewById(R.id.icon);
		}
	}
}
