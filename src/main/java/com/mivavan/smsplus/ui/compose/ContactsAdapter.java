/*
 * Binds a phone-number cursor to contact rows that show a name, a formatted number, an optional
 * phone type label, an optional section letter and a background-loaded avatar, and exposes the
 * cursor as alphabet sections for fast scrolling. Three switches, set through the setters, control
 * the type label, the section letters and the grouping of consecutive rows of one contact.
 * Grouping and section letters both peek at the previous cursor row, moving the cursor back and
 * forth during bindView. A ConvItem is built once per phone number and cached in a map, so the
 * avatar loader gets the same object each time that number is bound.
 */
package com.mivavan.smsplus.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.cache.ImageLoader;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.NumberUtil;

import java.util.HashMap;
import java.util.Locale;

class ContactsAdapter extends CursorAdapter implements SectionIndexer{
	private boolean getNumberFrequent = true;
	private boolean shouldShowAlphabet = false;
	private boolean shouldShowPhoneType = false;
	private boolean shouldGroupSamePersionInContact = false;

	private Context context;
	private ImageLoader mImageLoader;
	private LayoutInflater mInflater;
	private AlphabetIndexer mAlphabetIndexer;
	private HashMap mConvItemHashMap;
	private String mSearchTerm;
	private TextAppearanceSpan highlightTextSpan;

