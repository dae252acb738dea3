/*
 * Prepares microphone audio for recognition by running it through a native speech signal
 * enhancement instance. Either initialize overload reads an optional tuning file into bytes,
 * creates and configures the native instance, and can cache a configuration blob for
 * getVoconConfiguration; release frees the instance. The process and processPic methods split a
 * chunk into a mic half and a reference half and return an enhanced AudioChunk, or null on native
 * failure. For 22 kHz input, audio is queued across calls in the two stored lists so that only
 * whole multiples of 220 samples reach the native layer.
 */
package com.ixnotec.dragon.toolkit.sse;

import android.content.Context;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.MultiChannelAudioChunk;
import com.ixnotec.dragon.toolkit.audio.pipes.SseInitParam;
import com.ixnotec.dragon.toolkit.audio.pipes.SseTuningType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import junit.framework.Assert;

/**
 * Provides functionalities to pre-process audio input via Speech Signal
 * Enhancement.
 */
public class Sse
{
	private final NativeSse _nativeSse;

	/**
	 * Leftover mic and reference samples from 22 kHz calls, kept in arrival order;
	 * _storedAudioLength is the sample total of the mic list, and both lists always hold equal
	 * amounts.
	 */
	private final LinkedList<short[]> _storedMicAudio;
	private final LinkedList<short[]> _storedRefAudio;
	private int _storedAudioLength;

	/**
	 * Flags passed to the native instance by the deprecated initialize; they keep their values
	 * between calls.
	 */
	private boolean _useEchoCancel = false;
	private boolean _useNoiseSuppression = false;
	private boolean _useBeamForming = false;
	private byte[] _voconConfiguration = null;

	private static final int FRAME_SHIFT_22K = 220;

	public Sse(Context context)
	{
		_nativeSse = new NativeSseImpl(context);
		_storedMicAudio = new LinkedList<short[]>();
		_storedRefAudio = new LinkedList<short[]>();
		_storedAudioLength = 0;
	}

	/**
	 * This is deprecated. Use the initialize(AudioType, SseInitParam,
	 * FileManager, String) method
	 * 
	 */
	@Deprecated
	public void setUseEchoCancel(boolean val)
	{
		_useEchoCancel = val;
	}

	/**
	 * This is deprecated. Use the initialize(AudioType, SseInitParam,
	 * FileManager, String) method
	 * 
	 */
	@Deprecated
	public void setUseNoiseSuppression(boolean val)
	{
		_useNoiseSuppression = val;
	}

	/**
	 * This is deprecated. Use the initialize(AudioType, SseInitParam,
	 * FileManager, String) method.
	 * 
	 */
	@Deprecated
	public void setUseBeamForming(boolean val)
	{
		_useBeamForming = val;
	}

