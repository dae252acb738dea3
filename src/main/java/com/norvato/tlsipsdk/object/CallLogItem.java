/*
 * Holds one call-log record: the number, call type, start and end times, encryption and deletion
 * flags, a recording file path and a callOutXY string, each with a getter and setter and with no
 * checks or derived values.
 */
package com.norvato.tlsipsdk.object;

public class CallLogItem {
    private int callType;
    private long callEndTime, callStartTime;
    private String tel, callOutXY, recordFile;
    private boolean isDelete, isEncrypted;

    /**
     * The argument order differs from the field declarations: callType comes before tel, the start
     * time comes before the end time, and isDelete sits between recordFile and callOutXY. Both
     * times are longs, so swapping them still compiles.
     */
    public CallLogItem(int callType, String tel, long callStartTime, long callEndTime,
                       boolean isEncrypted, String recordFile, boolean isDelete, String callOutXY) {
        this.tel = tel;
        this.callType = callType;
        this.callStartTime = callStartTime;
        this.callEndTime = callEndTime;
        this.isEncrypted = isEncrypted;
        this.recordFile = recordFile;
        this.isDelete = isDelete;
        this.callOutXY = callOutXY;
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    public String getCallOutXY() {
        return callOutXY;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    public int getCallType() {
        return callType;
    }

    public boolean getIsDelete() {
        return isDelete;
    }

    public boolean getIsEncrypted() {
        return isEncrypted;
    }

    public String getRecordFile() {
        return recordFile;
    }

    public String getTel() {
        return tel;
    }

    /**
     * Nothing here checks that the end time is not earlier than the start time.
     */
    public void setCallEndTime(long callEndTime) {
        this.callEndTime = callEndTime;
    }

    public void setCallOutXY(String callOutXY) {
        this.callOutXY = callOutXY;
    }

    public void setCallStartTime(long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public void setRecordFile(String recordFile) {
        this.recordFile = recordFile;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
