/*
 * Represents one conversation in a list: its participants as ConvItem objects, the latest body,
 * date and type, MMS attachment fields, and cached label, numbers and notification state. Only
 * ids, date, body, name, a few flags and the participant list go into a Parcel, so attachment
 * fields, messLatest and the caches are lost after unparceling. loadMessLaster finds the newest
 * message, either in the app database or through SmsHelper, and load reads MMS parts to build the
 * body and choose an attachment. Many getters read the first participant and throw if the list is
 * empty.
 */
package com.mivavan.smsplus.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.util.BitmapUtil;

import java.util.ArrayList;

public class Conv implements Parcelable {

    /**
     * Parcelable factory that rebuilds instances through the package-private Parcel constructor.
     */
    public final static Creator CREATOR = new Creator() {

        @Override
        public Conv createFromParcel(Parcel in) {
            return new Conv(in);
        }

        @Override
        public Conv[] newArray(int size) {
            return new Conv[size];
        }

    };

    /**
     * -1 marks an unset id. loadMessLaster does nothing while threadId is negative.
     */
    public long id = -1;
    public long threadId = -1;
    public long groupId = -1;
    private long date;
    public String body;
    public String name;
    public boolean read;
    public int type;

    /**
     * A value of 1 makes isViewBySpamKey return true; any other value makes it false.
     */
    public int threadViewer = 0;

    public boolean isMms = false;

    /**
     * Final and owned by this Conv; setListNumbers copies into it rather than replacing it.
     */
    private final ArrayList mListNumbers;
    /**
     * Tri-state cache: 0 means not yet computed, 1 notify, 2 silent. Written only through
     * setNotification.
     */
    private int notification = 0;
    /**
     * Lazily built list of participant numbers, rebuilt only while null or empty.
     */
    private ArrayList mNumbers;
    /**
     * Label built on the first getDisplayLabel call and reused afterwards; clear and
     * setListNumbers do not reset it.
     */
    private String cacheName = null;

    public long pduId;
    public String attachmentCt;
    public long attachmentId;
    public String attachmentData;
    /**
     * Set once load or a database hit has filled the body and attachment fields, so load does not
     * query again.
     */
    public boolean mmsLoaded = false;
    public Mess messLatest;

