/*
 * Stores the app's own SQLite data: groups, group numbers, per-number options, threads with their
 * numbers and messages, canned message texts and spam keys. Writes turn model objects into
 * ContentValues through the setValues overloads and copy the new row id back onto the object.
 * Reads query with a table projection, map rows with the cursor2* methods and close the cursor in
 * finally. A single instance from getInstance holds the writable database in mDb; DbOpenHelper
 * assigns that field during first creation, so seeding through initDataAtFirstRun can run before
 * the constructor returns. Number lookups share buildNumberWhere, and methods returning a Cursor
 * leave closing it to the caller.
 */
package com.mivavan.smsplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mivavan.smsplus.R;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.GroupNumber;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.model.MessPuzzle;
import com.mivavan.smsplus.model.NumberOptions;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.Logging;
import com.mivavan.smsplus.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends ContextWrapper so initDataAtFirstRun can call getResources and getString directly on the
 * wrapped context.
 */
public class DbHelper extends ContextWrapper {

    /**
     * Created on the first getInstance call and reused afterwards; the Context passed on that
     * first call is the one kept.
     */
    private static DbHelper INSTANCE;

    /**
     * Package-visible so DbOpenHelper.onCreate can assign it while the constructor is still inside
     * getWritableDatabase. Every query and write in this class goes through this field.
     */
    SQLiteDatabase mDb;
    private Context context;

    private DbHelper(Context base) {
        super(base);
        this.context = base;
        // On first creation, getWritableDatabase calls DbOpenHelper.onCreate, which seeds rows
        // through this object before this assignment happens. That is why onCreate sets mDb
        // itself.
        mDb = new DbOpenHelper(this, base).getWritableDatabase();
    }

    /**
     * For a number that PhoneNumberUtils treats as global, it also matches stored numbers that
     * PHONE_NUMBERS_EQUAL considers equal. Example: ("_name", "+15551234") gives "( _name = ?  OR
     * PHONE_NUMBERS_EQUAL(_name, '+15551234', 0 )) ". Either branch has exactly one placeholder,
     * so callers bind the number once and put any further arguments after it.
     */
    public static String buildNumberWhere(String columnName, String number) {
        boolean numberGlobal = PhoneNumberUtils.isGlobalPhoneNumber(number);
        if (numberGlobal) {
            String where = columnName + " = ? ";
            where += " OR PHONE_NUMBERS_EQUAL(" + columnName + ", " + DatabaseUtils.sqlEscapeString(number) + ", 0 )";
            where = "( " + where + ") ";
            return where;
        } else {
            return columnName + " = ? ";
        }
    }

    /**
     * True when any SecretThreadTbl row's _name matches the conversation's number list. The match
     * is exact text, or for a global number PHONE_NUMBERS_EQUAL. The group is not part of the
     * match, unlike getThread(String, long). Query errors are printed and read as false.
     */
    private boolean checkExitSecretThread(Conv conv) {
        boolean exists = false;
        String name = conv.getNumberList();
        DatabaseUtils.sqlEscapeString(name);
        String where = DbHelper.buildNumberWhere("_name", name);
        // A single argument fills the one placeholder from buildNumberWhere; the global branch
        // already holds its own escaped copy of the number.
        String[] args = new String[]{name};
        Cursor c = mDb.query("SecretThreadTbl", null, where, args, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                exists = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(c);
        }
        return exists;
    }

