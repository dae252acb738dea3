package com.ixnotec.dragon.toolkit.cloudservices;

/** Hands "the command was created" from the NMSP thread to the transaction, on the main thread. */
class CommandContextImpl$1PDXCommandCreatedRunnable implements Runnable {
    final CommandContextImpl this$0;
    private final String _value;

    CommandContextImpl$1PDXCommandCreatedRunnable(CommandContextImpl context, String value) {
        this$0 = context;
        _value = value;
    }

    @Override
    public void run() {
        this$0._mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                this$0._tran.currentState().commandCreated(_value);
            }
        });
    }
}
