/*
 * Starts the background service with a request attached, gated on whether AppPrefs reports
 * initialization.
 */
package com.ralrolor.mobihelp.service.helper;

import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.util.AppPrefs;
import com.ralrolor.mobihelp.service.MobihelpService;
import com.ralrolor.mobihelp.service.request.ConfigRequest;
import com.ralrolor.mobihelp.service.request.DeviceRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Until initialized, only device and config requests start the service; all other requests are
 * dropped.
 */
public class ServiceLauncher {
	public static void sendRequest(Context context, ServiceRequest request) {
		boolean initialized = new AppPrefs(context).isInitialized();
		if(!initialized 
				&& !((request instanceof DeviceRequest) || (request instanceof ConfigRequest))) {
			return;
		}
		// The request travels under the extra key MobihelpServiceRequest, and startService
		// delivers the intent to the service's onStartCommand.
		Intent intent = new Intent(context, MobihelpService.class);
	    intent.putExtra("MobihelpServiceRequest", request);
		context.startService(intent);
	}
}
