package com.mivavan.smsplus.receiver;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Observer on the Mms content URI. Each change starts a new MmsUpdateThread, with no debouncing.
 */
class MmsUpdateObserver extends ContentObserver {

	final ObService service;
	
	MmsUpdateObserver(ObService obService,Handler h) {
		super(h);
		this.service = obService;
	}

	@Override
	public void onChange(boolean selfChange) {
		MmsUpdateThread mmsNotifyThread = new MmsUpdateThread(this);
		mmsNotifyThread.start();
		super.onChange(selfChange);
	}

}
