/*
 * Holds one parsed event log, split into punch, remote-access and SIP records in the order
 * QueryPunchLog leaves them.
 */
package PeldaRo;

import java.util.ArrayList;

public class PunchLogType {
    public ArrayList<PunchRecord> PunchLog = new ArrayList<PunchRecord>();
    public ArrayList<RemoteAccessRecord> RemoteAccessLog = new ArrayList<RemoteAccessRecord>();
    public ArrayList<SIPRecord> SIPLog = new ArrayList<SIPRecord>();
}
