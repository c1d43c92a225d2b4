/*
 * Refreshes the app configuration from the server at most once a day for a registered device and
 * stores the result in AppPrefs. fetch asks isConfigStale, and only then sends a
 * device-authenticated request whose reply handleConfigResponse applies and timestamps.
 * DeviceRegistrar also calls applyConfig with the config returned at registration.
 */
package com.ralrolor.mobihelp.service.helper;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigFetcher {
	private Context context;
	private AppPrefs prefs;
	
	public AppConfigFetcher(Context context, AppPrefs prefs) {
		this.context = context;
		this.prefs = prefs;
	}
	
	private void handleConfigResponse(ApiResponse response) {
		response.process();
		if (response.isSuccess() && !response.isInvalid()) {
			prefs.setRequestInFlight(false);
			JSONObject registerInfo = response.getJson();
			try {
				int statusCode = registerInfo.getInt("status_code");
				if (statusCode == 0) {
					applyConfig(prefs, registerInfo.getJSONObject("config"));
					// The update time is recorded only on status 0, so a failed reply leaves the
					// config stale and the next fetch tries again.
					prefs.setConfigStale(false);
					Time now = new Time();
					now.setToNow();
					prefs.setTime("CONFIG_LAST_UPDATE_TIME", now);
				} else {
					Log.e("MOBIHELP","Failed to register (statusCode:"
							+ statusCode + ") - "
							+ registerInfo.getString("status"));
				}
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		} else {
			Log.d("MOBIHELP", "Invalid response received " + response.toString());
		}
	}
	
	public static void applyConfig(AppPrefs prefs, JSONObject config) {
		try {
			// Stores the negation of acc_status: a true acc_status stores false.
			prefs.put("CONFIG_CUSTOMER_TYPE_FREE",!config.getBoolean("acc_status"));
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	private boolean isConfigStale() {
		boolean stale = false;
		// An unregistered device is never stale, so fetch sends nothing until registration sets
		// CONFIG_REGISTERED.
		if(prefs.getBoolean("CONFIG_REGISTERED")) {
			Time lastUpdate = prefs.getTime("CONFIG_LAST_UPDATE_TIME");
			if(lastUpdate == null) {
				stale = true;
			} else {
				Time now = new Time();
				now.setToNow();
				// 86400000 ms is 24 hours; registration clears the stored time, so the first fetch
				// after it always runs.
				stale = now.toMillis(true) - lastUpdate.toMillis(true) > 86400000L;
			}
		} else {
			// Don't check for config. When device is not registerd
		}
		return stale;
	}
	
	public void fetch() {
		if(isConfigStale()) {
			ApiRequest request = new ApiRequest("mobihelp/devices/app_config?format=json&pt=android&sv=1.4");
			request.useDeviceAuth();
			handleConfigResponse(ApiClient.INSTANCE.get(request));
		}
	}

}
