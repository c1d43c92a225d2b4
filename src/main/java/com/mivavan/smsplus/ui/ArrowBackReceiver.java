/*
 * Broadcast receiver that, for any received intent, logs its tag and asks the owning activity to
 * recount notifications and redraw the toolbar back arrow.
 */
package com.mivavan.smsplus.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivavan.smsplus.util.Logging;

class ArrowBackReceiver extends BroadcastReceiver {
    final BaseActivity base;

    ArrowBackReceiver(BaseActivity baseActivity) {
        base = baseActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logging.e("UPDATE_ACTION_BAR_CONV");
        base.updateArrowBack();
    }
}
