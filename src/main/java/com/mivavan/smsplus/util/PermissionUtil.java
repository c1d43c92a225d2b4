/*
 * Runtime-permission helpers that act only on API 23 (M) and later. On older platforms every
 * permission counts as granted and requests are skipped.
 */
package com.mivavan.smsplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

	public static boolean isPermissionGrant(Context context,
			String... permissions) {
		// Before M, permissions are granted at install, so the check returns true. From M on, a
		// null context gives false and the first denied permission ends the loop with false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context == null)
				return false;
			for (String per : permissions) {
				if (ContextCompat.checkSelfPermission(context, per)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public static void requestGrantPermission(Activity activity,
			int requestCode, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// A null activity is ignored; the result arrives through the activity's permission
			// callback with requestCode.
			if (activity != null) {
				ActivityCompat.requestPermissions(activity, permissions,
						requestCode);
			}
		}
	}

	public static void requestGrantPermission(Fragment fragment,
			int requestCode, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (fragment != null) {
				// This overload sends the result to the fragment's own permission callback.
				fragment.requestPermissions(permissions, requestCode);
			}
		}
	}
}
