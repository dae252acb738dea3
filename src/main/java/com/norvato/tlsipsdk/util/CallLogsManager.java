/*
 * Keeps a capped history of call log items as JSON strings in SharedPreferences, one key per entry
 * (valueKey, a space, then the index, oldest at 0) plus an entry count under sizeKey. addLog
 * appends, or once 50 entries exist drops the oldest and rewrites them all. deleteLog and
 * deleteLogs load every entry, remove by position and rewrite. readLogs decodes entries newest
 * first. Writes go through saveLogs, which picks rewrite, clear or append from the length of the
 * list it gets.
 */
package com.norvato.tlsipsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvato.tlsipsdk.object.CallLogItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CallLogsManager {
    final String tag ="SipSDK_CallLogsManager";
    /**
     * Static, so each constructor call points every instance at the latest operator + "CallLog"
     * file.
     */
    private static String prefsName;
    /**
     * Computed once at class load while prefsName is still null, so these keys do not vary with
     * operator; only the preference file name does.
     */
    private static String valueKey = prefsName + "value";
    private static String sizeKey = prefsName + "size";
    private Context context;
    private static int maxLogs = 50;

    public CallLogsManager(Context context, String operator) {
        this.context = context;
        CallLogsManager.prefsName = operator+"CallLog";
        Log.d(tag,"PREFERENCE_CALL_LOG_NAME: " + prefsName );
    }

    public void addLog (CallLogItem data) {

        SharedPreferences sf = context.getSharedPreferences(prefsName, 0);
        int size = sf.getInt(sizeKey, 0);
        Log.d(tag,"addLog: " + size);

        // At the cap the oldest entry is dropped and the new one appended, so the count stays 50
        // and saveLogs takes its rewrite branch.
        if (size >= maxLogs){

            List<String> list = loadLogs(size);
            list.remove(0);
            Gson gson = new Gson();
            String logJson = gson.toJson(data);
            list.add(logJson);
            saveLogs(list, list.size()); //the size is still max (fixed)
        }
        //normal
        else {
            // A one-element list makes saveLogs append at index size: with 3 stored, the new JSON
            // goes under index 3 and the count becomes 4.
            List<String> list = new ArrayList<>();
            Gson gson = new Gson();
            String logJson = gson.toJson(data);
            Log.d(tag,"addLog: log " + logJson );
            list.add(logJson);
            saveLogs(list, size);
        }
    }

    //index is the index on list
    public void deleteLog (int index) {
        Log.d(tag,"deleteFromLogs: index " + index);

        SharedPreferences sf = context.getSharedPreferences(prefsName, 0);
        int oldSize = sf.getInt(sizeKey, 0);

        // index counts in storage order, oldest first, the reverse of readLogs; an index outside 0
        // to size-1 throws from list.get.
        List<String> list = loadLogs(oldSize);
        Log.d(tag,"delete data: " + list.get(index));
        list.remove(index);
        // With one entry left, newSize 0 makes saveLogs write it at index 0 and set the count to
        // 1; deleting from two entries keeps the survivor under index 0.
        saveLogs(list, list.size() == 1 ? 0 : list.size());
    }

    public void deleteLogs(List<Integer> indexes) {
        if (indexes == null || indexes.size() == 0) {
            return;
        }
        Log.d(tag, "deleteLogs: " + indexes.size());
        for (int i = 0; i < indexes.size(); i++) {
            Log.d(tag, "delete inedx: " + indexes.get(i));
        }

        SharedPreferences sf = context.getSharedPreferences(prefsName, 0);
        int oldSize = sf.getInt(sizeKey, 0);

        List<String> list = loadLogs(oldSize);
        // Each removal shifts later entries left, so indexes apply to the already shortened list:
        // [1, 2] on [a, b, c, d] removes b, then d.
        for (int i = 0; i < indexes.size(); i++) {
            list.remove(indexes.get(i).intValue());
        }
        saveLogs(list, list.size() == 1 ? 0 : list.size());
    }

    public List<CallLogItem> readLogs(){
        SharedPreferences sf = context.getSharedPreferences(prefsName, 0);
        int oldSize = sf.getInt(sizeKey, 0);

        List<CallLogItem> callLogList = new ArrayList<>();
        Gson gson = new Gson();

        //show data with newest on the top of list
        for(int i = (oldSize-1); i >= 0; i--){
            String logJson = sf.getString(valueKey + " " + i, "");
            CallLogItem log = gson.fromJson(logJson, CallLogItem.class);
            callLogList.add(log);
        }

        return callLogList;
    }

    /**
     * Returns the raw JSON strings for indexes 0 to oldSize-1 in storage order.
     */
    private List<String> loadLogs(int oldSize) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, 0);
        List<String> list = new ArrayList<>();
        for (int i=0; i < oldSize; i++) {
            list.add(sf.getString(valueKey + " " + i, ""));
        }
      return list;
    }

    /**
     * newSize means different things per branch: for more than one entry it is how many to write
     * and the new count; for exactly one it is the index to append at, and the count becomes
     * newSize + 1.
     */
    private void saveLogs(List<String> list, int newSize) {
        SharedPreferences sf = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sf.edit();

        // rewrite the whole list
        if(list.size() > 1) {
            // The clear is applied at once, before the loop refills keys from index 0 on the same
            // editor.
            editor.clear().apply();

            for (int i=0; i < newSize; i++) {
                editor.putString(valueKey + " " + i, list.get(i));
            }
        }
        else if (list.size() == 0) {
            // An empty list wipes the file and forces the count to 0.
            editor.clear();
            newSize = 0;
        }
        else {
            // append the single entry after the stored ones
            editor.putString(valueKey + " " + newSize, list.get(0));
            newSize++;
        }
        editor.putInt(sizeKey, newSize);
        editor.apply();
    }
}
