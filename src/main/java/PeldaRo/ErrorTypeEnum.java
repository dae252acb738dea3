/*
 * Lists the failure categories raised by the reader client, each with a numeric code from 1 to 8
 * and a readable message.
 */
package PeldaRo;

public enum ErrorTypeEnum {
    IllegalArgument(1),
    BroadCastError(2),
    SockConnectError(3),
    SockDisConnectError(4),
    SockTxError(5),
    SockRxError(6),
    InvalidResponse(7),
    QueryLogFailed(8);

    private final int type;

    private ErrorTypeEnum(int type) {
        this.type = type;
    }

    public int getTypeCode() {
        return type;
    }

    @Override
    public String toString() {
        // The message is picked by numeric code, not by constant, so a constant without a matching
        // case prints unknown error.
        switch (type) {
            case 1:
                return "function argument error";
            case 2:
                return "broadcast failed";
            case 3:
                return "socket connect failed";
            case 4:
                return "socket disconnect failed";
            case 5:
                return "send command failed";
            case 6:
                return "receive command failed";
            case 7:
                return "receive package format error";
            case 8:
                return "query log failed";
            default:
                return "unknown error";
        }
    }
}
