package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import org.json.JSONObject;

/** A connection to the speech cloud, from which recognition requests are made. */
public interface Session {
    final class Factory {
        private Factory() {
        }

        public static Session session(NMTContext context, CloudConfig config) {
            return new SessionImpl(CloudServices.createCloudServices(context, config));
        }
    }

    /** Recognizes speech from the microphone; null (with the listener told) when the options are incomplete. */
    Transaction recognize(Transaction.Options options, Transaction.Listener listener);

    /** Recognizes the speech in audio. */
    Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener);

    /** Recognizes speech for a service of the application server, which gets appServerData. */
    Transaction recognizeWithService(String serviceId, JSONObject appServerData, Transaction.Options options,
            Transaction.Listener listener);

    void release();
}
