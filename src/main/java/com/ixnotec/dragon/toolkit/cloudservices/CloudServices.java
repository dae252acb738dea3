/*
 * Abstract front for a queue of Transactions. createCloudServices is its factory: it copies every
 * CloudConfig field, plus the platform context, into a CloudServicesConfig and builds
 * CloudServicesImpl from it. The package-private resource methods are for the command machinery
 * inside the package, not for callers.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/** Runs cloud Transactions one at a time over a connection to the cloud gateway. */
public abstract class CloudServices {
    public static CloudServices createCloudServices(NMTContext context, CloudConfig config) {
        // Fields are passed in the constructor's order; a new CloudConfig field must be added here
        // too or it never reaches the implementation.
        CloudServicesConfig c = new CloudServicesConfig(context, config.appName, config.gwHost, config.gwPort,
                config.asHost, config.asPort, config.nmaid, config.appKey, config.password, config.deviceId,
                config.recorderCodec, config.playerCodec, config.configs, config.newCop);
        return new CloudServicesImpl(context, c);
    }

    /** Cancels every transaction; the object is not to be used afterwards. */
    public abstract void release();

    /** Queues transaction; higher priorities start first. */
    public abstract void addTransaction(Transaction transaction, int priority);

    public abstract int getTransactionCount();

    public abstract Transaction currentTransaction();

    public abstract NMTHandler getMainThreadHandler();

    public abstract NMTContext getContext();

    /** The id of the connection to the gateway, or null while there is none. */
    public abstract String getSessionID();

    public abstract AccountManager getAccountManager();

    /** An NMAS resource of the configured client generation for one command, or null. */
    abstract Object acquireNmspResource(ASSession session, Object resourceListener);

    abstract void releaseNmspResource();
}
