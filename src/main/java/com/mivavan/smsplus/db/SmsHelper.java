/*
 * Reads and writes SMS and MMS messages, MMS parts, conversation threads and canonical addresses
 * through Android's telephony content providers, and turns cursor rows into the app's Mess, Conv,
 * ConvItem and MmsPart models. The constructor sets the provider URIs and column projections once,
 * and every query shares them. Several readers take THREAD_COLUMNS by position, so its order
 * matters. To find a thread, phone numbers are first resolved to canonical-address ids, and those
 * ids are then matched against the space-separated recipient_ids column of the thread table;
 * insertOrUpdateThread creates the missing recipients and the thread when no match exists. The
 * spam methods copy matching device messages into the app's own DbHelper store and delete the
 * provider originals. Many methods catch and log exceptions and return null, -1 or an empty list
 * instead of throwing.
 */
package com.mivavan.smsplus.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.mivavan.smsplus.SmsApp;
import com.mivavan.smsplus.cursor.MmsSmsSortCursor;
import com.mivavan.smsplus.model.Conv;
import com.mivavan.smsplus.model.ConvItem;
import com.mivavan.smsplus.model.Group;
import com.mivavan.smsplus.model.Mess;
import com.mivavan.smsplus.model.MmsPart;
import com.mivavan.smsplus.ui.box.CacheConv;
import com.mivavan.smsplus.util.BitmapUtil;
import com.mivavan.smsplus.util.FabricHelper;
import com.mivavan.smsplus.util.Logging;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.klinker.android.logger.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes SMS/MMS messages and threads through the telephony content providers.
 */
public class SmsHelper {
    /**
     * Column order is a contract: cursor2Conversation and queryNotifiableThreads read index 0 as
     * the id, 1 as the snippet, 2 as the date, 3 as recipient_ids, 4 as read and 5 as
     * has_attachment. Reordering these entries silently breaks both.
     */
    protected String[] THREAD_COLUMNS;
    /**
     * Projection used by the spam-key queries on the SMS inbox. convertCursorToSms finds its
     * columns by name, so the order here is free.
     */
    protected String[] INBOX_SMS_COLUMNS;
    protected String[] INBOX_MMS_COLUMNS;

    /**
     * Table that maps each address to a numeric id. Thread rows refer to these ids, joined by
     * spaces, in recipient_ids.
     */
    Uri CANONICAL_ADDRESS_URI = null;
    /**
     * Thread table URI. The thread queries, thread inserts and deleteThread all go through it.
     */
    Uri THREAD_URI;
    protected Context mContext;
    private Uri SMS_URI;
    private Uri MMS_URI;
    private Uri SMS_URI_INBOX;
    private Uri MMS_URI_INBOX;

    /**
     * Fills every URI and projection before any method runs, so callers need no further setup
     * after constructing.
     */
    SmsHelper(Context context) {
        mContext = context;
        CANONICAL_ADDRESS_URI = Uri.parse("content://mms-sms/canonical-addresses");
        THREAD_URI = Uri.parse("content://mms-sms/conversations?simple=true");

        SMS_URI = TelephonyV8.Sms.CONTENT_URI;
        MMS_URI = TelephonyV8.Mms.CONTENT_URI;
        SMS_URI_INBOX = TelephonyV8.Sms.Inbox.CONTENT_URI;
        MMS_URI_INBOX = TelephonyV8.Mms.Inbox.CONTENT_URI;

        THREAD_COLUMNS = new String[]{
                "_id",
                "snippet",
                "date",
                "recipient_ids",
                "read",
                "has_attachment",
                "error"
        };

        INBOX_SMS_COLUMNS = new String[]{
                "_id",
                "address",
                "body",
                "date",
                "error_code",
                "locked",
                "read",
                "seen",
                "type",
                "thread_id"
        };

        INBOX_MMS_COLUMNS = new String[]{
                "_id",
                "date",
                "ct_t",
                "locked",
                "msg_box",
                "m_id",
                "m_type",
                "read",
                "seen",
                "st",
                "thread_id"
        };
    }

    /**
     * Builds a parenthesised list for an SQL IN clause. For example {"4","9"} becomes "(4,9)". The
     * values are appended unquoted, so they must be numeric ids, and an empty array yields "()".
     */
    private String argsArrayToString(String[] array) {
        StringBuilder preload = new StringBuilder();
        preload.append("(");
        int size = array.length;
        int count = 0;
        for (String num : array) {
            preload.append(num);
            if (count < size - 1) {
                preload.append(",");
            }
            count++;
        }
        preload.append(")");
        return preload.toString();
    }

    /**
     * Same IN-list format built from each Conv's threadId. For example threads 2 and 5 give
     * "(2,5)".
     */
    String argsArrayToString(ArrayList<Conv> array) {
        StringBuilder preload = new StringBuilder();
        preload.append("(");
        int size = array.size();
        for (int i = 0; i < size; i++) {
            preload.append(array.get(i).threadId);
            if (i < size - 1) {
                preload.append(",");
            }
        }
        preload.append(")");
        return preload.toString();
    }

    /**
     * PhoneNumberUtils.compare does a loose match, so two numbers that differ only in formatting
     * can still count as equal. An empty list returns false without comparing.
     */
    private boolean checkStringNumber(String numberTarget, ArrayList<String> numberSs) {
        if (!numberSs.isEmpty()) {
            for (String number : numberSs) {
                if (PhoneNumberUtils.compare(number, numberTarget)) {
                    return true;
                }
            }

            return false;
        }

        return false;

    }

    /**
     * Looks up each column by name, so it works with any cursor that carries these columns, such
     * as one built from INBOX_SMS_COLUMNS. The type is always set to 1 and the MMS flag to false,
     * whatever the row says.
     */
    private Mess convertCursorToSms(Cursor cursor) {
        Mess.Builder smsBuilder = new Mess.Builder();
        smsBuilder.setBody(cursor.getString(cursor.getColumnIndex("body")))
                .setDate(cursor.getLong(cursor.getColumnIndex("date")))
                .setId(cursor.getLong(cursor.getColumnIndex("_id")))
                .setMMS(false)
                .setNumber(cursor.getString(cursor.getColumnIndex("address")))
                .setRead(cursor.getInt(cursor.getColumnIndex("read")))
                .setThreadId(cursor.getInt(cursor.getColumnIndex("thread_id")))
                .setType(1);

        return smsBuilder.build();
    }

