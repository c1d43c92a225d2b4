/*
 * Bundles a received message with its conversation and group; canReply is fixed at construction by
 * whether the conversation number is a global phone number.
 */
package com.mivavan.smsplus.model;

import android.telephony.PhoneNumberUtils;

public class MessQuick {

	public String content = "";
	public final Conv conv;
	public final Mess mess;
	public final Group g;
	public boolean isRead = false;
	public boolean canReply;

	public MessQuick(Mess messReceive, Conv conv, Group g) {
		super();
		this.mess = messReceive;
		this.conv = conv;
		this.g = g;
		canReply = PhoneNumberUtils.isGlobalPhoneNumber(conv.getNumber());
	}

}
