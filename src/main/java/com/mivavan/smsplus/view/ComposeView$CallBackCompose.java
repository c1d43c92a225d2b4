package com.mivavan.smsplus.view;

/**
 * Single callback with no arguments or result; implementers react inside finishFuture.
 */
public interface ComposeView$CallBackCompose {
    void finishFuture();
}
