package com.mivavan.smsplus.util;

import android.os.AsyncTask;

/**
 * The same task as com.mivavan.util.AsyncTaskCompat, run under the name that this package's
 * callers use.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends com.mivavan.util.AsyncTaskCompat<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParallely(Params... params) {
        return executeParalel(params);
    }
}
