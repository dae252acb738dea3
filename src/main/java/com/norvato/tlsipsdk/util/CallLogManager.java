/*
 * Keeps a call history in one SharedPreferences file as an indexed list: a count under
 * "<logKeyName> size" and one Gson JSON ContactEntry under each key "<logKeyName> i" for i from 0
 * to count-1. Every method reads the count, rebuilds the list in memory and writes it back with
 * indexes starting at 0, keeping the keys contiguous after each save or delete.
 */
package com.norvato.tlsipsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvato.tlsipsdk.object.ContactEntry;
import com.norvato.tlsipsdk.session.SipController2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallLogManager {

    private Context context;
    String logTag="SipSDK_E2EECallLogsManager";
    public CallLogManager(Context context) {

        this.context = context;
    }
    /**
     * Entries come back oldest first; a missing key reads as "" and Gson turns that into a null
     * element instead of skipping it.
     */
    public List<ContactEntry> loadCallLogs() {
        SharedPreferences prefs = context.getSharedPreferences(SipController2.callLogPrefsName, 0);
        int logsize = prefs.getInt(SipController2.logKeyName + " size", 0);
        Log.e(logTag,"logsize="+logsize);
        List<ContactEntry> lst = new ArrayList<>();
        for(int i = 0; i < logsize; i++) {
            Gson gson = new Gson();
            String json = prefs.getString(SipController2.logKeyName + " "+ i, "");
            Log.e(logTag, "log[" + i +"]=" +json);
            ContactEntry entry = gson.fromJson(json, ContactEntry.class);
            lst.add(entry);
        }
        return lst;
    }

    /**
     * Shifts later entries down one place and removes the now-unused last key: with three entries,
     * deleting 1 moves entry 2 to index 1 and drops key 2. An index outside 0..size-1 throws from
     * lst.get before anything is written.
     */
    public void deleteCallLog(int index) {
        SharedPreferences prefs = context.getSharedPreferences(SipController2.callLogPrefsName, 0);
        int logsize = prefs.getInt(SipController2.logKeyName + " size", 0);
        List<String> lst = new ArrayList<>();
        for(int i = 0; i < logsize; i++) {
            String json = prefs.getString(SipController2.logKeyName + " "+ i, "");
            lst.add(json);
        }
        //delete index
        Log.e(logTag, "delete data=" +lst.get(index));
        lst.remove(index);

        //save to log
        SharedPreferences.Editor editor = context.getSharedPreferences(SipController2.callLogPrefsName, 0).edit();
        editor.putInt(SipController2.logKeyName + " size", lst.size());
        for(int i = 0; i < lst.size(); i++) {
            editor.putString(SipController2.logKeyName + " " + i, lst.get(i));
        }

        editor.remove(SipController2.logKeyName + " " + lst.size());
        editor.commit();
        Log.e(logTag,"已刪除一筆通話紀錄!");
    }

    /**
     * Once the count reaches SipController2.maxCallLogs, drops entry 0 and appends, so with a
     * limit of 3, saving D over A,B,C leaves B,C,D at the same count; otherwise the entry goes at
     * index size and the count grows by one.
     */
    public void saveCallLog(ContactEntry entry) {
        SharedPreferences prefs = context.getSharedPreferences(SipController2.callLogPrefsName, 0);
        int logsize = prefs.getInt(SipController2.logKeyName + " size", 0);
        SharedPreferences.Editor editor = context.getSharedPreferences(SipController2.callLogPrefsName, 0).edit();
        if(logsize >= SipController2.maxCallLogs) {
            editor.putInt(SipController2.logKeyName + " size", logsize);
            List<String> lst = new ArrayList<>();
            //pop first one, and push to last
            for(int i = 0; i < logsize; i++) {
                String json = prefs.getString(SipController2.logKeyName + " "+ i, "");
                lst.add(json);
            }
            lst.remove(0);

            Gson gson = new Gson();
            String json = gson.toJson(entry);

            lst.add(json);

            for(int i = 0; i < lst.size(); i++) {
                editor.putString(SipController2.logKeyName + " " + i, lst.get(i));
            }

        }
        else {
            editor.putInt(SipController2.logKeyName + " size", logsize + 1);
            Gson gson = new Gson();
            String json = gson.toJson(entry);
            editor.putString(SipController2.logKeyName + " " + logsize, json);
        }
        editor.commit();
    }

    public void deleteCallLogs(List<Integer> lstDelete) {
        if(lstDelete == null||lstDelete.size()==0) {
            Log.e(logTag, "無須刪除");
            return;
        }
        // Sorts the caller's list in place; indexes outside the stored range are ignored and a
        // duplicated index removes its entry once.
        Collections.sort(lstDelete);
        SharedPreferences prefs = context.getSharedPreferences(SipController2.callLogPrefsName, 0);
        int logsize = prefs.getInt(SipController2.logKeyName + " size", 0);
        List<String> lst = new ArrayList<>();
        for(int i = 0; i < logsize; i++) {
            String data = prefs.getString(SipController2.logKeyName + " "+ i, "");
            if(lstDelete.contains(i)) {
                Log.e(logTag, "第" + i + "個要刪除,delete data=" +data);
            } else {
                lst.add(data);
            }
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(SipController2.callLogPrefsName, 0).edit();
        // clear() removes every key in this preference file, not only the log keys, before the
        // kept entries are rewritten from index 0.
        editor.clear().apply();
        editor.putInt(SipController2.logKeyName + " size", lst.size());
        for(int i = 0; i < lst.size(); i++) {
            editor.putString(SipController2.logKeyName + " " + i, lst.get(i));
        }
        editor.commit();
        Log.e(logTag,"已刪除" +lstDelete.size() + "筆通話紀錄!");
    }
}