    /**
     * Reads a row of the app's own message store by fixed position, skipping indexes 6 and 10, and
     * always sets group 3. The message counts as MMS when any attachment field is set. For example
     * an empty content type, attachment id -1 and empty data give an SMS, while attachment id 0
     * gives an MMS.
     */
    public static Mess convertSpamMessByKeyCursorToMess(Cursor cursor) {
        Mess sms = new Mess.Builder().setId(cursor.getLong(0))
                .setBody(cursor.getString(1))
                .setDate(cursor.getLong(2))
                .setType(cursor.getInt(3))
                .setThreadId(cursor.getInt(4))
                .setNumber(cursor.getString(5))
                .setAttachmentCt(cursor.getString(7))
                .setAttachmentID(cursor.getLong(8))
                .setAttachmentData(cursor.getString(9))
                .setGroupId(3L)
                .setIdOnDevice(cursor.getInt(11)).build();
        sms.isMms = !TextUtils.isEmpty(sms.attachmentCt) || sms.attachmentId >= 0 || !TextUtils.isEmpty(sms.attachmentData);

        return sms;
    }

    /**
     * Joins the recipient ids with single spaces, the format that recipient_ids uses. For example
     * [4, 9, 12] becomes "4 9 12", one id becomes "4" and an empty list becomes "". The date is
     * the current time in milliseconds.
     */
    private ContentValues getContentValue(ArrayList<Long> listNumberIds) {
        String ids = "";

        if (listNumberIds.size() == 1) {
            ids += listNumberIds.get(0);
        } else if (!listNumberIds.isEmpty()) {
            for (int i = 0; i < listNumberIds.size(); i++) {
                long id = listNumberIds.get(i);

                if (i == listNumberIds.size() - 1) {
                    ids += id;
                } else {
                    ids += id + " ";
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("recipient_ids", ids);
        values.put("display_recipient_ids", ids);

        return values;
    }

    /**
     * Returns a clause that starts with " AND", so it is appended after a base condition. It
     * merges the ids of threads whose message text matches with the conv.id of each supplied
     * conversation, then ORs them with a snippet match. For example text "ab" and ids [7] give "
     * AND ( snippet LIKE '%ab%' OR _id IN (7) )". Empty text returns "", even though the ids were
     * already gathered.
     */
    private String getTextSqlQuery(ArrayList<Conv> threadNotContains, String text, Context context) {
        ArrayList<Long> ids = queryListThreadHasTextQuery(text);
        if (!threadNotContains.isEmpty()) {
            for (Conv conv : threadNotContains) {

                long id = conv.id;

                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }

        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            // sqlEscapeString quotes the pattern and doubles any single quotes. A % or _ typed by
            // the user still acts as a LIKE wildcard.
            String pattern = DatabaseUtils.sqlEscapeString("%" + text + "%");
            if (ids.isEmpty()) {
                return " AND snippet LIKE " + pattern;
            } else {
                return " AND ( snippet LIKE " + pattern + " OR _id IN "
                        + argsArrayLongToString(ids) + " )";
            }
        }
    }

    private ContentValues makeRecipeid(String number) {
        ContentValues values = new ContentValues();
        values.put("ADDRESS", number);
        return values;
    }

    /**
     * thread_id is only set when it is non-negative. Otherwise the provider is left to assign the
     * thread.
     */
    private ContentValues makeSmsValues(Mess sms) {
        ContentValues values = new ContentValues();
        values.put("address", sms.number);
        values.put("body", sms.body);
        values.put("date", sms.getDate());
        values.put("read", sms.read);
        values.put("type", sms.type);
        if (sms.threadId >= 0) {
            values.put("thread_id", sms.threadId);
        }

        return values;
    }

    /**
     * The ids come from a split recipient_ids value. Each canonical row is read at column 1, which
     * relies on the provider's default column order because the projection is null. Every
     * recipient triggers its own contact lookup through loadContactInfo. If a row fails, the items
     * built before it are kept.
     */
    private ArrayList<ConvItem> queryRecipien(String[] ids) {
        ArrayList<ConvItem> items = new ArrayList<ConvItem>();

        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(CANONICAL_ADDRESS_URI, null,
                    String.format("_id IN %s", argsArrayToString(ids)), null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        ConvItem item = new ConvItem(cursor.getString(1));
                        item.loadContactInfo(mContext);
                        Log.e("item", item.name + " and " + item.getNumber());
                        items.add(item);
                    } while (cursor.moveToNext());
                } catch (Throwable e) {
                    Logging.e(e);
                }
            }
        } catch (Throwable e) {
            Logging.e(e);
        } finally {
            DbHelper.tryClose(cursor);
        }

        return items;
    }

    /**
     * Long version of the IN-list builder. For example [3, 5] becomes "(3,5)".
     */
    String argsArrayLongToString(ArrayList<Long> array) {
        StringBuilder preload = new StringBuilder();
        preload.append("(");
        int size = array.size();
        for (int i = 0; i < size; i++) {
            preload.append(array.get(i));
            if (i < size - 1) {
                preload.append(",");
            }
        }
        preload.append(")");
        return preload.toString();
    }

    /**
     * Returns the canonical-address id for the number and creates the address when the lookup
     * finds nothing. Any exception, including a null URI from the insert reaching parseId, leaves
     * the result at -1. The lookup where clause from DbHelper is paired with the number as its
     * single argument.
     */
    public long checkRecipient(String number) {
        long id = -1;

        Cursor recipientIdCursor = null;
        try {
            String where = DbHelper.buildNumberWhere("address", number);
            String[] args = new String[]{number};

            recipientIdCursor = mContext.getContentResolver().query(CANONICAL_ADDRESS_URI, new
                    String[]{"_id"}, where, args, null);
            // Both a null cursor and an empty result lead to an insert, so a failed query can
            // still add a new address row.
            if (recipientIdCursor == null || !recipientIdCursor.moveToFirst()) {                // Do insert a new recipient
                ContentValues values = makeRecipeid(number);
                Uri recipId = mContext.getContentResolver().insert(CANONICAL_ADDRESS_URI, values);
                id = ContentUris.parseId(recipId);
            } else {
                id = recipientIdCursor.getLong(0);
                DbHelper.tryClose(recipientIdCursor);
            }
        } catch (Throwable e) {
            Logging.e(e);
        } finally {
            DbHelper.tryClose(recipientIdCursor);
        }

        return id;
    }

    /**
     * Expects a THREAD_COLUMNS cursor. isMms holds only when the thread has an attachment and no
     * snippet: has_attachment 1 with snippet "hi" gives false. A recipient_ids value of "4 9"
     * splits into ["4","9"], which queryRecipien resolves with one more provider query and a
     * contact lookup per recipient. That makes each row costly.
     */
    protected Conv cursor2Conversation(Cursor cursor) {
        Conv conv = new Conv();
        conv.id = cursor.getLong(0);
        conv.threadId = conv.id;
        conv.body = cursor.getString(1);
        conv.setDate(cursor.getLong(2));
        conv.read = cursor.getInt(4) != 0;
        conv.isMms = cursor.getInt(5) != 0 && TextUtils.isEmpty(conv.body);

        String[] ids = cursor.getString(3).split(" ");
        conv.setListNumbers(queryRecipien(ids));
        return conv;
    }

