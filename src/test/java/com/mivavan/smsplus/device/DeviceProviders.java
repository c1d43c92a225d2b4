package com.mivavan.smsplus.device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/**
 * Registers the device's provider stand-ins with Robolectric and writes the rows tests need
 * through them. Call register() first in each test (e.g. in @Before).
 */
public final class DeviceProviders {

    private DeviceProviders() {
    }

    public static void register() {
        Robolectric.setupContentProvider(TelephonyStubProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyStubProvider.class, "mms");
        Robolectric.setupContentProvider(TelephonyStubProvider.class, "mms-sms");
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        // Each test runs with a fresh data directory: drop the app database opened by an earlier one.
        try {
            Field instance = Class.forName("com.mivavan.smsplus.db.DbHelper").getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ignored) {
        }
        // SmsManager.divideMessage asks the SMS service for the default subscription, which
        // Robolectric lacks; a default manager bound to subscription 1 needs no service. A new one
        // per test, so no sent message of an earlier test is seen.
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE",
                ReflectionHelpers.callConstructor(SmsManager.class,
                        ReflectionHelpers.ClassParameter.from(Context.class, null),
                        ReflectionHelpers.ClassParameter.from(int.class, 1)));
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** An SMS in the thread of its address; type as in Telephony.Sms (1 inbox, 2 sent, 3 draft). */
    public static long addSms(String address, String body, long dateMillis, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", dateMillis);
        v.put("type", type);
        v.put("read", type == 1 ? 0 : 1);
        return ContentUris.parseId(resolver().insert(Uri.parse("content://sms"), v));
    }

    /** A text MMS in the thread of its address; the date is in seconds, msgBox as in Telephony.Mms. */
    public static long addMms(String address, String text, long dateSeconds, int msgBox) {
        Uri threadUri = Uri.parse("content://mms-sms/threadID").buildUpon()
                .appendQueryParameter("recipient", address).build();
        Cursor c = resolver().query(threadUri, new String[]{"_id"}, null, null, null);
        c.moveToFirst();
        long thread = c.getLong(0);
        c.close();
        ContentValues v = new ContentValues();
        v.put("thread_id", thread);
        v.put("date", dateSeconds);
        v.put("msg_box", msgBox);
        v.put("read", msgBox == 1 ? 0 : 1);
        v.put("m_type", msgBox == 1 ? 132 : 128);
        v.put("ct_t", "application/vnd.wap.multipart.related");
        long id = ContentUris.parseId(resolver().insert(Uri.parse("content://mms"), v));
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", text);
        resolver().insert(Uri.parse("content://mms/" + id + "/part"), part);
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", msgBox == 1 ? 137 : 151);
        resolver().insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        return id;
    }

    /**
     * The newest MMS in the store, as its recipients ("to" addresses) and then the content types
     * of its parts, e.g. "+15550111 | image/png text/plain".
     */
    public static String newestMms() {
        StringBuilder out = new StringBuilder();
        Cursor m = resolver().query(Uri.parse("content://mms"), new String[]{"_id"}, null, null, "_id DESC");
        long id = m.moveToFirst() ? m.getLong(0) : -1;
        m.close();
        for (String[] q : new String[][]{{"addr", "address", "type = 151"}, {"part", "ct", null}}) {
            Cursor c = resolver().query(Uri.parse("content://mms/" + id + "/" + q[0]), new String[]{q[1]}, q[2], null, null);
            while (c.moveToNext()) out.append(c.getString(0)).append(' ');
            c.close();
            out.append(q[0].equals("addr") ? "| " : "");
        }
        return out.toString().trim();
    }

    /** A contact with one mobile number; returns the contact id. */
    public static long addContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(resolver().insert(ContactsContract.Contacts.CONTENT_URI, v));
        ContentValues phone = new ContentValues();
        phone.put(Phone.CONTACT_ID, id);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver().insert(Phone.CONTENT_URI, phone);
        return id;
    }

    /** The owner's profile, as ContactsContract.Profile shows it. */
    public static long addProfile(String name, String photoUri) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Profile.DISPLAY_NAME, name);
        v.put(ContactsContract.Profile.PHOTO_URI, photoUri);
        return ContentUris.parseId(resolver().insert(ContactsContract.Profile.CONTENT_URI, v));
    }
}
