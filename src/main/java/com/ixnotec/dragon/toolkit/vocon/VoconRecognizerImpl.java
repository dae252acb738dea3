/*
 * Builds a recognizer over a NativeVoconImpl and, when no handler is supplied, shares one static
 * worker thread across instances. getWorkerThreadHandler counts each user, and release decrements
 * that count so the last user stops the thread.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Base implementation of a <code>VoconRecognizer</code> that will attempt to sequence actions on a
 * single thread to ensure valid interactions with the underlying Vocon engine.
 *
 * @hide
 */
final class VoconRecognizerImpl extends VoconRecognizerBase {

	private static WorkerThread _workerThread;
	private static int _workerThreadCount;

	private boolean _released;
	private final boolean _hasWorkerThread;

	public VoconRecognizerImpl(FileManager fileManager) {
		this(fileManager, null);
	}

	public VoconRecognizerImpl(FileManager fileManager, NMTHandler workerThreadHandler) {
		super(new NativeVoconImpl(fileManager), workerThreadHandler);
		Checker.checkArgForNull("fileManager", fileManager);
		// True when no handler was passed, so this instance relies on the shared static thread and
		// must decrement the count on release.
		_hasWorkerThread = (workerThreadHandler == null);
	}

	@Override
	protected NMTHandler getWorkerThreadHandler() {
		if (_workerThread == null) {
			_workerThread = Factory.createWorkerThread(VoconRecognizerImpl.class.getName());
			_workerThread.start();
		}
		_workerThreadCount++;
		return _workerThread.getHandler();
	}

	@Override
	public void release() {
		// The flag makes a second release a no-op, so the shared count is never decremented twice.
		if (!_released) {
			_released = true;
			super.release();

			// Stop the worker thread
			if (_hasWorkerThread){
				--_workerThreadCount;
				// With two recognizers the count reaches 2; the first release leaves 1 and the
				// second reaches 0 and stops the thread. Nulling the field lets the next call
				// create a fresh thread.
				if (_workerThreadCount == 0) {
					_workerThread.stop();
					_workerThread = null;
					Logger.debug(this, "VoCon worker thread stops and nulls out");
				}
			}
		}
	}
}
