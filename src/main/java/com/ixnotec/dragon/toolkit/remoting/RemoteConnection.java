package com.ixnotec.dragon.toolkit.remoting;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;

import org.json.JSONException;

/**
 * Connection whose messages travel to and from a remote peer through a
 * separate transport. Outgoing messages are serialized to JSON and handed to
 * {@link #sendMessage(String)}; incoming messages must be injected through
 * {@link #onMessageAvailable(String)}.
 */
public abstract class RemoteConnection extends Connection {
    private static final String JSON_KEY_TO = "to";

    private static final String JSON_KEY_FROM = "from";

    private static final String JSON_KEY_ID = "id";

    private static final String JSON_KEY_MSG = "msg";

    private final Handler _mainThreadHandler;

    public RemoteConnection(String logPrefix) {
        super(logPrefix);
        // A no-argument Handler binds to the Looper of the thread running this constructor, so
        // build the connection on the thread that should receive incoming messages.
        this._mainThreadHandler = new Handler();
    }

    /**
     * Starts the connection.
     */
    public abstract void start();

    /**
     * Stops the connection.
     */
    public abstract void stop();

    /**
     * Sends a message over this connection.
     *
     * @param message The message to send.
     */
    protected abstract void sendMessage(String message);

    @Override
    public boolean sendMessage(String to, String from, String id, JSONObject message) {
        // The envelope keys written here are the same four that onMessageReceived reads back, so
        // both sides must change together.
        JSONObject payload = new JSONObject();
        payload.tryPut(JSON_KEY_TO, to);
        payload.tryPut(JSON_KEY_FROM, from);
        payload.tryPut(JSON_KEY_ID, id);
        payload.tryPut(JSON_KEY_MSG, message);
        this.sendMessage(payload.toString());
        return true;
    }

    protected final void onMessageAvailable(final String payload) {
        // Posting moves delivery onto the constructing thread, so the transport may call this from
        // any thread. Malformed JSON is logged and dropped.
        this._mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(new JSONObject(payload));
                } catch (JSONException e) {
                    Logger.error(RemoteConnection.this, "Error parsing JSON", e);
                }
            }
        });
    }

    private void onMessageReceived(JSONObject payload) {
        // The opt accessors are used so that a missing key does not throw while the message is
        // being forwarded.
        super.sendMessage(payload.optString(JSON_KEY_TO), payload.optString(JSON_KEY_FROM), payload.optString(JSON_KEY_ID),
                new JSONObject(payload.optJSONObject(JSON_KEY_MSG)));
    }
}
