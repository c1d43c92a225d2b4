package com.mivavan.smsplus.ui.compose;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Column lists and URIs for Contacts Provider phone queries.
 */
public interface ContactsQuery {

    // A content URI for the Contacts table
    final static Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

    // The search filter URI, incorporates the search query
    final static Uri FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

    // The projection for the CursorLoader query. This is a list of columns
    // that the Contacts Provider should return in the Cursor
    final static String[] PROJECTION = {

            Phone._ID,
            Phone.LOOKUP_KEY,
            Phone.DISPLAY_NAME,
            Phone.PHOTO_THUMBNAIL_URI,
            Phone.SORT_KEY_PRIMARY,
            Phone.CONTACT_ID,
            Phone.NUMBER,
            ContactsContract.Contacts.LAST_TIME_CONTACTED,
            Phone.TYPE,
    };

    /**
     * Used by ContactsListFragment. ContactsAdapter reads columns 0, 2, 3 and 4 by position, so
     * reordering the first five entries changes what those rows show.
     */
    final static String[] PROJECTION_ALL = {

            Phone._ID,
            Phone.LOOKUP_KEY,
            Phone.DISPLAY_NAME,
            Phone.PHOTO_THUMBNAIL_URI,
            Phone.SORT_KEY_PRIMARY,
            "name_raw_contact_id",
            Phone.CONTACT_ID,
            Phone.NUMBER,
            ContactsContract.Contacts.LAST_TIME_CONTACTED, Phone.TYPE,
    };

}
