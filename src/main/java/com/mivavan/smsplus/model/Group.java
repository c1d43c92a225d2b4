/*
 * Represents a conversation group whose type selects its role and note text. Its conversations are
 * read lazily through a cursor: groups with id above 1 query DbHelper, and the rest query system
 * SMS threads through SmsHelperFactory, whose addresses are resolved with a cached number map.
 * getConversation turns a cursor row into a Conv and enriches it with contact info, options,
 * notification state and this group's style. resolveColors fills the title and body colours and
 * icon ids, and clear closes the shared cursor.
 */
package com.mivavan.smsplus.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.db.DbHelper;
import com.mivavan.smsplus.db.SmsHelperFactory;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.ThemeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Group extends PersonalizedAttr implements Parcelable {

    public int type;
    public String label;
    public long id = -1;
    public int need_delete = 0;
    public boolean mLoadDone;
    /**
     * Parcelled separately and independent of isLocked, which reads bit 2 of flags.
     */
    public boolean mLock = true;// default is locked
    /* cache */
    HashMap numberLists = null;
    /**
     * Opened on first use by loadCursorConv, kept open across getConversation calls and closed by
     * clear.
     */
    public Cursor mCursor;
    /**
     * Only ever ORed with loadMessLaster results, so once true nothing in this class sets it back
     * to false.
     */
    public boolean needFixTimestamp = false;
    /**
     * Zero until resolveColors assigns them.
     */
    private int icListNumber, icNotification, icDraft, titleColor, bodyColor;
    DataChanged _dataChanged = null;
    /**
     * Filled from the parcel by the private constructor and written by writeToParcel. The field
     * initializer runs before the constructor body, so the list already exists when readList fills
     * it.
     */
    final ArrayList conversations = new ArrayList();

    Group() {
    }

    /**
     * Reads in the exact order writeToParcel writes. The cursor, number map, cached colours and
     * need_delete are not carried.
     */
    private Group(Parcel source) {
        id = source.readLong();
        type = source.readInt();
        flags = source.readInt();
        color = source.readInt();
        label = source.readString();
        backgroundType = source.readInt();
        backgroundUrl = source.readString();
        soundUri = source.readString();
        mLock = source.readInt() == 1;
        final ArrayList list = getConversations();
        source.readList(list, Conv.class.getClassLoader());
        inverter = source.readInt();
        paletteColor = source.readInt();

    }

    /**
     * Every setter writes into one shared Group. build returns that same instance, so setters
     * called after build still change the built object.
     */
    public static class Builder {
        private Group g = new Group();

        public Group build() {
            return g;
        }

        public Builder setId(long id) {
            g.id = id;
            return this;
        }

        public Builder setType(int type) {
            g.type = type;
            return this;
        }

        public Builder setFlags(int flags) {
            g.flags = flags;
            return this;
        }

        public Builder setColor(int color) {
            g.color = color;
            return this;
        }

        public Builder setLabel(String label) {
            g.label = label;
            return this;
        }

        public Builder setUri(String uri) {
            g.soundUri = uri;
            return this;
        }

    }

    /**
     * Types 0 to 3 have their own note string. Any other type, such as 10, gets the default note.
     */
    public String getNote(Context context) {
        String defNote;

        switch (type) {
            case 0:
                defNote = context.getString(R.string.group_note_0);
                break;
            case 1:
                defNote = context.getString(R.string.group_note_1);
                break;
            case 2:
                defNote = context.getString(R.string.group_note_2);
                break;
            case 3:
                defNote = context.getString(R.string.group_note_3);
                break;
            default:
                defNote = context.getString(R.string.group_note_default);
                break;
        }
        return defNote;
    }

    /**
     * Joins group id and thread id with a space, so group 7 and thread 42 give "7 42".
     */
    public String getKeyCache(long threadId) {
        return this.id + " " + String.valueOf(threadId);
    }

    public boolean isSupportCustomNumbers() {
        return type == 10 || type == 2
                || type == 3;
    }

    /**
     * Ids of 1 or below, including the default -1, use the SMS thread path instead of the app
     * database.
     */
    public boolean isSaveToDb() {
        return this.id > 1;
    }

    public boolean isLocked() {
        // Bit 2 of flags. With flags 3 both isLocked and isNotRemovable are true.
        return (flags & 2) != 0;
    }

    public boolean isNotRemovable() {
        return (flags & 1) != 0;
    }

    public int getIcListNumber() {
        return icListNumber;
    }

    public int getIcDraft() {
        return icDraft;
    }

    public int getIcNotification() {
        return icNotification;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getBodyColor() {
        return bodyColor;
    }

    public Conv getConversation(Context context, int pos) {
        return getConversation(context, pos, true);
    }

    /**
     * Returns null when pos is outside the cursor. softLoad false skips loading the latest
     * message.
     */
    public Conv getConversation(Context context, int pos, boolean softLoad) {
        if (mCursor == null) {
            loadCursorConv(context);
        }
        return mCursor.moveToPosition(pos) ? getConversation(context, mCursor, softLoad) : null;
    }

    public Conv getConversation(Context context, Cursor cursor, boolean softLoad) {
        Conv conv;
        if (isSaveToDb()) {
            // This path may return null, which is why the null check below exists.
            // cursor2Conversation never returns null.
            conv = DbHelper.getInstance(context).cursor2SecretThread(cursor);
        } else {
            // The map must be loaded before conversion, because recipient ids in the row are
            // resolved through it.
            loadNumBerListDefault(context);
            conv = cursor2Conversation(numberLists, cursor);
            conv.groupId = id;
        }

        if (conv != null) {
            conv.loadContactInfo(context);
            // Must run before resolvePersonalizedAttr; otherwise options are still null and the
            // style falls back to group defaults.
            conv.loadOptions(context);
            conv.isNotification(context, this);
            conv.resolvePersonalizedAttr(context, this);
            if (softLoad) {
                needFixTimestamp |= conv.loadMessLaster(this, context);
            }
        }
        return conv;
    }

    public void loadCursorConv(Context context) {
        if (isSaveToDb()) {
            mCursor = DbHelper.getInstance(context).getConvCursor(id);
        } else {
            mCursor = SmsHelperFactory.get(context).queryThreadsCursor(context);
        }
    }

    /**
     * Fetched only when absent or empty, so after resetNumberList the next call fetches a fresh
     * map.
     */
    private void loadNumBerListDefault(Context context) {
        if (numberLists == null || numberLists.size() == 0) {
            numberLists = SmsHelperFactory.get(context).getNumberMap();
        }
    }

    private long parseLongSafely(String s) {
        // Any unparsable or null token yields Long.MIN_VALUE, which is then looked up in the map
        // like any other id.
        long id = Long.MIN_VALUE;
        try {
            id = Long.parseLong(s);
        } catch (Throwable th) {

        }
        return id;
    }

    /**
     * Expects column order: id, snippet, date, space-separated recipient ids, read, mms flag, and
     * a flag that maps to type 5 or 0. For ids "12 15" two ConvItems are added, from map entries
     * 12 and 15, while a null or empty value adds none.
     */
    protected Conv cursor2Conversation(HashMap map, Cursor cursor) {
        Conv conv = new Conv();
        conv.id = cursor.getLong(0);
        conv.threadId = conv.id;
        conv.body = cursor.getString(1);// snippet (body SMS)
        conv.setDate(cursor.getLong(2));// date
        String ids = cursor.getString(3);// _id number
        if (!TextUtils.isEmpty(ids)) {
            String[] addrs = (ids).split(" ");
            if (addrs.length > 1) {
                for (String addr : addrs) {
                    long id = parseLongSafely(addr);
                    // The long is boxed to Long for the lookup. A missing entry produces a
                    // ConvItem with a null number.
                    conv.getListNumbers().add(new ConvItem((String) map.get(id)));
                }
            } else {
                long id = parseLongSafely(addrs[0]);
                conv.getListNumbers().add(new ConvItem((String) map.get(id)));
            }
        }
        conv.read = cursor.getInt(4) != 0;
        conv.isMms = cursor.getInt(5) != 0;
        conv.type = cursor.getInt(6) != 0 ? 5 : 0;
        return conv;
    }

    public ArrayList getConversations() {
        return conversations;
    }

    public void clear() {
        // Closes the cursor but keeps the reference and the number map.
        DbHelper.tryClose(mCursor);
    }

    public void updateOptions(Group g) {
        // Copies the user-editable settings only; id, type and mLock stay as they are.
        color = g.color;
        flags = g.flags;
        label = g.label;
        soundUri = g.soundUri;
        backgroundType = g.backgroundType;
        backgroundUrl = g.backgroundUrl;
        paletteColor = g.paletteColor;
        inverter = g.inverter;
    }

    public void setDataChanged(DataChanged dataChanged) {
        _dataChanged = dataChanged;
    }

    public static interface DataChanged {
    }

    public void resetNumberList() {
        if (numberLists != null)
            numberLists.clear();
    }

    /**
     * Preview mode or background type -2 reads theme attributes, inverter 1 uses the inverted
     * resources, and anything else uses the normal ones. On NotFoundException, fields assigned
     * before the failure keep their new values and the rest keep their old ones.
     */
    public void resolveColors(Context context, boolean isPreviewBoot) {
        try {
            final Resources r = context.getResources();
            if (isPreviewBoot || backgroundType == -2) {
                icDraft = ThemeUtil.getResId(context, R.attr.icDraft);
                icNotification = ThemeUtil.getResId(context, R.attr.icNotification);
                icListNumber = ThemeUtil.getResId(context, R.attr.icListNumber);
                titleColor = ThemeUtil.getColor(context, R.attr.titleColor);
                bodyColor = ThemeUtil.getColor(context, R.attr.bodyColor);
            } else if (inverter == 1) {
                titleColor = r.getColor(R.color.group_title_inverted);
                bodyColor = r.getColor(R.color.group_body_inverted);
                icDraft = R.drawable.ic_group_draft_inverted;
                icNotification = R.drawable.ic_group_notification_inverted;
                icListNumber = R.drawable.ic_group_list_number_inverted;
            } else {
                titleColor = r.getColor(R.color.group_title);
                bodyColor = r.getColor(R.color.group_body);
                icDraft = R.drawable.ic_group_draft;
                icNotification = R.drawable.ic_group_notification;
                icListNumber = R.drawable.ic_group_list_number;
            }
        } catch (Resources.NotFoundException e) {
            Logging.e(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeInt(this.flags);
        dest.writeInt(color);
        dest.writeString(label);
        dest.writeInt(backgroundType);
        dest.writeString(backgroundUrl);
        dest.writeString(soundUri);
        dest.writeInt(mLock ? 1 : 0);
        dest.writeList(getConversations());
        dest.writeInt(inverter);
        dest.writeInt(paletteColor);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };



}
