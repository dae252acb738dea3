/*
 * Both post forms go to one single-thread executor, so tasks never overlap and run in posting
 * order. A TaskRunnable's result travels from the worker to _callerHandler, which is created
 * together with this object.
 */
package com.ixnotec.dragon.toolkit.oem.api.internal;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks one at a time on a background thread; a TaskRunnable's onPostRun gets its result
 * back on the thread that created this handler.
 */
public class AsyncTaskHandler {
    public interface TaskRunnable<T> {
        T run();

        void onPostRun(T result);
    }

    private final ExecutorService _worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncTaskHandler");
            // Daemon, so an idle worker does not keep the process's JVM alive.
            t.setDaemon(true);
            return t;
        }
    });
    private final NMTHandler _callerHandler = new HandlerOem();

    public void post(Runnable r) {
        _worker.execute(r);
    }

    public <T> void post(final TaskRunnable<T> task) {
        _worker.execute(new Runnable() {
            @Override
            public void run() {
                // If run throws, the exception ends this Runnable before anything is posted, so
                // onPostRun is not called for that task.
                final T result = task.run();
                _callerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostRun(result);
                    }
                });
            }
        });
    }
}
