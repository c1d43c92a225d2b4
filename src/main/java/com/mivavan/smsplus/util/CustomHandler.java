package com.mivavan.smsplus.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given looper, used to run icon work on a background HandlerThread.
 */
public class CustomHandler extends Handler {

    public CustomHandler(Looper looper) {
        super(looper);
    }
}
