package com.mivavan.smsplus.receiver;

import android.util.Log;

/**
 * Worker thread that runs checkMMSNewTORemove off the observer's callback thread, passing the
 * stored retry id.
 */
class MmsNotifyThread extends Thread {

	private final MmsContentObserver observer;
	
	MmsNotifyThread(MmsContentObserver newsUpdate){
		this.observer = newsUpdate;
	}
	
	@Override
	public void run() {
		Log.e("mmsNotify", "please check mms new add and remove it");
		observer.service.checkMMSNewTORemove(observer.service.idMmsRetryTemp);
		super.run();
	}
}
