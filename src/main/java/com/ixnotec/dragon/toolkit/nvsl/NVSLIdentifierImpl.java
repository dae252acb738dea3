/*
 * Runs NVSL identifier work on a worker thread shared by every instance built without a handler of
 * its own. The thread is created and started on the first handler request, and each request raises
 * a shared static count. Releasing such an instance lowers the count, and the thread is stopped
 * and dropped when it reaches zero.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

final class NVSLIdentifierImpl extends NVSLIdentifierBase {
    public NVSLIdentifierImpl( FileManager fileManager )
    {
        this(fileManager, null);
    }
    
    public NVSLIdentifierImpl( FileManager fileManager, NMTHandler handler )
    {
        super(fileManager, handler);
        Checker.checkArgForNull("fileManager", fileManager);

        // Only instances built without a handler take part in the shared thread count in release.
        _hasWorkerThread = (handler == null);
    }
    
    @Override
    protected NMTHandler getWorkerThreadHandler()
    {
        if (_workerThread == null)
        {
            _workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.nvsl.NVSLIdentifierImpl");
            _workerThread.start();
        }
        
        _workerThreadCount++;
        return _workerThread.getHandler();
    }
    
    @Override
    public void release()
    {
        if (!_released)
        {
            // The flag is set before the base release, so a repeated release call does nothing and
            // lowers the count at most once per instance.
            _released = true;
            super.release();
            if (_hasWorkerThread) {
                _workerThreadCount--;
                if (_workerThreadCount == 0) {
                    _workerThread.stop();
                    _workerThread = null;
                }
            }
        }
    }
    
    private static WorkerThread _workerThread;
    private static int _workerThreadCount = 0;
    private final boolean _hasWorkerThread;
    private boolean _released;
}
