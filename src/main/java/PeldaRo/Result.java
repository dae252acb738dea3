/*
 * Holds the tagged fields parsed from one reply; any tag missing from the reply stays null.
 */
package PeldaRo;

public class Result {
    public String Status;
    public String CardID;
    public String MacAddr;
    public String No;
}
