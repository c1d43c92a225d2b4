package com.mivavan.smsplus.receiver;

import android.util.Log;

/**
 * Worker thread that runs checkMMSNewrefresh, so provider queries stay off the Handler's thread.
 */
class MmsUpdateThread extends Thread {

	private final MmsUpdateObserver observer;
	
	MmsUpdateThread(MmsUpdateObserver newsUpdate){
		this.observer = newsUpdate;
	}
	
	@Override
	public void run() {
		Log.e("mmsCheckMmsToUpdate", "check to update conv and mGroup");
		observer.service.checkMMSNewrefresh();
		super.run();
	}
}
