/*
 * Applies a new configuration: it marks the service uninitialized, sets the domain, key and secret
 * on the shared ApiClient, and updates device credentials, queueing a SendPendingRequest when the
 * update returns false. It then copies user properties into the session, marks the service
 * initialized, queues a solutions update if enabled, and schedules a refresh.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.AppPrefs;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.helper.DeviceRegistrar;
import com.ralrolor.mobihelp.service.helper.ServiceLauncher;
import com.ralrolor.mobihelp.service.request.ConfigRequest;
import com.ralrolor.mobihelp.service.request.SendPendingRequest;
import com.ralrolor.mobihelp.service.request.UpdateSolutionsRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoAction extends AbstractServiceAction {
	
	/**
	 * Every value is stored as its String.valueOf text, so 3 becomes "3". A key whose get throws
	 * is logged and skipped.
	 */
	private void setProperties(JSONObject userProperties) {
		AppPrefs session = getSession();
		Iterator<String>iter = userProperties.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			try {
				session.setUserProperty(key, String.valueOf(userProperties.get(key)));
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}				
		}
	}

	@Override
	public void prepare() {

	}
	
	@Override
	public void execute(Intent intent) {
		// The flag stays false until the credentials and user info below are applied.
		MobihelpService.setInitialized(false);
		ConfigRequest request = (ConfigRequest) getRequest();
		// The ApiClient singleton gets its settings before DeviceRegistrar runs, so its requests
		// use the new domain and keys.
		ApiClient.INSTANCE.setDomain(request.getDomain());
		ApiClient.INSTANCE.setAppKey(request.getAppKey());
		ApiClient.INSTANCE.setAppSecret(request.getAppSecret());
		DeviceRegistrar registrar = new DeviceRegistrar(getContext(), getSession());
		// A false result queues a SendPendingRequest, which the action table maps to
		// SendPendingAction's reset and re-registration.
		if (!registrar.updateCredentials(request)) {
			ServiceLauncher.sendRequest(getContext(), new SendPendingRequest());
		}
		setProperties(request.getUserProperties());
		AppUtils.updateUserInfo(getSession());
		MobihelpService.setInitialized(true);
		if (getSession().isSolutionsEnabled()) {
			ServiceLauncher.sendRequest(getContext(), new UpdateSolutionsRequest());
		}
		// 5 * 60 * 1000 = 300000 ms, a five-minute refresh interval.
		AppUtils.scheduleRefresh(getContext(), 5 * 60 * 1000L);
	}
}
