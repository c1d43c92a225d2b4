/*
 * Waits two seconds on its own thread, then has the owning upload task build an auto-reply ticket
 * and inserts it into the store.
 */
package com.ralrolor.mobihelp.service.action;

import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.data.TicketStore;

class DelayedReply implements Runnable {
	final TicketStore callback;
	/**
	 * Holds the ticket display id rather than reply text; run passes it to buildAutoReply as the
	 * ticket id.
	 */
	final String replyText;
	final TicketUploadTask owner;

	DelayedReply(TicketUploadTask owner, String replyText, TicketStore map) {
		this.owner = owner;
		this.replyText = replyText;
		this.callback = map;
	}

	@Override public void run() {
		try {
			Thread.sleep(2000);
		} catch(InterruptedException ignored) {
			ignored.printStackTrace();
		}
		Ticket replyTicket = owner.buildAutoReply(replyText);
		callback.insert(replyTicket);
	}
}
