/*
 * Resends every locally pending note as a new PostNoteRequest through ServiceLauncher and clears
 * each note's pending flag, but only while the device is online.
 */
package com.ralrolor.mobihelp.service.action;

import android.content.Intent;
import android.util.Log;

import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.data.TicketStore;
import com.ralrolor.mobihelp.service.NotLoggedInException;
import com.ralrolor.mobihelp.service.helper.ServiceLauncher;
import com.ralrolor.mobihelp.service.request.PostNoteRequest;

import java.util.List;

public class RefreshTicketsAction extends AbstractServiceAction {

	/**
	 * The pending flag is cleared right after the request is queued, before PostNoteAction runs.
	 * If that run finds the device offline, it sets the flag again.
	 */
	private void refreshTickets() {
		TicketStore ticketDbHelper = new TicketStore(getContext());
		List<Ticket> userTickets = ticketDbHelper.getPendingNotes();
		for (Ticket ticket : userTickets) {
			PostNoteRequest request = new PostNoteRequest();
			request.setNoteId(ticket.getNoteId());
			request.setBody(ticket.getBody());
			request.setTicketId(ticket.getTicketId());
			ServiceLauncher.sendRequest(getContext(), request);
			try {
				// A note id that does not parse as a long is logged, and the loop moves on to the
				// next note.
				ticketDbHelper.setNotePending(Long.valueOf(ticket.getNoteId()), false);
			} catch (Exception ex) {
				Log.e("MOBIHELP", "Exception occured", ex);
			}
		}
	}
	
	@Override
	public void prepare() {

	}
	
	@Override
	public void execute(Intent intent) {
		try {
			// Offline means a quiet return here, with nothing resent.
			ensureLoggedIn();
		} catch (NotLoggedInException e) {
			return;
		}
		refreshTickets();
	}

}
