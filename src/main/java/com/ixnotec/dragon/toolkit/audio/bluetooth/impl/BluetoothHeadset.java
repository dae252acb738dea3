/*
 * Wraps the platform headset profile entirely through reflection. A static initializer resolves
 * the profile's methods and copies its action, extra and state constants into public fields. The
 * constructor builds a dynamic proxy for the platform profile service listener and hands it to the
 * default adapter's getProfileProxy. When the platform calls back, the proxy stores the profile
 * object in mBluetoothHeadset and posts a Runnable to mHandler, which passes the outcome to the
 * caller's ServiceListener. The other methods invoke a cached Method on that stored object, so
 * they do real work only between a successful connect callback and a disconnect callback. Their
 * exceptions are caught and printed, leaving false, null or STATE_DISCONNECTED as the result.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Control Bluetooth headsets.
 */
@SuppressWarnings("JavadocReference")
public class BluetoothHeadset {
   /**
    * Fully qualified names of the platform types resolved by reflection; the listener name uses $
    * because ServiceListener is nested inside BluetoothProfile.
    */
   protected static final String HEADSET_CLASSNAME = "android.bluetooth.BluetoothHeadset";
   private static final String TAG = "BluetoothHeadset";
   protected static final String ADAPTER_CLASSNAME = "android.bluetooth.BluetoothAdapter";
   protected static final String LISTENER_CLASSNAME = "android.bluetooth.BluetoothProfile$ServiceListener";
   protected static final String DEVICE_CLASSNAME = "android.bluetooth.BluetoothDevice";
   protected static final String PROFILE_CLASSNAME = "android.bluetooth.BluetoothProfile";

   // BluetoothProfile.ServiceListener:
   private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
   /**
    * The proxy handler compares these against the invoked Method's name to tell the two platform
    * callbacks apart.
    */
   private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";
   // Used by mOnServiceConnected* callbacks:
   Handler mHandler = new Handler();

   /**
    * Resolved once in the static initializer and shared by every instance. Connect, disconnect,
    * connection state and connected devices are looked up through Reflection, while the
    * voice-recognition and profile-proxy methods go through ReflectionFactory.
    */
   private static final Method sGetConnectionState;
   private static final Method sGetCurrentHeadset;
   private static final Method sConnectHeadset;

   private static final Method sDisconnectHeadset;
   private static final Method sStartVoiceRecognition;
   private static final Method sStopVoiceRecognition;
   private static final Method sGetProfileProxy;
   private static final Method sCloseProfileProxy;
   private static final Class<?> sServiceListenerClass;
   /**
    * Profile id read from BluetoothProfile.HEADSET; the same value goes to getProfileProxy and
    * closeProfileProxy, so both calls target one profile.
    */
   private static final int sProfile;

   /**
    * Profile object delivered as the second argument of onServiceConnected; it is null until then
    * and reset to null on onServiceDisconnected. Each instance method invokes its cached Method on
    * this object.
    */
   private Object mBluetoothHeadset;
   /**
    * Default adapter captured in the constructor; close needs it to release the profile proxy.
    */
   private BluetoothAdapter mAdapter;

   /**
    * Broadcast action and extra keys, read from the platform headset class at class-load time.
    */
   public static final String ACTION_STATE_CHANGED;
   public static final String ACTION_AUDIO_STATE_CHANGED;

   public static final String EXTRA_STATE;
   public static final String EXTRA_AUDIO_STATE;

   /**
    * The connection states come from BluetoothProfile, while the AUDIO_STATE_* values come from
    * the headset class's STATE_AUDIO_* fields.
    */
   public static final int STATE_DISCONNECTED;
   public static final int STATE_CONNECTING;
   public static final int STATE_CONNECTED;

   public static final int AUDIO_STATE_DISCONNECTED;
   public static final int AUDIO_STATE_CONNECTED;
   public static final int AUDIO_STATE_CONNECTING;

