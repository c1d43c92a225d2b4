/*
 * Base for the service actions: a static table maps each request class name to the action class
 * that handles it, and create builds that action by reflection and gives it the context, intent
 * and session. Subclasses read their request back from the stored intent with getRequest, show
 * notifications through the notifyUser overloads, send local broadcasts, and call ensureLoggedIn
 * to stop when the device is offline. Some subclasses open their stores in prepare, so prepare
 * must run before execute.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralrolor.mobihelp.util.AppPrefs;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.util.Notifier;
import com.ralrolor.mobihelp.service.NotLoggedInException;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.ConfigRequest;
import com.ralrolor.mobihelp.service.request.DeviceRequest;
import com.ralrolor.mobihelp.service.request.ExtraRequest;
import com.ralrolor.mobihelp.service.request.PostNoteRequest;
import com.ralrolor.mobihelp.service.request.ReceiveTicketsRequest;
import com.ralrolor.mobihelp.service.request.RefreshTicketsRequest;
import com.ralrolor.mobihelp.service.request.SaveSettingRequest;
import com.ralrolor.mobihelp.service.request.SendPendingRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;
import com.ralrolor.mobihelp.service.request.UpdateSolutionsRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractServiceAction implements ServiceAction {
	
	/**
	 * Keyed by the request's exact class name, so a subclass of a listed request finds no entry.
	 * Each value must be an AbstractServiceAction subclass with a public no-argument constructor.
	 */
	private static Map actionMap = new HashMap();
	private Context context = null;
	private Intent intent = null;
	private AppPrefs session = null;
	
	static {
		actionMap.put(SyncRequest.class.getName(), TicketUploadTask.class);
		actionMap.put(RefreshTicketsRequest.class.getName(), TicketSyncTask.class);
		actionMap.put(ConfigRequest.class.getName(), UserInfoAction.class);
		actionMap.put(SendPendingRequest.class.getName(), SendPendingAction.class);
		actionMap.put(DeviceRequest.class.getName(), RegisterUserAction.class);
		actionMap.put(PostNoteRequest.class.getName(), PostNoteAction.class);
		actionMap.put(UpdateSolutionsRequest.class.getName(), UpdateSolutionsAction.class);
		actionMap.put(ExtraRequest.class.getName(), RefreshTicketsAction.class);
		actionMap.put(SaveSettingRequest.class.getName(), SaveSettingAction.class);
		actionMap.put(CloseTicketRequest.class.getName(), CloseTicketAction.class);
		actionMap.put(ClearDataRequest.class.getName(), ClearDataAction.class);
		actionMap.put(ReceiveTicketsRequest.class.getName(), ReceiveTicketsAction.class);
	}
	
	/**
	 * Returns null when the request class has no entry or the action cannot be instantiated, so
	 * callers must check for null. prepare is not called here.
	 */
	public static ServiceAction create(Context context, Intent intent, ServiceRequest request, AppPrefs session) {
		String name = request.getClass().getName();
		AbstractServiceAction action = null;
		if (actionMap.containsKey(name)) {
			Class actionClass = (Class) actionMap.get(name);
			try {
				// newInstance needs an accessible no-argument constructor. Otherwise the exception
				// is logged and null is returned.
				action = (AbstractServiceAction)actionClass.newInstance();
				action.setContext(context);
				action.setIntent(intent);
				action.setSession(session);
			} catch (InstantiationException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			} catch (IllegalAccessException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
		return action;
	}
	
	protected void setContext(Context context) {
		this.context = context;
	}
	
	public void setSession(AppPrefs session) {
		this.session = session;
	}
	
	protected void notifyUser(String title, String message) {
		// An id of -1 is what the two-argument form passes on to Notifier.showNotification.
		notifyUser(title, message, -1);
	}
	
	protected void notifyUser(String title, String message, int id) {
		Notifier.showNotification(getContext(), title, message, id);
	}
	
	protected void notifyUser(String title, String message, JSONObject data) {
		Notifier.notifyWithData(getContext(), title, message, data);
	}

	/**
	 * Reads the "MobihelpServiceRequest" extra from the intent given to create, not from the
	 * intent passed to execute. Returns null if the extra is absent or reading it throws.
	 */
	protected ServiceRequest getRequest() {
		ServiceRequest req = null;
		try {
			req = getIntent().getParcelableExtra("MobihelpServiceRequest");
		} catch (Exception ex) {
			Log.d("MOBIHELP", "Invalid Request Received", ex);
		}
		return req;
	}
	
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	/**
	 * Shows a notification through notifyUser with null data, titled with the given action string.
	 * No Intent is broadcast here.
	 */
	protected void broadcastResult(String intentName, String message) {
		notifyUser(intentName, message, null);
	}
	
	protected Context getContext() {
		return context;
	}
	
	public Intent getIntent() {
		return intent;
	}
	
	public AppPrefs getSession() {
		return session;
	}
	
	protected LocalBroadcastManager getBroadcastManager() {
		// Uses the application context, so the manager does not depend on the lifetime of the
		// stored context.
		return LocalBroadcastManager.getInstance(getContext().getApplicationContext());
	}
	
	/**
	 * Only checks that the device is online. Callers either return quietly on the exception or let
	 * it reach their own caller.
	 */
	protected void ensureLoggedIn() throws NotLoggedInException {
		if (!AppUtils.isOnline(getContext(), false)) {
			throw new NotLoggedInException();
		}
	}
	
}
