/*
 * Parses each provider URI once into a constant when its nested class is first loaded. The nested
 * classes follow the provider's own layout: SMS and its inbox, sent and outbox folders, MMS and
 * its inbox, and the combined SMS/MMS conversations list.
 */
package com.mivavan.smsplus.db;

import android.net.Uri;

/**
 * The SMS/MMS provider URIs of android.provider.Telephony, kept here so that they can be used on
 * every API level.
 */
public final class TelephonyV8 {

    private TelephonyV8() {
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/inbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/sent");
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/outbox");
        }
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/inbox");
        }
    }

    public static final class MmsSms {
        /**
         * This URI lists conversation threads that can hold both SMS and MMS, one row per thread.
         */
        public static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    }
}
