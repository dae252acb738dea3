/*
 * Drives the older headset API through reflection, constructing the platform headset class
 * directly with a Context and its own nested ServiceListener. The static initializer resolves the
 * constructor, methods and constants once. For getState and disconnectHeadset it uses the
 * device-taking variant when the no-argument lookup yields null. The constructor builds a proxy
 * for the platform listener that posts Runnables to mHandler, forwarding connect and disconnect to
 * the caller's ServiceListener, and instantiates the platform object into mBluetoothHeadset. The
 * remaining methods invoke a cached Method on that object, catching exceptions and returning
 * false, null or 0.
 */
package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Control Bluetooth headsets.
 */
@SuppressWarnings("JavadocReference")
public class BluetoothHeadsetLegacy {
   // BluetoothHeadset.ServiceListener:
   private static final String ON_SERVICE_CONNECTED = "onServiceConnected";
   /**
    * The proxy handler compares these against the invoked method name to route the platform
    * callbacks.
    */
   private static final String ON_SERVICE_DISCONNECTED = "onServiceDisconnected";
   // Used by mOnServiceConnected* callbacks:
   Handler mHandler = new Handler();

   private static final Method sGetState;
   /**
    * True when sGetState is the getState(BluetoothDevice) variant, which tells getState() to pass
    * the current headset.
    */
   private static final boolean sGetStateRequiresDevice;
   /**
    * Constructor of the platform headset class taking a Context and the platform's nested
    * ServiceListener.
    */
   private static final Constructor<?> sConstructor;

   private static final Method sGetCurrentHeadset;
   private static final Method sConnectHeadset;

   private static final Method sDisconnectHeadset;
   private static final Method sStartVoiceRecognition;
   private static final Method sStopVoiceRecognition;
   private static final Method sClose;
   private static final Class<?> sServiceListenerClass;

   /**
    * Platform headset instance created in the constructor. It stays null if construction fails,
    * and every later invoke then throws and is caught.
    */
   private Object mBluetoothHeadset;

   public static final String ACTION_STATE_CHANGED;

   public static final String ACTION_AUDIO_STATE_CHANGED;

   public static final String EXTRA_STATE;
   public static final String EXTRA_AUDIO_STATE;

   /**
    * Unlike the profile-based API, this one has a STATE_ERROR value and only two audio states.
    */
   public static final int STATE_ERROR;
   public static final int STATE_DISCONNECTED;
   public static final int STATE_CONNECTING;
   public static final int STATE_CONNECTED;

   public static final int AUDIO_STATE_DISCONNECTED;
   public static final int AUDIO_STATE_CONNECTED;

