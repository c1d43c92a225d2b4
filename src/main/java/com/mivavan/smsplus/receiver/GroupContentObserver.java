package com.mivavan.smsplus.receiver;

import android.database.ContentObserver;
import android.os.Handler;

class GroupContentObserver extends ContentObserver {

	final ObService service;
	
	GroupContentObserver(ObService obService,Handler h) {
		super(h);
		this.service = obService;
	}

	@Override
	public void onChange(boolean selfChange) {
		GroupCheckThread mmsNotifyThread = new GroupCheckThread(this);
		mmsNotifyThread.start();
		super.onChange(selfChange);
	}

}
