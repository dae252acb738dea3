package com.ixnotec.nmsp.client2.sdk.oem;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

/**
 * Wrapper around the native ELVIS library used for endpointing.
 */
@SuppressWarnings("unused")
public class NativeElvisImpl {
  private static final LogFactory.Log log = LogFactory.getLog(MessageSystemOEM.class);


  /** Possible results for calls to any ELVIS methods call. */
  private static final int ELVIS_OK = 0;

  private static final int ELVIS_OOM = 1;

  private static final int ELVIS_DONE = 2;

  private static final int ELVIS_FILE_ERROR = 3;

  private static final int ELVIS_ARGUMENT_ERROR = 4;

  private static final int ELVIS_UNSUPPORTED_OPERATION = 5;

  private static final int ELVIS_NO_PRONUNCIATION = 6;

  private static final int ELVIS_VOCABULARY_FULL = 7;

  private static final int ELVIS_OTHER_ERROR = 8;

  private static final int ELVIS_INVALID_LANGUAGE = 2;

  private static final int ELVIS_NOSPEECH = 0;

  private static final int ELVIS_SPEECH = 1;

  private static final int ELVIS_SPEECH_ERROR = 3;

  /** Possible results for calls to processEndpointingAudio */
  static final int SILENCE = 0;

  static final int SPEECH = 1;

  static final int SPEECH_ENDED = 2;

  static final int SPEECH_ERROR = 3;


  /** Sampling rate of the arrays. */
  private int _samplingRate;

  /** Pointer to the underlying Elvis object */
  private long _elvis;

  /** Simple constructor. */
  public NativeElvisImpl(int samplingRate) {
    createElvis(samplingRate);
  }

  /**
   * Creates the native ELVIS object for the given sampling rate.
   */
  private boolean createElvis(int samplingRate) {
    // A zero handle means creation failed; _elvis then stays 0, so every later call takes its
    // "does not exist" branch. The constructor ignores this result.
    if ((_elvis = elvisCreate(samplingRate)) != 0) {
      log.debug("Created native Elvis");
      _samplingRate = samplingRate;
      return true;
    } else {
      log.error("Unable to create native Elvis");
      return false;
    }
  }

  public void destroyElvis() {
    if (_elvis != 0) {
      elvisDestroy(_elvis);
      // Clearing the handle makes a second destroy log an error instead of freeing the native
      // object twice.
      _elvis = 0;
      log.debug("Destroyed native Elvis");
    } else {
      log.error("destroyElvis: native Elvis does not exist!");
    }

  }

  /**
   * To start Endpointing mode.
   *
   * @param phrase value passed to the native endpointer
   * @return true is successful, false otherwise
   */
  public boolean endpointingMode(int phrase) {
    if (_elvis == 0) {
      log.error("Error starting endpointing mode: native Elvis does not exist.");
      return false;
    }
    log.debug("Starting Endpointing Mode.");
    boolean b = elvisStartEndpointing(_elvis, phrase) == ELVIS_OK;
    return b;
  }

  /**
   * Provide audio to ELVIS.
   *
   * @return the endpointing state reported by the native code
   */
  public int processEndpointingAudio(short [] data) {
    if (_elvis == 0) {
      log.error("processEndpointingAudio: native Elvis does not exist.");
      return SPEECH_ERROR;
    }
    if (data != null) {
      // The whole array is passed, and the native result is returned unmapped, so it is read
      // against SILENCE through SPEECH_ERROR.
      return elvisProcessEndpointingAudio(_elvis, data, data.length);
    } else
      return 0;
  }

  /**
   * Call to finish Elvis.
   * @return true if success
   */
  public boolean finishEndpointing() {
    // A missing native object gives false, the same as a non-OK native result.
    if (_elvis != 0) return elvisStopEndpointing(_elvis) == ELVIS_OK;
    return false;
  }

  /**
   * Wraps the native Elvis constructor and returns a pointer to the native object as a 64bit long.
   */
  private native long elvisCreate(int samplingRate);

  private native void elvisDestroy(long elvis);

  private native int elvisStartEndpointing(long elvis, int phrase);

  private native int elvisProcessEndpointingAudio(long elvis, short [] data,
      int length);

  private native int elvisStopEndpointing(long elvis);

  /** Static initializer to load shared libraries. */
  static boolean LOAD_LIBRARY_SUCCESS = true;

  static {
    // Static initializers run in textual order, so log, declared above, is already set when this
    // block logs. On failure LOAD_LIBRARY_SUCCESS becomes false and no error is thrown; any native
    // call afterwards throws UnsatisfiedLinkError.
    try {
      System.loadLibrary("dmt_elvis");
      System.out.println("Elvis loaded successfully");
    } catch (UnsatisfiedLinkError e) {
      log.error(NativeElvisImpl.class.getName()+" Failed to load native library. + "+e.getMessage());
      LOAD_LIBRARY_SUCCESS = false;
    }
  }
}