   /**
    * Posted through mHandler so the caller's listener runs on the constructing thread's Looper;
    * the platform callback carries no success flag, so onServiceConnected takes no arguments.
    */
   private Runnable mOnServiceConnected = new Runnable() {
      @Override
      public void run() {
         mServiceListener.onServiceConnected();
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
      void onServiceConnected();

      /**
       * Called when the BluetoothHeadset service becomes disconnected.
       */
      void onServiceDisconnected();
   }

   private ServiceListener mServiceListener;

   static {
      Reflection reflection = new Reflection();
      Class<?> mClassHeadset = reflection.getClassForName("android.bluetooth.BluetoothHeadset");
      // Here the listener interface is nested in BluetoothHeadset rather than BluetoothProfile.
      Class<?> mClassServiceListener = reflection.getClassForName("android.bluetooth.BluetoothHeadset$ServiceListener");

      sConstructor =
               reflection.getConstructor(mClassHeadset, Context.class, mClassServiceListener);

      // Prefers getState() with no argument; if that lookup yields null, getState(BluetoothDevice)
      // is used and modernGetState records the choice.
      Method getStateMethod = reflection.getMethodOrNull(mClassHeadset, "getState");
      boolean modernGetState = false;

      if (getStateMethod == null) {
         // Fall back to the variant that takes the device
         getStateMethod = reflection.getMethod(mClassHeadset, "getState", BluetoothDevice.class);
         modernGetState = true;
      }

      sGetState = getStateMethod;
      sGetStateRequiresDevice = modernGetState;

      sGetCurrentHeadset = reflection.getMethod(mClassHeadset, "getCurrentHeadset");
      sConnectHeadset =
               reflection.getMethod(mClassHeadset, "connectHeadset", BluetoothDevice.class);

      // Same choice for disconnectHeadset, but no flag records it. The public no-argument and
      // one-argument wrappers each pass their own argument list to whichever Method was kept.
      Method disconnectHeadset = reflection.getMethodOrNull(mClassHeadset, "disconnectHeadset");
      if (disconnectHeadset == null) {
         // Fall back to the variant that takes the device
         disconnectHeadset =
                  reflection.getMethod(mClassHeadset, "disconnectHeadset", BluetoothDevice.class);
      }
      sDisconnectHeadset = disconnectHeadset;
      // In this API, voice recognition and close take no device argument, and getCurrentHeadset
      // returns a single device rather than a list.
      sStartVoiceRecognition = reflection.getMethod(mClassHeadset, "startVoiceRecognition");
      sStopVoiceRecognition = reflection.getMethod(mClassHeadset, "stopVoiceRecognition");
      sClose = reflection.getMethod(mClassHeadset, "close");
      sServiceListenerClass = mClassServiceListener;

      ACTION_STATE_CHANGED =
               (String) reflection.getFieldValue(mClassHeadset, "ACTION_STATE_CHANGED");
      ACTION_AUDIO_STATE_CHANGED =
               (String) reflection.getFieldValue(mClassHeadset, "ACTION_AUDIO_STATE_CHANGED");

      EXTRA_STATE = (String) reflection.getFieldValue(mClassHeadset, "EXTRA_STATE");
      EXTRA_AUDIO_STATE =
               (String) reflection.getFieldValue(mClassHeadset, "EXTRA_AUDIO_STATE");

      STATE_ERROR = (Integer) reflection.getFieldValue(mClassHeadset, "STATE_ERROR");
      STATE_DISCONNECTED =
               (Integer) reflection.getFieldValue(mClassHeadset, "STATE_DISCONNECTED");
      STATE_CONNECTING =
               (Integer) reflection.getFieldValue(mClassHeadset, "STATE_CONNECTING");
      STATE_CONNECTED = (Integer) reflection.getFieldValue(mClassHeadset, "STATE_CONNECTED");

      AUDIO_STATE_DISCONNECTED =
               (Integer) reflection.getFieldValue(mClassHeadset, "AUDIO_STATE_DISCONNECTED");
      AUDIO_STATE_CONNECTED =
               (Integer) reflection.getFieldValue(mClassHeadset, "AUDIO_STATE_CONNECTED");
   }

   /**
    * A failure here is only printed, not thrown: if the reflective constructor throws,
    * mBluetoothHeadset stays null and later calls return their defaults.
    */
   public BluetoothHeadsetLegacy(Context context, ServiceListener listener) {
      mServiceListener = listener;

      Object proxy =
               Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {sServiceListenerClass}, new InvocationHandler() {

                           @Override
                           public Object invoke(Object proxy, Method method, Object[] args)
                                    throws Throwable {
                              // The callback arguments are ignored; only the method name decides
                              // which Runnable is posted.
                              if (method.getName().equals(ON_SERVICE_CONNECTED)) {
                                 mHandler.post(mOnServiceConnected);
                              } else if (method.getName().equals(ON_SERVICE_DISCONNECTED)) {
                                 mHandler.post(mOnServiceDisconnected);
                              }
                              return null;
                           }
                        });

      try {
         // The proxy becomes the platform listener, and the resulting object is stored at once,
         // before any connect callback arrives.
         mBluetoothHeadset = sConstructor.newInstance(context, proxy);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Synchronous call to establish BluetoothHeadset "handsfree" connection with the given Bluetooth
    * headset.
    * @param device The device to connect.
    * @return <code>false</code> if there was an error or the headset could not be connected
    */
   public boolean connectHeadset(BluetoothDevice device) {
      boolean result = false;
      try {
         // A null mBluetoothHeadset makes invoke throw, which is caught, leaving result false.
         if (sConnectHeadset != null) {
            result = (Boolean) sConnectHeadset.invoke(mBluetoothHeadset, device);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Tears down a BluetoothHeadset connection.
    */
   public void disconnectHeadset() {
      try {
         if (sDisconnectHeadset != null) {
            // Passes no device, matching the no-argument disconnectHeadset variant when that one
            // was resolved.
            sDisconnectHeadset.invoke(mBluetoothHeadset);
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
    * Get the BluetoothDevice to which we are connected.
    * @return Connected headset
    */
   public BluetoothDevice getConnectedDevice() {
      BluetoothDevice result = null;
      try {
         // getCurrentHeadset returns one BluetoothDevice or null, which is cast directly.
         if (sGetCurrentHeadset != null) {
            result = (BluetoothDevice) sGetCurrentHeadset.invoke(mBluetoothHeadset);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Get connection state of a bluetooth headset.
    * @return A STATE_* value
    */
   public int getState() {
      // Defaults to 0 when the call fails. With the device-taking variant, the current headset is
      // fetched first and passed in, so with no connected headset the platform is queried with
      // null.
      int result = 0;
      try {
         if (sGetStateRequiresDevice) {
            result = (Integer) sGetState.invoke(mBluetoothHeadset, sGetCurrentHeadset.invoke(mBluetoothHeadset));
         } else {
            result = (Integer) sGetState.invoke(mBluetoothHeadset);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Enable a microphone for voice recognition.
    * @return true on success, <code>false</code> otherwise
    */
   public boolean startVoiceRecognition() {
      boolean result = false;
      try {
         // The no-argument platform method acts on the headset the platform itself holds; false is
         // returned if the call throws.
         result = (boolean) sStartVoiceRecognition.invoke(mBluetoothHeadset);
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
         result = (boolean) sStopVoiceRecognition.invoke(mBluetoothHeadset);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

   /**
    * Close up the connection to the BluetoothHeadset.
    */
   public void close() {
      try {
         // Releases the platform object; mBluetoothHeadset keeps its reference, and a null
         // instance makes invoke throw, which is caught.
         sClose.invoke(mBluetoothHeadset);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
