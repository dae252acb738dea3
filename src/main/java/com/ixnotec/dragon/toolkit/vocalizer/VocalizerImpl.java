/*
 * Concrete vocalizer that picks the Expressive native backend for VOCALIZER_EXPRESSIVE and the
 * Automotive backend for any other engine. When no worker handler is supplied, it creates and
 * starts its own worker thread and stops that thread in release().
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/*package*/ final class VocalizerImpl extends VocalizerBase {
    
    /**
     * Has no field initializer, so the value stored by getWorkerThreadHandler during the
     * superclass constructor is kept; an explicit initializer would run afterwards and reset it.
     */
    private WorkerThread _workerThread;
    
    public VocalizerImpl(Engine engine, FileManager fileManager) {
        this(engine, fileManager, null);
    }
    
    public VocalizerImpl(Engine engine, FileManager fileManager, NMTHandler workerThreadHandler) {
    	super(engine == Engine.VOCALIZER_EXPRESSIVE ? 
                new NativeVocalizerExpressiveImpl(fileManager) :
                new NativeVocalizerAutomotiveImpl(fileManager), workerThreadHandler);

        Checker.checkArgForNull("fileManager", fileManager);
    }
    
    @Override
    public void release() {
        super.release();
        
        // Null when the caller supplied a handler; in that case the caller's thread is left
        // running.
        if (_workerThread != null) {
        	_workerThread.stop();
        	_workerThread = null;
        }
    }
    
    @Override
    protected NMTHandler getWorkerThreadHandler() {
    	// Called by the base constructor; the thread is started before its handler is returned, so
    	// posted native work can run.
    	_workerThread = Factory.createWorkerThread("com.ixnotec.dragon.toolkit.vocalizer.VocalizerImpl");
    	_workerThread.start();
    	return _workerThread.getHandler();
    }

}
