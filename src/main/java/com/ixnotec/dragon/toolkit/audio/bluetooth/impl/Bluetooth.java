/*
 * Picks and builds a Bluetooth headset backend matched to the Android SDK level, and gives every
 * backend the same setup sequence. createInstance maps the SDK level to one subclass. The
 * constructor stores the context and listener, lets the subclass create its headset, then
 * registers the subclass's receiver with its filter. State changes go out through
 * HeadsetStateListener, using the state constants declared here.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public abstract class Bluetooth {
	
	static final boolean	DEBUG							= true;
	
	private static final String TAG = "DMT-Bluetooth";
	
	/**
	 * Connection and audio constants share the values 0 and 1, so a value means something only
	 * next to the getter or callback that produced it.
	 */
	public static final int		HEADSET_STATE_DISCONNECTED		= 0; // the Bluetooth is disconnected from a Bluetooth headset
	public static final int		HEADSET_STATE_CONNECTED			= 1; // the Bluetooth is connected to a Bluetooth headset
	public static final int		HEADSET_AUDIO_STATE_DISCONNECTED	= 0; // the Bluetooth audio is disconnected from a Bluetooth headset
	public static final int		HEADSET_AUDIO_STATE_CONNECTED	= 1; // the Bluetooth audio is connected to a Bluetooth headset
	protected boolean			mHeadsetConnected;
	protected boolean mAudioConnected;
	protected boolean			mStateReceiverRegistered;
	protected HeadsetStateListener	mListener;
	protected Context			mContext;
	protected boolean mServiceConnected;


	public interface HeadsetStateListener {
		void onConnectionStateChanged(int state);

		void onAudioStateChanged(int state);

		void onServiceConnected(boolean result);

		void onServiceDisconnected();
	}


	public static Bluetooth createInstance(Context context, HeadsetStateListener listener) {
		int sdkInt = AndroidVersion.SDK;
		Bluetooth impl;
		// Checks run in ascending SDK order, so the first match wins. For example, SDK 10 is not
		// below FROYO or GINGERBREAD (9) but is below HONEYCOMB (11), so it gets
		// BluetoothImpl_2_3. A broken HTC device gets Bluetooth_2_0 at any SDK level.
		if (sdkInt < Build.VERSION_CODES.FROYO || AndroidVersion.IS_BROKEN_HTC) {
			impl = new Bluetooth_2_0(context, listener);
		}
		else if (sdkInt < Build.VERSION_CODES.GINGERBREAD) {
			impl = new Bluetooth_2_2(context, listener);
		}
		else if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
			impl = new BluetoothImpl_2_3(context, listener);
		}
		else if (sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			impl = new BluetoothImpl(context, listener);
		}
		else {
			impl = new BluetoothImpl_4_3(context, listener);
		}
		Log.i(TAG, "createInstance() returns " + impl + "> for SDK version " + sdkInt);
		return impl;
	}


	protected Bluetooth(Context context, HeadsetStateListener listener) {
		mContext = context;
		mListener = listener;

		// createHeadset and the two receiver methods run before the subclass's own field
		// initializers, so they must not rely on those fields.
		createHeadset();

		IntentFilter filter = createFilter();
		mContext.registerReceiver(getStateReceiver(), filter);
		mStateReceiverRegistered = true;

		// The initial connection state is reported only if createHeadset has already marked the
		// service connected.
		if (mServiceConnected)
			mListener.onConnectionStateChanged(getHeadsetState());
	}


	protected abstract IntentFilter createFilter();


	protected abstract BroadcastReceiver getStateReceiver();


	protected abstract void createHeadset();


	public boolean isEnabled() {
		BluetoothAdapter adapter = getBluetoothAdapter();
		// A device with no default adapter counts as disabled.
		if (adapter != null)
			return adapter.isEnabled();
		else
			return false;
	}


	protected BluetoothAdapter getBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
	
	static void LOGD(String msg){
		Log.d(TAG, msg);
	}


	public abstract String[] getBondedDevices();


	public abstract int getHeadsetState();


	public abstract int getAudioState();


	public abstract int getRecordingSource();


	public abstract int getPlaybackStream();


	public abstract boolean startBluetoothSco();


	public abstract void stopBluetoothSco();


	public abstract void close();

}
