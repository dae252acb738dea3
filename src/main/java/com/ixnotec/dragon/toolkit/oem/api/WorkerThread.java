/*
 * Background thread lifecycle with start and stop, exposing an NMTHandler for work.
 */
package com.ixnotec.dragon.toolkit.oem.api;

public interface WorkerThread {
    void start();

    void stop();

    NMTHandler getHandler();
}