	/**
	 * This is deprecated. Use the initialize(AudioType, SseInitParam,
	 * FileManager, String) method
	 * 
	 */
	@Deprecated
	public boolean initialize(AudioType fmt, FileManager fileMgr, String filename, SseTuningType tuningType,
							  boolean getVoconConfig)
	{
		byte[] data = null;
		// A missing manager or name, a file that cannot be opened, or a size of 0 or less leaves
		// data null, and initialization still goes ahead without tuning data.
		if (fileMgr != null && filename != null)
		{
			FileInputStream stream = fileMgr.openFileForReading(filename);
			if (stream != null)
			{
				int len = fileMgr.getSize(filename);
				if (len > 0)
				{
					data = new byte[len];
					try
					{
						// A single read must fill the buffer; a short read is turned into an
						// IOException so data is reset to null rather than passed half-filled.
						int read = stream.read(data);
						stream.close();
						if (read != len)
						{
							throw new IOException(".bsd file not read fully!");
						}
					}
					catch (IOException e)
					{
						Logger.error(this, ".bsd file:" + filename + " could not be read. e:" + e);
						data = null;
					}
				}
			}

		}
		boolean success = true;
		// Each case only sets flags to true, except NONE, which clears all three, so flags set
		// earlier stay on. For example, setUseBeamForming(true) followed by ECHO_CANCEL runs echo
		// cancel together with beam forming. Unlisted tuning types fall to echo cancel plus noise
		// suppression.
		switch (tuningType)
		{
			case NONE:
				_useBeamForming = false;
				_useEchoCancel = false;
				_useNoiseSuppression = false;
				break;
			case BEAM_FORMING:
				_useBeamForming = true;
				break;
			case ECHO_AND_BEAM:
				_useEchoCancel = true;
				_useBeamForming = true;
				break;
			case ECHO_AND_NOISE:
				_useEchoCancel = true;
				_useNoiseSuppression = true;
				break;
			case ECHO_CANCEL:
				_useEchoCancel = true;
				break;
			case ECHO_NOISE_BEAM:
				_useEchoCancel = true;
				_useBeamForming = true;
				_useNoiseSuppression = true;
				break;
			case NOISE_AND_BEAM:
				_useBeamForming = true;
				_useNoiseSuppression = true;
				break;
			case NOISE_SUPPRESS:
				_useNoiseSuppression = true;
				break;
			default:
				_useEchoCancel = true;
				_useNoiseSuppression = true;
				break;
		}
		// This form always configures one microphone and no PIC; createSse is evaluated first, so
		// initialize only runs on a freshly created handle.
		if (!_nativeSse.createSse() || !_nativeSse.initialize(fmt.frequency, 1, _useEchoCancel, _useNoiseSuppression,
															  _useBeamForming, false, data))
			success = false;
		// The configuration is fetched only after success, so a failed call keeps whatever an
		// earlier call stored.
		if (success && getVoconConfig)
			_voconConfiguration = _nativeSse.getVoconConfiguration();
		return success;
	}

	/**
	 * Initialize the SSE object.
	 * 
	 * @param audioType
	 *            The input audio format (input audio should be 16 bit signed
	 *            PCM)
	 * @param sseParam
	 *            The SSE tuning parameter
	 * @param fileMgr
	 *            The input file manager when required
	 * @param filename
	 *            The input filename when required
	 * @return Whether initialization succeeded
	 */
	public boolean initialize(AudioType audioType, SseInitParam sseParam, FileManager fileMgr, String filename)
	{
		Checker.checkArgForNull("initParam", sseParam);

		byte[] data = null;
		if (fileMgr != null && filename != null)
		{
			FileInputStream stream = fileMgr.openFileForReading(filename);
			if (stream != null)
			{
				int len = fileMgr.getSize(filename);
				if (len > 0)
				{
					data = new byte[len];
					try
					{
						int read = stream.read(data);
						stream.close();
						if (read != len)
						{
							throw new IOException(".bsd file not read fully!");
						}
					}
					catch (IOException e)
					{
						Logger.error(this, ".bsd file:" + filename + " could not be read. e:" + e);
						data = null;
					}
				}
			}

		}

		boolean result = true;

		// Unlike the deprecated form, every option, including the mic count and PIC, comes from
		// sseParam, and the member flags are left untouched.
		if (!_nativeSse.createSse() || !_nativeSse
				.initialize(audioType.frequency, sseParam.getMicNum(), sseParam.isEchoCancelOn(),
								sseParam.isNrOn(), sseParam.isBeamFormingOn(), sseParam.isPicOn(), data))
		{
			result = false;
		}

		if (result && sseParam.isForVoconASR())
		{
			_voconConfiguration = _nativeSse.getVoconConfiguration();
		}

		return result;
	}

	public void release()
	{
		_nativeSse.destroySse();
	}

	/**
	 * Processes single-channel audio without a reference.
	 * 
	 * @param in The audio to process
	 * @return The processed audio, or null on error
	 */
	public AudioChunk process(AudioChunk in)
	{
		// copy audio because native layer modifies given audio
		int size = in.audioShorts.length;
		short[] buffer = new short[size];
		System.arraycopy(in.audioShorts, 0, buffer, 0, size);

		// A null reference makes processRef use the native call without a reference; the copy's
		// length must be a multiple of 20 samples or the frame assertion fails.
		short[] output = _nativeSse.processRef(buffer, null);

		if (output != null)
			return new AudioChunk(in.audioType, output, in.audioTimestamp);
		else
			return null; // NativeSse returning an error, no audio
	}

