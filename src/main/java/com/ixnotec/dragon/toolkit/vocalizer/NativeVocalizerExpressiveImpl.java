package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.TtsMarker;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a native Vocalizer Expressive wrapper.
 */
class NativeVocalizerExpressiveImpl implements NativeVocalizer {

	/**
	 * Receives synthesized audio and marker handles from the native layer.
	 */
	public interface OutputDeviceListener {

		/**
		 * Notify.
		 * 
		 * @param samples
		 *            the samples
		 * @param markers
		 *            the markers
		 * @param end
		 *            the end
		 */
		public void notify(short[] samples, long[] markers, boolean end);
	}

	/**
	 * Status values returned by the native layer.
	 */
	public class Status {

		public static final int FILE_ERROR = 3;

		public static final int INVALID_MODEL = 2;

		public static final int OK = 0;

		public static final int OOM = 1;

		public static final int OTHER_ERROR = 4;
	}

	/**
	 * Information that can be read from a marker handle.
	 */
	public class MarkerInfo {

		public static final int PARAM = 8;

		public static final int PHONEME = 6;

		public static final int DEST_LEN = 5;

		public static final int DEST_POS = 4;

		public static final int MRK_ID = 7;

		public static final int MRK_INFO = 0;

		public static final int MRK_TYPE = 1;

		public static final int SRC_POS = 2;

		public static final int SRC_TEXT_LEN = 3;
	}

	static boolean LOAD_LIBRARY_SUCCESS = true;

	static {
		try {
			// A missing library is caught so class loading still succeeds; callers check
			// LOAD_LIBRARY_SUCCESS, since any native method called afterwards throws
			// UnsatisfiedLinkError.
			System.loadLibrary("dmt_vex"); //$NON-NLS-1$
		} catch (UnsatisfiedLinkError e) {
			Logger.debug(NativeVocalizerExpressiveImpl.class, "Failed to load native VEX library."); //$NON-NLS-1$
			LOAD_LIBRARY_SUCCESS = false;
		}
	}

	private AudioType _audioType;

	private final FileManager _fileManager;

	private NativeVocalizer.SpeakListener _listener;

	private ArrayList<TtsMarker> _markers;

	private short[] _outputBuffer;

	private int _outputBufferFilledLen;

	private int _outputBufferTargetLen;

	private final HashMap<String, Long> _resources;

	private String _text;

	private long _vocalizer;

	NativeVocalizerExpressiveImpl(FileManager fileMgr) {
		_fileManager = fileMgr;
		_resources = new HashMap<String, Long>();
	}

	/**
	 * Notify.
	 * 
	 * @param samples
	 *            the samples (if null, this may be a 'flush').
	 * @param markers
	 *            handles to TTS marker structures (if null, this may be an 'end').
	 * @param end
	 *            false if additional data is following, true if this is the end.
	 */
	private void notify(short[] samples, long[] markers, boolean end) {
		int samplesIdx = 0;
		boolean doFlush = false;

		// Append the incoming audio buffer to the internal buffer.
		if (samples != null) {
			// The loop stops at the first sample that does not fit, and samplesIdx records where
			// the remainder begins. With a 100-sample buffer holding 90 and 30 incoming, 10 are
			// stored and samplesIdx is 10.
			for (int i = 0; i < samples.length && !doFlush; ++i) {
				if (_outputBufferFilledLen < _outputBuffer.length) {
					_outputBuffer[_outputBufferFilledLen++] = samples[i];
				} else {
					// Target length reached: the rest is stored after the flush.
					doFlush = true;
					samplesIdx = i;
				}
			}
		}

		// Append incoming markers (if any)
		if (null != markers) {
			for (int i = 0; i < markers.length; ++i) {
				TtsMarker m = new TtsMarker(_text, vocalizerGetMarkerValue(markers[i], MarkerInfo.SRC_POS),
						vocalizerGetMarkerValue(markers[i], MarkerInfo.SRC_TEXT_LEN));

				// Markers of zero length and markers equal to one already queued for this chunk
				// are dropped.
				if (m.len > 0 && !_markers.contains(m)) {
					_markers.add(m);
				}
			}
		}

		// Flush the internal buffer if full or if this is the end.
		if (doFlush || end) {
			// The chunk is built before the buffer and marker list are reset, so it carries
			// exactly the audio and markers gathered since the last flush.
			AudioChunk chunk = getAudioChunk(_audioType, _outputBuffer, _outputBufferFilledLen, filter(_markers));
			_outputBufferFilledLen = 0;
			_markers.clear();

			// If additional samples were sent, store them in the buffer.
			if (samples != null) {
				while (samplesIdx < samples.length) {
					// The leftover samples start the next chunk and are not sent with this one.
					_outputBuffer[_outputBufferFilledLen++] = samples[samplesIdx++];
				}
			}

			if (_listener != null) {
				// The listener sees end=true only on the last chunk flushed by the final call.
				_listener.onNewChunk(chunk, end && !doFlush);
			}

			// On the final call, the leftover samples form the last chunk.
			if (doFlush && end) {
				notify(null, null, true);
			}
		}
	}

