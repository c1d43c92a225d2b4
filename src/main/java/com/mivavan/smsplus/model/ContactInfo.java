/*
 * Holds one phone participant's name, number and photo URI, and turns them into a display label
 * and icons. loadContactInfo fills name and photoUri once, from the contacts PhoneLookup provider
 * keyed by number. The icon methods prefer the contact photo, then a round letter tile from the
 * name or number, then a default image. Fallbacks are tinted with a ColorGenerator color keyed on
 * the number. getIcon, getIconMain and getSquaredIcon share that order but differ in output type,
 * in rounding and in their last-resort image.
 */
package com.mivavan.smsplus.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.style.ColorGenerator;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.NumberUtil;
import com.mivavan.smsplus.util.Util;
import com.mivavan.smsplus.view.TextDrawable;

import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class ContactInfo {
    /**
     * loadContactInfo reads columns by position, so index 0 must stay display_name and index 1
     * photo_uri.
     */
    public static final String[] PHONELOOKUP_COLS = {
            "display_name",
            "photo_uri",
            "lookup",
            "_id",
    };

    public String name;
    public String number;
    public String type;
    public String photoUri;
    /**
     * Set true only when the lookup returns a matching contact row.
     */
    public boolean inContactBook = false;
    /**
     * Guards loadContactInfo so the lookup runs at most once per instance, even when it found
     * nothing or threw.
     */
    public boolean loadinfo = false;

    /**
     * Picks a color from the ColorGenerator list chosen by type, using the number as the key.
     */
    public int getColor(int type) {
        int color;
        if (inContactBook) {
            color = ColorGenerator.getListColor(type).getColor(number);
        } else {
            color = ColorGenerator.getListColor(type).getColor(number);
        }
        return color;
    }

    /**
     * Prefers the name, then the number formatted by PhoneNumberUtils, then the localized unknown
     * string when both are empty.
     */
    public String getDisplayLabel(Context context) {
        String display;
        if (TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(number)) {
                display = PhoneNumberUtils.formatNumber(number);
            } else {
                display = context.getResources().getString(R.string.unknown);
            }

        } else {
            display = name;
        }

        return display;
    }

    /**
     * Returns the contact photo cropped round when photoUri opens and decodes. Any failure,
     * including a missing file, drops through to the generated fallback.
     */
    public Drawable getIcon(Context context, int rUnknowType) {
        Drawable result = null;

        if (!TextUtils.isEmpty(photoUri)) {
            InputStream contactPhotoStream = null;
            try {
                Uri uri = Uri.parse(photoUri);
                contactPhotoStream = context.getContentResolver().openInputStream(uri);

                Bitmap resource = BitmapUtil.getSafeBitmap(context, contactPhotoStream);


                Bitmap bitmap_round = BitmapUtil.getRoundedBitmap(resource);

                return new BitmapDrawable(context.getResources(), bitmap_round);
            }
            catch (FileNotFoundException e1) {
            }
            catch (Throwable throwable) {
                // fall back to a generated icon
            }
            finally {
                // Runs on every path, including the early return of the photo drawable, so the
                // stream is always closed.
                if (contactPhotoStream != null) {
                    try {
                        contactPhotoStream.close();
                    } catch (Throwable throwable) {

                    }
                }
            }
        }
        // An empty letter means neither name nor number yields a usable character, so a default
        // bitmap tinted with the resolved color is used instead.
        String char_str = NumberUtil.extractFirstChar(name, number);
        if (!TextUtils.isEmpty(char_str)) {
            result = TextDrawable.builder(context).buildRound(char_str, getResolvedColor(rUnknowType));
        } else {
            Bitmap bitmap = BitmapUtil.getBitMapDefault(context, getResolvedColor(rUnknowType));
            result = new BitmapDrawable(context.getResources(), bitmap);
        }

        return result;
    }

    /**
     * Same photo-then-letter order as getIcon, but the last resort is an MDrawable carrying the
     * default contact resource and color.
     */
    public Drawable getIconMain(Context context, int rUnknowType) {
        if (!TextUtils.isEmpty(photoUri)) {
            InputStream contactPhotoStream = null;
            try {
                Uri uri = Uri.parse(photoUri);
                contactPhotoStream = context.getContentResolver().openInputStream(uri);

                Bitmap resource = BitmapUtil.getSafeBitmap(context, contactPhotoStream);

                Bitmap bitmap_round = BitmapUtil.getRoundedBitmap(resource);

                return new BitmapDrawable(context.getResources(), bitmap_round);
            }
            catch (FileNotFoundException e1) {
            }
            catch (Throwable throwable) {
                // fall back to a generated icon
            }
            finally {
                if (contactPhotoStream != null) {
                    try {
                        contactPhotoStream.close();
                    } catch (Throwable throwable) {

                    }
                }
            }
        }
        String char_str = NumberUtil.extractFirstChar(name, number);
        if (!TextUtils.isEmpty(char_str)) {
            return TextDrawable.builder(context).buildRound(char_str, getResolvedColor(rUnknowType));
        }
        return new MDrawable(R.drawable.ic_contact_default, getResolvedColor(rUnknowType));
    }

    public String getNumber() {
        return number;
    }

    /**
     * Normalizes the number through Util.checkNumber; direct writes to the public field skip this.
     */
    public void setNumber(String number){
        this.number = Util.checkNumber(number);
    }


    /**
     * Delegates to getColor; the argument selects the color list.
     */
    public int getResolvedColor(int rUnknowType) {
        return getColor(rUnknowType);
    }

    /**
     * Produces a Bitmap rather than a Drawable, and the photo is returned square, not rounded. A
     * photo that decodes to null also falls through to the fallback.
     */
    public Bitmap getSquaredIcon(Context context, int rUnknowType, boolean hasNotification) {
        Bitmap result = null;

        if (!TextUtils.isEmpty(photoUri)) {
            InputStream contactPhotoStream = null;
            try {
                Uri uri = Uri.parse(photoUri);
                contactPhotoStream = context.getContentResolver().openInputStream(uri);
                result = BitmapUtil.getSafeBitmap(context, contactPhotoStream);
                if (result != null) {
                    return result;
                }
            }
            catch (FileNotFoundException e1) {
            }
            catch (Throwable throwable) {
                // fall back to a generated icon
            }
            finally {
                if (contactPhotoStream != null) {
                    try {
                        contactPhotoStream.close();
                    } catch (Throwable throwable) {

                    }
                }
            }
        }
        String char_str = NumberUtil.extractFirstChar(name, number);
        if (!TextUtils.isEmpty(char_str)) {

            TextDrawable drawable = TextDrawable.builder(context).buildRound(char_str, getResolvedColor(rUnknowType));
            // The letter tile is painted onto a new bitmap of SmsApp.HEAD_SIZE, with bounds set to
            // the whole canvas so it fills the bitmap.
            result = BitmapUtil.createSafeBitmap(context, SmsApp.HEAD_SIZE, null);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            // hasNotification selects the notification variant of the default bitmap.
            if (hasNotification) {
                result = BitmapUtil.getBitMapDefaultNotificaton(context, getResolvedColor(rUnknowType));
            } else {
                result = BitmapUtil.getBitMapDefault(context, getResolvedColor(rUnknowType));
            }
        }
        return result;
    }

    public void loadContactInfo(Context context) {
        if (loadinfo) {
            return;
        }
        // Set before querying, so a failed or empty lookup is not retried on later calls.
        loadinfo = true;
        Cursor cursor = null;
        try{
            // The number is URI-encoded and appended to the PhoneLookup filter URI, so characters
            // such as "+" or "#" survive the path.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    PHONELOOKUP_COLS, null, null, null);
            // With no match, name and photoUri keep their current values and inContactBook stays
            // false.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            name = cursor.getString(0);
            photoUri = cursor.getString(1);
            inContactBook = true;

        }catch(Throwable t){
            t.printStackTrace();
        }finally {
            // Closes the cursor on every exit, including the early return when no row matched.
            DbHelper.tryClose(cursor);
        }
    }

    /**
     * Returned by getIconMain as a last resort; it carries a resource id and color for the caller
     * to read.
     */
    public static class MDrawable extends DrawableContainer {
        public int resId;
        public int color;

        public MDrawable(int resId, int color) {
            this.resId = resId;
            this.color = color;
        }
    }
}