    /**
     * Variant for a caller that already knows the single number, so it skips the canonical lookup.
     * Here isMms follows the attachment flag alone, unlike the variant above.
     */
    protected Conv cursor2Conversation(String number, Cursor cursor) {
        Conv conv = new Conv();
        conv.id = cursor.getLong(0);
        conv.threadId = conv.id;
        conv.body = cursor.getString(1);
        conv.setDate(cursor.getLong(2));

        ConvItem item = new ConvItem(number);
        conv.addItem(item);

        conv.read = cursor.getInt(4) != 0;
        conv.isMms = cursor.getInt(5) != 0;

        return conv;
    }

    /**
     * Variant that attaches the caller's recipient list as given instead of looking up
     * recipient_ids.
     */
    protected Conv cursor2Conversation(ArrayList<ConvItem> listNumber, Cursor cursor) {
        Conv conv = new Conv();
        conv.id = cursor.getLong(0);
        conv.threadId = conv.id;
        conv.body = cursor.getString(1);
        conv.setDate(cursor.getLong(2));
        conv.setListNumbers(listNumber);
        conv.read = cursor.getInt(4) != 0;
        conv.isMms = cursor.getInt(5) != 0;

        return conv;
    }

    /**
     * Removes only the SMS rows of the thread. Provider errors are logged, not thrown.
     */
    public void deleteAllSmsByThreadId(long threadId) {
        try {
            mContext.getContentResolver().delete(SMS_URI,
                    "thread_id = ?",
                    new String[]{String.valueOf(threadId)});
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    /**
     * No exception handling here, so provider errors reach the caller. If the SMS delete throws,
     * the MMS delete never runs.
     */
    public void deleteAllSmsMMs(long threadId) {
        //Delete sms
        mContext.getContentResolver().delete(SMS_URI,
                "thread_id = ?",
                new String[]{String.valueOf(threadId)});

        //Delete mms
        mContext.getContentResolver().delete(MMS_URI,
                "thread_id = ?",
                new String[]{String.valueOf(threadId)});
    }

    /**
     * Deletes a single message by appending its row id to the SMS or MMS base URI, chosen by the
     * flag. Errors are logged.
     */
    public void deleteInboxSMSMMS(long id, boolean isMMS) {
        try {
            Uri uri = ContentUris.withAppendedId(isMMS ? MMS_URI : SMS_URI, id);
            SqliteWrapper.delete(mContext, mContext.getContentResolver(), uri, null, null);
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    /**
     * Always targets the MMS table, using the same URI that MMS_URI holds.
     */
    public void deleteMMS(long id) {
        try {
            Uri uri = ContentUris.withAppendedId(TelephonyV8.Mms.CONTENT_URI, id);
            SqliteWrapper.delete(mContext, mContext.getContentResolver(), uri, null, null);
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    /**
     * Makes one provider call per message and uses each Mess.id, not idMessOnDevice.
     */
    public void deleteMms(ArrayList<Mess> listSms) {
        for (Mess mess : listSms) {
            deleteMMS(mess.id);
        }
    }

    /**
     * A negative id returns 0 without calling the provider. Otherwise the result is the provider's
     * count of deleted rows.
     */
    public int deleteSms(long id) {
        if (id >= 0) {
            return mContext.getContentResolver().delete(SMS_URI,
                    "_id = ?",
                    new String[]{String.valueOf(id)
                    });
        }

        return 0;
    }

    /**
     * Builds a single IN clause so one provider call deletes every listed row. For example [3, 5]
     * gives " _id IN ( 3, 5 )". Exceptions propagate to the caller.
     */
    public void deleteSms(ArrayList<Long> listIds) {
        boolean isFirst = true;
        StringBuilder sb = new StringBuilder(" ").append("_id").append(" IN ( ");
        for (Long id : listIds) {
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(", ");
            }

            sb.append(id);
        }

        sb.append(" )");

        mContext.getContentResolver().delete(SMS_URI, sb.toString(), null);
    }

    /**
     * Deletes the thread row by id through the thread URI. Errors are logged.
     */
    public void deleteThread(long threadId) {
        try {
            mContext.getContentResolver().delete(THREAD_URI, "_id = ?",
                    new String[]{String.valueOf(threadId)});
        } catch (Throwable e) {
            Logging.e(e);
        }
    }

    /**
     * Sends a delete to the conversations/-1 SMS URI. Failures are reported through FabricHelper
     * instead of the local log.
     */
    public void fixThreadTimestamp() {
        try {
            mContext.getContentResolver().delete(Uri.parse("content://sms/conversations/-1"), null, null);
        } catch (Throwable throwable) {
            FabricHelper.report(this, "fixThreadTimestamp", throwable);
        }
    }

    /**
     * Maps every canonical-address id to its address. This suits queryNotifiableThreads, which
     * resolves recipient ids through such a map.
     */
    public HashMap<Long, String> getNumberMap() {
        HashMap<Long, String> result = new HashMap<Long, String>();

        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String[] projection = new String[]{"_id", "address"};
            cursor = resolver.query(CANONICAL_ADDRESS_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.put(cursor.getLong(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Throwable throwable) {
            Logging.e(throwable);
        } finally {
            DbHelper.tryClose(cursor);
        }
        return result;
    }

    /**
     * Collects the canonical-address ids whose address loosely matches any number that DbHelper
     * returns for group 2. The thread queries exclude threads with these recipient ids. Each
     * address is compared against every listed number, so the cost grows with both lists. Errors
     * keep whatever was gathered before them.
     */
    public ArrayList<Long> getNumberMapNotInSecret(Context context) {
        ArrayList<Long> result = new ArrayList<Long>();

        ArrayList<String> list = DbHelper.getInstance(context).getNumberSs(2L);

        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            String[] projection = new String[]{"_id", "address"};
            cursor = resolver.query(CANONICAL_ADDRESS_URI, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(1);
                    if (checkStringNumber(number, list)) {
                        result.add(cursor.getLong(0));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            DbHelper.tryClose(cursor);
        }

        return result;
    }

    /**
     * Returns the raw cursor, or null on error, and the caller must close it.
     */
    public Cursor getThreadById(long id) {
        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().query(THREAD_URI, THREAD_COLUMNS,
                    "_id = ?", new String[]{
                            String.valueOf(id)
                    }, null);
        } catch (Throwable e) {
            Logging.e(e);
        }

        return cursor;
    }

    /**
     * Writes the MMS header row first, updating it when the device id is known and inserting it
     * otherwise. It then writes the part rows under that id. A zero date is replaced with the
     * current time before any value is derived from it, so the ratio below never divides by zero.
     */
    public void insertOrUpdateMms(Mess mess) {
        try {
            if (mess.getDate() == 0) {
                mess.setDate(System.currentTimeMillis());
            }

            long dateSent = mess.getDate();

            if (mess.idMessOnDevice >= 0) {
                ContentValues values = new ContentValues();
                long date = System.currentTimeMillis();
                // Scales milliseconds to seconds. With now = 1,700,000,000,000 and a sent time in
                // milliseconds of 1,699,999,000,000, the ratio is 1, so 1,699,999,000 is stored. A
                // sent time already in seconds, 1,699,999,000, gives a ratio near 1000 and is kept
                // as is.
                values.put("date", date / dateSent < 100 ? dateSent / 1000 : dateSent);
                values.put("read", mess.read);
                values.put("sub", mess.body);
                values.put("msg_box", mess.type);

                mContext.getContentResolver().update(TelephonyV8.Mms.CONTENT_URI, values,
                        "_id= " + mess.idMessOnDevice, null);

                Logging.e("update mms,id %s ", mess.idMessOnDevice);
            } else {
                ContentValues values = new ContentValues();
                values.put("thread_id", mess.threadId);
                long date = System.currentTimeMillis();
                values.put("date", date / dateSent < 100 ? dateSent / 1000 : dateSent);
                values.put("read", mess.read);
                values.put("sub", mess.body);
                values.put("msg_box", mess.type);

                // If the insert returns null, reading the last path segment throws, and the outer
                // catch skips the part handling.
                Uri uri = mContext.getContentResolver().insert(TelephonyV8.Mms.CONTENT_URI, values);

                String idStr = uri.getLastPathSegment().trim();
                mess.idMessOnDevice = Long.parseLong(idStr);

                Logging.e("add new mms,id %s ", mess.idMessOnDevice);
            }

            ContentValues valuesPart = new ContentValues();
            valuesPart.put("ct", mess.attachmentCt);
            valuesPart.put("name", mess.body);
            valuesPart.put("text", mess.body);
            // The part URI is built from idMessOnDevice, so this must come after the insert above
            // has assigned it.
            Uri uriPart = Uri.parse("content://mms/" + mess.idMessOnDevice + "/part");

            // A new attachment is one that has a data path and no attachment id yet. In that case
            // the old parts are deleted, a fresh part is inserted and the bytes are streamed into
            // it. In every other case the existing parts only get their content type, name and
            // text updated.
            if (!TextUtils.isEmpty(mess.attachmentData) && mess.attachmentId < 0) {
                //Insert data attach
                mContext.getContentResolver().delete(uriPart, null, null);
                Uri dataUri = mContext.getContentResolver().insert(uriPart, valuesPart);

                try {
                    //Get to inputstream
                    InputStream fileInputStream = null;
                    if (mess.attachmentData.startsWith("content://")) {
                        fileInputStream = mContext.getContentResolver().openInputStream(
                                Uri.parse(mess.attachmentData));
                    } else {
                        File file = new File(mess.attachmentData);
                        if (file != null && file.exists()) {
                            fileInputStream = new FileInputStream(file);
                        } else {
                            fileInputStream = mContext.getContentResolver().openInputStream(
                                    Uri.parse(mess.attachmentData));
                        }
                    }

                    if (fileInputStream != null) {
                        //Push to file
                        OutputStream out = null;
                        try {
                            out = mContext.getContentResolver().
                                    openOutputStream(dataUri);


                            // Copies in 256-byte chunks until read returns -1. The nested finally
                            // closes the input stream even when closing the output throws.
                            byte[] buffer = new byte[256];
                            for (int len; (len = fileInputStream.read(buffer)) != -1; ) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } finally {
                                fileInputStream.close();
                            }
                        }
                    } else {
                        new NullPointerException("update mms path fileInputStream null");
                    }

                } catch (Throwable throwable) {
                    Logging.e(throwable);
                }
            } else {
                mContext.getContentResolver().update(uriPart, valuesPart, null, null);
            }

        } catch (Throwable throwable) {
            Logging.e(throwable);
        }
    }

    /**
     * An id of -1 means a new row: the id is parsed from the insert URI, and a null URI leaves it
     * at -1. Any other id updates that row. Update errors are logged, while insert errors
     * propagate. Afterwards idMessOnDevice always mirrors id.
     */
    public long insertOrUpdateSms(Mess sms) {
        ContentValues values = makeSmsValues(sms);

        if (sms.id == -1) {
            Uri uri = mContext.getContentResolver().insert(SMS_URI, values);
            if (uri != null) {
                sms.id = ContentUris.parseId(uri);
            }
        } else {
            try {
                mContext.getContentResolver().update(SMS_URI, values,
                        "_id = ?",
                        new String[]{String.valueOf(sms.id)});
            } catch (Throwable e) {
                Logging.e(e);
            }
        }

        sms.idMessOnDevice = sms.id;
        return sms.id;
    }

    /**
     * Resolves each number to a canonical id, creating any that are missing, and looks for a
     * thread that holds all of those ids. If there is none, it inserts a thread whose
     * recipient_ids are the ids joined by spaces. A -1 from checkRecipient goes into the list
     * unchanged. A failed insert returns -1.
     */
    public long insertOrUpdateThread(ArrayList<ConvItem> listNumber) {
        long threadId = -1;

        ArrayList<Long> listNumberIds = new ArrayList<Long>();
        for (ConvItem item : listNumber) {
            long id = checkRecipient(item.getNumber());
            listNumberIds.add(id);
        }

        threadId = queryThreadByListRecientID(listNumberIds);

        if (threadId == -1) {
            ContentValues values = getContentValue(listNumberIds);

            try {
                Uri uri = mContext.getContentResolver().insert(THREAD_URI, values);
                threadId = ContentUris.parseId(uri);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

        }
        return threadId;
    }

    /**
     * Finds or creates this number's spam conversation in the app store. The message is then
     * stored there marked as read, its device copy is deleted, and the group and conversation
     * broadcasts are sent. The device id is captured first because saveBitmapToDb may return a
     * different Mess.
     */
    public void insertSpamMess(String number, Mess mess) {
        long idDevice = mess.idMessOnDevice;
        DbHelper helper = DbHelper.getInstance(mContext);
        Conv spamConv = helper.getThreadSpam(number);
        if (spamConv == null) {
            spamConv = new Conv();
            spamConv.name = number;
            spamConv.addItem(new ConvItem(number, ""));
            spamConv.groupId = 3L;
            spamConv.threadViewer = 1;
            spamConv.read = true;
            spamConv.id = helper.insertThread(spamConv);
        }

        mess.groupdId = 3L;
        mess.threadId = spamConv.id;
        if (mess.isMms) {
            mess = BitmapUtil.saveBitmapToDb(mContext, mess);
        }

        mess.read = 1;

        helper.insertSecretMess(mess);

        // A device copy exists only when the id is non-negative. Messages that came from elsewhere
        // skip the delete.
        if (idDevice >= 0)
            deleteInboxSMSMMS(idDevice, mess.isMms);

        SmsApp.sendBroadcastUpdate(mContext, new Group.Builder().setId(3L).build(), spamConv.id);
        SmsApp.sendBroadcastConv(mContext, spamConv.id);
    }

    /**
     * Skips the provider writes entirely when the conversation is already read.
     */
    public void markAsRead(Conv conv, Group curBox) {
        if (!conv.read) {
            markAsReadByID(conv.threadId, curBox);
        }
    }

    /**
     * Marks every SMS and MMS in the thread as read, storing "1", and then broadcasts an update
     * for the given box so listeners refresh.
     */
    public void markAsReadByID(long id, Group curBox) {
        ContentValues values = new ContentValues();
        values.put("read", String.valueOf(1));

        //update sms
        mContext.getContentResolver().update(SMS_URI, values, "thread_id = ?", new
                String[]{
                String.valueOf(id)});

        //update mms
        mContext.getContentResolver().update(MMS_URI, values, "thread_id = ?", new
                String[]{
                String.valueOf(id)});

        SmsApp.sendBroadcastUpdate(mContext, curBox, id);
    }

    /**
     * Makes the same two updates as markAsReadByID but sends no broadcast.
     */
    public void markAsReadByIDNotSendBroadcast(long id, Group curBox) {
        ContentValues values = new ContentValues();
        values.put("read", String.valueOf(1));

        //update sms
        mContext.getContentResolver().update(SMS_URI, values, "thread_id = ?", new
                String[]{
                String.valueOf(id)});

        //update mms
        mContext.getContentResolver().update(MMS_URI, values, "thread_id = ?", new
                String[]{
                String.valueOf(id)});

    }

    /**
     * Makes the same two read updates, with no box and no broadcast.
     */
    public void markAsReadWhenUnlock(long id) {
        ContentValues values = new ContentValues();
        values.put("read", String.valueOf(1));

        //update sms
        mContext.getContentResolver().update(SMS_URI, values, "thread_id = ?", new
                String[]{
                String.valueOf(id)});

        //update mms
        mContext.getContentResolver().update(MMS_URI, values, "thread_id = ?", new
                String[]{
                String.valueOf(id)});
    }

    /**
     * Returns null for thread -1. Otherwise it passes an SMS cursor and an MMS cursor, both sorted
     * by date ascending, to MmsSmsSortCursor. The caller owns the result and must close it. The
     * positions in the two projections follow the same pattern: id, then m_id or body, then date,
     * box or type, and read.
     */
    public Cursor queryConversation(long id) {
        if (id == -1) {
            return null;
        }

        //Cursor sms
        String[] projectionSms = new String[]{
                "_id",
                "body",
                "date",
                "type",
                "read",
                "status"
        };

        // drafts (type 3) are excluded
        Cursor cursorSms = mContext.getContentResolver().
                query(SMS_URI,
                        projectionSms,
                        "thread_id = ? AND type != ? ", new String[]{
                                String.valueOf(id), String.valueOf(3)},
                        "date ASC");

        //Cursor MMS
        String[] projectionMms = new String[]{
                "_id",
                "m_id",
                "date",
                "msg_box",
                "read",
                "st"
        };

        // Excludes msg_box 3, matching the type filter used for SMS above.
        Cursor cursorMMS = mContext.getContentResolver().
                query(MMS_URI,
                        projectionMms,
                        "thread_id = ? AND msg_box != ? ", new String[]{
                                String.valueOf(id), String.valueOf(3)},
                        "date ASC");

        return new MmsSmsSortCursor(cursorSms, cursorMMS);
    }

    /**
     * Returns the earliest MMS draft of the thread, since results are sorted by date ascending, or
     * null. The body comes from the sub column at index 6, and both the id and the device id are
     * the row's _id.
     */
    public Mess queryDraftMms(long id) {
        Mess mess = null;

        String[] projection = new String[]{
                "_id",
                "m_id",
                "date",
                "msg_box",
                "read",
                "ct_t",
                "sub"
        };

        Cursor cursorMMS = null;
        try {
            cursorMMS = mContext.getContentResolver().
                    query(MMS_URI,
                            projection,
                            "thread_id = ? AND msg_box == ? ", new String[]{
                                    String.valueOf(id), String.valueOf(3)},
                            "date ASC");

            if (cursorMMS != null) {
                if (cursorMMS.moveToFirst()) {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setBody(cursorMMS.getString(6))
                            .setId(cursorMMS.getLong(0))
                            .setDate(cursorMMS.getLong(2))
                            .setType(3)
                            .setIdOnDevice(cursorMMS.getLong(0))
                            .setMMS(true);
                    mess = builder.build();
                }
            }
        } catch (Throwable ex) {
            Logging.e(ex);
        } finally {
            DbHelper.tryClose(cursorMMS);
        }

        return mess;
    }

    /**
     * Returns the earliest SMS draft of the thread, or null. Read is selected but not copied.
     */
    public Mess queryDraftSms(long id) {
        Mess mess = null;

        String[] projection = new String[]{
                "_id",
                "body",
                "date",
                "type",
                "read",
        };

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().
                    query(SMS_URI,
                            projection,
                            "thread_id = ? AND type == ? ", new String[]{
                                    String.valueOf(id), String.valueOf(3)},
                            "date ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setBody(cursor.getString(1))
                            .setId(cursor.getLong(0))
                            .setDate(cursor.getLong(2))
                            .setType(3)
                            .setIdOnDevice(cursor.getLong(0));

                    mess = builder.build();
                }
            }
        } catch (Throwable ex) {
            Logging.e(ex);
        } finally {
            DbHelper.tryClose(cursor);
        }

        return mess;
    }

    /**
     * Returns the newest MMS of the thread, since results are sorted by date descending.
     * Exceptions are swallowed without logging and yield null.
     */
    public Mess queryLatestMms(long id) {
        Mess mess = null;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{
                    "_id",
                    "m_id",
                    "date",
                    "msg_box",
                    "read",
                    "ct_t",
                    "sub"
            };
            cursor = mContext.getContentResolver().
                    query(MMS_URI, projection,
                            "thread_id = ?", new String[]{
                                    String.valueOf(id)
                            },
                            "date DESC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setId(cursor.getLong(0))
                            .setDate(cursor.getLong(2))
                            .setType(cursor.getInt(3))
                            .setIdOnDevice(cursor.getLong(0))
                            .setBody(cursor.getString(6))
                            .setMMS(true)
                            .setRead(cursor.getInt(4))
                            .setAttachmentCt(cursor.getString(5));

                    mess = builder.build();
                }
            }
        } catch (Throwable e) {
        } finally {
            DbHelper.tryClose(cursor);
        }
        return mess;
    }

    /**
     * Returns the row id of the newest MMS in the thread, or -1 when there is none.
     */
    public long queryLatestPduIdByThread(long three) {
        long id = -1;

        Mess mess = queryLatestMms(three);
        if (mess != null) {
            return mess.id;
        }

        return id;

    }

    /**
     * Returns the newest SMS of the thread. Only the body, id, type and date are filled, and
     * errors yield null without logging.
     */
    public Mess queryLatestSms(long id) {
        Mess mess = null;

        String[] projection = new String[]{
                "_id",
                "body",
                "date",
                "type",
                "read"
        };

        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().
                    query(SMS_URI,
                            projection,
                            "thread_id = ? ", new String[]{
                                    String.valueOf(id)
                            },
                            "date DESC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setBody(cursor.getString(1))
                            .setId(cursor.getLong(0))
                            .setType(cursor.getInt(3))
                            .setDate(cursor.getLong(2));

                    mess = builder.build();
                }
            }
        } catch (Throwable e) {
        } finally {
            DbHelper.tryClose(cursor);
        }
        return mess;
    }

    /**
     * Query list threadId contains body sms
     *
     * @param textQuery conent query
     * @return ArrayList<Long>
     */
    public ArrayList<Long> queryListThreadHasTextQuery(String textQuery) {
        // Searches the SMS body and the MMS sub columns. For example SMS hits in threads 3 and 7
        // and MMS hits in 7 and 9 give [3, 7, 9], because DISTINCT removes duplicates within each
        // query and the contains check removes them across the two. An error in the MMS query
        // keeps the SMS results.
        ArrayList<Long> listIds = new ArrayList<Long>();

        Cursor cursor = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        try {
            String pattern = DatabaseUtils.sqlEscapeString("%" + textQuery + "%");

            cursor = contentResolver.query(SMS_URI, new String[]{"DISTINCT thread_id"},
                    "body LIKE " + pattern, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long threadId = cursor.getLong(0);
                    listIds.add(threadId);
                } while (cursor.moveToNext());
            }
            // Closes the SMS cursor before the variable is reused. The finally block only sees the
            // last cursor, so skipping this would leave the first one open.
            DbHelper.tryClose(cursor);

            //QUery in Mms
            cursor = contentResolver.query(MMS_URI, new String[]{"DISTINCT thread_id"},
                    "sub LIKE " + pattern, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long threadId = cursor.getLong(0);
                    if (!listIds.contains(threadId))
                        listIds.add(threadId);
                } while (cursor.moveToNext());
            }
        } catch (Throwable throwable) {
            Logging.e(throwable);
        } finally {
            DbHelper.tryClose(cursor);
        }

