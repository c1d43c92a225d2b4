/*
 * Posts a note to a remote ticket, or when the device is offline marks the stored note as pending.
 * RefreshTicketsAction later resends pending notes as new requests. On a successful post, the
 * server's note id and creation time are combined with the request's body and ids and stored as a
 * non-pending local note.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.data.TicketStore;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.AppUtils;
import com.ralrolor.mobihelp.service.request.PostNoteRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a note to a ticket
 */
public class PostNoteAction extends AbstractServiceAction {
	
	/**
	 * Assigned in execute or handleNoteResponse rather than in prepare, so prepare has nothing to
	 * set up.
	 */
	TicketStore db;
	
	@Override
	public void prepare() { }
	
	/**
	 * Stores the posted note locally when the server accepted it
	 */
	private void handleNoteResponse(PostNoteRequest request, ApiResponse response) {
		// processStatus is called before isSuccess or hasError are read.
		response.processStatus();
		if (response.isSuccess()) {
			if (!response.hasError()) {
				try {
					// The failed-request flag is cleared as soon as the server answers
					// successfully without error, even if the body is not a JSON object.
					getSession().setRequestFailed(false);
					if(response.isJsonObject()){
						JSONObject itemObj = response.getJsonObject();
						// A blank note id skips the local insert. A missing "success" key throws
						// JSONException, which is caught and logged.
						if((itemObj.getBoolean("success")) && !(request.getNoteId().trim().isEmpty())){
							JSONObject articleObj = itemObj.getJSONObject("item").getJSONObject("note");
							db = new TicketStore(getContext());
							Ticket ticket = new Ticket();
							ticket.setNoteId(request.getNoteId());
							ticket.setRemoteId(articleObj.getString("id"));
							ticket.setBody(request.getBody());
							ticket.setTicketId(request.getTicketId());
							ticket.setCreatedAt(AppUtils.parseDate(articleObj.getString("created_at")));
							// Stored as incoming, public, read and not pending, to match the
							// parameters sent in execute.
							ticket.setIncoming(true);
							ticket.setPrivate(false);
							ticket.setUnread(false);
							ticket.setSource(articleObj.getString("source"));
							ticket.setPending(false);
							db.insertNote(ticket);
						}
					}	
				} catch (JSONException e) {
					Log.e("MOBIHELP", "Exception occured", e);
				} 
			}
		}
	}

	@Override
	public void execute(Intent intent) {
		PostNoteRequest request = (PostNoteRequest) getRequest();
		if (!AppUtils.isOnline(getContext(), false)) {
			// The note id must parse as a long. Parsing "17" marks note 17 pending for a later
			// resend.
			long lastOpenedId = Long.valueOf(request.getNoteId());
			db = new TicketStore(getContext()); 
			db.setNotePending(lastOpenedId, true);
		} else {
		StringBuilder url = new StringBuilder();
		// For ticket "42" the URL is
		// "support/mobihelp/tickets/42/notes?format=json&pt=android&sv=1.4".
		url.append("support/mobihelp/tickets/").append(request.getTicketId())
				.append("/notes?format=json&pt=android&sv=1.4");
		ApiRequest note = new ApiRequest(url.toString());
		note.addParam("helpdesk_note[private]",
				"false");
		note.addParam("helpdesk_note[note_body_attributes][body]", request.getBody());
		note.addParam("helpdesk_note[incoming]",
				"true");
		note.addParam("helpdesk_note[source]", "10");
		// An attachment is added only when the path is non-null and non-empty. Resent pending
		// notes carry no path.
		if (!(request.getAttachmentPath() == null) && !(request.getAttachmentPath().isEmpty())) {
			note.addFile("helpdesk_note[attachments][resource]", new File(
					request.getAttachmentPath()));
		}
		note.usePost();
		ApiResponse response = ApiClient.INSTANCE.executePost(note);
		handleNoteResponse(request, response);
		}
	}
}
