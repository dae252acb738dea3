/*
 * Wraps one native speaker and language processing instance, held as a long handle, over a library
 * loaded once when the class initializes. createNVSL destroys any earlier instance, then hands the
 * file manager, config and an anonymous callback listener to native code. That listener forwards
 * native callbacks to whichever audio and result listeners the most recent start call stored. Each
 * start method checks for a nonzero handle, stores its listeners, calls its native counterpart and
 * maps any non-OK status to false. So createNVSL must succeed before any start call, and each
 * start call replaces the listeners of the previous task.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.List;

class NativeNVSLImpl implements NativeNVSL {

    /**
     * Starts true and is cleared only when the static block below cannot load the library, so
     * callers can check it before relying on the native methods.
     */
    static boolean LOAD_LIBRARY_SUCCESS = true;
    static {
        try {
            // Runs once, at class initialization; the JVM maps the bare name to the platform's
            // library file name and searches the library path.
            System.loadLibrary("dmt_nvsl");
        } catch (UnsatisfiedLinkError error) {
            // The error is logged and swallowed so the class itself still loads; any native method
            // called afterwards throws UnsatisfiedLinkError.
            Logger.error(NativeNVSLImpl.class, "Failed to load native library.",
                    error);
            LOAD_LIBRARY_SUCCESS = false;
        }
    }

    /**
     * @exclude Nested class for various task types to be used when initializing
     *          NVSL.
     */
    public class TaskType {
        /**
         * Integer codes handed unchanged to native code, for example as the taskType argument of
         * startAudioCheck.
         */
        public static final int SPK_ID_TASK = 0;
        public static final int SPK_ENR_TASK = 1;
        public static final int SPK_ID_CALIBRATION_TASK = 2;
        public static final int SPK_SEGME_TASK = 3;
        public static final int MULTI_SPK_ID_TASK = 4;
        public static final int LANGUAGE_ID_TASK = 5;
        public static final int LANGUAGE_ID_PREPROCESSING_TASK = 6;
    }

    /**
     * @exclude Nested class for NVSL status code.
     */
    public class Status {
        /**
         * Codes returned by the native create and start calls; the Java side only tells OK apart
         * from the rest, and only createNVSL logs the actual code.
         */
        public static final int OK = 0;
        public static final int ARGUMENT_ERROR = 1;
        public static final int MEMORY_ERROR = 2;
        public static final int FILE_ERROR = 3;
        public static final int CALLFLOW_ERROR = 4;
        public static final int SYSTEMCALL_ERROR = 5;
        public static final int HANDLE_ERROR = 6;
        public static final int INTERNAL_ERROR = 7;
        public static final int AUDIO_ERROR = 8;
        public static final int CONF_ERROR = 9;
        public static final int NOISEADD_ERROR = 10;
        public static final int OTHER_ERROR = 11;
    };

    /**
     * @exclude Nested interface for listener methods that NVSL uses to pull for
     *          audio during enrolling and identifying.
     */
    public interface InputDeviceListener {
        /**
         * Invoked when NVSL starts pulling for audio.
         */
        public void onStartAudio(String deviceName);

        /**
         * Invoked when NVSL stops pulling for audio.
         */
        public void onStopAudio(String deviceName);

        /**
         * Invoked when NVSL gets more processed audio.
         * 
         * @param audioInfo
         *            A new set of audio information in the format of
         *            {@link AudioInfoJni}.
         */
        public void onProcessedAudio(AudioInfoJni audioInfo);

        /**
         * Invoked when NVSL pulls for audio data; fills the given buffer and
         * returns the number of samples written.
         */
        public int onGetAudio(short[] data);

        /**
         * Invoked when NVSL reports the result of enrollment or
         * identification.
         * 
         * @param resultJni
         *            Enrollment or identification result in the format of
         *            {@link ResultJni}.
         */
        public void onIdentificationResult(ResultJni resultJni);

        /**
         * Invoked when a NVSL process is canceled.
         */
        public void onCanceled();
    }

    /**
     * The file manager is kept and passed to native code again on every createNVSL call.
     */
    public NativeNVSLImpl(FileManager fileManager) {
        _fileManager = fileManager;
    }

    public boolean createNVSL(NVSLConfig nvslConf) {
        boolean success = true;

        // Releases any earlier native instance so recreating does not leave it allocated; on the
        // first call the handle is still 0, so this only logs a warning.
        destroyNVSL();

        if (nvslConf != null) {

            // One-element array used as an out-parameter: native code writes the new handle into
            // handles[0].
            long[] handles = new long[1];
            int status = Status.OK;
            // The anonymous listener reads _audioListener and _resultListener when each callback
            // fires, not when it is created, so later start calls redirect callbacks without
            // recreating the instance.
            status = nvslCreate(handles, _fileManager, nvslConf,
                    new InputDeviceListener() {

                        @Override
                        public void onStartAudio(String deviceName) {
                            Logger.debug(this, "In onStartAudio().");

                            if (_audioListener != null) {
                                _audioListener.onStartAudioPull(deviceName);
                            }
                        }

                        @Override
                        public void onStopAudio(String deviceName) {
                            Logger.debug(this, "In onStopAudio().");

                            if (_audioListener != null) {
                                _audioListener.onStopAudioPull(deviceName);
                            }
                        }

                        @Override
                        public void onProcessedAudio(AudioInfoJni audioInfo) {
                            Logger.debug(this, "In onProcessedAudio().");

                            if (_audioListener != null) {
                                _audioListener.onSignalUpdate(audioInfo);
                            }
                        }

                        @Override
                        public int onGetAudio(short[] bytes) {
                            // Requests a chunk sized to the native buffer and copies it in,
                            // returning the number of shorts copied. For example, a 320-short
                            // buffer given a 160-short chunk returns 160 and leaves the tail
                            // untouched. It returns 0 when there is no listener or no chunk. A
                            // chunk longer than the buffer makes arraycopy throw
                            // IndexOutOfBoundsException.
                            if (_audioListener != null) {
                                AudioChunk audioChunk = _audioListener
                                        .onGetAudioChunk(bytes.length);
                                if (audioChunk != null) {
                                    int byteRead = audioChunk.audioShorts.length;
                                    System.arraycopy(audioChunk.audioShorts, 0,
                                            bytes, 0, byteRead);
                                    return byteRead;
                                }
                            }
                            return 0;
                        }

                        @Override
                        public void onIdentificationResult(ResultJni resultJni) {
                            Logger.debug(this,
                                    "In onIdentificationResult().");

                            if (_resultListener != null) {
                                _resultListener.onIdentificationResult(resultJni);
                            }
                        }

                        @Override
                        public void onCanceled() {
                            Logger.debug(this, "In onCanceled().");

                            // Cancellation is routed to the audio listener, not the result
                            // listener.
                            if (_audioListener != null) {
                                _audioListener.onCanceled();
                            }
                        }
                    });
            // Success needs both an OK status and a nonzero handle; otherwise nvslInstance stays 0
            // from the destroy above, and every start method refuses to run.
            if (status == Status.OK && handles[0] != 0) {
                Logger.debug(this, "Created native NVSL");
                nvslInstance = handles[0];
            } else {
                Logger.error(this,
                        "Unable to create native NVSL (error status = " + status
                                + ").");
                success = false;
            }
        } else {
            // A null config returns false without calling native code, but any previous instance
            // has already been destroyed above.
            success = false;
        }

        return success;
    }

    /**
     * Zeroing the handle right after nvslDestroy makes repeated calls harmless, because a freed
     * handle is never passed to native code again.
     */
    public void destroyNVSL() {
        if (nvslInstance != 0) {
            nvslDestroy(nvslInstance);
            nvslInstance = 0;
            Logger.debug(this, "Destroyed native NVSL");
        } else {
            Logger.warn(this, "Error destroy NVSL: native NVSL does not exist!");
        }
    }

    public boolean startEnrolling(String tag, List<String> audioFiles,
            int numEnrollUtt, NVSLAudioListener listener) {
        boolean success = true;

        if (nvslInstance != 0) {
            // audioFiles must be non-null; an empty list still reaches the native call.
            String[] files = audioFiles.toArray(new String[audioFiles.size()]);
            Logger.debug(this,
                    "To enroll voiceprint based on the following audio files:");
            int index = 1;
            for (String file : files) {
                Logger.debug(this, "audio file [" + index++ + "]: " + file);
            }

            // Listeners are stored before the native call so callbacks made during it find them;
            // the null result listener turns result callbacks into no-ops during enrollment.
            _audioListener = listener;
            _resultListener = null;
            int status = nvslStartEnrolling(nvslInstance, tag, files,
                    numEnrollUtt);
            if (status != Status.OK) {
                success = false;
            }
        } else {
            Logger.error(this,
                    "Error starting nvsl enrollment: native NVSL does not exist.");
            success = false;
        }

        return success;
    }

    public boolean startAdapting(String tag, String audioFile,
            int numAdaptUtt, NVSLAudioListener listener) {
        boolean success = true;

        if (nvslInstance != 0) {
            // Same flow as enrollment, but with one audio file instead of a list.
            _audioListener = listener;
            _resultListener = null;
            int status = nvslStartAdapting(nvslInstance, tag, audioFile,
                    numAdaptUtt);
            if (status != Status.OK) {
                success = false;
            }
        } else {
            Logger.error(this,
                    "Error starting nvsl enrollment: native NVSL does not exist.");
            success = false;
        }

        return success;
    }

    public boolean startIdentifying(List<String> tags, int maxCands,
            int uttIdMode, boolean doAdapt, int numUtt, NVSLAudioListener listener,
            NVSLResultListener resultListener) {
        boolean success = true;

        if (nvslInstance != 0) {
            // An empty tag list is rejected before any listener is replaced, so the previous
            // listeners stay in place.
            if (!tags.isEmpty()) {
                String[] tagList = tags.toArray(new String[tags.size()]);
                Logger.debug(this,
                        "Starting identification with following voiceprint tags:");
                int index = 1;
                for (String tag : tagList) {
                    Logger.debug(this, "Voiceprint [" + index++ + "]: " + tag);
                }

                _audioListener = listener;
                _resultListener = resultListener;
                // The native declaration receives uttIdMode in the parameter named smsNumUtt and
                // numUtt in the one named numRetry; the argument order must follow that
                // declaration.
                int status = nvslStartIdentifying(nvslInstance, tagList, maxCands, uttIdMode,
                        doAdapt, numUtt);
                if (status != Status.OK) {
                    success = false;
                }
            } else {
                Logger.warn(this, "To start identification against no voiceprint");
                success = false;
            }
        } else {
            Logger.error(this,
                    "Error starting nvsl enrollment: native NVSL does not exist.");
            success = false;
        }

        return success;
    }
    
    public boolean startDetectingLanguage(
            int numUtt, NVSLAudioListener listener,
            NVSLResultListener resultListener) {
        boolean success = true;

        if (nvslInstance != 0) {
            _audioListener = listener;
            // Both listeners are set, so the language result arrives through
            // onIdentificationResult on resultListener.
            _resultListener = resultListener;
            int status = nvslStartDetectingLanuage(nvslInstance, numUtt);
            if (status != Status.OK) {
                success = false;
            }
        } else {
            Logger.error(this, "Error starting nvsl language detection: native NVSL does not exist.");
            success = false;
        }

        return success;
    }

    @Override
    public void enableVoconVerboseLogging(boolean enable) {
        // Does not use nvslInstance, so it works before createNVSL as long as the library loaded.
        nvslEnableVerboseLogging(enable);
    }

    public void cancel() {
        // Ignored when no instance exists, so calling it before createNVSL or after destroyNVSL
        // does nothing.
        if (nvslInstance != 0) {
            nvslCancel(nvslInstance);
        }
    }

    public boolean startCheckConsistency(List<String> audioFiles,
            int numCheckUtt, NVSLAudioListener listener) {
        boolean success = true;

        if (nvslInstance != 0) {
            _audioListener = listener;
            _resultListener = null;
            // With exactly one file, only a warning is logged: no native check runs, yet the
            // method returns true with the listeners already replaced. An empty list goes on to
            // the native call.
            if (audioFiles.size() == 1) {
                Logger.warn(this, "To check consistency based on only one file");
            } else {
                String[] files = audioFiles
                        .toArray(new String[audioFiles.size()]);
                Logger.debug(this,
                        "Starting consistency check with following audio files:");
                // Indices here start at 0, whereas the enrollment and identification logs start at
                // 1.
                int index = 0;
                for (String file : files) {
                    Logger.debug(this, "audio file [" + index++ + "]: " + file);
                }

                int status = nvslStartCheckConsistency(nvslInstance, files,
                        numCheckUtt);
                if (status != Status.OK) {
                    success = false;
                }
            }
        } else {
            Logger.error(this,
                    "Error starting nvsl consistency check: native NVSL does not exist.");
            success = false;
        }

        return success;
    }

    public boolean startAudioCheck(int numUtt, int taskType, String audioFile,
            NVSLAudioListener listener) {
        boolean success = true;

        if (nvslInstance != 0) {
            _audioListener = listener;
            _resultListener = null;
            // Passes null for the file tag and noise file and 0 for the start and end times;
            // taskType comes before numUtt in the native argument order.
            int status = nvslStartAudioCheck(nvslInstance, taskType, numUtt, audioFile, null, 0, 0, null);
            if (status != Status.OK) {
                success = false;
            }
        } else {
            Logger.error(this,
                    "Error starting nvsl audio check: native NVSL does not exist.");
            success = false;
        }

        return success;
    }

    public boolean startAudioCheck(int numUtt, int taskType, String audioFile,
            String filetag, int startTime, int endTime, String noiseFile,
            NVSLAudioListener listener) {
        boolean success = true;

        if (nvslInstance != 0) {
            _audioListener = listener;
            _resultListener = null;
            // Same as the shorter overload, but forwards the file tag, time range and noise file
            // unchanged.
            int status = nvslStartAudioCheck(nvslInstance, taskType, numUtt, audioFile, filetag, startTime,
                    endTime, noiseFile);
            if (status != Status.OK) {
                success = false;
            }
        } else {
            Logger.error(this,
                    "Error starting nvsl audio check: native NVSL does not exist.");
            success = false;
        }

        return success;
    }

    /**
     * Native code writes the new handle into nvslHandle[0] and returns a Status code; the listener
     * passed here is the one behind all the callbacks above.
     */
    private native int nvslCreate(long[] nvslHandle, FileManager aliasFm,
            NVSLConfig nvslConf, InputDeviceListener listener);

    private native void nvslDestroy(long nvslHandle);

    private native int nvslStartEnrolling(long nvslHandle, String tag,
            String[] enrollUttName, int smsNumUtt);

    private native int nvslStartAdapting(long nvslHandle, String tag,
            String adaptUttName, int smsNumUtt);

    private native int nvslStartIdentifying(long nvslHandle, String[] tagList,
            int maxCandidates, int smsNumUtt, boolean withAdapt, int numRetry);

    private native int nvslStartDetectingLanuage(long nvslHandle, int smsNumUtt);
    
    private native void nvslEnableVerboseLogging(boolean enable);

    private native void nvslCancel(long nvslHandle);

    private native int nvslStartCheckConsistency(long nvslHandle,
            String[] audioList, int smsNumUtt);

    private native int nvslStartAudioCheck(long nvslHandle, int taskType,
            int nc_smsNumUtt, String audioFile, String filetag, int start,
            int end, String noiseFile);

    // Surrogate instance of NVSL object that is managed by the native library.
    private long nvslInstance = 0;

    /**
     * Set once in the constructor and reused by every createNVSL call.
     */
    private FileManager _fileManager;

    /**
     * Replaced by each start method and read on every callback; it is never cleared, so the last
     * listener keeps receiving callbacks until the next start call.
     */
    private NVSLAudioListener _audioListener;

    /**
     * Null during enrollment, adaptation, consistency and audio checks, so any identification
     * result delivered then is dropped.
     */
    private NVSLResultListener _resultListener;
}