    /**
     * Matches on number only, so callers that walk a date-descending cursor keep just the newest
     * message per number. A null number throws inside the try and is read as false.
     */
    private boolean checkItemExitInList(ArrayList<Mess> mList, Mess item) {
        try {
            if (!mList.isEmpty()) {
                for (Mess bo : mList) {
                    if (bo.number.equals(item.number)) {
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the given object in place instead of building one, so getNumber keeps its prebuilt
     * number when no row matches. Reads id, group id, number and name by position.
     */
    private void cursor2GNumber(GroupNumber number, Cursor cursor) {
        number.id = cursor.getLong(0);
        number.groupId = cursor.getLong(1);
        number.setNumber(cursor.getString(2));
        number.name = cursor.getString(3);
    }

    /**
     * Reads columns 0 to 9 by position, so they must follow the order of TABLES.GROUP.PROJECT_ALL,
     * which every caller here passes.
     */
    private Group cursor2Group(Cursor c) {
        Group item = new Group.Builder().build();
        item.id = c.getLong(0);
        item.type = c.getInt(1);
        item.flags = c.getInt(2);
        item.color = c.getInt(3);
        item.label = c.getString(4);
        item.soundUri = c.getString(5);
        item.backgroundType = c.getInt(6);
        item.backgroundUrl = c.getString(7);
        item.paletteColor = c.getInt(8);
        item.inverter = c.getInt(9);
        return item;
    }

    /**
     * Positional read of id, group and body, matching TABLES.MESS_PUZZLE.PROJECT_ALL.
     */
    private MessPuzzle cursor2MessPuzzle(Cursor cursor) {
        MessPuzzle mp = new MessPuzzle();
        mp.id = cursor.getLong(0);
        mp.idGroup = cursor.getLong(1);
        mp.body = cursor.getString(2);
        return mp;
    }

    /**
     * Reads eleven columns by position in the order of TABLES.NUMBER_OPTIONS.PROJECT_ALL. That
     * order differs from the key order setValues uses for the same table.
     */
    private NumberOptions cursor2NumberOptions(Cursor cursor) {
        NumberOptions nOp = new NumberOptions.Builder().build();
        nOp.id = cursor.getLong(0);
        nOp.flags = cursor.getInt(1);
        nOp.color = cursor.getInt(2);
        nOp.backgroundType = cursor.getInt(3);
        nOp.backgroundUrl = cursor.getString(4);
        nOp.number = cursor.getString(5);
        nOp.soundUri = cursor.getString(6);
        nOp.bubbleAlpha = cursor.getInt(7);
        nOp.bubbleTextColorStyle = cursor.getInt(8);
        nOp.paletteColor = cursor.getInt(9);
        nOp.inverter = cursor.getInt(10);
        return nOp;
    }

    /**
     * Reads twelve columns by position in the order of TABLES.SECRET_MESS.PROJECT_ALL. Every
     * single-message and message-list read from SecretMessTbl in this class maps rows through
     * here.
     */
    private Mess cursor2SecretMess(Cursor cursor) {
        Mess.Builder bdb = new Mess.Builder();
        bdb.setId(cursor.getLong(0)).
                setBody(cursor.getString(1)).
                setDate(cursor.getLong(2)).
                setType(cursor.getInt(3)).
                setThreadId(cursor.getLong(4)).
                setNumber(cursor.getString(5)).
                setState(cursor.getInt(6)).
                setAttachmentCt(cursor.getString(7)).
                setAttachmentID(cursor.getLong(8)).
                setAttachmentData(cursor.getString(9)).
                setGroupId(cursor.getLong(10)).
                setIdOnDevice(cursor.getLong(11));
        return bdb.build();
    }

    /**
     * Maps a row from any cursor whose first five columns are id, body, date, type and read,
     * tagging it with the number the caller passes. A cursor that has a msg_box column is treated
     * as MMS. In that case the body is skipped, parts load through SmsHelperFactory, and the
     * caller gets whatever BitmapUtil.saveBitmapToDb returns.
     */
    private Mess cursor2SecretMessDb(Cursor cursorMess, String number) {
        Logging.e("cursor2SecretMessDb %s", number);

        Mess res = null;
        Mess.Builder bdb = new Mess.Builder();
        if (!isMms(cursorMess)) {
            bdb.setId(cursorMess.getLong(0)).
                    setBody(cursorMess.getString(1)).
                    setDate(cursorMess.getLong(2)).
                    setType(cursorMess.getInt(3)).
                    setRead(cursorMess.getInt(4)).
                    setNumber(number);
            res = bdb.build();
        } else {
            Logging.e("cursor2SecretMessDb MMS %s", number);
            bdb.setId(cursorMess.getLong(0)).
                    setDate(cursorMess.getLong(2)).
                    setRead(cursorMess.getInt(4)).
                    setNumber(number).setType(cursorMess.getInt(3));
            Mess mms = bdb.build();
            mms.isMms = true;
            mms.loadMMSFromDefault(SmsHelperFactory.get(context));


            Logging.e("attachmentId MMS part id %s", mms.attachmentId);
            res = BitmapUtil.saveBitmapToDb(context, mms);
        }
        return res;
    }

    /**
     * Static and public so any holder of a SecretThreadNumberTbl cursor can map rows without the
     * singleton. The number from column 2 goes to the constructor, and the other fields are set
     * afterwards.
     */
    public static ConvItem cursor2SecretThreadNumber(Cursor cursor) {
        String number = cursor.getString(2);
        ConvItem item = new ConvItem(number);
        item.id = cursor.getLong(0);
        item.threadId = cursor.getLong(1);
        item.photoUri = cursor.getString(3);
        item.name = cursor.getString(4);
        return item;
    }

    /**
     * Lazy creation: INSTANCE is assigned only after the constructor, including any first-run
     * seeding, has returned. Contexts passed on later calls are ignored.
     */
    public static DbHelper getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new DbHelper(context);
        return INSTANCE;
    }

    /**
     * Reads the display name from the first row of the contacts profile. Any exception on the way,
     * such as a missing cursor or row, yields "M". A profile row with a null name returns null
     * rather than "M".
     */
    public static String getOwnerName(Context context) {
        String res;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            cursor.moveToFirst();
            res = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
        } catch (Throwable e) {
            res = "M";
        } finally {
            if (cursor != null) {
                tryClose(cursor);
            }
        }
        return res;
    }

    /**
     * The profile's name and photo, read like getOwnerName. Never null: on failure the name is
     * "M" and there is no photo.
     */
    public static ConvItem getOwnerInfo(Context context) {
        ConvItem owner = new ConvItem();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            cursor.moveToFirst();
            owner.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
            owner.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.PHOTO_URI));
        } catch (Throwable e) {
            owner.name = "M";
        } finally {
            // tryClose accepts null, so a query that failed before returning a cursor leaves
            // nothing to close.
            tryClose(cursor);
        }
        return owner;
    }

    /**
     * Writes the link row and stores the new row id on the item; SQLiteDatabase.insert gives -1
     * when the insert fails.
     */
    private long insertSecretNumber(ConvItem item) {
        ContentValues values = new ContentValues();
        setValuesConvItem(values, item);
        item.id = mDb.insert("SecretThreadNumberTbl", null, values);
        return item.id;
    }

    /**
     * An open cursor with zero rows still counts as valid here; only null or closed cursors are
     * rejected.
     */
    public static boolean isInvalidCursor(Cursor cursor) {
        return (cursor == null || cursor.isClosed());
    }

    /**
     * One-column values, so an update through it changes only _state on the matched rows.
     */
    private void setValueStatus(ContentValues values, int status) {
        values.put("_state", status);
    }

    /**
     * One-column values, so an update through it changes only _type and leaves the rest of the row
     * as stored.
     */
    private void setValueType(ContentValues values, int type) {
        values.put("_type", type);
    }

    /**
     * _name stores the joined number list that checkExitSecretThread and getThread(String, long)
     * match against. read becomes 1 or 0, and cursor2SecretThread turns it back by comparing with
     * 1.
     */
    private void setValues(ContentValues values, Conv item) {
        values.put("_snippet", item.body);
        values.put("_name", item.getNumberList());
        values.put("_read", item.read ? 1 : 0);
        values.put("_group_id", item.groupId);
        values.put("_type", item.type);
        values.put("_date", item.getDate());
        values.put("_thread_viewer", item.threadViewer);
    }

    private void setValues(ContentValues values, Group item) {
        values.put("_type", item.type);
        values.put("_flags", item.flags);
        values.put("_color", item.color);
        values.put("_label", item.label);
        values.put("_sound_uri", item.soundUri);
        values.put("_bg_type", item.backgroundType);
        values.put("_bg_url", item.backgroundUrl);
        values.put("_INVERTED", item.inverter);
        values.put("_PALETTE_COLOR", item.paletteColor);
        // ContentValues keeps one value per key, so when backgroundType is -2 this put replaces
        // the inverter value written above with 0.
        if (item.backgroundType == -2) values.put("_INVERTED", 0);
    }

    private void setValues(ContentValues values, GroupNumber item) {
        values.put("_group_id", item.groupId);
        values.put("_number", item.getNumber());
        values.put("_name", item.name);
        values.put("_cache_photo", item.photoUri);
    }