	/**
	 * The adapter starts with no cursor; getCount and the section lookups return 0 until
	 * swapCursor supplies one.
	 */
	public ContactsAdapter(Context context, boolean frequentlyContacted) {
		super(context, null, 0);
		mInflater = LayoutInflater.from(context);
		getNumberFrequent = frequentlyContacted;
		String strABC = context.getString(R.string.ABC);
		// The indexer reads cursor column 4 and uses the section letters from the ABC string
		// resource; it has no cursor until swapCursor.
		mAlphabetIndexer = new AlphabetIndexer(null, 4, strABC);

		this.context = context;
		this.highlightTextSpan = new TextAppearanceSpan(this.context, R.style.highlight_text);

		mImageLoader = new ImageLoader(context, getListPreferredItemHeight()) {
			protected Bitmap processBitmap(Object data) {
				ConvItem convItem = (ConvItem) data;
				return BitmapUtil.drawableToBitmap(context,
						convItem.getIcon(context, -1));
			}

			// Same rule as the row tag: a Boolean tag decides, and otherwise the base loader
			// decides.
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
                            shouldDisplay = (Boolean) imageView.getTag();
                        } else {
                            shouldDisplay = super.shouldDisplayBitmap(imageView);
                        }
					}
				}

				return shouldDisplay;
			}
		};

		// Casts the context to Activity, so the adapter must be created with an Activity context.
		mImageLoader.addImageCache(((Activity) context).getFragmentManager(), 0.5f);

		mConvItemHashMap = new HashMap();
	}

	private int getListPreferredItemHeight() {
		final TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(
				android.R.attr.listPreferredItemHeight, typedValue, true);
		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return (int) typedValue.getDimension(metrics);
	}

	private String getTypePhone(int type) {
		// Maps a Phone.TYPE value to the platform's label string for that type.
		int resTypePhone = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
		return context.getString(resTypePhone);
	}

	private int indexOfSearchQuery(String name) {
		// Case-insensitive match in the default locale; example: the name Maria with the term ar
		// gives 1. With no search term the result is -1 and nothing is highlighted.
		if (!TextUtils.isEmpty(mSearchTerm)) {
			return name.toLowerCase(Locale.getDefault()).indexOf(
					mSearchTerm.toLowerCase(Locale.getDefault()));
		}

		return -1;
	}

	private boolean isDisplayAvatar(Cursor cursor, ViewHolder holder, int position) {
		try {
			// The tag is set to true up front so a recycled view never keeps an older row's false
			// tag, and every early return below leaves the avatar allowed.
			holder.icon.setTag(true);
			if (cursor == null || holder == null) {
				return true;
			}

			if (!cursor.moveToPosition(position)) {
				return true;
			}

			long currentContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			if (currentContactId < 0) {
				return true;
			}

			long pastContactId = -1;
			// Reads the previous row's contact id, then steps forward again so the cursor ends on
			// the row being bound; row 0 keeps -1 and therefore always shows its name.
			if (cursor.getPosition() > 0) {
				if(cursor.moveToPrevious()) {
					pastContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					cursor.moveToNext();
				}
			}

			// Example: contact ids 7, 7, 9 give shown, hidden, shown; a hidden row also gets a
			// false icon tag, and bindView clears its image.
			boolean displayName = pastContactId != currentContactId ? true : false;
			holder.name.setVisibility(displayName ? View.VISIBLE : View.GONE);
			holder.icon.setTag(displayName);

			return displayName;
		} catch (Throwable e) {
			Logging.e(e);
		}

		return true;
	}

	private void showAlphabet(Cursor cursor, ViewHolder holder, int position) {
		if (cursor == null || holder == null) {
			return;
		}

		if (!cursor.moveToPosition(position)) {
			return;
		}

		// Column 2 is the display name, as in bindView.
		String fullName = cursor.getString(2);
		if (TextUtils.isEmpty(fullName)) {
			holder.alphabet.setText(" ");
			return;
		}

		String firstCharacterCurrent = fullName.substring(0, 1).toUpperCase();
		String firstCharacterPast = null;
		if (cursor.getPosition() > 0) {
			if (cursor.moveToPrevious()) {
				String pastName = cursor.getString(2);
				// Holds the whole previous name; only its first letter is compared below.
				firstCharacterPast = pastName;
				cursor.moveToNext();
			}
		}

		// When the previous name is empty, the letter already set by bindView stays. Example:
		// Anna, Adam, Bob show A, blank, B.
		if (!TextUtils.isEmpty(firstCharacterPast)) {
			String firstChar = firstCharacterPast.substring(0, 1).toUpperCase();
			if (!firstChar.equals(firstCharacterCurrent)) {
				holder.alphabet.setText(firstCharacterCurrent);
			} else {
				holder.alphabet.setText(" ");
			}
		}
	}

	public void bindView(View v, Context context, Cursor c) {
		ViewHolder holder = (ViewHolder) v.getTag();

		// Columns are read by index here: 0 as the id, 2 as the name and 3 as the photo URI;
		// number and type are looked up by column name.
		String photoUri = c.getString(3);
		long id = c.getLong(0);
		String name = c.getString(2);
		int nameIndex = indexOfSearchQuery(name);

		String numberPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		String type = getTypePhone(c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
		if (shouldShowPhoneType()) {
			holder.detail.setText(type);
		}

		holder.detail.setVisibility(shouldShowPhoneType ? View.VISIBLE : View.GONE);
		holder.number.setText(NumberUtil.formatNumber(numberPhone));
		int currentPosition = c.getPosition();
		holder.name.setText(name);
		boolean display = true;

		//  handle group same person in contact
		if (shouldGroupSamePersonInContact()) {
			display = isDisplayAvatar(c, holder, currentPosition);
		}

		if (!TextUtils.isEmpty(name)) {
			// Sets the row's own first letter first; showAlphabet then blanks it when the previous
			// row starts with the same letter.
			holder.alphabet.setText(name.substring(0, 1).toUpperCase());
		}
		holder.alphabet.setVisibility(shouldShowAlphabet() ? View.VISIBLE : View.GONE);
		if (shouldShowAlphabet()) {
			showAlphabet(c, holder, currentPosition);
		}

		if (nameIndex != -1) {
			SpannableString sp = new SpannableString(name);
			// The span covers just the matched term; example: Maria with ar highlights characters
			// 1 and 2.
			sp.setSpan(highlightTextSpan, nameIndex, nameIndex + mSearchTerm.length(), 0);
			holder.name.setText(sp);
		}

		// The cache is keyed by the raw number, so the first binding's name, id and photo are kept
		// for later rows with that number, even rows from another contact.
		ConvItem item = (ConvItem) mConvItemHashMap.get(numberPhone);

		if (item == null) {
			item = new ConvItem(numberPhone);
			item.name = name;
			item.setNumber(numberPhone);
			item.id = id;
			item.photoUri = photoUri;
			mConvItemHashMap.put(numberPhone, item);
		}

		// Grouped rows after a contact's first row get their image cleared, so a recycled view
		// does not show an old avatar.
		if (display) {
			mImageLoader.loadImage(item, holder.icon);
		}	else {
			holder.icon.setImageBitmap(null);
		}
	}

	public int getCount() {
		// Returns 0 while no cursor is set, instead of asking the base adapter.
		return getCursor() == null ? 0 : super.getCount();
	}

	public int getPositionForSection(int sectionIndex) {
		int result = 0;

		if (getCursor() != null) {
			try {
				// Indexer failures are swallowed, and 0 is returned.
				result = mAlphabetIndexer.getPositionForSection(sectionIndex);
			} catch (Throwable e) {
			}
		}

		return result;
	}

	public int getSectionForPosition(int position) {
		int result = 0;
		if (getCursor() != null) {
			try {
				// As above, any indexer failure yields section 0.
				result = mAlphabetIndexer.getSectionForPosition(position);
			} catch (Throwable e) {
			}
		}
		return result;
	}

	public Object[] getSections() {
		return mAlphabetIndexer.getSections();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.contact_item, parent,
				false);

		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.number = (TextView) view.findViewById(R.id.number);
		holder.icon =  (ImageView) view.findViewById(R.id.photo);
		holder.detail = (TextView) view.findViewById(R.id.detail);
		holder.alphabet = (TextView) view.findViewById(R.id.alphabet);
		view.setTag(holder);

		return view;
	}

	public void pauseImageLoader(boolean pause) {
		// Pauses or resumes the loader's background work.
		mImageLoader.setPauseWork(pause);
	}

	public void setShouldGroupSamePesionInContact(boolean bool) {
		shouldGroupSamePersionInContact = bool;
	}

	public void setShouldShowAlphabet(boolean bool) {
		shouldShowAlphabet = bool;
	}

	public void setShouldShowPhoneType(boolean bool) {
		shouldShowPhoneType = bool;
	}

	public boolean shouldGroupSamePersonInContact() {
		return shouldGroupSamePersionInContact;
	}

	public boolean shouldShowAlphabet() {
		return shouldShowAlphabet;
	}

	public boolean shouldShowPhoneType() {
		return shouldShowPhoneType;
	}

	public Cursor swapCursor(Cursor cursor) {
		// The indexer is pointed at the new cursor before the adapter swaps, so section lookups
		// and rows read the same data.
		mAlphabetIndexer.setCursor(cursor);
		return super.swapCursor(cursor);
	}

	class ViewHolder {
		TextView name;
		TextView number;
		ImageView icon;
		public TextView detail;
		TextView alphabet;
	}
}
