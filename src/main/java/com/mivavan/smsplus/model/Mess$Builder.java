package com.mivavan.smsplus.model;

import android.text.TextUtils;

/**
 * build returns the same instance every time, so setters called after build still change it.
 */
public class Mess$Builder {
	private Mess mess = new Mess();

	public Mess$Builder() {
		super();
	}

	public Mess build() {
		return mess;
	}

	// attributes
	public Mess$Builder setDate(long date) {
		mess.setDate(date);
		return this;
	}

	public Mess$Builder setNumber(String n) {
		mess.number = n;
		return this;
	}

	public Mess$Builder setBody(String mBody) {
		mess.body = mBody;
		return this;
	}

	public Mess$Builder setThreadId(long mThreadId) {
		mess.threadId = mThreadId;
		return this;
	}

	public Mess$Builder setType(int mType) {
		mess.type = mType;
		return this;
	}

	public Mess$Builder setState(int mType) {
		mess.state = mType;
		return this;
	}

	public Mess$Builder setId(long id) {
		mess.id = id;
		return this;
	}

	public Mess$Builder setGroupId(long groupId) {
		mess.groupdId = groupId;
		return this;
	}

	public Mess$Builder setIdOnDevice(long id) {
		mess.idMessOnDevice = id;
		return this;
	}

	public Mess$Builder setRead(int read) {
		mess.read = read;
		return this;
	}

	public Mess$Builder setMMS(boolean isMMS) {
		mess.isMms = isMMS;
		return this;
	}

	/**
	 * The attachment setters turn isMms on for a real value but never turn it off. A later
	 * setMMS(false) still clears it, so call order matters.
	 */
	public Mess$Builder setAttachmentID(long id) {
		mess.attachmentId = id;
		if (id >= 0) {
			mess.isMms = true;
		}
		return this;
	}

	public Mess$Builder setAttachmentCt(String contentType) {
		mess.attachmentCt = contentType;
		if (!TextUtils.isEmpty(contentType)) {
			mess.isMms = true;
		}
		return this;
	}

	public Mess$Builder setAttachmentData(String data) {
		mess.attachmentData = data;
		if (!TextUtils.isEmpty(data)) {
			mess.isMms = true;
		}
		return this;
	}

}
