/*
 * Builds the app's SQLite schema the first time the file is opened, creating each table from its
 * TABLES definition, then hands the new database to DbHelper to seed default rows.
 */
package com.mivavan.smsplus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbOpenHelper extends SQLiteOpenHelper {
	/**
	 * The DbHelper still under construction, kept so onCreate can seed through it.
	 */
	final DbHelper dbHelper;
	private Context context;
	public DbOpenHelper(DbHelper dbHelper, Context context) {
		// SQLiteOpenHelper calls onUpgrade only when this version number is raised.
		super(context, "smsplus.db", null, 1);
		this.dbHelper = dbHelper;
		this.context = context;
	}

	/**
	 * Runs only when the database file does not exist yet. After the tables, it seeds the default
	 * rows through DbHelper.initDataAtFirstRun, in the same transaction.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// GROUPS
		final String CREATE_GROUP = TABLES.GROUP.CREATE_TABLE();
		db.execSQL(CREATE_GROUP);

		// GROUP NUMBERS
		final String CREATE_GROUP_NUMBER = TABLES.GROUP_NUMBER.CREATE_TABLE();
		db.execSQL(CREATE_GROUP_NUMBER);
		
		//SecretThread
		final String CREATE_SECRET_THREAD = TABLES.SECRET_THREAD.CREATE_TABLE();
		db.execSQL(CREATE_SECRET_THREAD);
		
		//SecretThreadNumber
		final String CREATE_SECRET_THREAD_NUMBER = TABLES.SECRET_THREAD_NUMBER.CREATE_TABLE();
		db.execSQL(CREATE_SECRET_THREAD_NUMBER);
		///SecretMess
		final String CREATE_SECRET_MESS = TABLES.SECRET_MESS.CREATE_TABLE();
		db.execSQL(CREATE_SECRET_MESS);
		
		///PendingSendMess
		final String CREATE_PENDING_SEND_MESS = TABLES.PENDING_SEND_MESS.CREATE_TABLE();
		db.execSQL(CREATE_PENDING_SEND_MESS);

        final String CREATE_NUMBER_OPTIONS_TABLE = TABLES.NUMBER_OPTIONS.CREATE_TABLE();
		db.execSQL(CREATE_NUMBER_OPTIONS_TABLE);

        final String SETTINGS_CREATE_QUICK_MESS = TABLES.MESS_PUZZLE.CREATE_TABLE();
        db.execSQL(SETTINGS_CREATE_QUICK_MESS);

		final String CREATE_SPAM_KEY = TABLES.SPAM_KEY.CREATE_TABLE();
		db.execSQL(CREATE_SPAM_KEY);

		// DbHelper's constructor has not stored the database yet, so mDb is set here or the
		// seeding inserts would have no database.
		dbHelper.mDb = db;
		dbHelper.initDataAtFirstRun();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
