package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs at most one transaction at a time. Waiting transactions are kept in a queue ordered by
 * priority, highest first. Queue changes made through addTransaction happen on the main thread
 * looper.
 */
abstract class CloudServicesBase extends CloudServices {

    /** The transaction currently being processed. */
    private Transaction _currentTransaction;

    /** Has engine been released?. */
    private boolean _isReleased;

    /** MainThread handler. */
    protected final NMTHandler _mainThreadHandler;

    /** List of transactions waiting to start. */
    private final Queue<Transaction> _transactionQueue;

    /**
     * Creates Cloud Services instance.
     *
     * @param mainThreadHandler
     *            The main thread {@link NMTHandler}.
     */
    CloudServicesBase(NMTHandler mainThreadHandler) {
        Logger.debug(this, "CloudServicesBase() mainThreadHandler:" + mainThreadHandler);
        // A null handler is replaced by a new HandlerOem, so _mainThreadHandler is never null.
        if (mainThreadHandler == null) {
            mainThreadHandler = new HandlerOem();
        }
        _mainThreadHandler = mainThreadHandler;
        _transactionQueue = new LinkedList<Transaction>();
    }

    @Override
    public void release() {
        Logger.debug(this, "release()");
        // A second release() fails this state check.
        Checker.checkState(this, !_isReleased);
        _isReleased = true;

        /*
         * First take out any transaction waiting to start
         */
        ArrayList<Transaction> transactions = new ArrayList<Transaction>(_transactionQueue.size());
        // The queue is copied and cleared before anything is cancelled. onFinished removes
        // finished transactions from the queue, so the loop below walks a separate list instead of
        // the live queue.
        transactions.addAll(_transactionQueue);
        _transactionQueue.clear();

        /*
         * Next cancel the transaction currently running (if any).
         */
        if (_currentTransaction != null) {
            // The queue is already empty here. If cancelling leads to onFinished, its
            // startNextTransaction call finds nothing to start.
            _currentTransaction.cancel();
            _currentTransaction = null;
        }

        /*
         * Cancel the transactions cached above.
         */
        for (Transaction t : transactions) {
            t.cancel();
        }

    }

    @Override
    public void addTransaction(final Transaction transaction, final int priority) {
        Checker.checkArgForNull("transaction", transaction);

        // The released check runs when the runnable executes, not when this method is called. A
        // release() in between makes the check fail on the looper thread.
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                Checker.checkState(this, !_isReleased);
                transaction.transactionAdded();
                // The priority must be set before insertion, because addTransactionWithPriority
                // orders by getPriority().
                transaction.setPriority(priority);
                addTransactionWithPriority(transaction);
                transaction.monitorTransaction(new Transaction.InternalListener() {
                    @Override
                    public void onReadyToStart(Transaction transaction) {
                        // Only the queue head may start. A non-head transaction that becomes ready
                        // waits until it reaches the head.
                        if (!_transactionQueue.isEmpty() && _transactionQueue.peek() == transaction) {
                            startNextTransaction();
                        }
                    }

                    @Override
                    public void onFinished(Transaction transaction) {
                        transaction.monitorTransaction(null);

                        // A transaction that finishes before starting, for example when cancelled,
                        // is still queued and is removed from the queue instead.
                        if (_currentTransaction == transaction) {
                            _currentTransaction = null;
                        } else {
                            _transactionQueue.remove(transaction);
                        }

                        startNextTransaction();
                    }
                });
                startNextTransaction();
            }
        });
    }

    /**
     * Adds a transaction to the queue based on its priority.
     *
     * @param transaction
     *            The transaction to add.
     */
    private void addTransactionWithPriority(Transaction transaction) {
        // This cast relies on the constructor always creating a LinkedList.
        LinkedList<Transaction> list = (LinkedList<Transaction>) _transactionQueue;

        // walk the list until a transaction is found with a lower priority.
        for (int i = 0; i < list.size(); i++) {
            Transaction t = list.get(i);
            // The comparison is strict, so equal priorities keep arrival order. With priorities
            // [5,3,3], adding 3 gives [5,3,3,3] and adding 4 gives [5,4,3,3,3].
            if (transaction.getPriority() > t.getPriority()) {
                // found a transaction with a lower priority, insert this
                // transaction just before the lower priority transaction.
                list.add(i, transaction);
                return;
            }
        }
        // Didn't find an existing transaction with a lower priority, add this
        // transaction to the end.
        list.add(transaction);
    }

    @Override
    public int getTransactionCount() {
        // The count includes the running transaction as well as the queued ones.
        int transactionCount = _transactionQueue.size();
        if (_currentTransaction != null) {
            transactionCount++;
        }
        return transactionCount;
    }

    @Override
    public Transaction currentTransaction() {
        return _currentTransaction;
    }

    /**
     * Subclasses call this when the connection changes, so that a transaction blocked by
     * canStartTransaction() can be retried.
     */
    protected void connectionStateChanged() {
        startNextTransaction();
    }

    /** Starts the next transaction in the queue if ready to start. */
    private void startNextTransaction() {
        // can only start next if no transaction currently running.
        if (_currentTransaction == null) {

            if (!canStartTransaction()) {
                return;
            }

            if (!_transactionQueue.isEmpty()) {

                // higher priority transactions are kept at the head of the
                // queue. Thus we can only proceed if the head transaction is
                // ready to start.
                Transaction foundTransaction = _transactionQueue.peek();

                // If the head is not ready, nothing starts, even when a lower-priority transaction
                // behind it is ready.
                if (foundTransaction.isReadyToStart()) {
                    // start the transaction, it is at the head of the queue
                    _transactionQueue.remove();

                    // _currentTransaction is set before the listener and start() run. An
                    // onFinished raised from inside them then clears it instead of searching the
                    // queue.
                    _currentTransaction = foundTransaction;
                    CommandContext context = createCommandContext(foundTransaction);
                    _currentTransaction.getListener().onTransactionStarted(_currentTransaction);
                    _currentTransaction.start(context);
                }
            }
        }
    }

    @Override
    public NMTHandler getMainThreadHandler() {
        return _mainThreadHandler;
    }

    /**
     * Called to determine if a transaction can be started.
     *
     * @return True if transactions can be started.
     */
    protected abstract boolean canStartTransaction();

    /**
     * Called to create a command context for the specified transaction.
     *
     * @param transaction
     *            The transaction the context is being created for.
     * @return The context for processing the transaction.
     */
    protected abstract CommandContext createCommandContext(Transaction transaction);

}