        return listIds;
    }

    /**
     * Only inbox SMS are searched, using the supplied context's resolver. Each row is converted
     * with type 1 and the MMS flag off. Query exceptions are not caught.
     */
    public ArrayList<Mess> queryMessageBySpamKey(Context context, String query) {
        ArrayList<Mess> listSms = new ArrayList<Mess>();

        Cursor cursor = context.getContentResolver().
                query(SMS_URI_INBOX, INBOX_SMS_COLUMNS,
                        "body LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%")
                        , null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                listSms.add(convertCursorToSms(cursor));
            } while (cursor.moveToNext());
        }

        DbHelper.tryClose(cursor);

        return listSms;
    }

    /**
     * Counts the matching inbox SMS through getCount without building messages. Errors give 0.
     */
    public int queryMessageCountBySpamKey(Context context, String query) {
        int count = 0;

        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        try {
            cursor = resolver.query(SMS_URI_INBOX, INBOX_SMS_COLUMNS,
                    "body LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%")
                    , null, null);
            if (cursor != null) {
                count += cursor.getCount();
            }
        } catch (Throwable throwable) {
            Logging.e(throwable);
        } finally {
            DbHelper.tryClose(cursor);
        }

        return count;
    }

    /**
     * Returns unread threads with a date after the given time, newest first. The time must use the
     * same units as the thread date column. Each recipient id is resolved through the supplied
     * map, and an id missing from it yields a ConvItem with a null number. A non-numeric id ends
     * the loop and returns the threads built so far.
     */
    public ArrayList<Conv> queryNotifiableThreads(HashMap<Long, String> numbers, long time) {
        ArrayList<Conv> threads = new ArrayList<Conv>();

        Cursor cursor = null;
        String selection = "read = 0 AND date > " + time;
        try {
            cursor = mContext.getContentResolver().
                    query(THREAD_URI, THREAD_COLUMNS, selection, null, "date desc ");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Conv conv = new Conv();
                    conv.id = cursor.getLong(0);
                    conv.threadId = conv.id;
                    conv.body = cursor.getString(1);
                    conv.setDate(cursor.getLong(2));
                    conv.read = cursor.getInt(4) != 0;
                    conv.isMms = cursor.getInt(5) != 0;
                    String ids = cursor.getString(3);

                    String[] listIds = ids.split(" ");
                    if (listIds.length > 1) {
                        for (String listId : listIds) {
                            long id = Long.parseLong(listId);

                            ConvItem item = new ConvItem(numbers.get(id));
                            conv.getListNumbers().add(item);
                        }
                    } else {
                        ConvItem item = new ConvItem(numbers.get(Long.parseLong(listIds[0])));
                        conv.getListNumbers().add(item);
                    }
                    threads.add(conv);
                } while (cursor.moveToNext());
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            DbHelper.tryClose(cursor);
        }

        return threads;
    }

    /**
     * Lists every part row of one MMS message, addressed by the message id in the URI. mid holds
     * the id of the owning message.
     */
    public ArrayList<MmsPart> queryParts(long id) {
        Uri uri = Uri.parse("content://mms/" + id + "/part");

        String[] projection = new String[]{
                "_id",
                "mid",
                "text",
                "_data",
                "ct"
        };
        ArrayList<MmsPart> parts = new ArrayList<MmsPart>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MmsPart part = new MmsPart();
                    part.id = cursor.getLong(0);
                    part.mid = cursor.getLong(1);
                    part.text = cursor.getString(2);
                    part.data = cursor.getString(3);
                    part.ct = cursor.getString(4);
                    parts.add(part);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Logging.e(e);
        } finally {
            DbHelper.tryClose(cursor);
        }

        return parts;
    }

    /**
     * Always returns an item for the number. The id and name are filled only when a canonical
     * address matches, and nothing is ever inserted.
     */
    public ConvItem queryRecipientNumberByNumber(String number) {
        ConvItem item = new ConvItem(number);

        String where = DbHelper.buildNumberWhere("address", number);
        String[] args = new String[]{number};
        Cursor recipientIdCursor = null;
        try {
            recipientIdCursor = mContext.getContentResolver().
                    query(CANONICAL_ADDRESS_URI,
                            new String[]{"_id"}, where, args, null);
            if (recipientIdCursor != null && recipientIdCursor.moveToFirst()) {
                item.id = recipientIdCursor.getLong(0);
                item.name = number;
            }
        } catch (Throwable throwable) {
            Logging.e(throwable);
        } finally {
            DbHelper.tryClose(recipientIdCursor);
        }
        return item;
    }

    /**
     * Fetches one SMS by row id. The device id is set equal to the row id, and the result is null
     * when no row matches or an error occurs.
     */
    public Mess querySmsById(long id) {
        Mess mess = null;

        String[] projection = new String[]{
                "_id",
                "body",
                "date",
                "type",
                "read"
        };

        Cursor cursor = null;

        try {
            cursor = mContext.getContentResolver().
                    query(SMS_URI,
                            projection,
                            "_id = ? ", new String[]{
                                    String.valueOf(id)
                            },
                            null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Mess.Builder builder = new Mess.Builder();
                    builder.setBody(cursor.getString(1))
                            .setId(cursor.getLong(0))
                            .setDate(cursor.getLong(2))
                            .setType(cursor.getInt(3))
                            .setIdOnDevice(cursor.getLong(0));
                    mess = builder.build();
                }
            }
        } catch (Throwable ex) {
            Logging.e(ex);
        } finally {
            DbHelper.tryClose(cursor);
        }

        return mess;
    }

    /**
     * One id must equal recipient_ids exactly, so "4" does not match "4 9". With several ids, each
     * must appear as a whole space-separated token, at the start, the middle or the end. For [4,
     * 12], "4 9 12" matches but "14 9 12" does not. Extra recipients still match, and the first
     * row returned wins.
     */
    public long queryThreadByListRecientID(ArrayList<Long> listNumberIds) {
        long threadId = -1;

        Cursor cursor = null;

        ContentResolver contentResolver = mContext.getContentResolver();

        if (!listNumberIds.isEmpty() && listNumberIds.size() == listNumberIds.size()) {
            try {
                //Existing thread, check same thread
                if (listNumberIds.size() == 1) {
                    cursor = contentResolver.query(THREAD_URI, THREAD_COLUMNS,
                            "recipient_ids = ? ", new String[]{
                                    String.valueOf(listNumberIds.get(0))
                            }, null);
                } else {
                    String where = "";

                    for (int i = 0; i < listNumberIds.size(); i++) {
                        long id = listNumberIds.get(i);

                        // the id may sit at the start, the end or the middle of recipient_ids
                        if (i == listNumberIds.size() - 1) {
                            where += " (recipient_ids LIKE'" + id + " %' OR recipient_ids" +
                                    " LIKE'% " + id + "' OR recipient_ids LIKE'% " + id + " %')";
                        } else {
                            where += " (recipient_ids LIKE'" + id + " %' OR recipient_ids" +
                                    " LIKE'% " + id + "' OR recipient_ids LIKE'% " + id + " %') AND";
                        }
                    }

                    cursor = contentResolver.query(THREAD_URI, THREAD_COLUMNS,
                            where, null, null);
                }

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        threadId = cursor.getLong(0);
                    }
                }
            } catch (Throwable e) {
                Logging.e(e);
            } finally {
                DbHelper.tryClose(cursor);
            }

        }

        return threadId;
    }

    /**
     * Reads one thread by id and builds it with the given number as its only recipient. An id of
     * -1 skips the query and returns null.
     */
    public Conv queryThreadByNumber(long threadId, String number) {
        Conv thread = null;

        Cursor cursor = null;

        ContentResolver contentResolver = mContext.getContentResolver();
        if (threadId != -1) {
            try {
                cursor = contentResolver.query(THREAD_URI, THREAD_COLUMNS, "_id" +
                        "  = ?", new String[]{
                        String.valueOf(threadId)
                }, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        thread = cursor2Conversation(number, cursor);
                    }
                }
            } catch (Throwable e) {
                Logging.e(e);
            } finally {
                DbHelper.tryClose(cursor);
            }
        }
        return thread;
    }

    /**
     * Works in two steps: the number is turned into a canonical id, and then a thread whose
     * recipient_ids equals that single id is found. A thread with several recipients that includes
     * the number is never returned.
     */
    public Conv queryThreadByNumber(String number) {
        Conv thread = null;

        Cursor cursor = null;

        String[] args = new String[]{number};
        String where = DbHelper.buildNumberWhere("address", number);
        ContentResolver contentResolver = mContext.getContentResolver();

        //Existing thread, check same thread
        long id = -1;
        try {
            cursor = contentResolver.query(CANONICAL_ADDRESS_URI, new String[]{"_id"},
                    where, args, null);

            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } catch (Throwable e) {
            Logging.e(e);
        } finally {
            DbHelper.tryClose(cursor);
        }

        if (id != -1) {
            try {
                cursor = contentResolver.query(THREAD_URI, THREAD_COLUMNS,
                        "recipient_ids = ?", new String[]{
                                String.valueOf(id)
                        }, null);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        thread = cursor2Conversation(number, cursor);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DbHelper.tryClose(cursor);
            }
        }

        return thread;
    }

    /**
     * Builds one number clause per recipient, ORed together, with one argument per number in the
     * same order. The canonical ids it finds are then matched against threads in the same way as
     * queryThreadByListRecientID, and the caller's list becomes the recipients.
     */
    public Conv queryThreadByNumber(ArrayList<ConvItem> array) {
        Conv thread = null;

        String where = "";
        String[] args = new String[array.size()];
        if (array.size() == 1) {
            where = DbHelper.buildNumberWhere("address", array.get(0).getNumber());
            args[0] = array.get(0).getNumber();
        } else {
            for (int i = 0; i < array.size(); i++) {
                ConvItem item = array.get(i);

                String sub = "(" + DbHelper.buildNumberWhere("address", item.getNumber()) + ")";
                if (i == array.size() - 1) {
                    where += sub;
                } else {
                    where += sub + " OR ";
                }

                args[i] = item.getNumber();
            }
        }

        Cursor cursor = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        ArrayList<Long> listIds = new ArrayList<Long>();
        try {
            cursor = contentResolver.query(CANONICAL_ADDRESS_URI, new String[]{"_id"},
                    where, args, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    listIds.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Logging.e(e);
        } finally {
            DbHelper.tryClose(cursor);
        }

        // Goes on only when exactly one id was found per number. A number with no canonical row,
        // or with several matching rows, changes the count and leads to null.
        if (!listIds.isEmpty() && listIds.size() == array.size()) {
            try {
                //Existing thread, check same thread
                if (listIds.size() == 1) {
                    cursor = contentResolver.query(THREAD_URI, THREAD_COLUMNS,
                            "recipient_ids = ? ", new String[]{
                                    String.valueOf(listIds.get(0))
                            }, null);
                } else {
                    where = "";

                    for (int i = 0; i < listIds.size(); i++) {
                        long id = listIds.get(i);

                        // the id may sit at the start, the end or the middle of recipient_ids
                        if (i == listIds.size() - 1) {
                            where += " (recipient_ids LIKE'" + id + " %' OR recipient_ids" +
                                    " LIKE'% " + id + "' OR recipient_ids LIKE'% " + id + " %')";
                        } else {
                            where += " (recipient_ids LIKE'" + id + " %' OR recipient_ids" +
                                    " LIKE'% " + id + "' OR recipient_ids LIKE'% " + id + " %') AND";
                        }
                    }

                    cursor = contentResolver.query(THREAD_URI, THREAD_COLUMNS,
                            where, null, null);
                }

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        thread = cursor2Conversation(array, cursor);
                    }
                }
            } catch (Throwable e) {
                Logging.e(e);
            } finally {
                DbHelper.tryClose(cursor);
            }

        }

        return thread;
    }

    /**
     * The pattern needs a space in recipient_ids, so only threads with two or more recipients are
     * returned. Each row runs cursor2Conversation, which queries recipients per thread. Errors
     * keep the threads converted before them.
     */
    public ArrayList<Conv> queryThreadGroup() {
        ArrayList<Conv> list = new ArrayList<Conv>();

        Cursor cursor = null;
        try {
            String where = "recipient_ids LIKE" + "'% %'";
            cursor = mContext.getContentResolver().
                    query(THREAD_URI, THREAD_COLUMNS, where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        Conv conv = cursor2Conversation(cursor);
                        list.add(conv);
                    } while (cursor.moveToNext());
                } catch (Throwable throwable) {
                    Logging.e(throwable);
                } finally {
                    DbHelper.tryClose(cursor);
                }
            }
        } catch (Throwable e) {
        } finally {
            DbHelper.tryClose(cursor);
        }

        return list;
    }

    /**
     * Returns threads that have messages, a snippet or an attachment, newest first, leaving out
     * those whose recipient_ids equals an id from getNumberMapNotInSecret. The comparison uses the
     * whole column value, so "4 9" is not left out by id 4. The caller closes the cursor, which is
     * null on error.
     */
    public Cursor queryThreadsCursor(Context context) {
        Cursor cursor = null;

        try {
            try {
                ArrayList<Long> ids = getNumberMapNotInSecret(context);

                cursor = mContext.getContentResolver().query(THREAD_URI, THREAD_COLUMNS,
                        "(message_count != 0 OR " +
                                "snippet IS NOT NULL OR "
                                + "has_attachment =1)" +
                                " AND recipient_ids NOT IN " +
                                argsArrayLongToString(ids),
                        null,
                        "date desc");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable e) {
            throw e;
        }

        return cursor;
    }

    /**
     * Combines four conditions. The first is the base non-empty thread test. Next come the
     * caller's excluded thread ids, then the text match, which also takes in the cached
     * conversations for the query, and then the excluded recipient ids. Empty parts are dropped.
     * For example excluded threads 2 and 5 with text "ab" give "... AND _id NOT IN (2,5) AND
     * snippet LIKE '%ab%'". The caller closes the result.
     */
    public Cursor queryThreadsCursorNotThread(Context context, ArrayList<Conv> threadNotContains,
                                              String query) {
        CacheConv cache = CacheConv.getInstance(context);
        ArrayList<Conv> listQueryContains = new ArrayList<Conv>();
        if (!TextUtils.isEmpty(query)) {
            listQueryContains = cache.getByQueryText(query);
        }

        Cursor cursor = null;
        ArrayList<Long> ids = getNumberMapNotInSecret(context);
        try {
            try {
                ContentResolver resolver = mContext.getContentResolver();
                String threadNotContainsStr = threadNotContains.isEmpty() ? "" :
                        ("_id NOT IN " + argsArrayToString(threadNotContains));
                String numberLockStr = ids.isEmpty() ? "" : ("recipient_ids NOT " +
                        "IN " + argsArrayLongToString(ids));
                String queryStr = getTextSqlQuery(listQueryContains, query, context);

                String where = "( message_count != 0 OR " +
                        "snippet IS NOT NULL OR "
                        + "has_attachment =1)";

                where = where + (TextUtils.isEmpty(threadNotContainsStr) ? "" : " AND " +
                        threadNotContainsStr) + queryStr + (TextUtils.isEmpty
                        (numberLockStr) ? "" : " AND " + numberLockStr);

                cursor = resolver.query(THREAD_URI, THREAD_COLUMNS, where, null, "date desc");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
        return cursor;
    }

    /**
     * Always creates a new spam conversation named after the key, even when no message matches.
     * For each match, the device SMS is deleted before the app copy is stored. The id is reset to
     * -1 so the store assigns its own, and each copy is marked as read.
     */
    public void scanAndInsertSpamByKey(String key) {
        DbHelper helper = DbHelper.getInstance(mContext);

        ArrayList<Mess> list = queryMessageBySpamKey(mContext, key);
        Conv conv = new Conv();
        conv.read = true;
        conv.threadViewer = 1;
        conv.name = key;
        conv.addItem(new ConvItem(key, key));
        conv.groupId = 3L;
        conv.id = helper.insertThread(conv);

        for (Mess m : list) {
            m.groupdId = 3L;
            m.threadId = conv.id;

            deleteInboxSMSMMS(m.id, m.isMms);
            m.id = -1;
            m.read = 1;

            helper.insertSecretMess(m);
        }
    }

    /**
     * Along with the new type, sets date_sent to the current time in milliseconds. Exceptions
     * propagate.
     */
    public void updateSMSType(long id, int type) {
        ContentValues values = new ContentValues();
        values.put("date_sent", System.currentTimeMillis());
        values.put("type", type);
        mContext.getContentResolver().update(SMS_URI, values, "_id = ?", new String[]{
                String.valueOf(id)
        });
    }

    /**
     * Only runs when a device id is known. The date is written as stored, without the seconds
     * conversion used by insertOrUpdateMms. Errors are logged.
     */
    public void updateTypeMms(Mess msg) {
        if (msg.idMessOnDevice >= 0) {
            ContentValues values = new ContentValues();
            values.put("date", msg.getDate());
            values.put("read", msg.read);
            values.put("sub", msg.body);
            values.put("msg_box", msg.type);

            try {
                mContext.getContentResolver().update(TelephonyV8.Mms.CONTENT_URI, values,

                        "_id= " + msg.idMessOnDevice, null);
            } catch (Throwable throwable) {
                Logging.e(throwable);
            }
        }
    }
}
