/*
 * Stand-in for the device's telephony provider (content://sms, content://mms, content://mms-sms),
 * which belongs to the phone's system and is not served to a JVM build or to Robolectric. It keeps
 * messages, threads and canonical addresses in one SQLite file and does real inserts, queries,
 * updates and deletes with the URIs, columns and selections the app uses. Like the platform's, it
 * gives each message a thread from its address and keeps each thread's date, snippet, count, read
 * and attachment state up to date.
 */
package com.mivavan.smsplus.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TelephonyStubProvider extends ContentProvider {

    private static final int SMS = 1, SMS_BOX = 2, SMS_ID = 3, SMS_CONVERSATIONS = 4,
            MMS = 10, MMS_BOX = 11, MMS_ID = 12, MMS_PART = 13, MMS_PART_ID = 14,
            MMS_ID_PART = 15, MMS_ID_ADDR = 16,
            CONVERSATIONS = 20, CONVERSATION_ID = 21, CANONICAL = 22, THREAD_ID = 23;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "conversations", SMS_CONVERSATIONS);
        MATCHER.addURI("sms", "conversations/#", SMS_CONVERSATIONS);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("sms", "*/#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "part", MMS_PART);
        MATCHER.addURI("mms", "part/#", MMS_PART_ID);
        MATCHER.addURI("mms", "#/part", MMS_ID_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ID_ADDR);
        MATCHER.addURI("mms", "*", MMS_BOX);
        MATCHER.addURI("mms", "*/#", MMS_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
    }

    private static final Map<String, SQLiteOpenHelper> HELPERS = new HashMap<String, SQLiteOpenHelper>();

    private SQLiteOpenHelper mHelper;

    /** The three authorities share one helper, so they see the same data. */
    static synchronized SQLiteOpenHelper helper(Context context) {
        String path = context.getDatabasePath("device_telephony.db").getPath();
        SQLiteOpenHelper helper = HELPERS.get(path);
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, "device_telephony.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                            + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                            + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                            + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                            + " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                            + " seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT)");
                    db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                            + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                            + " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER,"
                            + " m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER,"
                            + " rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER,"
                            + " retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                            + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0,"
                            + " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                            + " creator TEXT)");
                    db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                            + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                            + " cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)");
                    db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                            + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
                    db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT,"
                            + " display_recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                            + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                            + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                    db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " address TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            HELPERS.put(path, helper);
        }
        return helper;
    }

    @Override
    public boolean onCreate() {
        mHelper = helper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, whereas the platform's SMS and MMS providers
        // report a MIME type for the URIs they serve.
        return null;
    }

    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    /** The message type that a box path stands for, as in Telephony.Sms / Telephony.Mms. */
    private static int box(String segment) {
        if ("inbox".equals(segment)) return 1;
        if ("sent".equals(segment)) return 2;
        if ("draft".equals(segment) || "drafts".equals(segment)) return 3;
        if ("outbox".equals(segment)) return 4;
        if ("failed".equals(segment)) return 5;
        if ("queued".equals(segment)) return 6;
        return 0;
    }

    static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    static String[] args(String[] extra, String... first) {
        if (extra == null || extra.length == 0) return first;
        String[] all = new String[first.length + extra.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(extra, 0, all, first.length, extra.length);
        return all;
    }

    /** Table, WHERE and arguments of a URI, the caller's selection included. */
    private static final class Target {
        String table;
        String where;
        String[] args;
    }

    private Target target(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target();
        t.where = selection;
        t.args = selectionArgs;
        List<String> seg = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case SMS:
                t.table = "sms";
                break;
            case SMS_BOX:
                t.table = "sms";
                t.where = and("type = ?", selection);
                t.args = args(selectionArgs, String.valueOf(box(seg.get(0))));
                break;
            case SMS_ID:
                t.table = "sms";
                t.where = and("_id = ?", selection);
                t.args = args(selectionArgs, seg.get(seg.size() - 1));
                break;
            case MMS:
                t.table = "pdu";
                break;
            case MMS_BOX:
                t.table = "pdu";
                t.where = and("msg_box = ?", selection);
                t.args = args(selectionArgs, String.valueOf(box(seg.get(0))));
                break;
            case MMS_ID:
                t.table = "pdu";
                t.where = and("_id = ?", selection);
                t.args = args(selectionArgs, seg.get(seg.size() - 1));
                break;
            case MMS_PART:
                t.table = "part";
                break;
            case MMS_PART_ID:
                t.table = "part";
                t.where = and("_id = ?", selection);
                t.args = args(selectionArgs, seg.get(1));
                break;
            case MMS_ID_PART:
                t.table = "part";
                t.where = and("mid = ?", selection);
                t.args = args(selectionArgs, seg.get(0));
                break;
            case MMS_ID_ADDR:
                t.table = "addr";
                t.where = and("msg_id = ?", selection);
                t.args = args(selectionArgs, seg.get(0));
                break;
            case CONVERSATIONS:
                t.table = "threads";
                break;
            case CANONICAL:
                t.table = "canonical_addresses";
                break;
            default:
                return null;
        }
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        Cursor c;
        if (match == THREAD_ID) {
            List<String> recipients = uri.getQueryParameters("recipient");
            String[] cols = projection != null ? projection : new String[]{"_id"};
            MatrixCursor m = new MatrixCursor(cols);
            m.addRow(new Object[]{getOrCreateThreadId(recipients)});
            return m;
        } else if (match == CONVERSATION_ID) {
            // The messages of one thread, SMS and MMS together, as the platform lists them.
            String thread = uri.getLastPathSegment();
            String union = "(SELECT _id, thread_id, address, body, date, read, type, status,"
                    + " NULL AS msg_box, NULL AS sub, NULL AS m_id, NULL AS st, 'sms' AS transport_type"
                    + " FROM sms WHERE thread_id = ? UNION ALL SELECT _id, thread_id, NULL, NULL,"
                    + " date * 1000, read, NULL, NULL, msg_box, sub, m_id, st, 'mms' FROM pdu"
                    + " WHERE thread_id = ?)";
            c = db().query(union, projection, selection, args(selectionArgs, thread, thread),
                    null, null, TextUtils.isEmpty(sortOrder) ? "date ASC" : sortOrder);
        } else {
            Target t = target(uri, selection, selectionArgs);
            if (t == null) {
                return null;
            }
            if (TextUtils.isEmpty(sortOrder) && !"part".equals(t.table) && !"addr".equals(t.table)
                    && !"canonical_addresses".equals(t.table)) {
                sortOrder = "date DESC";
            }
            c = db().query(t.table, projection, t.where, t.args, null, null, sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Only the values for columns the table has, so a value the table lacks is left out. */
    private ContentValues known(String table, ContentValues values) {
        Set<String> columns = new HashSet<String>();
        Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                columns.add(c.getString(1).toLowerCase());
            }
        } finally {
            c.close();
        }
        ContentValues out = values != null ? new ContentValues(values) : new ContentValues();
        for (String key : new ArrayList<String>(out.keySet())) {
            if (!columns.contains(key.toLowerCase())) out.remove(key);
        }
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int match = MATCHER.match(uri);
        List<String> seg = uri.getPathSegments();
        long id;
        Uri result;
        switch (match) {
            case SMS:
            case SMS_BOX: {
                ContentValues v = known("sms", initial);
                if (match == SMS_BOX) v.put("type", box(seg.get(0)));
                if (!v.containsKey("type")) v.put("type", 1);
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
                Long thread = v.getAsLong("thread_id");
                if (thread == null || thread <= 0) {
                    List<String> addresses = new ArrayList<String>();
                    String address = v.getAsString("address");
                    if (address != null) {
                        for (String a : address.split(";")) addresses.add(a.trim());
                    }
                    thread = getOrCreateThreadId(addresses);
                    v.put("thread_id", thread);
                }
                id = db().insert("sms", null, v);
                updateThread(thread);
                result = Uri.parse("content://sms/" + id);
                break;
            }
            case MMS:
            case MMS_BOX: {
                ContentValues v = known("pdu", initial);
                if (match == MMS_BOX) v.put("msg_box", box(seg.get(0)));
                if (!v.containsKey("date")) v.put("date", System.currentTimeMillis() / 1000);
                id = db().insert("pdu", null, v);
                updateThread(v.getAsLong("thread_id"));
                result = Uri.parse("content://mms/" + id);
                break;
            }
            case MMS_ID_PART:
            case MMS_PART: {
                ContentValues v = known("part", initial);
                if (match == MMS_ID_PART) v.put("mid", seg.get(0));
                id = db().insert("part", null, v);
                updateThread(threadOfMms(v.getAsLong("mid")));
                result = Uri.parse("content://mms/part/" + id);
                break;
            }
            case MMS_ID_ADDR: {
                ContentValues v = known("addr", initial);
                v.put("msg_id", seg.get(0));
                id = db().insert("addr", null, v);
                result = Uri.parse("content://mms/" + seg.get(0) + "/addr/" + id);
                break;
            }
            case CONVERSATIONS: {
                id = db().insert("threads", null, known("threads", initial));
                result = Uri.parse("content://mms-sms/conversations/" + id);
                break;
            }
            case CANONICAL: {
                id = db().insert("canonical_addresses", null, known("canonical_addresses", initial));
                result = Uri.parse("content://mms-sms/canonical-address/" + id);
                break;
            }
            default:
                return null;
        }
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        if (t == null) {
            return 0;
        }
        Set<Long> threads = threadsOf(t);
        int count = db().update(t.table, known(t.table, values), t.where, t.args);
        threads.addAll(threadsOf(t));
        for (Long thread : threads) {
            updateThread(thread);
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = 0;
        if (match == SMS_CONVERSATIONS) {
            // The platform's "fix thread timestamps" call: every thread is brought up to date.
            Cursor c = db().query("threads", new String[]{"_id"}, null, null, null, null, null);
            try {
                while (c.moveToNext()) updateThread(c.getLong(0));
            } finally {
                c.close();
            }
        } else if (match == CONVERSATION_ID) {
            String thread = uri.getLastPathSegment();
            count = deleteMessages("sms", and("thread_id = ?", selection), args(selectionArgs, thread))
                    + deleteMessages("pdu", and("thread_id = ?", selection), args(selectionArgs, thread));
            updateThread(Long.parseLong(thread));
        } else if (match == CONVERSATIONS) {
            Cursor c = db().query("threads", new String[]{"_id"}, selection, selectionArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    String thread = c.getString(0);
                    deleteMessages("sms", "thread_id = ?", new String[]{thread});
                    deleteMessages("pdu", "thread_id = ?", new String[]{thread});
                    count += db().delete("threads", "_id = ?", new String[]{thread});
                }
            } finally {
                c.close();
            }
        } else {
            Target t = target(uri, selection, selectionArgs);
            if (t == null) {
                return 0;
            }
            Set<Long> threads = threadsOf(t);
            if ("sms".equals(t.table) || "pdu".equals(t.table)) {
                count = deleteMessages(t.table, t.where, t.args);
            } else if ("part".equals(t.table)) {
                count = deleteParts(t.where, t.args);
            } else {
                count = db().delete(t.table, t.where, t.args);
            }
            for (Long thread : threads) {
                updateThread(thread);
            }
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    private int deleteMessages(String table, String where, String[] args) {
        if ("pdu".equals(table)) {
            Cursor c = db().query("pdu", new String[]{"_id"}, where, args, null, null, null);
            try {
                while (c.moveToNext()) {
                    deleteParts("mid = ?", new String[]{c.getString(0)});
                    db().delete("addr", "msg_id = ?", new String[]{c.getString(0)});
                }
            } finally {
                c.close();
            }
        }
        return db().delete(table, where, args);
    }

    private int deleteParts(String where, String[] args) {
        Cursor c = db().query("part", new String[]{"_data"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        return db().delete("part", where, args);
    }

    /** Part data lives in a file, created on first open, as on the platform. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String id = uri.getLastPathSegment();
        String path = null;
        Cursor c = db().query("part", new String[]{"_data"}, "_id = ?", new String[]{id}, null, null, null);
        try {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            path = c.getString(0);
        } finally {
            c.close();
        }
        if (path == null) {
            File dir = getContext().getDir("parts", Context.MODE_PRIVATE);
            path = new File(dir, "PART_" + id).getPath();
            ContentValues v = new ContentValues();
            v.put("_data", path);
            db().update("part", v, "_id = ?", new String[]{id});
        }
        File file = new File(path);
        int m = ParcelFileDescriptor.parseMode(mode);
        if ((m & ParcelFileDescriptor.MODE_CREATE) == 0 && !file.exists()) {
            throw new FileNotFoundException(path);
        }
        return ParcelFileDescriptor.open(file, m);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
    }

    private Set<Long> threadsOf(Target t) {
        Set<Long> threads = new HashSet<Long>();
        String table = t.table;
        String column = "thread_id";
        String where = t.where;
        String[] args = t.args;
        if ("part".equals(table)) {
            // Parts reach their thread through their message.
            table = "pdu";
            where = "_id IN (SELECT mid FROM part" + (TextUtils.isEmpty(t.where) ? "" : " WHERE " + t.where) + ")";
        } else if (!"sms".equals(table) && !"pdu".equals(table)) {
            return threads;
        }
        Cursor c = db().query(table, new String[]{column}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) threads.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return threads;
    }

    private Long threadOfMms(Long mid) {
        if (mid == null) return null;
        Cursor c = db().query("pdu", new String[]{"thread_id"}, "_id = ?", new String[]{String.valueOf(mid)}, null, null, null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    /** The canonical address id of a number, matched as the platform matches phone numbers. */
    private long canonicalId(String address) {
        Cursor c = db().query("canonical_addresses", new String[]{"_id", "address"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String known = c.getString(1);
                if (address.equals(known) || PhoneNumberUtils.compare(address, known)) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db().insert("canonical_addresses", null, v);
    }

    /** The thread whose recipients are exactly these addresses, created when there is none. */
    long getOrCreateThreadId(List<String> addresses) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String a : addresses) {
            if (!TextUtils.isEmpty(a)) ids.add(canonicalId(a));
        }
        String recipients = TextUtils.join(" ", ids);
        Cursor c = db().query("threads", new String[]{"_id", "recipient_ids"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String r = c.getString(1);
                if (r != null && new TreeSet<String>(Arrays.asList(r.trim().split(" ")))
                        .equals(new TreeSet<String>(Arrays.asList(recipients.split(" "))))) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", recipients);
        v.put("display_recipient_ids", recipients);
        v.put("date", System.currentTimeMillis());
        return db().insert("threads", null, v);
    }

    /**
     * Brings one thread's summary up to date from its messages, or removes the thread once its
     * last message is gone.
     */
    private void updateThread(Long thread) {
        if (thread == null || thread <= 0) return;
        String t = String.valueOf(thread);
        SQLiteDatabase db = db();
        long total = DatabaseUtils.longForQuery(db,
                "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?) + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?)",
                new String[]{t, t});
        if (total == 0) {
            db.delete("threads", "_id = ?", new String[]{t});
            return;
        }
        ContentValues v = new ContentValues();
        v.put("message_count", DatabaseUtils.longForQuery(db,
                "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type != 3)"
                        + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND msg_box != 3)", new String[]{t, t}));
        Cursor c = db.rawQuery("SELECT date, body FROM (SELECT date, body FROM sms WHERE thread_id = ?"
                + " UNION ALL SELECT date * 1000, sub FROM pdu WHERE thread_id = ?) ORDER BY date DESC LIMIT 1",
                new String[]{t, t});
        try {
            if (c.moveToFirst()) {
                v.put("date", c.getLong(0));
                v.put("snippet", c.getString(1));
            }
        } finally {
            c.close();
        }
        v.put("read", DatabaseUtils.longForQuery(db,
                "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND read = 0 AND type = 1)"
                        + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND read = 0 AND msg_box = 1)",
                new String[]{t, t}) == 0 ? 1 : 0);
        v.put("error", DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type = 5", new String[]{t}) > 0 ? 1 : 0);
        v.put("has_attachment", DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM part WHERE mid IN (SELECT _id FROM pdu WHERE thread_id = ?)"
                        + " AND ct NOT IN ('text/plain', 'application/smil')", new String[]{t}) > 0 ? 1 : 0);
        db.update("threads", v, "_id = ?", new String[]{t});
    }
}