	/**
	 * Returns an AudioChunk with argument data.
	 * 
	 * @param audioType
	 *            the audio type.
	 * @param data
	 *            the data to place in the AudioChunk.
	 * @param len
	 *            the length of data to use.
	 * @param markers
	 *            the TTS markers contained in the data.
	 * 
	 * @return the AudioChunk.
	 */
	private static AudioChunk getAudioChunk(AudioType audioType, short[] data, int len, List<TtsMarker> markers) {
		Logger.verbose(NativeVocalizerAutomotiveImpl.class, "getAudioChunk() length = " + len); //$NON-NLS-1$

		// The filled part is copied because _outputBuffer is reused for the next chunk.
		short[] dataCopy = new short[len];
		System.arraycopy(data, 0, dataCopy, 0, len);
		return new AudioChunk(audioType, dataCopy, markers.toArray(new TtsMarker[0]));
	}

	/*
	 * Filters marker info so that no marker overlaps the following marker.
	 */
	private static List<TtsMarker> filter(List<TtsMarker> markers) {
		TtsMarker m2 = null;
		List<TtsMarker> markersFiltered = new ArrayList<TtsMarker>();

		for (int i = 0; i < markers.size(); ++i) {
			TtsMarker m1 = markers.get(i);

			if (i < markers.size() - 1) {
				m2 = markers.get(i + 1);
			} else {
				m2 = null;
			}

			// A marker is kept only if it ends strictly before the next one starts. For (start 0,
			// len 5) then (start 5, len 3), 0+5 < 5 fails and the first is dropped. The last
			// marker is always kept, and an empty list gives an empty result.
			if (m2 == null || m1.start + m1.len < m2.start) {
				markersFiltered.add(m1);
			}
		}

		return markersFiltered;
	}

	@Override
	public void cancel() {
		if (_vocalizer != 0) {
			vocalizerCancel(_vocalizer);
		}
	}

	@Override
	public void destroy() {
		if (_vocalizer != 0) {
			// Resources are released while the vocalizer handle is still valid, because each
			// release call needs it.
			for (Map.Entry<String, Long> resource : _resources.entrySet()) {
				vocalizerReleaseResource(_vocalizer, resource.getValue());
			}

			_resources.clear();

			vocalizerDestroy(_vocalizer);
			// Resetting the handle makes destroy, cancel and speak no-ops until a new init
			// succeeds.
			_vocalizer = 0;
		}
	}

	@Override
	public void enableVocalizerVerboseLogging(boolean verboseEnabled) {
		vocalizerEnableVerboseLogging(verboseEnabled);
	}

