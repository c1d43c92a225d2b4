/*
 * Uncaught-exception handler that keeps a helper reference but does nothing with the exception.
 */
package com.mivavan.smsplus.util;

class DummyExceptionHandler implements Thread.UncaughtExceptionHandler {
    final FabricHelper helper;
    DummyExceptionHandler(FabricHelper helper) {
        this.helper = helper;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

    }
}