    /**
     * Used for both insert and full update, so every listed column is rewritten on update,
     * including thread and group.
     */
    private void setValues(ContentValues values, Mess item) {
        values.put("_thread_id", item.threadId);
        values.put("_number", item.number);
        values.put("_body", item.body);
        values.put("_date", item.getDate());
        values.put("_type", item.type);
        values.put("_state", item.state);
        if (item.isMms) {
            values.put("_content_type", item.attachmentCt);
            values.put("_attachment_id", item.attachmentId);
            values.put("_attachment_data", item.attachmentData);
        } else {
            // Non-MMS rows get an empty content type and data and attachment id -1. An update
            // therefore clears attachment fields left from earlier MMS values.
            values.put("_content_type", "");
            values.put("_attachment_id", -1);
            values.put("_attachment_data", "");
        }
        // The message table spells its group column group_id without a leading underscore; every
        // SecretMessTbl query here uses that spelling.
        values.put("group_id", item.groupdId);
        values.put("id_mess_on_device", item.idMessOnDevice);
    }

    private void setValues(ContentValues values, NumberOptions item) {
        values.put("_flags", item.flags);
        values.put("_color", item.color);
        values.put("_bg_type", item.backgroundType);
        values.put("_bg_url", item.backgroundUrl);
        // _number is written too, so an update in insertOrUpdateNumberOptions rewrites every
        // matched row's number to this object's text. That includes rows matched only through
        // PHONE_NUMBERS_EQUAL.
        values.put("_number", item.number);
        values.put("_sounduri", item.soundUri);
        values.put("_ba", item.bubbleAlpha);
        values.put("_btc", item.bubbleTextColorStyle);
        values.put("_PALETTE_COLOR", item.paletteColor);
        values.put("_INVERTED", item.inverter);
    }

    /**
     * _group is the puzzle group: getMessQuick reads group 0, and initDataAtFirstRun seeds groups
     * 0 and 1.
     */
    private void setValues(ContentValues values, String body, long group) {
        values.put("_body", body);
        values.put("_group", group);
    }

    /**
     * _thread_id links the number to its thread; insertThread sets it to the new thread row id
     * before inserting.
     */
    private void setValuesConvItem(ContentValues values, ConvItem item) {
        values.put("_thread_id", item.threadId);
        values.put("_number", item.getNumber());
        values.put("_path_avatar", item.photoUri);
        values.put("_name", item.name);
    }

    /**
     * Null-safe and idempotent; an exception from close is swallowed so finally blocks never throw
     * from here.
     */
    public static void tryClose(Cursor c) {
        if (c != null && !c.isClosed()) try {
            c.close();
        } catch (Throwable e) {
            // dont care
        }
    }

