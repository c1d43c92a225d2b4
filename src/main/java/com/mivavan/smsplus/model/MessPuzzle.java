/*
 * Holds a message body together with an id and a group id.
 */
package com.mivavan.smsplus.model;

public class MessPuzzle {

	public long id = -1;
	public long idGroup = -1;

	public String body;

}
