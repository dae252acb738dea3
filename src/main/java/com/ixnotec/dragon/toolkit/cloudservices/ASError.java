/*
 * Immutable code and message; Transaction.State turns them into a SECURITY TransactionError.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Why the account service gave no session. */
public class ASError {
    public final int code;
    public final String message;

    public ASError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
