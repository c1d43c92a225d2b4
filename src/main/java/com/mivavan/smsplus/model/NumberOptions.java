/*
 * Stores personalization settings for one phone number: the PersonalizedAttr fields plus an id and
 * the number, carried through a Parcel. The private Parcel constructor reads the values in exactly
 * the order writeToParcel writes them, so the two must change together. Equality depends only on
 * the number, and the Builder sets only flags and number.
 */
package com.mivavan.smsplus.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

public class NumberOptions extends PersonalizedAttr implements Parcelable {
	public long id = -1;
	public String number;

	NumberOptions() {
		super();
	}

	/**
	 * Two numbers match if PhoneNumberUtils.compare accepts them or the strings are equal; a null
	 * number equals only another null number. id and the inherited attributes are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		NumberOptions that = (NumberOptions) o;

		if (number != null ? !PhoneNumberUtils.compare(number, that.number)
				&& !number.equals(that.number) : that.number != null)
			return false;

		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads one long, five ints, three strings and two ints; any field added to writeToParcel
	 * needs the same slot here.
	 */
	private NumberOptions(Parcel in) {
		id = in.readLong();
		flags = in.readInt();
		color = in.readInt();
		bubbleAlpha = in.readInt();
		bubbleTextColorStyle = in.readInt();
		backgroundType = in.readInt();
		backgroundUrl = in.readString();
		soundUri = in.readString();
		number = in.readString();
		paletteColor = in.readInt();
		inverter = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(this.flags);
		dest.writeInt(color);
		dest.writeInt(bubbleAlpha);
		dest.writeInt(bubbleTextColorStyle);
		dest.writeInt(backgroundType);
		dest.writeString(backgroundUrl);
		dest.writeString(soundUri);
		dest.writeString(number);
		dest.writeInt(paletteColor);
		dest.writeInt(inverter);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public NumberOptions createFromParcel(Parcel in) {
			return new NumberOptions(in);
		}

		public NumberOptions[] newArray(int size) {
			return new NumberOptions[size];
		}
	};

	/**
	 * All other attributes keep their PersonalizedAttr defaults.
	 */
	public static class Builder {
		private NumberOptions options = new NumberOptions();

		public Builder() {
			super();
		}

		public NumberOptions build() {
			return options;
		}

		// attributes
		public Builder setFlags(int flags) {
			options.flags = flags;
			return this;
		}

		public Builder setNumber(String n) {
			options.number = n;
			return this;
		}

	}
}
