package com.mivavan.util;

import android.os.AsyncTask;

/**
 * An AsyncTask whose executeParalel runs it on the shared thread pool, so several tasks can work
 * at the same time instead of queueing on the serial executor that execute uses.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParalel(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