   /**
    * These are posted through mHandler from the proxy callback. mHandler is created with the
    * constructing thread's Looper, so the caller's ServiceListener runs on that thread, not on the
    * thread that invoked the platform listener.
    */
   private Runnable mOnServiceConnectedSuccess = new Runnable() {
      @Override
      public void run() {
         mServiceListener.onServiceConnected(true);
      }
   };
   private Runnable mOnServiceConnectedFailure = new Runnable() {
      @Override
      public void run() {
         mServiceListener.onServiceConnected(false);
      }
   };
   private Runnable mOnServiceDisconnected = new Runnable() {
      @Override
      public void run() {
         mServiceListener.onServiceDisconnected();
      }
   };

   /**
    * Interface for notification of BluetoothHeadset service changes.
    */
   public interface ServiceListener {
      /**
       * Called when the BluetoothHeadset service becomes connected and ready for use.
       */
      void onServiceConnected(boolean isSuccess);

      /**
       * Called when the BluetoothHeadset service becomes disconnected.
       */
      void onServiceDisconnected();
   }

   /**
    * Set in the constructor before the proxy is registered, so it is already assigned when any
    * callback Runnable runs.
    */
   private ServiceListener mServiceListener;

   static {
      // All lookups happen once, at class initialization, so every instance shares the same
      // resolved Method objects and constants.
      Reflection reflection = new Reflection();
      Class<?> mClassHeadset = reflection.getClassForName(HEADSET_CLASSNAME);
      Class<?> mClassServiceListener = reflection.getClassForName(LISTENER_CLASSNAME);
      Class<?> profileServiceClass = reflection.getClassForName(PROFILE_CLASSNAME);

      sGetConnectionState =
        reflection.getMethod(mClassHeadset, "getConnectionState", BluetoothDevice.class);
      sGetCurrentHeadset = reflection.getMethod(mClassHeadset, "getConnectedDevices");
      sConnectHeadset = reflection.getMethod(mClassHeadset, "connect", BluetoothDevice.class);
      sDisconnectHeadset =
        reflection.getMethod(mClassHeadset, "disconnect", BluetoothDevice.class);
      // The voice-recognition methods take the device as their parameter, named here by its class
      // string.
      sStartVoiceRecognition =
        ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "startVoiceRecognition",
          DEVICE_CLASSNAME);
      sStopVoiceRecognition =
        ReflectionFactory.getMethodFromStrings(HEADSET_CLASSNAME, "stopVoiceRecognition",
          DEVICE_CLASSNAME);
      // getProfileProxy(Context, ServiceListener, int) is looked up by parameter-type names, with
      // the primitive given as the string "int".
      sGetProfileProxy =
        ReflectionFactory
          .getMethodFromStrings(ADAPTER_CLASSNAME, "getProfileProxy", "android.content.Context",
            LISTENER_CLASSNAME, "int");

      // closeProfileProxy(int, BluetoothProfile) is looked up with a Class for each parameter;
      // Integer.TYPE stands for the primitive int.
      sCloseProfileProxy =
        ReflectionFactory.getMethod(ADAPTER_CLASSNAME, "closeProfileProxy", Integer.TYPE,
          profileServiceClass);
      sServiceListenerClass = mClassServiceListener;

      // Reflected static field values arrive as Object; the (Integer) cast is auto-unboxed into
      // the int field.
      sProfile = (Integer) reflection.getFieldValue(profileServiceClass, "HEADSET");
      ACTION_STATE_CHANGED = (String) reflection.getFieldValue(mClassHeadset, "ACTION_CONNECTION_STATE_CHANGED");
      ACTION_AUDIO_STATE_CHANGED = (String) reflection.getFieldValue(mClassHeadset, "ACTION_AUDIO_STATE_CHANGED");

      EXTRA_STATE = (String) reflection.getFieldValue(mClassHeadset, "EXTRA_STATE");
      EXTRA_AUDIO_STATE = (String) reflection.getFieldValue(mClassHeadset, "EXTRA_STATE");

