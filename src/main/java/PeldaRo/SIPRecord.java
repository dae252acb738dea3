/*
 * Holds one SIP event: the phone part of a sip: address together with the second and third CSV
 * fields.
 */
package PeldaRo;

public class SIPRecord {

    public String Phone;
    public String IP;
    public String Time;

    public SIPRecord(String phone, String ip, String time) {
        Phone = phone;
        IP = ip;
        Time = time;
    }
}
