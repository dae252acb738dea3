/*
 * Wraps an Android Handler as the toolkit's NMTHandler. post always queues, while postToLooper
 * runs the task at once when already on the handler's thread.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/** NMTHandler over an Android Handler bound to the creating thread's looper (or the main looper). */
public class HandlerOem implements NMTHandler {
    private final Handler _handler;

    public HandlerOem() {
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public HandlerOem(Looper looper) {
        _handler = new Handler(looper);
    }

    @Override
    public void post(Runnable r) {
        _handler.post(r);
    }

    @Override
    public void postToLooper(Runnable r) {
        // Running inline keeps order only with the caller, not with tasks already queued on this
        // handler.
        if (Looper.myLooper() == _handler.getLooper()) {
            r.run();
        } else {
            _handler.post(r);
        }
    }
}
