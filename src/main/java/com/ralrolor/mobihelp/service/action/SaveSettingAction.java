/*
 * Saves the request's setting into the ticket store, then syncs the store's settings into the
 * session through AppUtils.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;

import com.ralrolor.mobihelp.data.TicketStore;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.service.request.SaveSettingRequest;

/**
 * Stores a setting from the request in the ticket database
 */
public class SaveSettingAction extends AbstractServiceAction {
	
	@Override
	public void prepare() { 
	}

	@Override
	public void execute(Intent intent) {
		SaveSettingRequest request = (SaveSettingRequest) getRequest();
		TicketStore db = new TicketStore(getContext());
		// The save comes first, so the sync that follows sees the new value.
		db.saveSetting(request.getSetting());
		AppUtils.syncSettings(db, getSession());
	}

}
