/*
 * Holds one card swipe from the event log; InWhiteList is true only when the third field is
 * exactly "0".
 */
package PeldaRo;

public class PunchRecord {

    public String CardID;
    public String Time;
    public Boolean InWhiteList;

    public PunchRecord(String cardid, String time, String inwhitelist) {
        CardID = cardid;
        Time = time;
        InWhiteList = inwhitelist.equals("0");
    }
}