    public Conv() {
        mListNumbers = new ArrayList();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     */
    Conv(Parcel in) {
        mListNumbers = new ArrayList();
        id = in.readLong();
        threadId = in.readLong();
        date = in.readLong();
        groupId = in.readLong();
        body = in.readString();
        name = in.readString();
        read = in.readInt() != 0;
        type = in.readInt();
        threadViewer = in.readInt();
        isMms = in.readInt() != 0;
        mmsLoaded = in.readInt() != 0;
        in.readList(getListNumbers(), ConvItem.class.getClassLoader());
    }

    /**
     * Skips items already present according to ConvItem.equals, so the same participant is not
     * listed twice.
     */
    public void addItem(ConvItem numberInfo) {
        if (!getListNumbers().contains(numberInfo)) {
            getListNumbers().add(numberInfo);
        }
    }

    /**
     * Resets participants, id, body and name, but leaves threadId, date, flags and the caches
     * untouched.
     */
    public void clear() {
        getListNumbers().clear();
        id = -1;
        body = "";
        name = "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strips spaces and joins numbers with "; ". For example, items "555 1234" and "777" give
     * "5551234; 777".
     */
    public String getAddressGet() {
        StringBuilder builder = new StringBuilder();
        String separator = "";
        for (ConvItem item : (ArrayList<ConvItem>)getListNumbers()) {
            builder.append(separator).append(item.getNumber().replace(" ", "").trim());
            separator = "; ";
        }
        return builder.toString();
    }

    /**
     * For example, groupId 3 and threadId 42 give "3 42".
     */
    public String getCacheKey() {
        return "" + groupId + " " + threadId;
    }

    /**
     * Reads the first participant; an empty list throws IndexOutOfBoundsException.
     */
    public int getColorTextDay() {
        return ((ConvItem) getListNumbers().get(0)).colorTextDay;
    }

    public long getDate() {
        return date;
    }

    /**
     * One participant gives its own label. Several labels are each passed through
     * PhoneNumberUtils.formatNumber and joined with " ,", so the result begins with a space.
     */
    public String getDisplayLabel(Context context) {
        if (TextUtils.isEmpty(cacheName)) {
            String display = " ";
            if (getListNumbers().size() == 1) {
                display = ((ConvItem) getListNumbers().get(0)).getDisplayLabel(context);
            } else {
                for (int i = 0; i < getListNumbers().size(); i++) {
                    String numberTmp = ((ConvItem) getListNumbers().get(i)).getDisplayLabel(context);
                    if (i == getListNumbers().size() - 1) {
                        display += PhoneNumberUtils.formatNumber(numberTmp);
                    } else {
                        display += (PhoneNumberUtils.formatNumber(numberTmp) + " ,");
                    }

                }
            }
            cacheName = display;
        }


        return cacheName;
    }

    /**
     * Only the first participant's icon is used; returns null when there are no participants.
     */
    public Drawable getIcon(Context context, int rUnknowType) {
        for (ConvItem numberInfo : (ArrayList<ConvItem>) mListNumbers) {
            return numberInfo.getIcon(context, rUnknowType);
        }
        return null;
    }

    /**
     * One participant gives its icon directly. Otherwise every participant's icon is merged into
     * one bitmap by BitmapUtil.mergeDrawables, and an empty list passes a zero-length array.
     */
    public Drawable getIconMain(Context context, int rUnknowType) {
        Drawable drawable = null;

        int sizeList = mListNumbers.size();
        if (sizeList == 1) {
            drawable = ((ConvItem) mListNumbers.get(0)).getIconMain(context, rUnknowType);
        } else {
            Drawable[] array = new Drawable[sizeList];
            for (int i = 0; i < sizeList; i++) {
                array[i] = ((ConvItem) mListNumbers.get(i)).getIconMain(context, rUnknowType);
            }
            Bitmap group_drawable = BitmapUtil.mergeDrawables(context, array);
            drawable = new BitmapDrawable(context.getResources(), group_drawable);
        }
        return drawable;
    }

    /**
     * True for an empty list; false as soon as any participant is not in the contact book.
     */
    public boolean getIsContactBook() {
        for (ConvItem numberInfo : (ArrayList<ConvItem>) mListNumbers) {
            if (!numberInfo.inContactBook) {
                return false;
            }
        }
        return true;
    }

    public ArrayList<ConvItem> getListNumbers() {
        return mListNumbers;
    }

    /**
     * Falls back to name, then to "", when there are no participants; the result is never null.
     */
    public String getNumber() {
        if (getListNumbers().isEmpty()) {
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
            return "";
        }
        String number = ((ConvItem) getListNumbers().get(0)).getNumber();
        if (TextUtils.isEmpty(number)) {
            number = "";
        }
        return number;
    }

    /**
     * Concatenates the numbers with no separator between them.
     */
    public String getNumberList() {
        String numberList = "";
        for (ConvItem item : (ArrayList<ConvItem>) mListNumbers) {
            numberList += item.getNumber();
        }
        return numberList;
    }

    /**
     * Once built non-empty, the cached list is returned unchanged even if the participants change
     * later.
     */
    public ArrayList getNumbers() {
        if (mNumbers == null || mNumbers.size() == 0) {
            mNumbers = new ArrayList();
            for (ConvItem item : (ArrayList<ConvItem>)mListNumbers) {
                mNumbers.add(item.getNumber());
            }
        }
        return mNumbers;
    }

    public NumberOptions getOptions() {
        return ((ConvItem) getListNumbers().get(0)).options;
    }

    public int getResolvedBackgroundType() {
        return ((ConvItem) getListNumbers().get(0)).resolvedBackgroundType;
    }

    public String getResolvedBackgroundUrl() {
        return ((ConvItem) getListNumbers().get(0)).resolvedBackgroundUrl;
    }

    public int getResolvedColor() {
        return ((ConvItem) getListNumbers().get(0)).resolvedColor;
    }

    public int getResolvedPaleteteColor() {
        return ((ConvItem) getListNumbers().get(0)).resolvedPaleteColor;
    }

    public Bitmap getSquareIcon(Context context, int rUnknowType, boolean hasNotification) {
        for (ConvItem numberInfo : (ArrayList<ConvItem>) mListNumbers) {
            return numberInfo.getSquaredIcon(context, rUnknowType, hasNotification);
        }
        return null;
    }

    /**
     * Computed once. Groups of type 2 are silent. Otherwise the first participant's options
     * decide, or the group's master setting when there is no participant or it has no options.
     */
    public boolean isNotification(Context context, Group group) {
        if (notification == 0) {
            // groups of type 2 never notify
            if (group.type == 2) {
                setNotification(false);
            } else {
                ConvItem item = null;
                if (mListNumbers != null && mListNumbers.size() >= 1) {
                    item = (ConvItem) mListNumbers.get(0);
                }
                boolean isOnRecever = false;
                if (item != null && item.options != null) {
                    isOnRecever = item.options.isNotificationMaster();
                } else {
                    isOnRecever = group.isNotificationMaster();
                }
                setNotification(isOnRecever);
            }
        }
        // Any value other than 2 counts as notifying.
        return notification == 2 ? false : true;
    }

    public boolean isViewBySpamKey() {
        if (threadViewer == 1) {
            return true;
        }
        return false;
    }

    /**
     * Runs at most once per instance. Uses messLatest's id when it is an MMS; otherwise asks the
     * helper for the thread's latest PDU id.
     */
    public void load(SmsHelper smsHelper) {
        if (mmsLoaded) {
            return;
        }
        mmsLoaded = true;
        if (messLatest != null && messLatest.isMms) {
            pduId = messLatest.id;
        } else {
            pduId = smsHelper.queryLatestPduIdByThread(threadId);
        }
        ArrayList<MmsPart> contents = smsHelper.queryParts(pduId);

        StringBuilder builderMessage = new StringBuilder("");
        // Text parts are appended to the body. An audio, video, or image-with-data part becomes
        // the attachment, and since each match overwrites the fields, the last one wins. Parts
        // with an empty content type are ignored.
        for (MmsPart mms : contents) {
            if (!TextUtils.isEmpty(mms.ct)) {
                if (mms.ct.startsWith("text")) {
                    if (mms.text != null) {
                        builderMessage.append(mms.text);
                    }
                } else if (mms.ct.startsWith("audio") ||
                        mms.ct.startsWith("video") ||
                        (mms.ct.startsWith("image") && !TextUtils.isEmpty(mms.data))) {
                    attachmentCt = mms.ct;
                    attachmentId = mms.id;
                    attachmentData = mms.data;
                    if (!TextUtils.isEmpty(mms.text)) {
                        builderMessage.append(mms.text);
                    }
                }
            }
        }
        body = builderMessage.toString();
    }

    public void loadContactInfo(Context context) {
        for (ConvItem item : (ArrayList<ConvItem>)getListNumbers()) {
            item.loadContactInfo(context);
        }
    }

    /**
     * Returns true only when a latest message is found and its date differs from the stored one.
     * Returns false without any work if group or context is null, messLatest is already set, or
     * threadId is negative.
     */
    public boolean loadMessLaster(Group group, Context context) {
        if (group == null || context == null || messLatest != null || threadId < 0) {
            return false;
        }
        // For groups saved in the app database, the latest message and its attachment fields come
        // from DbHelper. A hit also marks the MMS content as loaded.
        if (group.isSaveToDb()) {
            messLatest = DbHelper.getInstance(context).queryMessLate(threadId);
            if (messLatest != null) {
                attachmentData = messLatest.attachmentData;
                attachmentCt = messLatest.attachmentCt;
                isMms = messLatest.isMms;
                body = messLatest.body;
                mmsLoaded = true;
            }
        } else {
            // For MMS threads both the newest MMS and the newest SMS are fetched, and the later
            // one wins; equal dates go to the SMS. An MMS winner calls load to build the body from
            // its parts, and an SMS winner supplies its body directly.
            if (isMms) {
                Mess mmsLatest = SmsHelperFactory.get(context).queryLatestMms(threadId);
                Mess smsLatest = SmsHelperFactory.get(context).queryLatestSms(threadId);
                if (mmsLatest != null && smsLatest != null) {
                    if (mmsLatest.getDate() > smsLatest.getDate()) {
                        messLatest = mmsLatest;
                        load(SmsHelperFactory.get(context));
                    } else {
                        messLatest = smsLatest;
                        body = smsLatest.body;
                    }
                } else {
                    if (mmsLatest != null) {
                        messLatest = mmsLatest;
                        load(SmsHelperFactory.get(context));
                    } else if (smsLatest != null) {
                        messLatest = smsLatest;
                        body = smsLatest.body;
                    }
                }
            } else {
                messLatest = SmsHelperFactory.get(context).queryLatestSms(threadId);
                if (messLatest != null) {
                    body = messLatest.body;
                }
            }
        }
        // type and isMms are refreshed from the winning message; the date goes through setDate, so
        // values in seconds are scaled.
        if (messLatest != null) {
            type = messLatest.type;
            boolean changed = false;
            if (getDate() != messLatest.getDate()) {
                setDate(messLatest.getDate());
                changed = true;
            }
            isMms = messLatest.isMms;
            return changed;
        }
        return false;
    }

    public void loadOptions(Context context) {
        for (ConvItem item : (ArrayList<ConvItem>)getListNumbers()) {
            item.loadOptions(context);
        }
    }

    public void removeItem(ConvItem numberInfo) {
        if (getListNumbers().contains(numberInfo)) {
            getListNumbers().remove(numberInfo);
        }
    }

    /**
     * A single participant resolves its own style. In a group, the first participant is styled
     * with the conversation's resolved color and the group's background, palette and inverter
     * settings. An empty list does nothing.
     */
    public void resolvePersonalizedAttr(Context context, Group group) {
        int size = getListNumbers().size();
        if (size == 1) {
            ((ConvItem) getListNumbers().get(0)).resolvePersonalizedAttr(context, group);
        } else if (size > 1) {
            ((ConvItem) getListNumbers().get(0)).personalizeStyle(context, getResolvedColor(), group.backgroundType, group.backgroundUrl, 255, 1, group.paletteColor, group.inverter);
        }
    }

    /**
     * Treats the value as seconds when the current time in milliseconds is more than 100 times
     * larger, then multiplies by 1000. A value about 1000 times smaller than now gives a ratio
     * near 1000 and is scaled, while a millisecond value gives a ratio near 1 and is kept. Values
     * of 1000 or less are stored as they are.
     */
    public void setDate(long date) {
        // dates stored in seconds are converted to milliseconds
        if (date > 1000 && ((int) (System.currentTimeMillis() / date) > 100)) {
            this.date = date * 1000;
        } else {
            this.date = date;
        }
    }

    /**
     * Copies the argument into the existing list, so later changes to the argument do not affect
     * this Conv; mNumbers and cacheName are not reset.
     */
    public void setListNumbers(ArrayList list) {
        mListNumbers.clear();
        mListNumbers.addAll(list);
    }

    public void setNotification(boolean notification) {
        this.notification = notification ? 1 : 2;
    }

    /**
     * Sets options on the first participant only, so at least one participant must exist.
     */
    public void setOption(NumberOptions option) {
         ((ConvItem) getListNumbers().get(0)).options = option;
    }

    /**
     * Write order must match the Parcel constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(threadId);
        dest.writeLong(date);
        dest.writeLong(groupId);
        dest.writeString(body);
        dest.writeString(name);
        dest.writeInt(read ? 1 : 0);
        dest.writeInt(type);
        dest.writeInt(threadViewer);
        dest.writeInt(isMms ? 1 : 0);
        dest.writeInt(mmsLoaded ? 1 : 0);
        dest.writeList(getListNumbers());
    }
}
