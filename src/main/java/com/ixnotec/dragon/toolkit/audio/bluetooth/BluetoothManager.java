package com.ixnotec.dragon.toolkit.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixnotec.dragon.toolkit.Build;
import com.ixnotec.dragon.toolkit.audio.bluetooth.impl.Bluetooth;

/**
 * Singleton wrapper around the SDK-specific Bluetooth implementation. Initialization completes
 * only when onServiceConnected(true) arrives; until then every method that calls
 * checkInitialized() throws.
 */
public class BluetoothManager implements Bluetooth.HeadsetStateListener {
    private static final String TAG = "DMT-BluetoothManager";
    /**
     * controls verbose logging
     */
    private static final boolean DEBUG = Build.DEBUG;

    /**
     * singleton object
     */
    private static final BluetoothManager sInstance = new BluetoothManager();

    /**
     * certain implementation details that needs to be abstracted away
     */
    private Bluetooth mBluetoothImpl;

    /**
     * this is the entity (example: voice client) that wants to know when
     * certain bluetooth status/information changes
     */
    private BluetoothListener mListener;

    /**
     * initialization is a two step process: initialize() starts it and the
     * service connection callback completes it
     */
    private boolean mIsInitialized;

    /**
     * Set on each connectAudio() call and turned into a delay in milliseconds, e.g. 5 s becomes
     * 5000 ms.
     */
    private int mConnectAudioTimeoutSec;

    /**
     * Created in initialize() on the calling thread, so that thread needs a Looper. Timeouts and
     * the release callback run on it. Set to null by finish().
     */
    private Handler mHandler;

    /**
     * current Bluetooth audio state
     */
    private int mAudioState = AudioState.DISCONNECTED;

    private class AudioState {
        // state machine for the audio connection request:
        // DISCONNECTED -> CONNECTING when startBluetoothSco() is called
        // from the connect method.
        // CONNECTING -> CONNECTED when the bluetooth framework tells us
        // from the audio state changed event
        // CONNECTING or CONNECTED -> DISCONNECTING when stopBluetoothSco()
        // is called from the disconnect method
        // DISCONNECTING -> DISCONNECTED when the bluetooth framework tells us
        // from the audio state changed event, or on timeout

        // bluetooth is disconnected
        private static final int DISCONNECTED = 0;
        // bluetooth audio is connecting
        private static final int CONNECTING = 1;
        // bluetooth is connected
        private static final int CONNECTED = 2;
        // bluetooth audio is disconnecting
        private static final int DISCONNECTING = 3;
    }

