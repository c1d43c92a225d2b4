/*
 * Registers the device, optionally with a user name and email, and keeps the app credentials in
 * AppPrefs. registerUser and resetAndRegister build a request and pass it to sendRegistration.
 * sendRegistration posts it and lets handleRegisterResponse store the API key and config on status
 * 0, retrying on status 40. updateCredentials checks whether the stored app id, secret and domain
 * match new ones and wipes app data when they do not.
 */
package com.ralrolor.mobihelp.service.helper;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.AppPrefs;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.Strings;
import com.ralrolor.mobihelp.service.request.ConfigRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrar {
	private Context context;
	private AppPrefs prefs;
	/**
	 * Counts retries after status 40 across calls on this instance; only resetAndRegister sets it
	 * back to zero.
	 */
	private int registerAttempts = 0;

	public DeviceRegistrar(Context context, AppPrefs prefs) {
		this.context = context;
		this.prefs = prefs;
		this.registerAttempts = 0;
	}
	
	// Private methods
	
	private int sendRegistration(ApiRequest request) {
		ApiResponse response = ApiClient.INSTANCE.post(request);
		int registerResult = handleRegisterResponse(response);
		// Status 30, 20 and 50 go back to the caller as they are; any other nonzero result other
		// than a retried 40 is logged and becomes -1.
		if(registerResult == 30 ||
				registerResult == 20 ||
				registerResult == 50) {
			return registerResult;
		} else if(registerResult != 0) {
			if (registerResult == 40) {
				// Each retry clears stored credentials and resends the same request; with 40 three
				// times in a row, attempts go from 0 to 1 and from 1 to 2, and the third 40
				// returns -1, so at most three posts.
				if (registerAttempts < 2) {
					registerAttempts++;
					prefs.clearCredentials();
					return sendRegistration(request);
				} else {
					Log.e("MOBIHELP", "Failed to register");
					return -1;
				}
			} else {
				Log.e("MOBIHELP", "Failed to register");
				return -1;
			}
		}
		return 0;
	}
	
	private int handleRegisterResponse(ApiResponse response) {
		// Stays -1 when the reply failed, was invalid or had no JSON body; after a JSONException
		// it keeps whatever status was read before it.
		int statusCode = -1;
		response.process();
		if (response.isSuccess() && !response.isInvalid()) {
			try {
				prefs.setRequestInFlight(false);
				JSONObject registerInfo = response.getJson();
				if (registerInfo != null) {
					statusCode = registerInfo
							.getInt("status_code");
					if (statusCode == 0) {
						prefs.put("CONFIG_REGISTERED", true);
						// Clearing the config time makes AppConfigFetcher treat the config as
						// stale on its next fetch.
						prefs.clearTime("CONFIG_LAST_UPDATE_TIME");
						String apiKey = registerInfo.has("api_key") ? registerInfo
								.getString("api_key") : "";
						// An empty or absent api_key leaves both the stored key and the client's
						// key as they were.
						if (!apiKey.isEmpty()) {
							prefs.put("CONFIG_API_KEY", apiKey);
							ApiClient.INSTANCE.setApiKey(apiKey);
						}
						AppConfigFetcher.applyConfig(prefs, registerInfo.getJSONObject("config"));
						Log.i("MOBIHELP", "Registered Sucessfully");
					} else {
						Log.e("MOBIHELP","Failed to register - " + registerInfo.getString("status"));
					}
				}
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
		return statusCode;
	}

	private static void applyAppCredentials(AppPrefs prefs,
			ConfigRequest configRequest) {
		prefs.put("CONFIG_APP_ID", configRequest.getAppId())
				.put("CONFIG_APP_SECRET",
						configRequest.getAppSecret())
				.put("CONFIG_DOMAIN", configRequest.getDomain())
				.put("CONFIG_BREADCRUMB_SIZE",
						50)
				.put("CONFIG_DEBUG_LOG_SIZE",
						400);
	}

	private ApiRequest buildRegisterUserRequest(String name, String email) {
		// Starts from the device registration request, so the user endpoint also receives all the
		// device_info parameters.
		ApiRequest request = buildRegisterRequest();
		request.setEndpoint("mobihelp/devices/register_user?format=json&pt=android&sv=1.4");
		// A null name falls back to a resource string, or to a literal when there is no context; a
		// null email is sent as an empty string.
		String defaultName = context != null ? context.getResources()
				.getString(Strings.mobihelp_default_anon_user_name)
				: "MobihelpUser";
		request.addParam("user[name]",
				name != null ? name : defaultName);
		request.addParam("user[email]",
				email != null ? email : "");
		request.addParam("user[external_id]",
				prefs.getDeviceUuid());
		return request;
	}

	private ApiRequest buildRegisterRequest() {
		ApiRequest request = new ApiRequest("mobihelp/devices/register?format=json&pt=android&sv=1.4");
		request.useDeviceAuth();
		request.addParam("device_info[device_uuid]",
				prefs.getDeviceUuid());
		request.addParam("device_info[make]",
				Build.MANUFACTURER);
		request.addParam("device_info[model]",
				Build.MODEL);
		request.addParam("device_info[platform]",
				"ANDROID");
		request.addParam("device_info[os_ver]", Build.VERSION.RELEASE);
		request.addParam("device_info[app_ver]",
				AppUtils.getAppVersion(context));
		request.addParam("device_info[gcm_id]",
				prefs.getString("CONFIG_GCM_ID"));
		return request;
	}

	
	// Public methods

	public int registerUser(String name, String email)
	{
		ApiRequest request = buildRegisterUserRequest(name, email);
		return sendRegistration(request);
	}

	public void resetAndRegister() {
		registerAttempts = 0;
		ApiRequest request = buildRegisterRequest();
		sendRegistration(request);
	}

	public boolean updateCredentials(ConfigRequest configData) {
		boolean sameCredentials = false;
		// Before registration the new credentials are simply stored and false is returned.
		if (!prefs.getBoolean("CONFIG_REGISTERED")) {
			applyAppCredentials(prefs, configData);
		} else {
			boolean appSecretChanged = !prefs.getAppSecret().equals(
					configData.getAppSecret());
			// The non-short-circuit | runs both comparisons; any difference in app id or domain
			// counts as a change.
			boolean domainChanged = !prefs.getAppId().equals(
					configData.getAppId())
					| !prefs.getDomain().equals(configData.getDomain());
			boolean credentialsChanged = appSecretChanged || domainChanged;

			// appSecretChanged is already part of credentialsChanged, so this is true only when
			// secret, app id and domain all match; a new domain alone makes it false, clears app
			// data and stores the new credentials.
			sameCredentials = !credentialsChanged && !appSecretChanged;

			if (!sameCredentials) {
				if (credentialsChanged) {
					AppUtils.clearAppData(context, prefs);
				}
				applyAppCredentials(prefs, configData);
			}
		}
		return sameCredentials;
	}

	public boolean hasApiKey() {
		String apiKey = prefs.getApiKey();
		return !apiKey.isEmpty();
	}
}
