/*
 * Models one conversation entry: a contact number together with its last message, read state and
 * the bubble and background style to draw it with. The style is worked out in a fixed order:
 * loadOptions fetches per-number options from DbHelper once, resolvePersonalizedAttr merges them
 * with the owning Group's settings, and personalizeStyle stores the result and calls resolveColors
 * to pick the text colour. The private Parcel constructor and writeToParcel must read and write
 * the same fields in the same order.
 */
package com.mivavan.smsplus.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.util.ThemeUtil;

public class ConvItem extends ContactInfo implements Parcelable {

    /**
     * -1 means "no id". equals compares ids only when both sides have one.
     */
    public long id = -1;
    public long contactId = -1;
    public long date;
    public String body;
    public long threadId = -1;
    public boolean dummy = false;

    /**
     * Stays null until loadOptions finds options for the number. A null value makes
     * resolvePersonalizedAttr take every style value from the group instead.
     */
    public NumberOptions options;
    /**
     * -1 marks "not resolved yet". getResolvedColor then falls back to the inherited colour.
     */
    public int resolvedColor = -1;
    public int resolvedBackgroundType;
    public String resolvedBackgroundUrl;
    public int resolvedBubbleAlpha = 0xFF;
    public int resolvedBubbleTextColorStyle = 1;
    public int resolvedPaleteColor = -1;
    public int resolvedInvter = -1;
    public int colorTextDay;
    public boolean read;
    public boolean loadOption;

    public ConvItem() {
    }

    /**
     * Unlike the two-argument constructor, which assigns the number field directly, this one goes
     * through setNumber.
     */
    public ConvItem(String number) {
        setNumber(number);
    }

    public ConvItem(String number, String personName) {
        this.number = number;
        this.name = personName;
    }

    /**
     * Field order must match writeToParcel exactly. id, contactId and dummy are not carried, so
     * they come back as -1, -1 and false.
     */
    private ConvItem(Parcel source) {
        threadId = source.readLong();
        date = source.readLong();
        setNumber(source.readString());
        name = source.readString();
        photoUri = source.readString();
        body = source.readString();
        inContactBook = source.readInt() != 0;
        read = source.readInt() != 0;
        options = source.readParcelable(NumberOptions.class.getClassLoader());
        resolvedColor = source.readInt();
        resolvedBackgroundType = source.readInt();
        resolvedBackgroundUrl = source.readString();
        resolvedBubbleAlpha = source.readInt();
        resolvedBubbleTextColorStyle = source.readInt();
        loadinfo = source.readInt() != 0;
        loadOption = source.readInt() != 0;
        resolvedPaleteColor = source.readInt();
        resolvedInvter = source.readInt();
        colorTextDay = source.readInt();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ConvItem) {
            ConvItem c = (ConvItem) o;
            if (id != -1 && c.id != -1) {
                result = c.id == id && id != -1 && c.id != -1;
            }  else if (!TextUtils.isEmpty(this.getNumber()) && !TextUtils.isEmpty(c.getNumber())) {
                result = this.getNumber().equals(c.getNumber());
            } else {
                if ((c.id == id && id != -1) || (c.id == id && c.id != -1)) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flag is set before the query, so the database is asked at most once per item even when
     * it returns null. An empty number leaves both options and the flag untouched.
     */
    public void loadOptions(Context context) {
        if (!TextUtils.isEmpty(getNumber()) && !loadOption) {
            loadOption = true;
            options = DbHelper.getInstance(context).getNumberOptions(getNumber());
        }
    }

    @Override
    public int getResolvedColor(int defColor) {
        // For example, resolvedColor 0xFF336699 is returned as is, while -1 defers to
        // getColor(defColor).
        return resolvedColor == -1 ? super.getColor(defColor) : resolvedColor;
    }

    /**
     * All fields are stored before resolveColors runs, because it reads resolvedBackgroundType and
     * resolvedInvter.
     */
    protected void personalizeStyle(Context context, int color, int bgType, String bgUrl, int bubbleAlpha, int textColor, int paletteColor, int inverter) {
        this.resolvedColor = color;
        resolvedBackgroundType = bgType;
        resolvedBackgroundUrl = bgUrl;
        resolvedBubbleAlpha = bubbleAlpha;
        resolvedBubbleTextColorStyle = textColor;
        resolvedPaleteColor = paletteColor;
        resolvedInvter = inverter;
        resolveColors(context);
    }

    public void resolveColors(Context context) {
        final Resources r = context.getResources();
        // Background type -2 takes priority over the inverter and uses the theme's secondary text
        // colour. Inverter 1 picks the inverted colour, and anything else picks the normal group
        // body colour.
        boolean usePReboot = resolvedBackgroundType == -2;
        if (usePReboot) {
            colorTextDay = ThemeUtil.getColor(context, android.R.attr.textColorSecondary);
        } else if (resolvedInvter == 1) {
            colorTextDay = r.getColor(R.color.conv_text_inverted);
        } else {
            colorTextDay = r.getColor(R.color.group_body);
        }
    }

    public void resolvePersonalizedAttr(Context context, Group group) {
        // Without options the colour comes from getColor(group.type), alpha is fixed at 0xFF and
        // text style at 1. Background, palette and inverter are copied from the group.
        if (options == null) {
            int color = super.getColor(group.type);
            int bgType = group.backgroundType;
            String bgUrl = group.backgroundUrl;
            int bubbleAlpha = 0xFF;
            int bubbleTextColor = 1;
            int paletteColor = group.paletteColor;
            int inverter = group.inverter;
            personalizeStyle(context, color, bgType, bgUrl, bubbleAlpha, bubbleTextColor, paletteColor, inverter);
        } else {
            int bgType = options.backgroundType;
            String bgUrl = options.backgroundUrl;
            int paletteColor = options.paletteColor;
            int inverter = options.inverter;
            // -2: take the background settings from the group
            if (options.backgroundType == -2) {
                bgType = group.backgroundType;
                bgUrl = group.backgroundUrl;
                paletteColor = group.paletteColor;
                inverter = group.inverter;
            }
            // Colour, bubble alpha and text style always come from options here, even when the
            // background settings were taken from the group.
            personalizeStyle(context, options.color, bgType, bgUrl, options.bubbleAlpha, options.bubbleTextColorStyle, paletteColor, inverter);

        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(threadId);
        dest.writeLong(date);
        dest.writeString(getNumber());
        dest.writeString(name);
        dest.writeString(photoUri);
        dest.writeString(body);
        dest.writeInt(inContactBook ? 1 : 0);
        dest.writeInt(read ? 1 : 0);
        dest.writeParcelable(options, 0);
        dest.writeInt(resolvedColor);
        dest.writeInt(resolvedBackgroundType);
        dest.writeString(resolvedBackgroundUrl);
        dest.writeInt(resolvedBubbleAlpha);
        dest.writeInt(resolvedBubbleTextColorStyle);
        dest.writeInt(loadinfo ? 1 : 0);
        dest.writeInt(loadOption ? 1 : 0);
        dest.writeInt(resolvedPaleteColor);
        dest.writeInt(resolvedInvter);
        dest.writeInt(colorTextDay);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ConvItem createFromParcel(Parcel source) {
            return new ConvItem(source);
        }

        public ConvItem[] newArray(int size) {
            return new ConvItem[size];
        }
    };

}
