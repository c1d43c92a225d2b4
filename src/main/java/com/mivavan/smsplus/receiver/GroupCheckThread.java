package com.mivavan.smsplus.receiver;

import android.util.Log;

/**
 * Worker thread that runs checkMMSNewToGetThread off the observer's callback thread.
 */
class GroupCheckThread extends Thread {

	private final GroupContentObserver observer;
	
	GroupCheckThread(GroupContentObserver newsUpdate){
		this.observer = newsUpdate;
	}
	
	@Override
	public void run() {
		Log.e("mmsObserverGroup", "check mms threadId");
		observer.service.checkMMSNewToGetThread();
		super.run();
	}
}