	/**
	 * Returns the AudioType of the native vocalizer.
	 * 
	 * @param model
	 *            vocalizer model to init
	 * @param voice
	 *            vocalizer voice to init
	 * @param rate
	 *            resampling rate used by the instance
	 * @param gender
	 *            vocalizer gender to init
	 * 
	 * @return the audio type or null on failure.
	 */
	@Override
	public AudioType init(String model, String voice, int rate, int gender) {
		// Any previous instance and its resources are freed first, so calling init again does not
		// keep the old handle. _audioType is cleared so every failure path returns null.
		destroy();
		_audioType = null;

		Logger.info(this, "DEBUG_ADR: init: " + model + " - " + voice + " - " + rate + " - " + gender); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// Map the model (language) and gender to a voice name (gender 0: none, 1: male).
		String voiceName = null;
		// Gender 0 skips the lookup. 1 selects "male" and any other non-zero value selects
		// "female".
		if ((model != null) && (gender != 0)) {
			List<VocalizerModelJni> models = new ArrayList<VocalizerModelJni>();

			if (getVocalizerModels(_fileManager, models) == Status.OK) {
				for (VocalizerModelJni currentModel : models) {
					if (currentModel.language.equalsIgnoreCase(model)
							&& (currentModel.gender.equalsIgnoreCase(gender == 1 ? "male"  //$NON-NLS-1$
									: "female"))) { //$NON-NLS-1$
						voiceName = currentModel.voice;
						break;
					}
				}
			}
		}

		// Nothing is created when both model and voice are empty (or null).
		if (!(((model == null) || (model.length() <= 0)) && ((voice == null) || (voice.length() <= 0)))) {

			long[] handle = new long[1];
			// A voice found through model and gender takes precedence over the voice argument.
			int status = vocalizerCreate(handle, _fileManager, model, voiceName != null ? voiceName : voice, rate,
					new OutputDeviceListener() {
						@Override
						public void notify(short[] samples, long[] markers, boolean end) {
							NativeVocalizerExpressiveImpl.this.notify(samples, markers, end);
						}
					});

			if ((status == Status.OK) && (handle[0] != 0)) {
				_vocalizer = handle[0];

				int freq = vocalizerGetAudioFrequency(_vocalizer);

				// The native value is the rate in whole kHz, so 11 maps to 11025 Hz and 22 to
				// 22050 Hz.
				switch (freq) {
				case 8:
					_audioType = new AudioType(AudioType.Encoding.PCM_16, 8000);
					break;
				case 11:
					_audioType = new AudioType(AudioType.Encoding.PCM_16, 11025);
					break;
				case 16:
					_audioType = new AudioType(AudioType.Encoding.PCM_16, 16000);
					break;
				case 22:
					_audioType = new AudioType(AudioType.Encoding.PCM_16, 22050);
					break;
				default:
					Logger.error(this, "Unable to create native Vocalizer (invalid model frequency)."); //$NON-NLS-1$
					// An unsupported rate frees the new handle, so _vocalizer stays 0 and init
					// returns null.
					vocalizerDestroy(_vocalizer);
					_vocalizer = 0;
				}
			} else {
				Logger.error(this, "Unable to create native Vocalizer (error status = " + status + ")."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return _audioType;
	}

	/**
	 * Synthesize text to audio.
	 * 
	 * @param text
	 *            the text to synthesize.
	 * @param enforceTextAsDisplay
	 *            force the loadable expressive model to read the text as it is
	 *            written (see ExpressiveModelSpeech)
	 * @param rate
	 *            The speed/rate to use.
	 * @param pitch
	 *            The pitch to use.
	 * @param volume
	 *            The volume to use.
	 * @param chunckSizeMillis
	 *            the chunck size.
	 * @param listener
	 *            the speak listener used to report the synthesized audio.
	 * 
	 * @return true on success, false on failure.
	 */
	@Override
	public boolean speak(String text, boolean enforceTextAsDisplay, int rate, int pitch, int volume,
			int chunckSizeMillis, SpeakListener listener) {
		// _vocalizer is non-zero only after init has set _audioType, so getSampleCount is not
		// called on null here.
		if (_vocalizer != 0) {
			// All buffer and marker state is set before vocalizerSpeak, because the native layer
			// calls notify, which reads these fields.
			_text = text;
			_listener = listener;
			_outputBufferFilledLen = 0;
			_outputBufferTargetLen = _audioType.getSampleCount(chunckSizeMillis);
			_outputBuffer = new short[_outputBufferTargetLen];
			_markers = new ArrayList<TtsMarker>();

			Logger.debug(this, "Output buffer target length = " + _outputBufferTargetLen); //$NON-NLS-1$

			return vocalizerSpeak(_vocalizer, text, enforceTextAsDisplay, rate, pitch, volume, chunckSizeMillis) == Status.OK;
		}

		return false;
	}

	@Override
	public boolean loadResource(String name, String sgmFile) {
		boolean res = false;

		// Resource names are unique. A second load under the same name is refused with a warning
		// and returns false, as does a load with no vocalizer.
		if (!_resources.containsKey(name)) {
			if (_vocalizer != 0) {
				long[] pResource = new long[1];

				int status = vocalizerLoadResource(_vocalizer, name, sgmFile, pResource);

				if (status == Status.OK && pResource[0] != 0) {
					_resources.put(name, pResource[0]);
					res = true;
				} else {
					Logger.warn(this, "Unable to load resource (error status = " + status + ")."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			Logger.warn(this, "This resource is already loaded."); //$NON-NLS-1$
		}

		return res;
	}

	@Override
	public void releaseResource(String name) {
		if (_vocalizer != 0) {
			// Removing the entry first means a second release of the same name only logs a warning
			// instead of releasing the native handle twice.
			Long resource = _resources.remove(name);

			if (resource != null) {
				vocalizerReleaseResource(_vocalizer, resource);
			} else {
				Logger.warn(this, "The vocalizer resource was never loaded or has already been released: " + name); //$NON-NLS-1$
			}
		}
	}

	@Override
	public boolean listAvailableModels(List<VocalizerModelJni> models) {
		return (getVocalizerModels(_fileManager, models) == Status.OK);
	}

	/**
	 * Cancel any pending Vocalizer actions.
	 */
	public native void vocalizerCancel(long v);

	/**
	 * Create the Vocalizer.
	 * 
	 * @param handle
	 *            the handle
	 * @param fileMgr
	 *            the file mgr
	 * @param model
	 *            the model
	 * @param voice
	 *            the voice
	 * @param freq
	 *            the freq
	 * @param listener
	 *            the listener
	 * @return the status
	 */
	public native int vocalizerCreate(long[] handle, FileManager fileMgr, String model, String voice, int freq,
			OutputDeviceListener listener);

	/**
	 * Destroy the Vocalizer.
	 * 
	 * @param v
	 *            the Vocalizer to destroy.
	 */
	public native void vocalizerDestroy(long v);

	/**
	 * Enable/disable verbose logging.
	 */
	public native void vocalizerEnableVerboseLogging(boolean enable);

	/**
	 * Call to the native World to retrieve the audio frequency of the Vocalizer.
	 * 
	 * @param v
	 * @return AudioFrequency (int)
	 */
	public native int vocalizerGetAudioFrequency(long v);

	/**
	 * Use to extract information from the <code>marker</code> handles contained in a
	 * {@link OutputDeviceListener#notify(short[], long[], boolean)} call. Available information is
	 * given by {@link MarkerInfo}.
	 * 
	 * @param marker
	 *            the marker handle.
	 * @param info
	 *            the information to read.
	 */
	public native int vocalizerGetMarkerValue(long marker, int info);

	/**
	 * Use a loadable expressive resource.
	 * 
	 * @param v
	 *            the Vocalizer.
	 * @param resourceName
	 *            the resource name.
	 * @param sgmFile
	 *            the .sgm file of the resource name.
	 * @param handle
	 *            handle to native resource.
	 * 
	 * @return Status value (int).
	 */
	public native int vocalizerLoadResource(long v, String resourceName, String sgmFile, long[] handle);

	/**
	 * Release a loaded Expressive resource previously loaded using vocalizerLoadResource().
	 * 
	 * @param v
	 *            the Vocalizer.
	 * @param resource
	 */
	public native void vocalizerReleaseResource(long v, long resource);

	/**
	 * Synthesize text to audio.
	 * 
	 * @param v
	 *            the Vocalizer.
	 * @param text
	 *            the text to synthesize.
	 * @param enforceTextAsDisplay
	 *            force the loadable expressive model to read the text as it is written (see
	 *            ExpressiveModelSpeech)
	 * @param rate
	 *            The speed/rate to use.
	 * @param pitch
	 *            The pitch to use.
	 * @param volume
	 *            The volume to use.
	 * @param maxBufferedData
	 *            The chunk size to use
	 * @return Status value (int).
	 */
	public native int vocalizerSpeak(long v, String text, boolean enforceTextAsDisplay, int rate, int pitch,
			int volume, int maxBufferedData);

	/**
	 * Returns a list of available models and voices.
	 * 
	 * @param models
	 *            list used to return the list of available models/voices.
	 * 
	 * @return Status value (int).
	 */
	public native int getVocalizerModels(FileManager fileMgr, List<VocalizerModelJni> models);
}
