/*
 * Holds one remote-access event; isOpen is true only when the third field is exactly "0".
 */
package PeldaRo;

public class RemoteAccessRecord {

    public String IP;
    public String Time;
    public Boolean isOpen;

    public RemoteAccessRecord(String ip, String time, String open) {
        IP = ip;
        Time = time;
        isOpen = open.equals("0");
    }
}
