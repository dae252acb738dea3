/*
 * Carries the failure reason to State.createCommandFailed. That ends the transaction with a
 * CONNECTION error whose code is that reason.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Hands "the command could not be created" from the NMSP thread to the transaction, on the main thread. */
class CommandContextImpl$1PDXCreateCommandFailedRunnable extends PdxCallbackRunnable {
    private final short _value;

    CommandContextImpl$1PDXCreateCommandFailedRunnable(CommandContextImpl context, short value) {
        super(context);
        _value = value;
    }

    @Override
    void deliver(Transaction.State state) {
        state.createCommandFailed(_value);
    }
}
