/*
 * Asks the server to close a remote ticket, and when it answers success, marks the ticket closed
 * in the local store and notifies observers of the ticket and note URIs. A ticket-list-updated
 * broadcast is sent in every case, and a notification is shown only after a successful close.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.data.TicketStore;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Closes a Ticket
 */
public class CloseTicketAction extends AbstractServiceAction {
	
	/**
	 * Created in prepare, so prepare must run before execute.
	 */
	private TicketStore db;
	
	@Override
	public void prepare() {
		db = new TicketStore(getContext());
	}
	
	@Override
	public void execute(Intent intent) {
		CloseTicketRequest request = (CloseTicketRequest) getRequest();
		String remote_ticket_id = request.getTicketId();
		boolean closed = false;
		try {
			// A null ticket id or an offline device skips the request entirely, but the finally
			// block still broadcasts.
			if ( remote_ticket_id != null) {
				if(AppUtils.isOnline(getContext(), false)){
					StringBuilder url = new StringBuilder();
					// For ticket id "42" this gives
					// "support/mobihelp/tickets/42/close?format=json&pt=android&sv=1.4".
					url.append("support/mobihelp/tickets").append("/"+remote_ticket_id).append("/close?format=json&pt=android&sv=1.4");
					ApiRequest apiRequest = new ApiRequest(url.toString());
					apiRequest.usePost();
					ApiResponse response = ApiClient.INSTANCE.executePost(apiRequest);
					if(response.isSuccess())
						if(!response.hasError())
						{
							JSONObject itemObj = response.getJsonObject();
							// getBoolean throws JSONException when "success" is missing, which the
							// catch below handles, leaving closed false.
							if(itemObj.getBoolean("success") == true){
								db.closeTicket(remote_ticket_id);
								closed = true;
								// Both URIs are notified so that cursors over tickets and notes
								// reload the closed state.
								getContext().getContentResolver().notifyChange(TicketStore.TICKETS_URI, null); 
								getContext().getContentResolver().notifyChange(TicketStore.NOTES_URI, null);
								Log.i("MOBIHELP", "Hurray ! Closed Ticket!!!!");
							}
							else {
								Log.i("MOBIHELP", "Failed to close Ticket :(");
							}	
						}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Sent even when nothing was closed or a JSONException was caught, so listeners always
			// get a chance to refresh.
			getBroadcastManager().sendBroadcast(new Intent("com.ralrolor.mobihelp.actions.TicketListUpdatedAction"));
		}
		// Runs only when no unchecked exception escaped the try, and shows a notification only
		// when the ticket was closed.
		if (closed) {
			broadcastResult("com.ralrolor.mobihelp.actions.TicketListUpdatedAction" ,"Updated Sucessfully");
		}
	}
	
}
