package com.ixnotec.dragon.toolkit.cloudservices;

/** Hands "the command could not be created" from the NMSP thread to the transaction, on the main thread. */
class CommandContextImpl$1PDXCreateCommandFailedRunnable implements Runnable {
    final CommandContextImpl this$0;
    private final short _value;

    CommandContextImpl$1PDXCreateCommandFailedRunnable(CommandContextImpl context, short value) {
        this$0 = context;
        _value = value;
    }

    @Override
    public void run() {
        this$0._mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                this$0._tran.currentState().createCommandFailed(_value);
            }
        });
    }
}
