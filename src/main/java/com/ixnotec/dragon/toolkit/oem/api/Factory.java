/*
 * Android-backed factory for the toolkit's handlers, file manager, worker threads and device
 * information. createWorkerThread returns an object whose start, stop and getHandler are
 * synchronized on it, so a handler is available only between start and stop. DeviceInfo reads the
 * carrier, network type, app label, device id and package name from the wrapped Context on each
 * call rather than caching them.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

public final class Factory {
    private Factory() {
    }

    public static NMTHandler createNMTHandler() {
        return new HandlerOem();
    }

    public static FileManager createFileManager(NMTContext context, String assetExt, String assetPath,
            String internalFilePath) {
        return new FileManagerOem(context, assetExt, assetPath, internalFilePath, null);
    }

    public static WorkerThread createWorkerThread(final String name) {
        return new WorkerThread() {
            private HandlerThread _thread;
            private NMTHandler _handler;

            @Override
            public synchronized void start() {
                // A second start while running does nothing, so the thread and its handler are
                // created once per start and stop cycle.
                if (_thread == null) {
                    _thread = new HandlerThread(name);
                    _thread.start();
                    // HandlerThread.getLooper blocks until the started thread has created its
                    // Looper, so the handler is given a ready Looper.
                    _handler = new HandlerOem(_thread.getLooper());
                }
            }

            @Override
            public synchronized void stop() {
                if (_thread != null) {
                    // quit stops the looper without running messages still queued; nulling both
                    // fields lets a later start create a fresh thread and makes getHandler return
                    // null meanwhile.
                    _thread.quit();
                    _thread = null;
                    _handler = null;
                }
            }

            @Override
            public synchronized NMTHandler getHandler() {
                return _handler;
            }
        };
    }

    public static DeviceInfo getDeviceInfo(NMTContext context) {
        return new DeviceInfo(context.getContext());
    }

    /** What the cloud services send about the device and application. */
    public static final class DeviceInfo {
        private final Context _ctx;

        DeviceInfo(Context ctx) {
            _ctx = ctx;
        }

        public String getCarrierName() {
            TelephonyManager tm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // null when the device has no telephony service.
            return tm == null ? null : tm.getNetworkOperatorName();
        }

        public String getNetworkType() {
            try {
                ConnectivityManager cm = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
                return ni == null ? null : ni.getTypeName();
            } catch (SecurityException e) {
                return null;
            }
        }

        public String getAppName() {
            ApplicationInfo ai = _ctx.getApplicationInfo();
            return ai == null ? null : String.valueOf(_ctx.getPackageManager().getApplicationLabel(ai));
        }

        public String getUid() {
            return Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public String getPlatform() {
            return "Android";
        }

        public byte[] getPackageName() {
            // Encodes with the platform default charset.
            return _ctx.getPackageName().getBytes();
        }
    }
}
