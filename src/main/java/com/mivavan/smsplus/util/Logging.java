/*
 * Static logging entry points for formats, throwables, intents and cursors; each body is empty, so
 * calls produce no output.
 */
package com.mivavan.smsplus.util;

import android.content.Intent;
import android.database.Cursor;

public class Logging {
	
	public static void dump(Intent intent)
	{
		
	}
	
	public static void v(String fmt, Object... args) {
		
	}

	public static void e(String fmt, Object... args) {

	}

	public static void e(Throwable t) {
	}
	
	public static void dumpOne(Cursor cursor)
	{
		
	}
	


}
