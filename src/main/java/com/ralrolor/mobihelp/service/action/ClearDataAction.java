/*
 * Clears one kind of stored data chosen by the request's type code: user data through AppUtils, or
 * breadcrumbs or custom data through the DebugLogStore singleton.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.util.DebugLogStore;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;

/**
 * Clears user data, breadcrumbs or custom data
 */
public class ClearDataAction extends AbstractServiceAction {
	
	@Override
	public void prepare() {	}

	@Override
	public void execute(Intent intent) {
		ClearDataRequest request = (ClearDataRequest) getRequest();
		// 200: user data, 201: breadcrumbs, 202: custom data
		int type = request.getType();
		// Any type other than 200, 201 or 202 falls through and clears nothing.
		if(type == 200) {
			AppUtils.clearUserData(getContext(), getSession());
			Log.d("MOBIHELP", "Cleared User Data");
		}
		else if(type == 201) {
			DebugLogStore.getInstance(getContext()).clearBreadcrumbs();
			Log.d("MOBIHELP", "Cleared Breadcrumbs");
		}
		else if(type == 202) {
			// Clearing custom data takes the session as well, unlike clearing breadcrumbs.
			DebugLogStore.getInstance(getContext()).clearCustomData(getSession());
			Log.d("MOBIHELP", "Cleared CustomData");
		}
	}

}
