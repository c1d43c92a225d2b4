/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which belongs to
 * the phone's system and is not served to a JVM build or to Robolectric. It keeps contacts, their
 * data rows (phone numbers) and the owner's profile in one SQLite file and serves the
 * ContactsContract URIs and columns the app reads: Contacts (and its filter), Data, Phone (and its
 * filter), PhoneLookup by number and Profile, with real inserts, queries, updates and deletes.
 */
package com.mivavan.smsplus.device;

import static com.mivavan.smsplus.device.TelephonyStubProvider.and;
import static com.mivavan.smsplus.device.TelephonyStubProvider.args;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsStubProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACTS_FILTER = 3, DATA = 4,
            PHONES = 5, PHONES_FILTER = 6, PHONE_LOOKUP = 7, PROFILE = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "profile", PROFILE);
    }

    /** Data rows with their contact's columns, under the names ContactsContract gives them. */
    private static final String DATA_VIEW = "(SELECT data._id AS _id, data.contact_id AS contact_id,"
            + " data.contact_id AS raw_contact_id, data.contact_id AS name_raw_contact_id, mimetype,"
            + " data1, data2, data3, is_primary, display_name, display_name AS display_name_alt,"
            + " display_name AS sort_key, lookup, photo_id, photo_uri, photo_thumb_uri, starred,"
            + " in_visible_group, times_contacted, last_time_contacted,"
            + " EXISTS (SELECT 1 FROM data AS d WHERE d.contact_id = contacts._id AND d.mimetype = '"
            + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, data1 AS number, data2 AS type, data3 AS label,"
            + " data1 AS normalized_number, is_profile"
            + " FROM data JOIN contacts ON data.contact_id = contacts._id)";

    private static final String CONTACTS_VIEW = "(SELECT contacts.*, display_name AS sort_key,"
            + " display_name AS display_name_alt, EXISTS (SELECT 1 FROM data WHERE"
            + " data.contact_id = contacts._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')"
            + " AS has_phone_number FROM contacts)";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "device_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, lookup TEXT, photo_id INTEGER, photo_uri TEXT,"
                        + " photo_thumb_uri TEXT, starred INTEGER DEFAULT 0,"
                        + " in_visible_group INTEGER DEFAULT 1, times_contacted INTEGER DEFAULT 0,"
                        + " last_time_contacted INTEGER DEFAULT 0, is_profile INTEGER DEFAULT 0)");
                // Data rows point straight at contacts; the device keeps raw contacts in between,
                // so raw_contact_id in the views simply repeats the contact's id.
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
                        + " is_primary INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type for any URI, unlike the device's provider, which reports a
        // directory or item type for the URIs it serves.
        return null;
    }

    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    private static String filterOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String last = seg.get(seg.size() - 1);
        // Like the device's provider, the filter ignores the blanks around the typed term.
        return "filter".equals(last) ? "" : last.trim();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String table;
        String where = selection;
        String[] args = selectionArgs;
        String phone = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = CONTACTS_VIEW;
                where = and("is_profile = 0", selection);
                break;
            case CONTACT_ID:
                table = CONTACTS_VIEW;
                where = and("_id = ?", selection);
                args = args(selectionArgs, uri.getLastPathSegment());
                break;
            case CONTACTS_FILTER:
                table = CONTACTS_VIEW;
                where = and("is_profile = 0 AND display_name LIKE ?", selection);
                // The term is matched anywhere in display_name, so "ann" finds Joanna; the device
                // matches the start of the words of a name.
                args = args(selectionArgs, "%" + filterOf(uri) + "%");
                break;
            case DATA:
                table = DATA_VIEW;
                where = and("is_profile = 0", selection);
                break;
            case PHONES:
                table = DATA_VIEW;
                where = and("is_profile = 0 AND " + phone, selection);
                break;
            case PHONES_FILTER: {
                table = DATA_VIEW;
                String f = filterOf(uri);
                where = and("is_profile = 0 AND " + phone + " AND (display_name LIKE ? OR data1 LIKE ?)", selection);
                args = args(selectionArgs, "%" + f + "%", "%" + f + "%");
                break;
            }
            case PHONE_LOOKUP: {
                // The platform matches the number loosely, as PhoneNumberUtils.compare does.
                String number = uri.getLastPathSegment();
                List<String> ids = new ArrayList<String>();
                Cursor c = db().query(DATA_VIEW, new String[]{"_id", "data1"}, "is_profile = 0 AND " + phone,
                        null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        String known = c.getString(1);
                        if (number.equals(known) || PhoneNumberUtils.compare(number, known)) {
                            ids.add(c.getString(0));
                        }
                    }
                } finally {
                    c.close();
                }
                // normalized_number is the number as stored, not the E.164 form the device fills
                // in.
                String lookup = "(SELECT contact_id AS _id, _id AS data_id, display_name, photo_id,"
                        + " photo_uri, photo_thumb_uri, lookup, starred, in_visible_group, has_phone_number,"
                        + " times_contacted, last_time_contacted, number, type, label, normalized_number"
                        + " FROM " + DATA_VIEW + ")";
                table = lookup;
                StringBuilder in = new StringBuilder("data_id IN (");
                for (int i = 0; i < ids.size(); i++) in.append(i == 0 ? "?" : ", ?");
                where = and(in.append(")").toString(), selection);
                args = args(selectionArgs, ids.toArray(new String[0]));
                break;
            }
            case PROFILE:
                table = CONTACTS_VIEW;
                where = and("is_profile = 1", selection);
                break;
            default:
                // Unknown URIs give null here, and insert, update and delete give null or 0 below;
                // the device's provider throws IllegalArgumentException.
                return null;
        }
        Cursor c = db().query(table, projection, where, args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** contacts and profile take contact rows, data takes data rows (a number is a phone row). */
    private String tableOf(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT_ID:
            case PROFILE:
                return "contacts";
            case DATA:
            case PHONES:
                return "data";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Contacts and profile rows are inserted directly; the device refuses inserts on the
        // aggregate contacts URI and builds contacts from raw contacts.
        String table = tableOf(uri);
        if (table == null) {
            return null;
        }
        ContentValues v = new ContentValues(values);
        if (MATCHER.match(uri) == PROFILE) v.put("is_profile", 1);
        // A data row without a mimetype becomes a phone row; the device's provider requires the
        // mimetype and a raw_contact_id.
        if ("data".equals(table) && !v.containsKey("mimetype")) v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        long id = db().insert(table, null, v);
        if (id < 0) {
            return null;
        }
        if ("contacts".equals(table) && !v.containsKey("lookup")) {
            ContentValues lookup = new ContentValues();
            // A simple generated key, lookup followed by the id, such as lookup7; the device
            // builds encoded lookup keys of another form.
            lookup.put("lookup", "lookup" + id);
            db().update("contacts", lookup, "_id = ?", new String[]{String.valueOf(id)});
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (table == null) {
            return 0;
        }
        if (MATCHER.match(uri) == CONTACT_ID) {
            selection = and("_id = ?", selection);
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
        }
        int count = db().update(table, values, selection, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        if (table == null) {
            return 0;
        }
        if (MATCHER.match(uri) == CONTACT_ID) {
            selection = and("_id = ?", selection);
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
        }
        if ("contacts".equals(table)) {
            db().delete("data", "contact_id IN (SELECT _id FROM contacts"
                    + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
        }
        int count = db().delete(table, selection, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
