package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;

import org.json.JSONObject;

class SessionImpl implements Session {
    private final CloudServices _cloudServices;

    SessionImpl(CloudServices cloudServices) {
        _cloudServices = cloudServices;
    }

    CloudServices getCloudServices() {
        return _cloudServices;
    }

    @Override
    public Transaction recognize(Transaction.Options options, Transaction.Listener listener) {
        return start(null, null, null, options, listener);
    }

    @Override
    public Transaction recognize(Audio audio, Transaction.Options options, Transaction.Listener listener) {
        return start(null, null, audio, options, listener);
    }

    @Override
    public Transaction recognizeWithService(String serviceId, JSONObject appServerData, Transaction.Options options,
            Transaction.Listener listener) {
        return start(serviceId, appServerData, null, options, listener);
    }

    private Transaction start(String serviceId, JSONObject appServerData, Audio audio, Transaction.Options options,
            Transaction.Listener listener) {
        try {
            return new RecogTransaction(this, options, listener, serviceId, appServerData, audio);
        } catch (RecognitionException e) {
            if (listener != null) listener.onError(null, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void release() {
        _cloudServices.release();
    }
}
