/*
 * Carries a command event code of the transaction. State.commandEvent only logs it at debug level,
 * so it changes no phase.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

/** Hands "an event of the command" from the NMSP thread to the transaction, on the main thread. */
class CommandContextImpl$1PDXCommandEventRunnable extends PdxCallbackRunnable {
    private final short _value;

    CommandContextImpl$1PDXCommandEventRunnable(CommandContextImpl context, short value) {
        super(context);
        _value = value;
    }

    @Override
    void deliver(Transaction.State state) {
        state.commandEvent(_value);
    }
}
