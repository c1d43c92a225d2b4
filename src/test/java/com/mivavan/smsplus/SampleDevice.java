/*
 * Each line is split on | and written through the content resolver. A contact becomes a contact
 * row plus a phone data row, linked by the id from the inserted URI. A message goes to the sent or
 * inbox URI with a date counted back from now. The default-sms line sets Robolectric's shadow
 * setting. Any other first field throws and names the line.
 */
package com.mivavan.smsplus;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.robolectric.shadows.ShadowTelephony;

import java.util.List;

/**
 * Fills the device stand-ins from lines of text: "contact|name|number" and
 * "sms|number|inbox or sent|minutes ago|read 1 or 0|body", and "default-sms|package" for the
 * device's default SMS app. Blank lines and "#" lines are skipped.
 */
public final class SampleDevice {

    private SampleDevice() {
    }

    public static void fill(Context context, List<String> lines) {
        ContentResolver cr = context.getContentResolver();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // The limit of 6 keeps any | inside an SMS body in the last field, so
            // sms|+1|inbox|5|0|a|b gives the body a|b; a line with too few fields throws
            // ArrayIndexOutOfBoundsException.
            String[] f = line.split("\\|", 6);
            if ("contact".equals(f[0])) {
                ContentValues contact = new ContentValues();
                contact.put(ContactsContract.Contacts.DISPLAY_NAME, f[1]);
                Uri uri = cr.insert(ContactsContract.Contacts.CONTENT_URI, contact);
                ContentValues phone = new ContentValues();
                // The contact id is the last segment of the URI that the insert returned.
                phone.put(ContactsContract.Data.CONTACT_ID, Long.parseLong(uri.getLastPathSegment()));
                phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, f[2]);
                cr.insert(ContactsContract.Data.CONTENT_URI, phone);
            } else if ("sms".equals(f[0])) {
                ContentValues sms = new ContentValues();
                sms.put(Telephony.Sms.ADDRESS, f[1]);
                // Minutes ago become an absolute time: for example, 90 gives the current time
                // minus 5400000 ms.
                sms.put(Telephony.Sms.DATE, System.currentTimeMillis() - Long.parseLong(f[3]) * 60000L);
                sms.put(Telephony.Sms.READ, Integer.parseInt(f[4]));
                sms.put(Telephony.Sms.BODY, f[5]);
                // Only the exact word sent picks the sent box; any other value, including inbox,
                // goes to the inbox.
                cr.insert("sent".equals(f[2]) ? Telephony.Sms.Sent.CONTENT_URI : Telephony.Sms.Inbox.CONTENT_URI, sms);
            } else if ("default-sms".equals(f[0])) {
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(f[1]);
            } else {
                throw new IllegalArgumentException("Unknown line: " + line);
            }
        }
    }
}
