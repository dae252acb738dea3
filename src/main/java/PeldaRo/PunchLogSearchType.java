/*
 * Chooses the sendflag filter of a log query: 0 for unread, 1 for read, and none for ALL.
 */
package PeldaRo;

public enum PunchLogSearchType {
    UNREAD(0),
    READ(1),
    ALL(2);

    private final int searchtype;

    private PunchLogSearchType(int i) {
        searchtype = i;
    }

    public int getPunchLogSearchType() {
        return searchtype;
    }
}
