/*
 * Routes JSON messages in-process. Endpoints register a MessageListener under a name, and
 * sendMessage looks the name up and calls the listener directly on the sender's thread.
 */
package com.ixnotec.dragon.toolkit.remoting;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Passes JSON messages between named endpoints registered on this connection. */
public abstract class Connection {
    public interface MessageListener {
        void onMessage(String from, String id, JSONObject message);
    }

    private final String _logPrefix;
    /**
     * A concurrent map so that registering and sending may happen on different threads; a second
     * registration under one name replaces the first.
     */
    private final Map<String, MessageListener> _endpoints = new ConcurrentHashMap<String, MessageListener>();

    protected Connection(String logPrefix) {
        _logPrefix = logPrefix;
    }

    public void registerEndpoint(String name, MessageListener listener) {
        _endpoints.put(name, listener);
    }

    public void unregisterEndpoint(String name) {
        _endpoints.remove(name);
    }

    /** Delivers message to the endpoint named to; false when there is none. */
    public boolean sendMessage(String to, String from, String id, JSONObject message) {
        MessageListener l = _endpoints.get(to);
        if (l == null) {
            Logger.warn(this, _logPrefix + ": no endpoint " + to);
            return false;
        }
        // The listener runs before sendMessage returns, and any exception it throws reaches the
        // sender.
        l.onMessage(from, id, message);
        return true;
    }
}
