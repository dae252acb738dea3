/*
 * Stands in for android.util.Log across the SDK. Each d, e, i, v and w call can feed up to four
 * sinks, chosen independently: logcat when showDebugLog is on, a per-day text file when
 * outputToFile is on, every registered SDKLogListener when sendToApp is on, and a growing string
 * in SipController2.lastCalledNumber while SipController2.muted is true. The first three flags are
 * copied from SipController2 once at class load and afterwards change only through their setters,
 * while muted is read on every call. All state is static and shared across the process.
 */
package com.norvato.tlsipsdk.util;

import com.norvato.tlsipsdk.callback.SDKLogListener;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.object.DebugLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Log {
    /**
     * Copied at class initialisation; later changes to SipController2.sipStarted, callConnected or
     * registered do not reach these flags.
     */
    private static boolean showDebugLog = SipController2.sipStarted;
    private static boolean outputToFile = SipController2.callConnected;
    private static boolean sendToApp = SipController2.registered;
    public static ArrayList<SDKLogListener> sdkLogListeners = new ArrayList<>();
    /**
     * One DebugLog object reused for every message sent to listeners.
     */
    public static DebugLog debugLog = new DebugLog(null);

    public static void setShowDebugLog(boolean p) {
        showDebugLog = p;
    }
    public static void setOuputFile(boolean p) {
        outputToFile = p;
    }
    public static void setSendToApp(boolean p) {
        sendToApp = p;
    }
    //Adding SDK Log Listener to callback
    public static void addSDKLogListener(SDKLogListener sdkLogListener) {
        // contains relies on equals, so adding the same listener twice keeps a single entry.
        if (!sdkLogListeners.contains(sdkLogListener)) {
            sdkLogListeners.add(sdkLogListener);
        }
    }
    public static void removeSDKLogListener(SDKLogListener callStateListener) {
        if (sdkLogListeners == null) {
            return ;
        }
        sdkLogListeners.remove(callStateListener);
    }
    public static void notifySDKLogListener(DebugLog debugLog) {

        // Iterates the live list, so a listener that adds or removes listeners inside
        // notifyLogFromSDK causes a ConcurrentModificationException.
        for (SDKLogListener sdkLogListener : sdkLogListeners) {
            sdkLogListener.notifyLogFromSDK(debugLog);
        }
    }

    //************************************ Wrappers of android.util.Log *****************************************/
    public static void d(String tag, String msg) {
        if (showDebugLog) {
            // Logcat output is cut at 4000 characters and the remainder goes back through this
            // method: 9000 characters show in logcat as 4000, 4000 and 1000. Each recursive call
            // also feeds the other sinks with its remainder, after the full message has gone to
            // them below.
            if (msg.length() > 4000) {
                android.util.Log.d(tag, msg.substring(0, 4000));
                Log.d(tag, msg.substring(4000));
            } else {
                android.util.Log.d(tag, msg);
            }
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void d(String tag, String msg, Throwable tr) {
        // The throwable reaches logcat only; the file, listeners and string get just msg, and this
        // overload does no 4000-character split.
        if (showDebugLog) {
            android.util.Log.d(tag, msg, tr);
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void e(String tag, String msg) {
        if (showDebugLog) {
            if (msg.length() > 4000) {
                android.util.Log.e(tag, msg.substring(0, 4000));
                Log.e(tag, msg.substring(4000));
            } else {
                android.util.Log.e(tag, msg);
            }
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void e(String tag, String msg, Throwable tr) {
        if (showDebugLog) {
            android.util.Log.e(tag, msg, tr);
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void i(String tag, String msg) {
        if (showDebugLog) {
            if (msg.length() > 4000) {
                android.util.Log.i(tag, msg.substring(0, 4000));
                Log.i(tag, msg.substring(4000));
            } else {
                android.util.Log.i(tag, msg);
            }
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void i(String tag, String msg, Throwable tr) {
        if (showDebugLog) {
            android.util.Log.i(tag, msg, tr);
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void v(String tag, String msg) {
        if (showDebugLog) {
            if (msg.length() > 4000) {
                android.util.Log.v(tag, msg.substring(0, 4000));
                Log.v(tag, msg.substring(4000));
            } else {
                android.util.Log.v(tag, msg);
            }
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void v(String tag, String msg, Throwable tr) {
        if (showDebugLog) {
            android.util.Log.v(tag, msg, tr);
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void w(String tag, String msg) {
        if (showDebugLog) {
            if (msg.length() > 4000) {
                android.util.Log.w(tag, msg.substring(0, 4000));
                Log.w(tag, msg.substring(4000));
            } else {
                android.util.Log.w(tag, msg);
            }
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    public static void w(String tag, String msg, Throwable tr) {
        if (showDebugLog) {
            android.util.Log.w(tag, msg, tr);
        }
        if (outputToFile) {
            appendLog(tag, msg);
        }
        if (sendToApp) {
            sendLogToApp(tag, msg);
        }
        if (SipController2.muted) {
            saveLogToString(tag, msg);
        }
    }
    //**************************************************************************************************/

    public static void appendLog(String tag, String msg) {
        // Writes to dataDir/<SipController2.logDirectory>/log/log<yyyyMMdd>.txt, so a new file
        // starts each day; this needs SipController2.getContext() to return a context.
        File ehomeDir = new File(SipController2.getContext().getApplicationInfo().dataDir + "/" +SipController2.logDirectory);
        File ehomeLogDir = new File(ehomeDir+"/log");

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDayFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        File ehomeLog = new File(ehomeLogDir, "log" + simpleDayFormat.format(date) + ".txt");

        // mkdir creates one level only, so the parent directory must be made before the log
        // directory.
        if (!ehomeDir.exists()) {
            ehomeDir.mkdir();
        }

        if (!ehomeLogDir.exists()) {
            ehomeLogDir.mkdir();
        }

        if (!ehomeLog.exists()) {
            try {
                ehomeLog.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter bw = null;

        try {
            // Opened in append mode on every call, so each message adds one line shaped
            // "yyyyMMddHHmmss (tag) msg". The close in finally matters only when append or newLine
            // throws before the first close.
            bw = new BufferedWriter(new FileWriter(ehomeLog, true));
            bw.append(simpleDateFormat.format(date) + " (" + tag + ") " + msg);
            bw.newLine();
            bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        public static void sendLogToApp(String tag, String msg) {
            try {
                // Overwrites the shared debugLog text before notifying, so a listener that keeps
                // the object sees it replaced by the next message; exceptions from listeners are
                // printed and swallowed.
                String logString = "(" + tag + ") " + msg;
                debugLog.setDebugLog(logString);
                notifySDKLogListener(debugLog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public static void saveLogToString(String tag, String msg) {
            try {
                // Appends "HH:mm:ss.SSS (tag) msg" and a newline to
                // SipController2.lastCalledNumber; any exception resets the whole accumulated
                // string to empty.
                Date date = new Date(System.currentTimeMillis());
                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
                String logString = simpleTimeFormat.format(date) + " (" + tag + ") " + msg+"\n";
                SipController2.lastCalledNumber += logString;
            } catch (Exception e) {
                e.printStackTrace();
                SipController2.lastCalledNumber = "";
            }
        }

    }
