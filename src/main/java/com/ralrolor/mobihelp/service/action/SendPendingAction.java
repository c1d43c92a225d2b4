/*
 * Runs device registration again through DeviceRegistrar.resetAndRegister, but only while the
 * device is online.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;

import com.ralrolor.mobihelp.service.NotLoggedInException;
import com.ralrolor.mobihelp.service.helper.DeviceRegistrar;

/**
 * Re-runs the device registration
 */
public class SendPendingAction extends AbstractServiceAction {

	@Override
	public void prepare() {
	}
	
	@Override
	public void execute(Intent intent) throws NotLoggedInException {
		// Offline throws NotLoggedInException to the caller before the registrar is created.
		ensureLoggedIn();
		DeviceRegistrar registrar = new DeviceRegistrar(getContext(), getSession());
		registrar.resetAndRegister();
	}

}
