/*
 * Drives one command through a phase machine. transactionAdded moves NEW to QUEUED, and start goes
 * to SESSION when the context needs an account session, or straight to CREATING.
 * State.commandCreated opens SENDING, and end moves to DONE exactly once. Parameters wait in
 * _params until SENDING, then drain in order; finish makes the last drain end the command and arm
 * the timeout. The State callbacks check or rely on the phase, so late or repeated answers after
 * DONE do nothing.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.LinkedList;

/**
 * One cloud command: queued in CloudServices, then created, given its parameters (as they are
 * added), ended by finish(), and answered by query results until a final one or an error.
 * Everything runs on the cloud services' main thread.
 */
public class Transaction {
    public interface Listener {
        void onTransactionStarted(Transaction transaction);

        void onTransactionIdGenerated(String transactionId);

        void onTransactionProcessingStarted(Transaction transaction);

        void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal);

        void onTransactionError(Transaction transaction, TransactionError error);
    }

    interface InternalListener {
        void onReadyToStart(Transaction transaction);

        void onFinished(Transaction transaction);
    }

    private enum Phase { NEW, QUEUED, SESSION, CREATING, SENDING, DONE }

    private final String _command;
    private final Data.Dictionary _settings;
    private final Listener _listener;
    private final int _timeoutMs;
    private final LinkedList<Param> _params = new LinkedList<Param>();
    private final State _state = new State();
    /**
     * The timer runs on the creating thread's looper, or on the main looper when that thread has
     * none. removeCallbacks in end needs this same handler.
     */
    private final Handler _timer = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            // Fires only if no final result or error has ended the transaction first; e.g. a limit
            // of 30000 gives "No final result within 30000 ms".
            end(new TransactionError(TransactionError.CONNECTION, 0, "No final result within " + _timeoutMs + " ms", null));
        }
    };

    private Phase _phase = Phase.NEW;
    private boolean _enabled;
    private boolean _finished;
    /**
     * Keeps endCommand to a single call even if finish is called again.
     */
    private boolean _ended;
    private int _priority;
    private InternalListener _internalListener;
    private CommandContext _context;

    public Transaction(String command, Data.Dictionary settings, Listener listener, int timeoutMs) {
        this(command, settings, listener, timeoutMs, true);
    }

    /** A transaction made with enabled false waits in the queue until enable() is called. */
    public Transaction(String command, Data.Dictionary settings, Listener listener, int timeoutMs, boolean enabled) {
        _command = command;
        _settings = settings;
        _listener = listener;
        _timeoutMs = timeoutMs;
        _enabled = enabled;
    }

    public void addParam(Param param) {
        _params.add(param);
        // Before SENDING the parameter only waits in the list; it goes out once the command is
        // created.
        sendPendingParams();
    }

    /** No more parameters: the command ends once those added are sent. */
    public void finish() {
        _finished = true;
        sendPendingParams();
    }

    public void enable() {
        _enabled = true;
        // Tells the queue that a held-back transaction may now start; before monitorTransaction
        // nobody is told.
        if (_internalListener != null) _internalListener.onReadyToStart(this);
    }

    public boolean isReadyToStart() {
        return _enabled;
    }

    public int getPriority() {
        return _priority;
    }

    public void setPriority(int priority) {
        _priority = priority;
    }

    public Listener getListener() {
        return _listener;
    }

    public void cancel() {
        // Works in any phase and does nothing once DONE. A queued transaction with no context
        // frees nothing but still reports CANCELED and finishes.
        end(new TransactionError(TransactionError.CANCELED, 0, "Canceled", null));
    }

    void transactionAdded() {
        // Adding the same transaction twice throws.
        if (_phase != Phase.NEW) throw new IllegalStateException("Transaction already added");
        _phase = Phase.QUEUED;
    }

    void monitorTransaction(InternalListener listener) {
        _internalListener = listener;
    }

    void start(CommandContext context) {
        _context = context;
        // Only a newCop context asks for a session first; State.getSessionSucceeded then creates
        // the command.
        if (context.newCop()) {
            _phase = Phase.SESSION;
            context.getSession();
        } else {
            createCommand();
        }
    }

    State currentState() {
        return _state;
    }

    private void createCommand() {
        _phase = Phase.CREATING;
        try {
            _context.initializeCommand(_command, _settings, 0);
        } catch (Exception e) {
            Logger.error(this, "Command creation failed", e);
            // getMessage may be null; String.valueOf then gives the text "null".
            end(new TransactionError(TransactionError.CONNECTION, 0, String.valueOf(e.getMessage()), null));
        }
    }

    private void sendPendingParams() {
        // Called from addParam and finish at any time; it does nothing until commandCreated moves
        // the phase to SENDING.
        if (_phase != Phase.SENDING) return;
        try {
            while (!_params.isEmpty()) {
                // Each parameter is removed before sending, so one whose send throws is not
                // retried.
                _params.removeFirst().send(_context);
            }
            if (_finished && !_ended) {
                _ended = true;
                _context.endCommand();
                _listener.onTransactionProcessingStarted(this);
                // A timeout of zero or less waits for the answer with no limit.
                if (_timeoutMs > 0) _timer.postDelayed(_timeout, _timeoutMs);
            }
        } catch (Exception e) {
            Logger.error(this, "Sending the command failed", e);
            end(new TransactionError(TransactionError.UNKNOWN, 0, String.valueOf(e.getMessage()), null));
        }
    }

    /** Ends the transaction, with error (reported to the listener) or, for null, after its final result. */
    private void end(TransactionError error) {
        // This guard makes end idempotent: the first of cancel, timeout, an error or the final
        // result wins, and later calls are dropped.
        if (_phase == Phase.DONE) return;
        _phase = Phase.DONE;
        // The timeout is stopped before reporting so it cannot fire after the end.
        _timer.removeCallbacks(_timeout);
        if (_context != null) _context.freeResource();
        // A null error means a final result already reached the listener, so nothing more is
        // reported.
        if (error != null) _listener.onTransactionError(this, error);
        if (_internalListener != null) _internalListener.onFinished(this);
    }

    private static String text(Data.Dictionary d, String key) {
        Data.String s = d.getString(key);
        // A missing key gives null.
        return s == null ? null : s.value;
    }

    private static int code(Data.Dictionary d) {
        Data.Integer i = d.getInt("error_code");
        // A missing error_code reads as 0.
        return i == null ? 0 : i.value;
    }

    /** What the command tells the transaction, in the order it comes. */
    class State {
        void getSessionSucceeded(ASSession session) {
            // An answer outside the SESSION phase, e.g. after a cancel, is ignored.
            if (_phase == Phase.SESSION) createCommand();
        }

        void getSessionFailed(ASError error) {
            // Failures end the transaction in any phase; end itself ignores them once DONE.
            end(new TransactionError(TransactionError.SECURITY, error.code, error.message, null));
        }

        void commandCreated(String sessionId) {
            // Only the first creation seen in CREATING counts; parameters added meanwhile are sent
            // now.
            if (_phase != Phase.CREATING) return;
            _phase = Phase.SENDING;
            _listener.onTransactionIdGenerated(sessionId);
            sendPendingParams();
        }

        void createCommandFailed(short reason) {
            end(new TransactionError(TransactionError.CONNECTION, reason, "Command creation failed", null));
        }

        void commandEvent(short event) {
            Logger.debug(Transaction.this, "Command event " + event);
        }

        /** A result is final unless it carries final_response 0. */
        void queryResult(Data.Dictionary result) {
            if (_phase == Phase.DONE) return;
            Data.Integer f = result.getInt("final_response");
            // Example: final_response 0 gives a partial result and the transaction goes on. 1, or
            // no such key, gives a final one that ends it with no error.
            boolean isFinal = f == null || f.value != 0;
            _listener.onTransactionResult(Transaction.this, new TransactionResult(result, isFinal), isFinal);
            if (isFinal) end(null);
        }

        void queryError(Data.Dictionary error) {
            end(new TransactionError(TransactionError.QUERY, code(error), text(error, "error_text"), text(error, "prompt")));
        }

        void queryRetry(Data.Dictionary retry) {
            end(new TransactionError(TransactionError.RETRY, code(retry), text(retry, "error_text"), text(retry, "prompt")));
        }
    }
}