	/**
	 * Processes mono or stereo (mic followed by reference) audio.
	 * 
	 * @param in The audio to process
	 * @return The processed audio, or null on error
	 */
	public AudioChunk process(MultiChannelAudioChunk in)
	{
		// The layout is mic samples followed by reference samples, not interleaved: a stereo chunk
		// of 2n shorts gives the mic [0,n) and the reference [n,2n).
		Assert.assertTrue(in.channelCount == 1 || in.channelCount == 2);

		// 22 kHz audio goes through the buffered path, which feeds native code only in multiples
		// of 220 samples.
		if (in.audioType == AudioType.PCM_22k)
		{
			return process22050(in);
		}

		short[] toProcess = null;
		short[] ref = null;

		// Mono input passes a null reference here, whereas the 22 kHz and PIC paths substitute
		// silence.
		if (in.channelCount == 1)
		{
			toProcess = new short[in.audioShorts.length];
		}
		else
		{
			// separate mic and ref
			toProcess = new short[in.audioShorts.length / 2];
			ref = new short[in.audioShorts.length / 2];
			System.arraycopy(in.audioShorts, toProcess.length, ref, 0, ref.length);
		}

		System.arraycopy(in.audioShorts, 0, toProcess, 0, toProcess.length);

		short[] output = _nativeSse.processRef(toProcess, ref);

		if (output != null)
			return new AudioChunk(in.audioType, output, in.audioTimestamp);
		else
			return null; // NativeSse returning an error, no audio
	}

	private AudioChunk process22050(MultiChannelAudioChunk in)
	{
		short[] toProcess = null;
		short[] ref = null;

		// Without a second channel, a zero-filled reference of equal length is queued so both
		// stored lists stay the same size.
		if (in.channelCount == 1)
		{
			toProcess = new short[in.audioShorts.length];
			ref = new short[in.audioShorts.length];
			Arrays.fill(ref, (short) 0);
			Logger.warn(this, "Single channel obtained, reference set to silence");
		}
		else
		{
			// separate mic and ref
			toProcess = new short[in.audioShorts.length / 2];
			ref = new short[in.audioShorts.length / 2];
			System.arraycopy(in.audioShorts, toProcess.length, ref, 0, ref.length);
		}
		System.arraycopy(in.audioShorts, 0, toProcess, 0, toProcess.length);

		_storedMicAudio.add(toProcess);
		_storedRefAudio.add(ref);
		_storedAudioLength += toProcess.length;

		// Rounds the stored total down to a multiple of 220. With 500 samples stored, toRemove is
		// 440, so 440 are processed and 60 stay queued; with only 160 stored, toRemove is 0 and
		// the call returns null.
		final int toRemove = _storedAudioLength - (_storedAudioLength % FRAME_SHIFT_22K);
		if (toRemove > 0)
		{
			toProcess = removeAudio(_storedMicAudio, toRemove);
			ref = removeAudio(_storedRefAudio, toRemove);
			_storedAudioLength -= toRemove;

			short[] output = _nativeSse.processRef(toProcess, ref);
			if (output != null)
			{
				// No input timestamp is attached, since the output can include samples left over
				// from earlier chunks.
				return new AudioChunk(in.audioType, output);
			}
		}

		return null;
	}

