/*
 * Keeps at most one download command in flight: each download call cancels the previous one,
 * builds a REQUEST_INFO dictionary from a ResumePoint and queues a finished Transaction. Results
 * come back with resumePoint.next applied, and errors with the unchanged point. A caller can
 * persist either point through toJSON and later call download with it again. The _transaction
 * field is cleared only by the callback of the transaction it still holds, so an old command
 * cannot clear a newer one.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a cloud data set a chunk per command. Each answer comes with the ResumePoint after
 * it, from which the next chunk (or a later session) goes on.
 */
public class NcsCloudDataDownloader {
    public interface DownloadListener {
        void onSuccess(NcsCloudDataDownloader core, TransactionResult result, ResumePoint resumePoint);

        void onError(NcsCloudDataDownloader core, TransactionError error, ResumePoint resumePoint);
    }

    /** How far a download has come: the version being fetched and the items received of the total. */
    public static class ResumePoint implements JSONCompliant {
        private static final String KEY_REQUEST = "request";
        private static final String KEY_EXPECTED_VERSION = "expected_version";
        private static final String KEY_CURRENT_VERSION = "current_version";
        private static final String KEY_CURRENT_NUM_ITEMS = "current_num_items";
        private static final String KEY_TOTAL_NUM_ITEMS = "total_num_items";

        public final NcsDownloadRequest request;
        /** The version the server is sending, or -1 before it has said. */
        public final int expectedVersion;
        /** The version the items so far belong to, or -1. */
        public final int currentVersion;
        public final int currentNumItems;
        public final int totalNumItems;

        ResumePoint(NcsDownloadRequest request, int expectedVersion, int currentVersion, int currentNumItems,
                int totalNumItems) {
            this.request = request;
            this.expectedVersion = expectedVersion;
            this.currentVersion = currentVersion;
            this.currentNumItems = currentNumItems;
            this.totalNumItems = totalNumItems;
        }

        /** The point after result: its version, and its data items added (from 0 for a new version). */
        ResumePoint next(Data.Dictionary result) {
            Data.Integer version = result.getInt("version");
            Data.Integer total = result.getInt("total_items");
            Data.Sequence data = result.getSequence("data");
            int v = version == null ? -1 : version.value;
            // Items add up only while the version stays the same; a new version starts counting at
            // 0. Example: at version 3 with 100 items, a result of version 3 with 50 data entries
            // gives 150, and the same result with version 4 gives 50.
            int have = v == currentVersion ? currentNumItems : 0;
            // Both versions become the one in the result, or -1 when it has none; a missing
            // total_items keeps the previous total.
            return new ResumePoint(request, v, v, have + (data == null ? 0 : data.size()),
                    total == null ? totalNumItems : total.value);
        }

        @Override
        public JSONObject toJSON() {
            try {
                return new JSONObject().put(KEY_REQUEST, request.toJSON())
                        .put(KEY_EXPECTED_VERSION, expectedVersion).put(KEY_CURRENT_VERSION, currentVersion)
                        .put(KEY_CURRENT_NUM_ITEMS, currentNumItems).put(KEY_TOTAL_NUM_ITEMS, totalNumItems);
            } catch (JSONException e) {
                // On a JSON failure the state is dropped and an empty object is returned.
                return new JSONObject();
            }
        }

        /**
         * Every key must be present; a missing one makes getInt or getJSONObject throw
         * JSONException.
         */
        public static ResumePoint createFromJSON(JSONObject o) throws JSONException {
            return new ResumePoint(NcsDownloadRequest.createFromJSON(o.getJSONObject(KEY_REQUEST)),
                    o.getInt(KEY_EXPECTED_VERSION), o.getInt(KEY_CURRENT_VERSION), o.getInt(KEY_CURRENT_NUM_ITEMS),
                    o.getInt(KEY_TOTAL_NUM_ITEMS));
        }
    }

    private static final int PRIORITY = 5;

    private final CloudServices _cloudServices;
    private final NcsCloudDataDownloaderConfig _config;
    private Transaction _transaction;

    public NcsCloudDataDownloader(CloudServices cloudServices) {
        this(cloudServices, new NcsCloudDataDownloaderConfig());
    }

    public NcsCloudDataDownloader(CloudServices cloudServices, NcsCloudDataDownloaderConfig config) {
        _cloudServices = cloudServices;
        _config = config;
    }

    public void download(NcsDownloadRequest request, DownloadListener listener) {
        // A fresh download starts with no version known and no items received.
        download(new ResumePoint(request, -1, -1, 0, 0), listener);
    }

    /** Asks for the data after resumePoint. */
    public void download(final ResumePoint resumePoint, final DownloadListener listener) {
        // Cancelling first makes the previous listener get onError with a CANCELED error.
        cancel();
        Data.Dictionary info = new Data.Dictionary();
        info.put("id", resumePoint.request.id);
        // The server is told which version the items so far belong to and how many it already
        // sent; e.g. version -1 and start 0 for a fresh download.
        info.put("version", resumePoint.currentVersion);
        info.put("start", resumePoint.currentNumItems);
        final Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {
            @Override
            public void onTransactionStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal) {
                // A partial result leaves the transaction current, so a later cancel can still
                // stop it.
                if (isFinal && transaction == _transaction) _transaction = null;
                // Every result, partial or final, moves the resume point on from the point this
                // download started with, not from earlier results of the same command.
                listener.onSuccess(NcsCloudDataDownloader.this, result, resumePoint.next(result.getContents()));
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (transaction == _transaction) _transaction = null;
                // The point is unchanged, so downloading again from it asks for the same chunk.
                listener.onError(NcsCloudDataDownloader.this, error, resumePoint);
            }
        }, _config.commandTimeoutMs);
        t.addParam(new DictionaryParam("REQUEST_INFO", info));
        // finish is called before queuing; the parameter waits in the transaction until the
        // command is created.
        t.finish();
        _transaction = t;
        _cloudServices.addTransaction(t, PRIORITY);
    }

    public void cancel() {
        if (_transaction != null) {
            Transaction t = _transaction;
            // Cleared before cancelling, so the error callback that the cancel triggers sees the
            // transaction is no longer current.
            _transaction = null;
            t.cancel();
        }
    }
}