    /**
     * Builds a SQL list from thread ids. Example: threads 4, 7 and 9 give "(4,7,9)", and an empty
     * list gives "()", which SQLite accepts in NOT IN as excluding nothing.
     */
    String argsArrayToString(ArrayList<Conv> mList) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        int size = mList.size();
        for (int i = 0; i < size; i++) {
            sb.append(mList.get(i).threadId);
            if (i < size - 1) {
                sb.append(",");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * An empty or null number returns false without querying. For a global number the where clause
     * reads "( _number = ?  OR PHONE_NUMBERS_EQUAL(...)) AND _group_id = ?". The parentheses from
     * buildNumberWhere keep the OR inside the group test, and the arguments follow placeholder
     * order: number, then group id.
     */
    public boolean checkNumber(String number, long groupId) {
        boolean exists = false;
        if ((!TextUtils.isEmpty(number))) {
            DatabaseUtils.sqlEscapeString(number);
            String where = DbHelper.buildNumberWhere("_number", number);
            where += " AND " + "_group_id" + " = ?";
            String[] args = new String[]{number, String.valueOf(groupId)};
            Cursor c = mDb.query("GroupNumberTbl", TABLES.GROUP_NUMBER.PROJECT_ALL, where, args, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    exists = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                tryClose(c);
            }
        }
        return exists;
    }

    /**
     * A thread's row id doubles as its threadId. Column 7 is not read. Every call runs one
     * more query to load the thread's numbers, so mapping many threads costs one query each.
     */
    public Conv cursor2SecretThread(Cursor c) {
        Conv thread = new Conv();
        thread.id = c.getLong(0);
        thread.threadId = thread.id;
        thread.groupId = c.getLong(1);
        thread.name = c.getString(2);
        thread.body = c.getString(3);
        thread.setDate(c.getLong(4));
        thread.read = c.getLong(5) == 1;
        thread.type = c.getInt(6);
        ArrayList<ConvItem> numbers = getListNumber(thread.id);
        thread.setListNumbers(numbers);
        thread.threadViewer = c.getInt(8);
        return thread;
    }

    /**
     * Matches on id_mess_on_device, not on row _id. Negative ids delete nothing.
     */
    public void deleteFutureMess(long id) {
        if (id >= 0)
            mDb.delete("SecretMessTbl", "id_mess_on_device" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the group's number rows first, then the group row. Threads and messages carrying
     * this group id are not touched.
     */
    public void deleteGroup(long id) {
        mDb.delete("GroupNumberTbl", "_group_id" + " = ?", new String[]{String.valueOf(id)});
        mDb.delete("GroupTbl", "_id" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Uses the loose match from buildNumberWhere across all groups, so one call can remove several
     * rows.
     */
    public void deleteGroupNumber(String number) {
        DatabaseUtils.sqlEscapeString(number);
        mDb.delete("GroupNumberTbl", buildNumberWhere("_number", number), new String[]{number});
    }

    public void deleteMessPuzzle(long id) {
        mDb.delete("Mess_Puzzle", "_id" + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteSecretMess(long id) {
        mDb.delete("SecretMessTbl", "_id" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the thread row, then its messages and its number links, all keyed by the thread id.
     */
    public void deleteSecretThread(long id) {
        mDb.delete("SecretThreadTbl", "_id" + " = ?", new String[]{String.valueOf(id)});
        mDb.delete("SecretMessTbl", "_thread_id" + " = ?", new String[]{String.valueOf(id)});
        mDb.delete("SecretThreadNumberTbl", "_thread_id" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Exact text match on _key; insertSpamKey calls this first to keep one row per key.
     */
    public void deleteSpamKey(String key) {
        mDb.delete("_SPAM_KEY", "_key" + " = ?", new String[]{key});
    }

    /**
     * The where clause requires both id and group to match. A puzzle therefore cannot be moved to
     * another group here; a wrong group updates nothing.
     */
    public void editMessPuzzle(String body, long id, int group) {
        ContentValues values = new ContentValues();
        setValues(values, body, group);
        String where = "_id" + " = ? AND " + "_group" + " = ?";
        mDb.update("Mess_Puzzle", values, where, new String[]{String.valueOf(id), String.valueOf(group)});
    }

    /**
     * Threads of one group, newest first. The caller owns the cursor and can map rows with
     * cursor2SecretThread.
     */
    public Cursor getConvCursor(long id) {
        return mDb.query("SecretThreadTbl", TABLES.SECRET_THREAD.PROJECT_ALL, "_group_id" + " = ?", new String[]{String.valueOf(id)}, null, null, "_date" + " DESC ", null);
    }

    /**
     * Threads of a group, excluding those whose ids appear in mList, newest first. With a filter,
     * _name or _snippet must contain it: filter "ab" binds "%ab%" twice after the group id. Thread
     * ids are inlined through argsArrayToString rather than bound as arguments.
     */
    public Cursor getConvCursorNotThread(long id, ArrayList<Conv> mList, String filter) {
        String search = "";
        String[] args = new String[]{String.valueOf(id)};
        if (!TextUtils.isEmpty(filter)) {
            search += " AND (" + "_name" + " LIKE ?";
            search += " OR " + "_snippet" + " LIKE ?)";
            args = new String[]{String.valueOf(id), "%" + filter + "%", "%" + filter + "%"};
        }
        return mDb.query("SecretThreadTbl", TABLES.SECRET_THREAD.PROJECT_ALL, "_group_id" + " = ?"
                + " AND " + "_id" + " NOT IN " + argsArrayToString(mList) + search, args, null, null, "_date"
                + " DESC ", null);
    }

    /**
     * Returns a cursor already positioned on its first row, or null when the group has no rows or
     * the query fails. Only a non-null result is left open, and the caller must close it.
     */
    public Cursor getCursorMessPuzzles(long id) {
        Cursor cursor = null;
        Cursor res = mDb.query("Mess_Puzzle", TABLES.MESS_PUZZLE.PROJECT_ALL, "_group" + " = " + id, null, null, null, null, null);
        try {
            if (res != null && res.moveToFirst()) {
                cursor = res;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor == null) {
                tryClose(res);
            }
        }
        return cursor;
    }

    /**
     * First row with this id, or null when none exists or mapping throws.
     */
    public Group getGroup(long id) {
        Group group = null;
        Cursor cursor = mDb.query("GroupTbl", TABLES.GROUP.PROJECT_ALL, "_id" + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    group = cursor2Group(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return group;
    }

    /**
     * First group of the given type, or null when none exists or mapping throws.
     */
    public Group getGroupByType(int type) {
        Group group = null;
        Cursor cursor = mDb.query("GroupTbl", TABLES.GROUP.PROJECT_ALL, "_type" + " = ?", new String[]{String.valueOf(type)}, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    group = cursor2Group(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return group;
    }

    /**
     * All group rows; a row whose mapping throws is skipped, and an empty table gives an empty
     * list, never null.
     */
    public ArrayList<Group> getGroups() {
        ArrayList<Group> mList = new ArrayList<>();
        Cursor cursor = mDb.query("GroupTbl", TABLES.GROUP.PROJECT_ALL, null, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        Group item = cursor2Group(cursor);
                        if (item != null) {
                            mList.add(item);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * Messages of one thread and group with _type 1, newest first. The caller owns the returned
     * cursor.
     */
    public Cursor getInboxSpamMessCursor(long idThread, long groupId) {
        return mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL, "_thread_id" + " = ?" + " AND " + "group_id" + " = ?" + " AND " + "_type" + " == ?", new String[]{String.valueOf(idThread), String.valueOf(groupId), String.valueOf(1)},
                null, null, "_date" + " " + "DESC ");
    }

    /**
     * Consumes and closes the cursor passed in, so the caller must not use it afterwards. Each row
     * goes through cursor2SecretMessDb; a row that throws is printed and skipped.
     */
    public ArrayList<Mess> getListMess(Cursor cursor, String number) {
        ArrayList<Mess> mList = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        Mess item = cursor2SecretMessDb(cursor, number);
                        if (item != null) {
                            mList.add(item);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * Number links of one thread in table order. cursor2SecretThread calls this once per thread
     * row.
     */
    public ArrayList<ConvItem> getListNumber(long id) {
        ArrayList<ConvItem> mList = new ArrayList<>();
        Cursor cursor = mDb.query("SecretThreadNumberTbl", TABLES.SECRET_THREAD_NUMBER.PROJECT_ALL, "_thread_id" + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        ConvItem item = cursor2SecretThreadNumber(cursor);
                        if (item != null) {
                            mList.add(item);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * The id is inlined into the SQL. If several rows come back, the last one mapped is returned.
     */
    public MessPuzzle getMessPuzzles(long idMessPuzzle) {
        MessPuzzle mesPuzzle = null;
        Cursor res = mDb.query("Mess_Puzzle", TABLES.MESS_PUZZLE.PROJECT_ALL, "_id" + " = " + idMessPuzzle, null, null, null, null, null);
        try {
            if (res != null && res.moveToFirst()) {
                do {
                    try {
                        mesPuzzle = cursor2MessPuzzle(res);
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (res.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(res);
        }
        return mesPuzzle;
    }

    /**
     * Body texts of group-0 puzzles, sized to the row count. Returns null when there are none. A
     * row whose mapping throws leaves a null slot at the end of the array, because the index
     * advances only on success.
     */
    public String[] getMessQuick() {
        String[] array = null;
        Cursor res = mDb.query("Mess_Puzzle", TABLES.MESS_PUZZLE.PROJECT_ALL, "_group" + " = " + "0", null, null, null, null, null);
        try {
            if (res != null && res.moveToFirst()) {
                array = new String[res.getCount()];
                int i = 0;
                do {
                    try {
                        MessPuzzle puzzle = cursor2MessPuzzle(res);
                        if (puzzle != null) {
                            array[i] = puzzle.body;
                            i++;
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (res.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(res);
        }
        return array;
    }

    /**
     * Never null: the result always carries the queried number, and id, group and name are filled
     * only when a matching row exists. Empty input skips the query.
     */
    public GroupNumber getNumber(final String number) {
        GroupNumber grn = new GroupNumber.Builder().setNumber(number).build();
        if ((!TextUtils.isEmpty(number))) {
            DatabaseUtils.sqlEscapeString(number);
            Cursor cursor = mDb.query("GroupNumberTbl", TABLES.GROUP_NUMBER.PROJECT_ALL, DbHelper.buildNumberWhere("_number", number), new String[]{number}, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        cursor2GNumber(grn, cursor);
                    } catch (Throwable e) {
                        // dont care
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                tryClose(cursor);
            }
        }
        return grn;
    }

    /**
     * Options from the first matching row, or null when none matches or an error occurs. The
     * finally block closes the cursor even on the early returns.
     */
    public NumberOptions getNumberOptions(String number) {
        Cursor cursor = null;
        try {
            DatabaseUtils.sqlEscapeString(number);
            cursor = mDb.query("NumberOptionsTbl", TABLES.NUMBER_OPTIONS.PROJECT_ALL, DbHelper.buildNumberWhere("_number", number), new String[]{number}, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                NumberOptions nOp = null;
                try {
                    nOp = cursor2NumberOptions(cursor);
                } catch (Throwable e) {
                    // dont care
                }
                return nOp;
            }
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return null;
    }

    /**
     * Raw number strings of one group, skipping empty ones; unlike getNumbers, no other columns
     * are read.
     */
    public ArrayList<String> getNumberSs(long id) {
        ArrayList<String> mList = new ArrayList<>();
        Cursor cursor = mDb.query("GroupNumberTbl", new String[]{"_number"}, "_group_id" + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        String res = cursor.getString(0);
                        if (!TextUtils.isEmpty(res)) {
                            mList.add(res);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * Full number rows of one group; a row whose mapping throws is skipped.
     */
    public ArrayList<GroupNumber> getNumbers(long id) {
        ArrayList<GroupNumber> mList = new ArrayList<>();
        Cursor cursor = mDb.query("GroupNumberTbl", TABLES.GROUP_NUMBER.PROJECT_ALL, "_group_id" + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        GroupNumber item = new GroupNumber.Builder().build();
                        cursor2GNumber(item, cursor);
                        if (item != null) {
                            mList.add(item);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * Rows with _type 6 outside group_id 2, newest first, keeping only the newest per number
     * through checkItemExitInList. Example: rows A at 300, B at 200 and A at 100 give [A at 300, B
     * at 200].
     */
    public ArrayList<Mess> getScheduledMessagesExceptSecret() {
        ArrayList<Mess> mList = new ArrayList<>();
        Cursor cursor = mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL, "_type" + " = ?" + " AND " + "group_id" + " != ?",
                new String[]{String.valueOf(6), String.valueOf(2)},
                null, null, "_date" + " DESC ", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        Mess item = cursor2SecretMess(cursor);
                        if (item != null && !checkItemExitInList(mList, item)) {
                            mList.add(item);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * One thread's messages oldest first, leaving out _type 3 rows, which queryDraftMess reads
     * instead.
     */
    public ArrayList<Mess> getSecretMess(long id) {
        ArrayList<Mess> mList = new ArrayList<>();
        Cursor cursor = mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL, "_thread_id" + " = ?" + " AND " + "_type" + " != ?", new String[]{
                String.valueOf(id), String.valueOf(3)}, null, null, "_date"
                + " ASC ", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        Mess item = cursor2SecretMess(cursor);
                        if (item != null) {
                            mList.add(item);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * By device message id; when several rows share it, the one with the newest _date wins.
     */
    public Mess getSecretMessByIdOnDevice(long id) {
        Mess mess = null;
        Cursor cursor = mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL,
                "id_mess_on_device" + " = ?", new String[]{String.valueOf(id)}, null, null, "_date" + " " + "DESC ", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    mess = cursor2SecretMess(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }

        return mess;
    }

    /**
     * Same filter and order as getSecretMess, further limited to one group. The caller owns the
     * cursor.
     */
    public Cursor getSecretMessCursor(long threadId, long groupId) {
        return mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL, "_thread_id" + " = ?"
                        + " AND " + "group_id" + " = ?"
                        + " AND " + "_type" + " != ?"
                , new String[]{String.valueOf(threadId), String.valueOf(groupId), String.valueOf(3)},
                null, null, "_date" + " ASC ");
    }

    /**
     * Lookup by row _id; mapping and query errors are printed, and the result is null.
     */
    public Mess getSecretMessFromIdMess(long id) {
        Mess mess = null;
        Cursor cursor = mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL,
                "_id" + " = ?", new String[]{String.valueOf(id)}, null, null, "_date" + " " + "DESC ", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    mess = cursor2SecretMess(cursor);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mess;
    }

    /**
     * All _type 6 rows regardless of group, newest first, one per number as in
     * getScheduledMessagesExceptSecret.
     */
    public ArrayList<Mess> getSecretMessScheduler() {
        ArrayList<Mess> mList = new ArrayList<>();
        Cursor cursor = mDb.query(
                "SecretMessTbl",
                TABLES.SECRET_MESS.PROJECT_ALL,
                "_type" + " = ?",
                new String[]{String.valueOf(6)},
                null, null, "_date" + " DESC ", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        Mess mess = cursor2SecretMess(cursor);
                        if (mess != null && !checkItemExitInList(mList, mess)) {
                            mList.add(mess);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * Reads _key by column name rather than position; empty keys are dropped.
     */
    public ArrayList<String> getSpamKeys() {
        ArrayList<String> mList = new ArrayList<>();
        Cursor cursor = mDb.query("_SPAM_KEY", TABLES.SPAM_KEY.PROJECT_ALL, null, null, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        String body = cursor.getString(cursor.getColumnIndex("_key"));
                        if (!TextUtils.isEmpty(body)) {
                            mList.add(body);
                        }
                    } catch (Throwable e) {
                        // dont care
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mList;
    }

    /**
     * Thread by row id, including its numbers; null when missing or when mapping throws.
     */
    public Conv getThread(long idThread) {
        Conv conv = null;
        String[] args = new String[]{String.valueOf(idThread)};
        Cursor cursor = mDb.query("SecretThreadTbl", TABLES.SECRET_THREAD.PROJECT_ALL, "_id" + " = ?", args, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    conv = cursor2SecretThread(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return conv;
    }

    /**
     * The number clause sits in its own parentheses so its OR cannot escape the group test.
     * Arguments follow placeholder order: name, then group id.
     */
    public Conv getThread(String name, long groupId) {
        Conv conv = null;
        DatabaseUtils.sqlEscapeString(name);
        String where = "(" + buildNumberWhere("_name", name) + ") AND ("
                + "_group_id" + " = ?)";
        String[] args = new String[]{name, String.valueOf(groupId)};
        Cursor cursor = mDb.query("SecretThreadTbl", TABLES.SECRET_THREAD.PROJECT_ALL, where, args, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    conv = cursor2SecretThread(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return conv;
    }

    /**
     * First number link from any thread whose number matches; null when there is none.
     */
    public ConvItem getThreadNumber(String number) {
        ConvItem threads = null;
        DatabaseUtils.sqlEscapeString(number);
        String where = DbHelper.buildNumberWhere("_number", number);
        String[] args = new String[]{number};
        Cursor cursor = mDb.query("SecretThreadNumberTbl", TABLES.SECRET_THREAD_NUMBER.PROJECT_ALL, where, args, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    threads = cursor2SecretThreadNumber(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return threads;
    }

    /**
     * Exact _name match only, without PHONE_NUMBERS_EQUAL, limited to group id 3.
     */
    public Conv getThreadSpam(String number) {
        Conv conv = null;
        String groupID = "3";
        String[] args = new String[]{number, groupID};
        Cursor cursor = mDb.query("SecretThreadTbl", TABLES.SECRET_THREAD.PROJECT_ALL, "_name" + " = ?" + " AND " + "_group_id" + " = ?", args, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    conv = cursor2SecretThread(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return conv;
    }

    /**
     * Called from DbOpenHelper.onCreate inside database creation, so it writes through mDb only.
     * INSTANCE is still null at that point, and getInstance would try to build a second helper.
     * Seeds three groups of types 0, 3 and 2, then the canned texts.
     */
    public void initDataAtFirstRun() {
        Resources resources = getResources();

        //default group
        int flags = 9;

        int grad = 0;
        if (Util.checkShowPopupPermission(context)) {
            // Example: flags 9, plus 256 when the popup check passes, plus 0x200 gives 777;
            // without the popup bit it is 521.
            grad |= 256;
        }
        Group group = new Group.Builder().setType(0)
                .setUri("__").setFlags(0).setLabel(getString(R.string.default_))
                .setColor(-15762212).setFlags(flags | grad | 0x200).build();

        // insertGroup writes each new row id back onto the Group object it is given.
        insertGroup(group);

        //scheduled group
        group = new Group.Builder().setType(3)
                .setUri("__").setFlags(0).setLabel(resources.getString(R.string.scheduled_))
                .setColor(-15165787).setFlags(555).build();

        insertGroup(group);

        // spam group
        group = new Group.Builder().setType(2)
                .setFlags(0).setLabel(resources.getString(R.string.spam_))
                .setColor(-2236963).setFlags(1).build();

        insertGroup(group);

        // Group 0 holds the short replies that getMessQuick returns; every text-art entry below
        // goes into group 1.
        insertMessPuzzle("OK", 0);
        insertMessPuzzle("Can’t talk now. What’s up?", 0);
        insertMessPuzzle("I’ll call you right back.", 0);
        insertMessPuzzle("I’ll call you later", 0);
        insertMessPuzzle("Can’t talk now. Call me later", 0);
        insertMessPuzzle("\n" +
                "______,✬.*`,✳.*`,✬.__♥\n" +
                "______,✬.*`,✳.*`,✬._____♥\n" +
                "___,✬.*`,✳.*`,✬.________♥\n" +
                "__,✬.*`,✳.*`,✬._________♥\n" +
                "_,✬.*`,✳.*`,✬.__________♥\n" +
                ",✬.*`,✳.*`,✬.___________♥\n" +
                "✬.*`,✳.*`,✬._______ __ ╱╲ __\n" +
                "✬.*`,✳.*`,✬._______ ╲* •.•* ╱\n" +
                "✬.*`,✳.*`,✬._______ ╱ .•*•. ╲\n" +
                "✬.*`,✳.*`,✬._______ ¯¯ ╲╱ ¯¯\n" +
                "✬.*`,✳.*`,✬.\n" +
                ",✬.*`,✳.*`,✬. Good\n" +
                "_,✬.*`,✳.*`,✬. Night\n" +
                "__,✬.*`,✳.*`,✬. Sprinkles\n" +
                "____,✬.*`,✳.*`,✬.\n" +
                "______,✬.*`,✳.*`,✬.\n" +
                "_________,✬.*`,✳.*`,✬.\n" +
                "____________,✬.*`,✳.*`,✬ Sweet dreams\n", 1);
        insertMessPuzzle("\n" +
                "✫. `✫\n" +
                "(¯`♥♥´¯)..♥♥\n" +
                "`•.¸.•´(¯`♥♥´¯)..♥♥\n" +
                "******.`•.¸.•´(¯`♥♥´¯)..♥♥\n" +
                "************.`•.¸.•´(¯`♥♥´¯)..♥♥\n" +
                "******************.`•.¸.•´*♥ ♥\n" +
                "╔══╗────╔╦═╦╦╗─╔╗╔╗\n" +
                "║╔═╬═╦═╦╝║║║╠╬═╣╚╣╚╗\n" +
                "║╚╗║╬║╬║╬║║║║╬║║║║╔╣\n" +
                "╚══╩═╩═╩═╩╩═╩╬╗╠╩╩═╝\n" +
                "─────────────╚═╝\n", 1);
        insertMessPuzzle(".:i!i!i:..:i!i!i:.\n" +
                "  (i!i Good !i!)  \n" +
                "    ''+ Night +''    \n" +
                "      \"+:,:+\"      \n" +
                "                  \n" +
                "    \"E\"N\"J\"O\"Y\"    \n" +
                "     \"Y\"O\"U\"R\"     \n" +
                "    \"S\"W\"E\"E\"T\"    \n" +
                "   \"D\"R\"E\"A\"M\"S\"   \n", 1);
        insertMessPuzzle("           (¨`·.·´¨)           \n" +
                "     (¨`·.·´¨).¸.(¨`·.·´¨)     \n" +
                "(¨`·.·´`·. ¸.·´***`·.¸.·´`·.·´¨)\n" +
                " `·.¸.·´*!-I LOVE YOU-!*`·.¸.·´ \n" +
                "      (¨`·.·´¨) (¨`·.·´¨)      \n" +
                "       `·.¸(¨`·.·´¨)..·´       \n" +
                "    forever *`·.¸.·´*forever    \n", 1);
        insertMessPuzzle("" +
                "     H☆a☆p☆p☆y☆      \n" +
                "    N☆e☆w☆Y☆e☆a☆r     \n" +
                "     ☆2☆0★☆X★☆X☆     \n" +
                "      ☆I☆L☆o☆V☆e      \n" +
                "☆Y☆o☆u☆☆F☆o☆r☆e☆v☆e☆r☆\n" +
                " (¯`...(¯`v´¯) ...´¯) \n", 1);
        insertMessPuzzle("\n" +
                "▓▓▓(¯`:´¯)♥\n" +
                "▓.(¯ `•.\\\\|/.•´¯)♥\n" +
                "▓(¯ `•.( ● ) .•´¯)▓(¯`:´¯)\n" +
                "▓▓(_.•´/ |\\\\`•._)(¯ `•.\\\\|/.•´¯)\n" +
                "▓▓▓(_.:._)▓ (¯ `•.( ● ) .•´¯)\n" +
                "▓▓▓(¯`:´¯)▓▓(_. •´/|\\\\`•._)\n" +
                "(`*•.¸(`*•.¸,♥, ¸.•*´)¸.•*´)\n" +
                "«´ •.* Good Night *• `»\n" +
                "_ (¸.•*´(¸.•*´♥`* •.¸)`*•.¸) ♥ ♥ ♥ ♥ ♥ ♥ ♥ ♥\n", 1);
        insertMessPuzzle(" . . . . .\n" +
                "                            \n" +
                "        ,°{@}°,°{@}°,        \n" +
                "      *,°{@}.{@}.{@}°,*      \n" +
                "       {@}¤{@}•{@}¤{@}       \n" +
                "      ,''{@}¤,{@},¤{@}'',      \n" +
                "         ,¤*¤{v}¤*¤,         \n" +
                "           \\\\\\|///           \n" +
                "            \\\\V//            \n" +
                "            ,\\v/,            \n" +
                "            /()\\            \n" +
                "'", 1);
        insertMessPuzzle("G !\"\"\"\\ /\"\"''! \n" +
                "O ! !\\/! ORNING \n" +
                "O !__! !__! \n" +
                "D \n" +
                "\n" +
                " ! !\"\"! ! &gt; \n" +
                " !__! !__!\n" +
                "\n" +
                "    / \\ \n" +
                "   /- NICE \n" +
                " /_/\"\\_\\ \n" +
                "\n" +
                "  !''\"\"\"-_ \n" +
                "  ! () AY \n" +
                "  ! ___-''", 1);
        insertMessPuzzle("\n" +
                "__________$_____$_____$\n" +
                "  _____$_____$$___$$___$$\n" +
                "  ______$$___$$$_$$$__$$$\n" +
                "  _______$$$$$$$$$$$$$$$$$\n" +
                "  ______$____Ö____Ö___.$$$\n" +
                "  ___$_$$_______v______.$$$$$_$\n" +
                "  $_$$$$$$______♥_______$$$$$$$$_$\n" +
                "  *”˜˜”*°•._˜”*° ♥♥♥°*”˜_.•*”˜˜”*\n" +
                "♥☼╔╗╔╗╔╗╦╗─╔╦╗╔╗╔╗╔╗╦╔╗╔╗☼♥ \n" +
                "♥☼║╦║║║║║║─║║║║║║╝║║║║║║╦☼♥ \n" +
                "♥☼╚╝╚╝╚╝╩╝─╩─║╚╝╝╩╩║╩╩║╚╝☼\n" +
                " ", 1);
        insertMessPuzzle("\n" +
                "──────▄▌▐▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▀▌\n" +
                "───▄▄██▌█ ░The truck dreams\n" +
                "▄▄▄▌▐██▌█ ░░░░░░░░░░░░░░░░░░▐\\♥\n" +
                "███████▌█▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄▄▌\\♥♥\n" +
                "▀❍▀▀▀▀▀▀▀❍❍▀▀▀▀▀▀▀▀▀▀▀▀▀❍❍▀▀ \\♥♥♥♥♥♥♥♥♥♥♥♥♥♥", 1);
        insertMessPuzzle("\n" +
                "_.▀██▀\n" +
                "──██────(▒)(▒)\n" +
                "──██───(▒)(♥)(▒)\n" +
                "─▄██▄▄█─(▒)(▒)\n" +
                "───.───▄███▄\n" +
                "───.──███─███─(▒)(▒)\n" +
                "───.──▀██▄██▀(▒)(♥)(▒)\n" +
                "───.────███───(▒)(▒)\n" +
                "───.─────── ▀██─██▀\n" +
                "───.──────── ██─██─(▒)(▒)\n" +
                "───.──────── ▀█▄█▀(▒)(♥)(▒)\n" +
                "───.──────────▀───(▒)(▒)\n" +
                "───.────────────██▀▀▀█\n" +
                "───.──(▒)(▒)──────██▄█──(▒)(▒)\n" +
                "───.─(▒)(♥)(▒)─────██▀█─(▒)(♥)(▒)\n" +
                "───.──(▒)(▒)──────██▄▄▄█(▒)(▒)\n", 1);
    }

    /**
     * Stores the new row id, or -1 on failure, on the passed group; updateGroup later keys on that
     * id.
     */
    public void insertGroup(Group group) {
        ContentValues values = new ContentValues();
        setValues(values, group);
        group.id = mDb.insert("GroupTbl", null, values);
    }

    /**
     * Inserts with no duplicate check, so calling it twice with the same text stores two rows.
     */
    public void insertMessPuzzle(String array, long id) {
        ContentValues values = new ContentValues();
        setValues(values, array, id);
        mDb.insert("Mess_Puzzle", null, values);
    }

    /**
     * Reassigns each message to the conversation's thread and group and resets id to -1, so every
     * message becomes a new row even if it had one before. The loop runs in one transaction; an
     * exception skips setTransactionSuccessful and endTransaction rolls the batch back. A null
     * list does nothing.
     */
    public void insertMutilSecretMess(ArrayList<Mess> mList, Conv conv) {
        if (mList != null) {
            try {
                mDb.beginTransaction();
                for (Mess mess : mList) {
                    mess.threadId = conv.id;
                    mess.groupdId = conv.groupId;
                    mess.id = -1;
                    insertSecretMess(mess);
                }
                mDb.setTransactionSuccessful();
            } finally {
                if (mDb != null && mDb.inTransaction()) {
                    mDb.endTransaction();
                }
            }
        }
    }

    /**
     * Inserts without checking for an existing match; checkNumber answers that for a given group.
     */
    public void insertNumber(GroupNumber groupNumber) {
        ContentValues values = new ContentValues();
        setValues(values, groupNumber);
        groupNumber.id = mDb.insert("GroupNumberTbl", null, values);
    }

    /**
     * Updates every row matching the number under buildNumberWhere's rules, or inserts when
     * isExistNumberOptions finds none. Both steps use the same match.
     */
    public void insertOrUpdateNumberOptions(NumberOptions nOp) {
        ContentValues values = new ContentValues();
        setValues(values, nOp);
        if (isExistNumberOptions(nOp.number)) {
            DatabaseUtils.sqlEscapeString(nOp.number);
            mDb.update("NumberOptionsTbl", values, DbHelper.buildNumberWhere("_number", nOp.number), new String[]{nOp.number});
        } else {
            mDb.insert("NumberOptionsTbl", null, values);
        }
    }

    /**
     * An id of 0 or more means the row exists and is rewritten through updateSecretMess. A
     * negative id inserts a new row and stores the new id, or -1 on failure, on the item.
     */
    public long insertOrUpdateSecretMess(Mess item) {
        ContentValues values = new ContentValues();
        setValues(values, item);
        if (item.id >= 0) {
            updateSecretMess(item);
        } else {
            item.id = insertSecretMess(item);
        }
        return item.id;
    }

    /**
     * Existence is checked by number list only. A new thread's threadId comes from insertThread.
     * For an existing thread, updateSecretThread keys on item.threadId, so the caller must have
     * set it. Returns item.id either way.
     */
    public long insertOrUpdateSecretThread(Conv item) {
        if (!checkExitSecretThread(item)) {
            item.threadId = insertThread(item);
        } else {
            updateSecretThread(item);
        }
        return item.id;
    }

    /**
     * Always inserts; any id already on the item is replaced by the new row id.
     */
    public long insertSecretMess(Mess item) {
        ContentValues values = new ContentValues();
        setValues(values, item);
        item.id = mDb.insert("SecretMessTbl", null, values);
        return item.id;
    }

    /**
     * Deleting first means adding an existing key leaves a single row for it.
     */
    public void insertSpamKey(String body) {
        deleteSpamKey(body);
        ContentValues values = new ContentValues();
        values.put("_key", body);
        mDb.insert("_SPAM_KEY", null, values);
    }

    /**
     * Inserts the thread, then one link row per number, each pointed at the new conv.id. Returns
     * that id, which callers also use as the thread id.
     */
    public long insertThread(Conv conv) {
        ContentValues values = new ContentValues();
        setValues(values, conv);
        conv.id = mDb.insert("SecretThreadTbl", null, values);

        Iterator<ConvItem> iterator = conv.getListNumbers().iterator();
        while (iterator.hasNext()) {
            ConvItem item = iterator.next();
            item.threadId = conv.id;
            insertSecretNumber(item);
        }

        return conv.id;
    }

    /**
     * Starts true and drops to false on zero rows or any error, so a failed query reads as no
     * options stored.
     */
    public boolean isExistNumberOptions(String number) {
        boolean exists = true;
        Cursor c = null;
        try {
            DatabaseUtils.sqlEscapeString(number);
            String query = "select " + "_id" + " " + "FROM " + "NumberOptionsTbl" + " WHERE " + buildNumberWhere("_number", number);
            c = mDb.rawQuery(query, new String[]{number});
            if (c == null || c.getCount() <= 0) exists = false;
        } catch (Throwable e) {
            exists = false;
        } finally {
            tryClose(c);
        }
        return exists;
    }

    /**
     * msg_box appears in MMS cursors and not in this app's message table, so its presence selects
     * the MMS branch of cursor2SecretMessDb.
     */
    boolean isMms(Cursor cursorMess) {
        int indexMsgBox = cursorMess.getColumnIndex("msg_box");
        return indexMsgBox >= 0;
    }

    /**
     * Newest _type 3 row of a thread, the kind getSecretMess and getSecretMessCursor leave out;
     * null when none.
     */
    public Mess queryDraftMess(long id) {
        Mess mess = null;
        Cursor cursor = mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL, "_thread_id" + " = ? "
                + "AND " + "_type" + " = ? ",
                new String[]{String.valueOf(id), String.valueOf(3)}, null, null, "_date" + " DESC ", null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    mess = cursor2SecretMess(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return mess;
    }

    /**
     * Newest message of a thread of any type, limited to one row by the "1" limit argument.
     */
    public Mess queryMessLate(long id) {
        Mess res = null;
        Cursor cursor = mDb.query("SecretMessTbl", TABLES.SECRET_MESS.PROJECT_ALL, "_thread_id" + " " + "= ? ", new String[]{String.valueOf(id)}, null, null, "_date" + " DESC ", "1");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    res = cursor2SecretMess(cursor);
                } catch (Throwable e) {
                    // dont care
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tryClose(cursor);
        }
        return res;
    }

    /**
     * Rewrites every group column, including the _INVERTED rule in setValues, for the row whose id
     * matches group.id.
     */
    public void updateGroup(Group group) {
        ContentValues values = new ContentValues();
        setValues(values, group);
        mDb.update("GroupTbl", values, "_id" + " = ?", new String[]{String.valueOf(group.id)});
    }

    /**
     * Full rewrite of the row matching mess.id through the shared setValues mapping.
     */
    public void updateSecretMess(Mess mess) {
        ContentValues values = new ContentValues();
        setValues(values, mess);
        mDb.update("SecretMessTbl", values, "_id" + " = ?", new String[]{String.valueOf(mess.id)});
    }

    /**
     * Changes only _state, matched by row _id.
     */
    public void updateSecretMessStatus(long id, int status) {
        ContentValues values = new ContentValues();
        setValueStatus(values, status);
        mDb.update("SecretMessTbl", values, "_id" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Changes only _type, matched by row _id.
     */
    public void updateSecretMessType(long id, int type) {
        ContentValues values = new ContentValues();
        setValueType(values, type);
        mDb.update("SecretMessTbl", values, "_id" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Same change as updateSecretMessType but matched on id_mess_on_device, so every row with that
     * device id is updated.
     */
    public void updateSecretMessTypeMms(long id, int type) {
        ContentValues values = new ContentValues();
        setValueType(values, type);
        mDb.update("SecretMessTbl", values, "id_mess_on_device" + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Only snippet, read flag, type and date change; name, group and viewer keep their stored
     * values. The row is matched by threadId, not by id.
     */
    public void updateSecretThread(Conv conv) {
        ContentValues values = new ContentValues();
        values.put("_snippet", conv.body);
        values.put("_read", conv.read ? 1 : 0);
        values.put("_type", conv.type);
        values.put("_date", conv.getDate());
        mDb.update("SecretThreadTbl", values, "_id" + " = ?", new String[]{String.valueOf(conv.threadId)});
    }

    /**
     * Changes only the thread's _type column.
     */
    public void updateSecretThreadType(long id, int type) {
        ContentValues values = new ContentValues();
        values.put("_type", type);
        mDb.update("SecretThreadTbl", values, "_id" + " = ?", new String[]{String.valueOf(id)});
    }
}