      STATE_DISCONNECTED = (Integer) reflection.getFieldValue(profileServiceClass, "STATE_DISCONNECTED");
      STATE_CONNECTING = (Integer) reflection.getFieldValue(profileServiceClass, "STATE_CONNECTING");
      STATE_CONNECTED = (Integer) reflection.getFieldValue(profileServiceClass, "STATE_CONNECTED");

      AUDIO_STATE_DISCONNECTED = (Integer) reflection.getFieldValue(mClassHeadset, "STATE_AUDIO_DISCONNECTED");
      AUDIO_STATE_CONNECTED = (Integer) reflection.getFieldValue(mClassHeadset, "STATE_AUDIO_CONNECTED");
      AUDIO_STATE_CONNECTING = (Integer) reflection.getFieldValue(mClassHeadset, "STATE_AUDIO_CONNECTING");
   }

   /**
    * Only requests the profile and returns; the profile object arrives later through the proxy
    * callback. Throws RuntimeException when there is no default adapter, when getProfileProxy
    * returns false, or when the reflective call fails.
    */
   public BluetoothHeadset(Context context, ServiceListener listener) {
      mServiceListener = listener;

      // The platform listener interface is available only as a Class object, so an implementation
      // is built with Proxy, and every call on it lands in invoke below.
      Object bluetoothProfileServiceListener =
        Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {sServiceListenerClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
              Log.i(TAG, "onService_Callback: method.getName() is <" + method.getName() + ">");
              // For onServiceConnected(int profile, BluetoothProfile proxy), args[0] is the
              // profile id and args[1] is the profile object kept for later calls.
              if (method.getName().equals(ON_SERVICE_CONNECTED)) {
                mBluetoothHeadset = args[1];
                Log.i(TAG, "onServiceConnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
                // A null profile object is reported to the listener as onServiceConnected(false).
                if (null != mBluetoothHeadset) {
                  mHandler.post(mOnServiceConnectedSuccess);
                } else {
                  mHandler.post(mOnServiceConnectedFailure);
                }
              } else if (method.getName().equals(ON_SERVICE_DISCONNECTED)) {
                // Cleared before the listener is notified, so code running afterwards finds no
                // bound profile and later calls return their default results.
                mBluetoothHeadset = null;
                Log.i(TAG, "onServiceDisconnected: mBluetoothHeadset<" + mBluetoothHeadset + ">");
                mHandler.post(mOnServiceDisconnected);
              }
              // The listener callbacks return void, so null is returned.
              return null;
            }
          });

      boolean ok = false;
      // On devices without Bluetooth getDefaultAdapter returns null; the invoke is then skipped,
      // ok stays false, and the check below throws.
      mAdapter = BluetoothAdapter.getDefaultAdapter();
      try {
        if (mAdapter != null) {
          // The reflective call returns a boxed Boolean. True only means the request was accepted;
          // the profile object itself comes later through the callback.
          ok = (boolean)sGetProfileProxy.invoke(mAdapter, context, bluetoothProfileServiceListener, sProfile);
        }

      } catch (IllegalAccessException e) {
         throw new RuntimeException("IllegalAccessException calling sGetProfileProxy");
      } catch (InvocationTargetException e) {
         throw new RuntimeException("InvocationTargetException calling sGetProfileProxy");
      }

      if (mAdapter == null || !ok) {
         throw new RuntimeException("Failed to get BT profile proxy");
      }
   }

   /**
    * Synchronous call to establish BluetoothHeadset "handsfree" connection with the given Bluetooth
    * headset.
    * @param device The given BluetoothDevice which should be connected
    * @return True if success
    */
   public boolean connectHeadset(BluetoothDevice device) {
      // A null mBluetoothHeadset makes invoke throw, and the catch turns that into false.
      try {
         if (sConnectHeadset != null) {
            return (Boolean) sConnectHeadset.invoke(mBluetoothHeadset, device);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return false;
   }

   /**
    * Tears down a BluetoothHeadset connection.
    */
   public void disconnectHeadset() {
      // Disconnects whichever device getConnectedDevice reports first; with none, null is passed
      // as the device. The platform method's boolean result is discarded.
      try {
         if (sDisconnectHeadset != null) {
            sDisconnectHeadset.invoke(mBluetoothHeadset, getConnectedDevice());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Tears down a BluetoothHeadset connection.
    * @param device The device for which the connection should be removed.
    */
   public void disconnectHeadset(BluetoothDevice device) {
      try {
         if (sDisconnectHeadset != null) {
            sDisconnectHeadset.invoke(mBluetoothHeadset, device);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Get the active BluetoothDevice
    * @return BluetoothDevice representing the currently active Bluetooth Headset or null
    */
   @SuppressWarnings("unchecked")
   public BluetoothDevice getConnectedDevice() {
      try {
        List<BluetoothDevice> list = null;
        // Only the first entry of the list from getConnectedDevices is returned, so other
        // connected headsets are not reported; an empty or null list yields null.
        if (null != mBluetoothHeadset && null != sGetCurrentHeadset) {
          list = (List<BluetoothDevice>) sGetCurrentHeadset.invoke(mBluetoothHeadset);
          if (null != list && list.size() > 0) {
            return list.get(0);
          }
        }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Get connection state of a bluetooth headset.
    * @return A STATE_* value
    */
   public int getState() {
      // STATE_DISCONNECTED is kept when the profile is not bound, no device is connected or the
      // call throws. For example, a bound profile whose getConnectedDevices returns an empty list
      // gives a null device, so the query is skipped and STATE_DISCONNECTED is returned.
      int state = STATE_DISCONNECTED;
      BluetoothDevice device = null;
      try {
         device = getConnectedDevice();
         if (null != mBluetoothHeadset && null != device) {
           state = (int) sGetConnectionState.invoke(mBluetoothHeadset, device);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      Log.i(TAG, "getState: state = <" + state + ">, device = <"
                    + (device != null ? device.getName() : null) + ">, mBluetoothHeadset = <" + mBluetoothHeadset + ">");
      return state;
   }

   /**
    * Enable a Bluetooth headset's microphone for voice recognition.
    * @return true on success, <code>false</code> otherwise
    */
   public boolean startVoiceRecognition() {
      boolean result = false;
      try {
         // Acts on the first connected device; with no profile bound the invoke throws, is caught,
         // and false is returned.
         result = (boolean) sStartVoiceRecognition.invoke(mBluetoothHeadset, getConnectedDevice());
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Terminate voice recognition service.
    * @return true if successful or <code>false</code> otherwise
    */
   public boolean stopVoiceRecognition() {
      boolean result = false;
      try {
         // Same device choice and failure handling as startVoiceRecognition.
         result = (boolean) sStopVoiceRecognition.invoke(mBluetoothHeadset, getConnectedDevice());
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Close up the connection to the Bluetooth Headset, calls closeProfileProxy().
    */
   public void close() {
      Log.d(TAG, "close()");
      try {
         // Skipped when the profile never connected or has already been disconnected, because
         // closeProfileProxy needs the profile object; mBluetoothHeadset is not cleared
         // afterwards.
         if (null != mBluetoothHeadset && null != mAdapter) {
            Log.d(TAG, "close(), calling closeProfileProxy()");
            // Arguments follow closeProfileProxy(int profile, BluetoothProfile proxy), with the
            // same sProfile that was passed to getProfileProxy.
            sCloseProfileProxy.invoke(mAdapter, sProfile, mBluetoothHeadset);
         }
      } catch (Exception e) {
         Log.d(TAG, "close(), exception()");
         e.printStackTrace();
      }
   }

}
