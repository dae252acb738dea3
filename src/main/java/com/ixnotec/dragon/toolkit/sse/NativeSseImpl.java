/*
 * Bridges Java audio buffers to a native speech signal enhancement library through JNI, holding
 * one native instance as an opaque long handle. The static block picks and loads a library variant
 * once, when the class is loaded. After that, createSse must succeed before initialize, and
 * initialize must succeed before the process and configuration calls, because each of those
 * returns false or null while the handle is 0. A native int result counts as success only when it
 * equals 0, and destroySse frees the handle.
 */
package com.ixnotec.dragon.toolkit.sse;

import android.content.Context;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.util.internal.NativeUtils;

import java.util.Arrays;

import junit.framework.Assert;

/**
 * Internal helper class to use the Speech Signal Enhancement library via JNI.
 */
class NativeSseImpl implements NativeSse
{
	/**
	 * Cleared to false when loading throws UnsatisfiedLinkError; the error is caught, so the class
	 * still initializes and callers can read this flag.
	 */
	static boolean LOAD_LIBRARY_SUCCESS = true;

	/**
	 * Loads the native library matching the platform.
	 */
	static
	{
		boolean isArmV7 = NativeUtils.isArmV7();
        boolean isNeonSupported = NativeUtils.isNeonSupported();
        boolean isX86 = NativeUtils.isX86();
        Logger.debug(NativeSseImpl.class, "armV7:"+ isArmV7 + ", neonSupported:" + isNeonSupported + ", x86:"+isX86);

		try
		{
			// The NEON variant is chosen only when both ARMv7 and NEON support are reported; every
			// other platform, x86 included, gets the plain library, so isX86 only feeds the log
			// line.
			if (isArmV7 && isNeonSupported)
			{
				System.loadLibrary("dmt_sse_neon");
			}
			else
			{
				System.loadLibrary("dmt_sse");
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			Logger.error(NativeSseImpl.class, "Failed to load native library.", e);
			LOAD_LIBRARY_SUCCESS = false;
		}
	}

	/**
	 * Native instance handle; 0 means no instance exists, and the methods below check it before
	 * passing it to native code.
	 */
	private long _sse;

	public NativeSseImpl(Context context)
	{

	}

	@Override
	public boolean createSse()
	{
		// Destroys any earlier instance first so a repeated createSse call does not leave an old
		// native instance behind.
		if (_sse != 0)
		{
			sseDestroy(_sse);
		}

		_sse = sseCreate();
		return _sse != 0;
	}

	@Override
	public void destroySse()
	{
		if (_sse != 0)
		{
			sseDestroy(_sse);
			_sse = 0;
		}
	}

	@Override
	public boolean initialize(int frequency, int mic, boolean echo_cancel,
			boolean noise_suppression, boolean beam_forming, boolean sse_pic,
			byte[] tuningFile)
	{
		// The short-circuit keeps sseInitialize from running on a 0 handle, so calling initialize
		// before createSse returns false.
		if (_sse != 0
				&& sseInitialize(_sse, frequency, mic, echo_cancel,
						noise_suppression, beam_forming, sse_pic, tuningFile) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public short[][] processRecv(short[] mic, short[] ref)
	{
		// The reference must match the mic length, and both output arrays are sized from mic.
		if (ref != null)
			Assert.assertEquals(mic.length, ref.length);

		if (_sse != 0)
		{
			// prepare output buffers
			short[] mic_cancelled = new short[mic.length];
			short[] ref_received = new short[mic.length];

			// modifies the given arrays (mic and ref)
			if (sseProcessWithRecv(_sse, mic, ref, mic_cancelled, ref_received) == 0)
				return new short[][] { mic_cancelled, ref_received };
		}

		return null;
	}

	@Override
	public short[] processRef(short[] mic, short[] ref)
	{
        // The mic length must be a whole number of required frames of 20 samples, so 440 passes
        // and 450 fails the assertion.
        Assert.assertTrue((mic.length % Sse.getRequiredFrameSize()) == 0);
		if (ref != null)
			Assert.assertEquals(mic.length, ref.length);

		if (_sse != 0)
		{
			// prepare output buffers
			short[] mic_output = new short[mic.length];

			// modifies the given array (mic)
			int ret = (ref != null) ? sseProcessWithRef(_sse, mic, ref,
					mic_output) : sseProcessWithoutRef(_sse, mic, mic_output);
			if (ret == 0)
				return mic_output;
		}

		return null;
	}

	@Override
	public short[] processPic(short[][] audio)
	{
        // The same frame rule applies to the first row, which is the mic channel built by Sse.
        Assert.assertTrue((audio[0].length % Sse.getRequiredFrameSize()) == 0);
		if (_sse != 0)
		{
			// prepare output buffers
			short[] mic_output = new short[audio[0].length];

			// modifies the given array (audio)
			if (sseProcessPic(_sse, audio, mic_output) == 0)
				return mic_output;
		}

		return null;
	}

	@Override
	public byte[] getVoconConfiguration()
	{
		byte[] voconConfiguration;

		if (_sse != 0)
		{
			// The size is queried first so the buffer can be allocated; a size of 0 or less yields
			// null without a second native call.
			int voconConfigurationSize = sseGetVoconConfigurationSize(_sse);

			if (voconConfigurationSize > 0)
			{
				voconConfiguration = new byte[voconConfigurationSize];
				Arrays.fill(voconConfiguration, (byte) 0);
			}
			else
			{
				return null;
			}

			if (sseGetVoconConfiguration(_sse, voconConfiguration) == 0)
				return voconConfiguration;
		}

		return null;
	}

	@Override
	public String getVersion()
	{
		return sseGetVersion();
	}

	// All int-returning functions return 0 for success.
	// Modifies "short array" inputs to improve speed.
	private static native long sseCreate();

	private static native void sseDestroy(long sse);

	private static native int sseInitialize(long sse, int frequency, int mic,
			boolean echo_cancel, boolean noise_suppression,
			boolean beam_forming, boolean sse_pic, byte[] tuningFile);

	private static native int sseProcessWithRecv(long sse, short[] mic,
			short[] ztp1, short[] ztp1Cancelled, short[] ztp1Received);

	private static native int sseProcessWithRef(long sse, short[] mic,
			short[] ref, short[] enhanced);

	private static native int sseProcessWithoutRef(long sse, short[] mic,
			short[] enhanced);

	private static native int sseProcessPic(long sse, short[][] input,
			short[] output);

	private static native int sseGetVoconConfigurationSize(long sse);

	private static native int sseGetVoconConfiguration(long sse,
			byte[] voconConfiguration);

	private static native String sseGetVersion();
}
