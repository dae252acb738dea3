/*
 * Immutable error report: a type constant, the server's code (0 when none), text and prompt.
 * Transaction picks the type by cause: CANCELED for cancel, CONNECTION for failed creation or
 * timeout, UNKNOWN for a failed send, SECURITY for a failed session, QUERY and RETRY for server
 * answers. In Transaction only the last two fill the prompt.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Why a transaction failed. */
public class TransactionError {
    public static final int CANCELED = 0;
    public static final int CONNECTION = 1;
    public static final int RETRY = 2;
    public static final int QUERY = 3;
    public static final int UNKNOWN = 4;
    public static final int SECURITY = 5;

    private final int _type;
    private final int _errorCode;
    private final String _errorText;
    private final String _prompt;

    public TransactionError(int type, int errorCode, String errorText, String prompt) {
        _type = type;
        _errorCode = errorCode;
        _errorText = errorText;
        _prompt = prompt;
    }

    /** One of CANCELED, CONNECTION, RETRY, QUERY, UNKNOWN, SECURITY. */
    public int getType() {
        return _type;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorText() {
        return _errorText;
    }

    /** Text for the user, from the server. */
    public String getPrompt() {
        return _prompt;
    }
}