	public AudioChunk processPic(MultiChannelAudioChunk in)
	{
		Assert.assertTrue(in.channelCount == 1 || in.channelCount == 2);

		if (in.audioType == AudioType.PCM_22k)
		{
			return processPic22050(in);
		}

		// The native PIC call always gets two rows, and a mono chunk gets a silent second row.
		short[][] toProcess = new short[2][];

		if (in.channelCount == 1)
		{
			toProcess[0] = new short[in.audioShorts.length];
			toProcess[1] = new short[in.audioShorts.length];
			Arrays.fill(toProcess[1], (short) 0);
			Logger.warn(this, "Single channel obtained, reference set to silence");
		}
		else
		{
			// separate mic and ref
			toProcess[0] = new short[in.audioShorts.length / 2];
			toProcess[1] = new short[in.audioShorts.length / 2];
			System.arraycopy(in.audioShorts, toProcess[0].length, toProcess[1], 0, toProcess[1].length);
		}
		System.arraycopy(in.audioShorts, 0, toProcess[0], 0, toProcess[0].length);


		short[] output = _nativeSse.processPic(toProcess);
		if (output != null)
		{
			return new AudioChunk(in.audioType, output, in.audioTimestamp);
		}
		return null;
	}

	private AudioChunk processPic22050(MultiChannelAudioChunk in)
	{
		short[][] toProcess = new short[2][];

		if (in.channelCount == 1)
		{
			toProcess[0] = new short[in.audioShorts.length];
			toProcess[1] = new short[in.audioShorts.length];
			Arrays.fill(toProcess[1], (short) 0);
			Logger.warn(this, "Single channel obtained, reference set to silence");
		}
		else
		{
			// separate mic and ref
			toProcess[0] = new short[in.audioShorts.length / 2];
			toProcess[1] = new short[in.audioShorts.length / 2];
			System.arraycopy(in.audioShorts, toProcess[0].length, toProcess[1], 0, toProcess[1].length);
		}
		System.arraycopy(in.audioShorts, 0, toProcess[0], 0, toProcess[0].length);

		_storedMicAudio.add(toProcess[0]);
		_storedRefAudio.add(toProcess[1]);
		_storedAudioLength += toProcess[0].length;

		final int toRemove = _storedAudioLength - (_storedAudioLength % FRAME_SHIFT_22K);
		if (toRemove > 0)
		{
			// Mic and reference are removed by the same count, which keeps the two queues aligned.
			toProcess = new short[][]{removeAudio(_storedMicAudio, toRemove), removeAudio(_storedRefAudio, toRemove),};
			_storedAudioLength -= toRemove;

			short[] output = _nativeSse.processPic(toProcess);
			if (output != null)
			{
				return new AudioChunk(in.audioType, output);
			}
		}

		return null;
	}

	/**
	 * Null until an initialize call that asks for it succeeds, and afterwards the last value
	 * fetched, which may itself be null.
	 */
	public byte[] getVoconConfiguration()
	{
		return _voconConfiguration;
	}

	public String getVersion()
	{
		return _nativeSse.getVersion();
	}

	/**
	 * Removes number samples from the head of chunks. With chunks of 300 and 200 and number 440,
	 * the first chunk is copied whole, 140 samples are taken from the second, and its last 60 are
	 * pushed back to the front so order is kept. If fewer samples are queued, the tail of result
	 * stays zero; the callers here request only what _storedAudioLength reports.
	 */
	private static short[] removeAudio(LinkedList<short[]> chunks, int number)
	{
		short[] result = new short[number];
		int copied = 0;

		while (!chunks.isEmpty() && copied < number)
		{
			int toCopy = number - copied; // continue to copy required audio
			short[] chunk = chunks.remove();
			if (chunk.length <= toCopy)
			{
				// copy entire chunk to output
				System.arraycopy(chunk, 0, result, copied, chunk.length);
				copied += chunk.length;
			}
			else
			{
				// copy required number of samples and store the rest
				System.arraycopy(chunk, 0, result, copied, toCopy);
				copied = number; // got all required samples

				// save remaining data
				short[] remaining = new short[chunk.length - toCopy];
				System.arraycopy(chunk, toCopy, remaining, 0, remaining.length);
				chunks.addFirst(remaining);
			}
		}

		return result;
	}

	/**
	 * Get the required frame size for the process functions.
	 * 
	 * @return Number of samples
	 */
	public static int getRequiredFrameSize()
	{
		// The value is 20 samples; the native wrapper's processRef and processPic assert that
		// input lengths are multiples of it, and the 22 kHz stride of 220 is one such multiple.
		return (8000 / 400);
	}
}
