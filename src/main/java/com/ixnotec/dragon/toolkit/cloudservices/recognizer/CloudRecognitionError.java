/*
 * Pairs an error kind code with the transaction error behind it, as CloudRecognizer hands failures
 * to its listener; both values are fixed at construction.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;

/** Why a cloud recognition failed: type 0 is a transaction error (see getTransactionError). */
public class CloudRecognitionError {
    /**
     * The kind CloudRecognizer uses for every error it reports.
     */
    public static final int TRANSACTION_ERROR = 0;

    private final int _type;
    private final TransactionError _transactionError;

    public CloudRecognitionError(int type, TransactionError transactionError) {
        _type = type;
        _transactionError = transactionError;
    }

    public int getType() {
        return _type;
    }

    public TransactionError getTransactionError() {
        return _transactionError;
    }
}