    /**
     * Guarded because release() clears mIsInitialized and nulls mBluetoothImpl without removing
     * this callback. Also posted at once when startBluetoothSco() refuses, so the refusal reaches
     * the listener asynchronously as TIMEOUT.
     */
    private Runnable mConnectAudioTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsInitialized) {
                mBluetoothImpl.stopBluetoothSco();
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioConnected(Status.TIMEOUT);
            }
        }
    };

    /**
     * Runs 1000 ms after disconnectAudio() unless the audio-disconnected event removes it first.
     * It forces DISCONNECTED and reports TIMEOUT. It does not touch mBluetoothImpl.
     */
    private Runnable mDisconnectAudioTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mAudioState = AudioState.DISCONNECTED;
            notifyAudioDisconnected(Status.TIMEOUT);
        }
    };

    /**
     * Posted by release() so that finish() and onBluetoothReleased() run after release() has
     * returned.
     */
    private Runnable mOnBluetoothReleasedRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * use this to obtain the instance of a Bluetooth manager to do operations
     * on. the return type of this can only be used <em>after</em> you have
     * called {@link #initialize(Context, BluetoothListener)}
     * 
     * @return the singleton instance
     */
    public static BluetoothManager getInstance() {
        return sInstance;
    }

    /**
     * Private so that getInstance() is the only way to obtain the manager.
     */
    private BluetoothManager() {
    }

    /**
     * 
     * @param context
     *            the application context that will be used when working with
     *            BluetoothService
     * @param listener
     *            the object that will react to events from this Bluetooth
     *            manager
     * @throws IllegalArgumentException
     *             if context or listener is null
     */
    public void initialize(Context context, BluetoothListener listener) {
        if (DEBUG) {
            Log.d(TAG, "initialize(), context = " + context);
        }
        if (context == null) {
            throw new IllegalArgumentException("The context argument is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("The listener argument is null");
        }
        // mIsInitialized becomes true only in onServiceConnected(true), so this rejects a repeat
        // call only after initialization has completed.
        if (mIsInitialized) {
            throw new IllegalStateException(
                    "Attempt at double-initialization of Bluetooth manager, it has been already initialized");
        }
        // The listener and handler are set before the implementation is built. Its constructor
        // registers a receiver and may report the headset state back through this object straight
        // away.
        registerListener(listener);
        mHandler = new Handler();
        mBluetoothImpl = Bluetooth.createInstance(context, this);
        mAudioState = AudioState.DISCONNECTED;
        if (DEBUG) {
            Log.d(TAG, "init(), returning mBluetoothImpl = " + mBluetoothImpl);
        }
    }

    /**
     * call this when done with the manager. call this from the notification
     * that your activity is going into inactive state (e.g. from activity
     * onPause()).
     * 
     * @note call this after a condition
     *       {@link BluetoothListener#onAudioDisconnected()} has been met, i.e.
     *       after onAudioDisconnected() notification has been received
     * @note connect and disconnect audio are async operations. they can return
     *       due to timeout or successfully
     * @throws IllegalStateException
     *             if called on inactive BluetoothManager
     */
    public void release() {
        if (DEBUG) {
            Log.d(TAG, "release()");
        }
        if (!mIsInitialized) {
            throw new IllegalStateException("release() - BluetoothManager is not active.");
        }
        // Cleared first so that a pending connect timeout does nothing and later public calls
        // throw.
        mIsInitialized = false;
        // SCO is stopped only for a requested or held connection. In DISCONNECTING,
        // disconnectAudio() has already stopped it.
        if (mAudioState == AudioState.CONNECTED || mAudioState == AudioState.CONNECTING) {
            Log.w(TAG, "release(), disconnecting audio: recommended to disconnect BT audio"
                    + " before calling release()");
            mBluetoothImpl.stopBluetoothSco();
        }
        mAudioState = AudioState.DISCONNECTED;
        mBluetoothImpl.close();
        mBluetoothImpl = null;
        if (mHandler != null) {
            mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
            mHandler.post(mOnBluetoothReleasedRunnable);
        }
    }

    /**
     * The listener is copied and cleared before the callback. A listener that calls initialize()
     * from onBluetoothReleased() therefore keeps its new listener and handler instead of having
     * them wiped afterwards.
     */
    private void finish() {
        if (DEBUG) {
            Log.d(TAG, "finish()");
        }
        mHandler = null;
        if (mListener != null) {
            BluetoothListener listener = mListener;
            mListener = null;
            listener.onBluetoothReleased(Status.SUCCESS);
        }
    }

    /**
     * Static, so it works without initialize(). Returns false on a device with no Bluetooth
     * adapter.
     */
    public static boolean isAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.isEnabled();
        }
        return false;
    }

    /**
     * @return <code>true</code> if the bluetooth is connected to a device.
     * @throws IllegalStateException
     *             if called on uninitialized BluetoothManager
     */
    public boolean isDeviceConnected() {
        checkInitialized();
        boolean result = mBluetoothImpl.getHeadsetState() == Bluetooth.HEADSET_STATE_CONNECTED;
        if (DEBUG) {
            Log.d(TAG, "isDeviceConnected() returning " + result);
        }
        return result;
    }

    /**
     * @return <code>true</code> if audio is currently connected to this
     *         BluetoothManager
     * @throws IllegalStateException
     *             if called on uninitialized BluetoothManager
     */
    public boolean isAudioConnected() {
        if (DEBUG) {
            Log.d(TAG, "isAudioConnected(), mBluetoothImpl = " + mBluetoothImpl);
        }
        checkInitialized();
        boolean result = mBluetoothImpl
                .getAudioState() == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED;
        if (DEBUG) {
            Log.d(TAG, "isAudioConnected() returning " + result);
        }
        return result;
    }

    /**
     * this function will result in a listener onAudioConnected() call with a
     * number of statuses:
     * <ul>
     * <li><em>SUCCESS</em> the audio has been connected as you requested</li>
     * <li><em>TIMEOUT</em> the audio has not connected in time.</li>
     * <li><em>DEVICE_NOT_CONNECTED</em>"no device -> no audio channel, connect
     * device first"</li>
     * </ul>
     * 
     * @param timeoutSec
     *            number of seconds to wait for audio connection to be
     *            established before returning TIMEOUT error
     * @throws IllegalArgumentException
     *             if timeout is 0 or negative
     * @throws IllegalStateException
     *             if audio is already connected
     */
    public void connectAudio(int timeoutSec) {
        if (DEBUG) {
            Log.d(TAG, "connectAudio()");
        }
        checkInitialized();
        if (timeoutSec < 1) {
            throw new IllegalArgumentException("Connection timeout cannot be 0 or negative");
        }
        mConnectAudioTimeoutSec = timeoutSec;
        // Both calls repeat checkInitialized(). The audio state is only used for logging.
        boolean deviceConnected = isDeviceConnected();
        boolean audioConnected = isAudioConnected();
        if (DEBUG) {
            Log.d(TAG, "connectAudio(), deviceConnected = <" + deviceConnected + ">, audioConnected = <" + audioConnected
                    + ">");
        }
        // Without a headset, DEVICE_NOT_CONNECTED is reported synchronously. No state change and
        // no timer.
        if (!deviceConnected) {
            notifyAudioConnected(Status.DEVICE_NOT_CONNECTED);
            return;
        }
        switch (mAudioState) {
            case AudioState.DISCONNECTED: {
                // The state is set before the request so that an audio-connected event arriving
                // during startBluetoothSco() is matched against CONNECTING.
                mAudioState = AudioState.CONNECTING;
                boolean accepted = mBluetoothImpl.startBluetoothSco();
                if (accepted) {
                    // start timeout timer
                    mHandler.postDelayed(mConnectAudioTimeoutRunnable, mConnectAudioTimeoutSec * 1000);
                } else {
                    // A refused request goes through the timeout path at once: SCO is stopped, the
                    // state returns to DISCONNECTED, and TIMEOUT is reported.
                    mHandler.post(mConnectAudioTimeoutRunnable);
                }
            }
                break;
            case AudioState.CONNECTED:
                throw new IllegalStateException("connectAudio() called twice, already connected");
            case AudioState.CONNECTING:
                throw new IllegalStateException("connectAudio() called twice");
            case AudioState.DISCONNECTING:
                throw new IllegalStateException(
                        "connectAudio() should not be called until the disconnectAudio() has been acknowledged");
            default:
                throw new IllegalStateException("connectAudio() - illegal audio state, mAudioState = "
                        + mAudioState);
        }
    }

    /**
     * Waits 5 seconds, i.e. a 5000 ms timeout.
     */
    public void connectAudio() {
        // use default timeout
        connectAudio(5);
    }

    /**
     * Disconnect Bluetooth audio. audio disconnection is async. It is
     * recommended to disconnect before calling {@link #release()}
     * 
     * @throws IllegalStateException
     *             if called on uninitialized BluetoothManager or no audio was
     *             connected
     */
    public void disconnectAudio() {
        if (DEBUG) {
            Log.d(TAG, "disconnectAudio()");
        }
        checkInitialized();
        switch (mAudioState) {
            case AudioState.CONNECTED:
                // state transition from CONNECTED to DISCONNECTING is done here,
                // before the system calls back with the confirmation of BT disconnected state
                mAudioState = AudioState.DISCONNECTING;
                break;
            case AudioState.CONNECTING:
                // the pending connect request is reported as aborted before
                // going to DISCONNECTING
                mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
                notifyAudioConnected(Status.ABORTED_BY_CALLER);
                mAudioState = AudioState.DISCONNECTING;
                break;
            case AudioState.DISCONNECTED:
                throw new IllegalStateException("disconnectAudio() - audio already disconnected");
            case AudioState.DISCONNECTING:
                throw new IllegalStateException("calling disconnectAudio() twice");
            default:
                throw new IllegalStateException("disconnectAudio() - illegal audio state, mAudioState = "
                        + mAudioState);
        }
        // Reached only from CONNECTED or CONNECTING. If the framework does not confirm within 1000
        // ms, the timeout forces DISCONNECTED.
        mBluetoothImpl.stopBluetoothSco();
        mHandler.postDelayed(mDisconnectAudioTimeoutRunnable, 1000);
    }

    /**
     * @return stream to use for playback
     * @throws IllegalStateException
     *             if called on uninitialized BluetoothManager
     */
    public int getPlaybackStream() {
        if (DEBUG) {
            Log.d(TAG, "getPlaybackStream(), mBluetoothImpl = " + mBluetoothImpl);
        }
        checkInitialized();
        return mBluetoothImpl.getPlaybackStream();
    }

    private void registerListener(BluetoothListener listener) {
        mListener = listener;
    }

    /**
     * Guards every call that dereferences mBluetoothImpl. It is null before the first initialize()
     * and after release().
     */
    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Attempt at using uninitialized BluetoothManager");
        }
    }

    /**
     * These helpers check for null because finish() clears the listener.
     */
    private void notifyAudioDisconnected(int status) {
        if (mListener != null) {
            mListener.onAudioDisconnected(status);
        }
    }

    private void notifyAudioConnected(int status) {
        if (mListener != null) {
            mListener.onAudioConnected(status);
        }
    }

    private void notifyDeviceDisconnected(int status) {
        if (mListener != null) {
            mListener.onDeviceDisconnected(status);
        }
    }

    private void notifyDeviceConnected(int status) {
        if (mListener != null) {
            mListener.onDeviceConnected(status);
        }
    }

    /**
     * Only a pending request moves to CONNECTED. Audio that comes up in any other state is logged
     * and leaves the state unchanged.
     */
    private void onAudioConnected() {
        switch (mAudioState) {
            case AudioState.CONNECTING:
                mAudioState = AudioState.CONNECTED;
                notifyAudioConnected(Status.SUCCESS);
                break;
            case AudioState.DISCONNECTED:
            case AudioState.CONNECTED:
            case AudioState.DISCONNECTING:
                Log.w(TAG, "onAudioStateChanged(), possible state error, mAudioState = " + mAudioState);
                break;
            default:
                throw new IllegalStateException("onAudioConnected() - illegal audio state, mAudioState = "
                        + mAudioState);
        }
    }

    private void onAudioDisconnected() {
        // an unrequested disconnect while connecting or connected is reported
        // as UNSPECIFIED_REASON; a repeated disconnect event is ignored
        switch (mAudioState) {
            case AudioState.CONNECTING:
            case AudioState.CONNECTED:
                // SCO is stopped on this side as well, so the request is not left active after an
                // unrequested drop.
                mBluetoothImpl.stopBluetoothSco();
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioDisconnected(Status.UNSPECIFIED_REASON);
                break;
            case AudioState.DISCONNECTING:
                mAudioState = AudioState.DISCONNECTED;
                notifyAudioDisconnected(Status.SUCCESS);
                break;
            case AudioState.DISCONNECTED:
                // already disconnected
                break;
            default:
                throw new IllegalStateException("onAudioDisconnected() - illegal audio state, mAudioState = "
                        + mAudioState);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // HeadsetStateListener (events from the native side)
    // ////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnectionStateChanged(int state) {
        if (DEBUG) {
            Log.d(TAG, "onConnectionStateChanged(), state = " + state);
        }
        // Only the two known headset states are forwarded; any other value is ignored.
        if (state == Bluetooth.HEADSET_STATE_CONNECTED) {
            notifyDeviceConnected(Status.SUCCESS);
        }
        if (state == Bluetooth.HEADSET_STATE_DISCONNECTED) {
            notifyDeviceDisconnected(Status.UNSPECIFIED_REASON);
        }
    }

    @Override
    public void onAudioStateChanged(int state) {
        if (DEBUG) {
            Log.d(TAG, "onAudioStateChanged(), state = " + state + ", mListener = " + mListener);
        }
        // The matching timer is removed before the state is updated, so TIMEOUT cannot follow a
        // handled event.
        if (state == Bluetooth.HEADSET_AUDIO_STATE_CONNECTED) {
            mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
            onAudioConnected();
        }
        if (state == Bluetooth.HEADSET_AUDIO_STATE_DISCONNECTED) {
            mHandler.removeCallbacks(mDisconnectAudioTimeoutRunnable);
            mHandler.removeCallbacks(mConnectAudioTimeoutRunnable);
            onAudioDisconnected();
        }
    }

    @Override
    public void onServiceConnected(boolean enabled) {
        // Completes the two-step initialization. On false the manager stays uninitialized and the
        // listener gets UNSPECIFIED_REASON.
        if (enabled) {
            mIsInitialized = true;
            if (mListener != null) {
                mListener.onBluetoothInitialized(Status.SUCCESS);
            }
        }
        else {
            mIsInitialized = false;
            if (mListener != null) {
                mListener.onBluetoothInitialized(Status.UNSPECIFIED_REASON);
            }
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Marks the manager uninitialized without closing or nulling the implementation. Public
        // calls throw until the service connects again.
        mIsInitialized = false;
        if (mListener != null) {
            mListener.onBluetoothReleased(Status.SUCCESS);
        }
    }

    /**
     * Status codes passed to every BluetoothListener callback.
     */
    public class Status {
        public static final int SUCCESS = 0;
        public static final int TIMEOUT = 1;
        public static final int UNSPECIFIED_REASON = 2;
        public static final int DEVICE_NOT_CONNECTED = 3;
        public static final int ABORTED_BY_CALLER = 4;
    }
}
