/*
 * Wraps a native endpointing engine that is held as a long handle. The static block loads the
 * nmsp_elvis library, the constructor creates the handle, and destroyElvis releases it. Callers
 * start endpointing with a mode, feed 16-bit sample arrays, then stop it. Every public method
 * checks the handle first and returns a failure value rather than calling native code with 0.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;

public class NativeElvisImpl {
  private static final LogFactory.Log log = LogFactory.getLog(MessageSystemOEM.class);
  // Elvis processAudio return values
  static final int SILENCE = 0;
	static final int SPEECH = 1;
	static final int SPEECH_ENDED = 2;
	static final int SPEECH_ERROR = 3;
	
	  /**
	   * Only ELVIS_OK is tested; any other native status makes endpointingMode and
	   * finishEndpointing return false.
	   */
	  private static final int ELVIS_OK          = 0;
	  private static final int ELVIS_OOM         = 1;
	  private static final int ELVIS_INVALID_LANGUAGE   = 2;
	  private static final int ELVIS_FILE_ERROR         = 3;
	  private static final int ELVIS_ARGUMENT_ERROR     = 4;
	  private static final int ELVIS_UNSUPPORTED_OPERATION  =   5;
	  private static final int ELVIS_NO_PRONUNCIATION       =   6;
	  private static final int ELVIS_VOCABULARY_FULL 	    =   7;
	  private static final int ELVIS_OTHER_ERROR	        =   8;
	  
	  // Analysis/Detection mode
	  
	  private static final int ELVIS_NOSPEECH      	        =    0;
	  private static final int ELVIS_SPEECH      	        =   1;
	  private static final int ELVIS_DONE                   =    2;
	  private static final int ELVIS_SPEECH_ERROR           =    3;
	  
	  // Elvis engine handle
	  private long _elvis;
	  /**
	   * Set only when creation succeeds, so it stays 0 otherwise.
	   */
	  private int _samplingRate;

	/**
	 * Cleared when loading fails; calling the native methods after that throws
	 * UnsatisfiedLinkError.
	 */
	static boolean LOAD_LIBRARY_SUCCESS = true;
	static {
		try {
            System.loadLibrary("nmsp_elvis");
            System.out.println("Elvis loaded successfully");
		} catch (UnsatisfiedLinkError e) {
			log.error(NativeElvisImpl.class.getName() + " Failed to load native library. + " + e.getMessage());
			LOAD_LIBRARY_SUCCESS = false;
		}
	}

	public NativeElvisImpl(int samplingRate){
      // The boolean result is dropped, so a failed creation leaves _elvis at 0, and later calls
      // treat that as no engine.
      createElvis(samplingRate);
	}
	
	private boolean createElvis(int samplingRate) {
	    _elvis = elvisCreate(samplingRate);
	    if (_elvis != 0) {
	      log.debug("Created native Elvis");
	      _samplingRate = samplingRate;
	      return true;
	    }
	    log.error("Unable to create native Elvis");
	    return false;
	  }

	  /*
	   * Destroys Elvis engine handle
	   */

	  public void destroyElvis() {
		if(_elvis == 0) {
			log.error("destroyElvis: native Elvis does not exist!");
			return;
		}
	    
        elvisDestroy(_elvis);
        // Zeroing the handle means a second destroy only logs, and other calls return failure
        // instead of using a released handle.
        _elvis = 0;
        log.debug("Destroyed native Elvis");
	  }

	  /*
	   * Starts endpointing with the given mode
	   */
	  
	  public boolean endpointingMode(int mode) {
		if (_elvis == 0) {
	      log.error("Error starting endpointing mode: native Elvis does not exist.");
	      return false;
	    }
	    
	    log.debug("Starting Endpointing Mode.");
	    return (elvisStartEndpointing(_elvis, mode) == ELVIS_OK);
	  }

	  /*
	   * This function processes the input audio
	   * 
	   * Return values: SILENCE(0): when the function detects silence, 
	   * 				SPEECH(1): when the function detects speech
	   * 				SPEECH_ERROR(3): when other error conditions occur
	   */
     public int processEndpointingAudio(short[] samples) {

    	if (_elvis == 0) {
	      log.error("processEndpointingAudio: native Elvis does not exist.");
	      return SPEECH_ERROR;
	    }

	    // A null buffer counts as silence; otherwise the whole array length is the count, so 320
	    // samples send c=320.
	    if (samples != null) {
	        return elvisProcessEndpointingAudio(_elvis, samples, samples.length);
	    }
	    
	    return SILENCE;
    }
	
     /*
	   * Stops endpointing
	   */
	  
	  public boolean finishEndpointing() {
	    // Unlike the other methods, a missing engine returns false without logging.
	    if (_elvis == 0)
	      return false;

	    return (elvisStopEndpointing(_elvis) == ELVIS_OK);
	  }

	  /*
	   * Create Elvis engine handle.
	   */

	  private native long elvisCreate(int samplingRate);

	  /*
	   * Destroy Elvis engine handle.
	   */

	  private native void elvisDestroy(long elvis_handle);

	  /*
	   * Function to start endpointing.
	   */

	  private native int elvisStartEndpointing(long elvis_handle, int mode);
	  
	  /*
	   * Endpointed audio processing.
	   */

	  private native int elvisProcessEndpointingAudio(long elvis_handle, short[] adinbuf, int c);

	  /*
	   * Function to stop endpointing
	   */
	  private native int elvisStopEndpointing(long elvis_handle);
}
