/*
 * Builds each table's CREATE TABLE IF NOT EXISTS statement through create, which always puts an
 * autoincrement _id first and then the given column definitions in the order passed. Each nested
 * class pairs one table's creation SQL with its projection. Running a statement against a database
 * that already has the table leaves it unchanged and adds no new columns.
 */
package com.mivavan.smsplus.db;

/**
 * The schema of "smsplus.db". Each PROJECT_ALL lists the columns in the order DbHelper's cursor
 * readers take them by position. _id is the rowid, so SQLiteDatabase.insert returns it.
 */
final class TABLES {

    private TABLES() {
    }

    /**
     * Column definitions are joined with a comma and a space, so create("T", "a TEXT") gives
     * CREATE TABLE IF NOT EXISTS T (_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT). With no
     * columns it still yields a valid table holding only _id.
     */
    private static String create(String table, String... columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sb.append(", ").append(column);
        }
        return sb.append(")").toString();
    }

    static final class GROUP {
        /**
         * The order matters: moving or inserting a name here shifts the position of every later
         * column for the readers.
         */
        static final String[] PROJECT_ALL = {"_id", "_type", "_flags", "_color", "_label",
                "_sound_uri", "_bg_type", "_bg_url", "_PALETTE_COLOR", "_INVERTED"};

        static String CREATE_TABLE() {
            return create("GroupTbl", "_type INTEGER", "_flags INTEGER", "_color INTEGER",
                    "_label TEXT", "_sound_uri TEXT", "_bg_type INTEGER", "_bg_url TEXT",
                    "_PALETTE_COLOR INTEGER", "_INVERTED INTEGER");
        }
    }

    static final class GROUP_NUMBER {
        /**
         * _cache_photo is created but not listed, so rows read through this projection carry only
         * the first four columns.
         */
        static final String[] PROJECT_ALL = {"_id", "_group_id", "_number", "_name"};

        static String CREATE_TABLE() {
            return create("GroupNumberTbl", "_group_id INTEGER", "_number TEXT", "_name TEXT",
                    "_cache_photo TEXT");
        }
    }

    static final class SECRET_THREAD {
        static final String[] PROJECT_ALL = {"_id", "_group_id", "_name", "_snippet", "_date",
                "_read", "_type", "_notification", "_thread_viewer"};

        static String CREATE_TABLE() {
            // _notification is the only column here with a default (0); any other column an insert
            // leaves out is stored as NULL.
            return create("SecretThreadTbl", "_group_id INTEGER", "_name TEXT", "_snippet TEXT",
                    "_date INTEGER", "_read INTEGER", "_type INTEGER", "_notification INTEGER DEFAULT 0",
                    "_thread_viewer INTEGER");
        }
    }

    static final class SECRET_THREAD_NUMBER {
        static final String[] PROJECT_ALL = {"_id", "_thread_id", "_number", "_path_avatar", "_name"};

        static String CREATE_TABLE() {
            return create("SecretThreadNumberTbl", "_thread_id INTEGER", "_number TEXT",
                    "_path_avatar TEXT", "_name TEXT");
        }
    }

    static final class SECRET_MESS {
        /**
         * group_id and id_mess_on_device lack the leading underscore the other columns use, so
         * queries have to name them exactly as written here.
         */
        static final String[] PROJECT_ALL = {"_id", "_body", "_date", "_type", "_thread_id",
                "_number", "_state", "_content_type", "_attachment_id", "_attachment_data",
                "group_id", "id_mess_on_device"};

        static String CREATE_TABLE() {
            return create("SecretMessTbl", "_body TEXT", "_date INTEGER", "_type INTEGER",
                    "_thread_id INTEGER", "_number TEXT", "_state INTEGER", "_content_type TEXT",
                    "_attachment_id INTEGER", "_attachment_data TEXT", "group_id INTEGER",
                    "id_mess_on_device INTEGER");
        }
    }

    static final class PENDING_SEND_MESS {
        /**
         * This table has creation SQL only and no projection.
         */
        static String CREATE_TABLE() {
            return create("PendingSendMessTbl", "_thread_id INTEGER", "_number TEXT",
                    "_body TEXT", "_date INTEGER");
        }
    }

    static final class NUMBER_OPTIONS {
        static final String[] PROJECT_ALL = {"_id", "_flags", "_color", "_bg_type", "_bg_url",
                "_number", "_sounduri", "_ba", "_btc", "_PALETTE_COLOR", "_INVERTED"};

        static String CREATE_TABLE() {
            return create("NumberOptionsTbl", "_flags INTEGER", "_color INTEGER",
                    "_bg_type INTEGER", "_bg_url TEXT", "_number TEXT", "_sounduri TEXT",
                    "_ba INTEGER", "_btc INTEGER", "_PALETTE_COLOR INTEGER", "_INVERTED INTEGER");
        }
    }

    static final class MESS_PUZZLE {
        static final String[] PROJECT_ALL = {"_id", "_group", "_body"};

        static String CREATE_TABLE() {
            return create("Mess_Puzzle", "_group INTEGER", "_body TEXT");
        }
    }

    static final class SPAM_KEY {
        static final String[] PROJECT_ALL = {"_id", "_key"};

        static String CREATE_TABLE() {
            // The table name itself starts with an underscore and has to be written that way in
            // queries.
            return create("_SPAM_KEY", "_key TEXT");
        }
    }
}
