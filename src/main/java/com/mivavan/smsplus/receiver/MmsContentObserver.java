package com.mivavan.smsplus.receiver;

import android.database.ContentObserver;
import android.os.Handler;

class MmsContentObserver extends ContentObserver {

	final ObService service;
	
	MmsContentObserver(ObService obService,Handler h) {
		super(h);
		this.service = obService;
	}

	@Override
	public void onChange(boolean selfChange) {
		MmsNotifyThread mmsNotifyThread = new MmsNotifyThread(this);
		mmsNotifyThread.start();
		super.onChange(selfChange);
	}

}
