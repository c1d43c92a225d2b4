/*
 * One MMS part as returned by SmsHelper.queryParts and read by Mess.
 */
package com.mivavan.smsplus.model;

public class MmsPart {
	public long id;
	public long mid;
	public String ct;
	public String data;
	public String text;
}
