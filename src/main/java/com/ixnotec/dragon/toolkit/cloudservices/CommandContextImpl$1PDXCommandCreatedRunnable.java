/*
 * Created on the NMSP thread with the new command's session id. On the main thread,
 * State.commandCreated moves the transaction from CREATING to SENDING.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Hands "the command was created" from the NMSP thread to the transaction, on the main thread. */
class CommandContextImpl$1PDXCommandCreatedRunnable extends PdxCallbackRunnable {
    private final String _value;

    CommandContextImpl$1PDXCommandCreatedRunnable(CommandContextImpl context, String value) {
        super(context);
        _value = value;
    }

    @Override
    void deliver(Transaction.State state) {
        state.commandCreated(_value);
    }
}
