/*
 * Fetches the app configuration through AppConfigFetcher with the current session, once the device
 * is online.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;

import com.ralrolor.mobihelp.service.NotLoggedInException;
import com.ralrolor.mobihelp.service.helper.AppConfigFetcher;

public class RegisterUserAction extends AbstractServiceAction {

	@Override
	public void prepare() {
	}
	
	@Override
	public void execute(Intent intent) throws NotLoggedInException {
		// When offline, NotLoggedInException is passed up to the caller and nothing is fetched.
		ensureLoggedIn();
		AppConfigFetcher appConfigFetcher = new AppConfigFetcher(getContext(), getSession());
		appConfigFetcher.fetch();

	}

}
