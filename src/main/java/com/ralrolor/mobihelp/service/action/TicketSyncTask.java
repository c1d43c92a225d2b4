/*
 * Pulls the device's tickets from the helpdesk API and merges them into the local TicketStore.
 * prepare must run before execute, since it creates the store that the sync methods share. execute
 * does no fetch when no API key is stored, when the last sync is too recent or when the device is
 * offline. Otherwise it fetches one ticket or the whole list and hands each ticket JSON to
 * syncTicket. syncTicket inserts or updates the ticket, adds its notes, refreshes the counts and
 * notifies content observers.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.data.TicketStore;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.service.request.RefreshTicketsRequest;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketSyncTask extends AbstractServiceAction {

	private TicketStore ticketStore;

	@Override
	public void prepare() {
		ticketStore = new TicketStore(getContext());
	}

	@Override
	public void execute(Intent action) {
		RefreshTicketsRequest updateRequest = (RefreshTicketsRequest) getRequest();
		String ticketId = updateRequest.getTicketId();
		try {
			// An early return here still sends the broadcast in the finally block but skips
			// broadcastResult below.
			boolean registered = !getSession().getApiKey().isEmpty();
			if (!registered) {
				return;
			}
			if (isSyncDue(updateRequest) && AppUtils.isOnline(getContext(), false)) {
				StringBuilder url = new StringBuilder();
				url.append("support/mobihelp/");
				// A null ticket id requests the full list; otherwise the path becomes tickets/
				// followed by that id.
				String param = ticketId != null ? "/" + ticketId : "";
				url.append("tickets" + param);
				url.append("?format=json&pt=android&sv=1.4");
				url.append("&device_uuid=");
				url.append(getSession().getDeviceUuid());
				
				ApiRequest request = new ApiRequest(url.toString());
				request.useUserAuth();
				ApiResponse response = ApiClient.INSTANCE.get(request);
				response.process();

				if (response.isSuccess() && !response.isInvalid()) {
					getSession().setRequestInFlight(false);
					if (response.isArray()) {
						syncTickets(response.getArray());
					} else {
						syncTicket(response.getJson(), ticketStore.getTicketIds());
					}
				}
				// The stored time is cleared after every attempt, failed ones included, so the
				// next isSyncDue call finds it null and treats the sync as due.
				clearLastUpdated();
			}
		} finally {
			getBroadcastManager().sendBroadcast(
					new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction"));
		}
		broadcastResult("com.ralrolor.mobihelp.actions.TicketListUpdatedAction",
				"Updated Sucessfully");
	}

	/// Private Methods ///

	private void syncTickets(JSONArray tickets) {
		// Local ids are read once, so each element is matched against the store as it stood before
		// this loop; a malformed element is logged and skipped without stopping the rest.
		Set<String> localIds = ticketStore.getTicketIds();
		for (int i = 0; i < tickets.length(); i++) {
			try {
				syncTicket(tickets.getJSONObject(i), localIds);
			} catch (JSONException e) {
				Log.e("MOBIHELP", "Exception occured", e);
			}
		}
	}

	private void syncTicket(JSONObject param, Set<String> localIds) {
		try {
			JSONObject helpDeskTicket = (JSONObject) param.get("helpdesk_ticket");
			String displayId = helpDeskTicket.getString("display_id");

			// An existing ticket notifies observers only when update reports a change; a new
			// ticket always notifies the tickets URI.
			if (localIds.contains(displayId)) {
				boolean updated = ticketStore.update(helpDeskTicket);
				if (updated) {
					getContext().getContentResolver().notifyChange(
							TicketStore.TICKETS_URI, null);
					getContext().getContentResolver().notifyChange(
							TicketStore.NOTES_URI, null);
				}
			} else {
				ticketStore.insert(helpDeskTicket);
				getContext().getContentResolver().notifyChange(
						TicketStore.TICKETS_URI, null);
			}
			// Notes are inserted for both new and existing tickets, and the notes URI is notified
			// only when at least one note was added.
			JSONArray notes = helpDeskTicket.getJSONArray("notes");
			int insert = ticketStore.insertNotes(notes, displayId);
			AppUtils.updateTicketCounts(ticketStore, getSession());
			if (insert > 0) {
				getContext().getContentResolver().notifyChange(
						TicketStore.NOTES_URI, null);
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
	}

	private boolean isSyncDue(RefreshTicketsRequest updateRequest) {
		boolean due;
		Time lastUpdated = getSession().getTime(
				"TICKET_LAST_UPDATED_TIME");
		// A max age below 1 becomes 0, so any elapsed time counts as due; with 60000 and a sync
		// 30000 ms ago, 30000 > 60000 is false and nothing is fetched.
		long maxAge = updateRequest.getMaxAgeMillis() < 1 ? 0 : updateRequest
				.getMaxAgeMillis();

		if (lastUpdated == null) {
			due = true;
		} else {
			Time now = new Time();
			now.setToNow();
			due = (now.toMillis(true) - lastUpdated.toMillis(true) > maxAge);
		}
		return due;
	}

	private void clearLastUpdated() {
		getSession().clearTime("TICKET_LAST_UPDATED_TIME");
	}
}
