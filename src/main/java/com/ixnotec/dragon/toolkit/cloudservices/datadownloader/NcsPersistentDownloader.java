/*
 * Keeps NcsCloudDataDownloader transfers resumable across restarts by persisting one resume point
 * per request in the file "rps.save". The constructors load that file into _resumePoints.
 * download() then continues from a stored point when there is one. Each chunk the server returns
 * reaches the caller as a Downloadable carrying a status parsed from the server's action list. Its
 * resume point is saved only when the caller passes it to commit(), so an uncommitted chunk is
 * fetched again next time. commit(), clear() and clearAll() each rewrite the whole file.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datadownloader.NcsCloudDataDownloader.ResumePoint;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;
import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class NcsPersistentDownloader {

    private final NcsCloudDataDownloader _downloader;
    /**
     * Replaced in loadResumePoints by a loaded or empty map, so after construction it is never
     * null and other methods use it without checks.
     */
    private ResumePoints _resumePoints = null;
    /**
     * Set in loadResumePoints, which both constructors call before anything can reach
     * saveResumePoints.
     */
    private FileManager _fileMgr;

    private static final String FILE_NAME = "rps.save";

    public enum Status {
        COMPLETED, DOWNLOAD_IN_PROGRESS, SOFT_ERROR, HARD_ERROR
    }

    public NcsPersistentDownloader(CloudServices cs) {
        _downloader = new NcsCloudDataDownloader(cs);

        loadResumePoints(cs.getContext().getAppContext());
    }

    public NcsPersistentDownloader(CloudServices cs, NcsCloudDataDownloaderConfig config) {
        _downloader = new NcsCloudDataDownloader(cs, config);

        loadResumePoints(cs.getContext().getAppContext());
    }

    /**
     * Reads the whole file into a buffer sized by getSize and parses it as UTF-8 JSON. Any
     * exception while reading or parsing is only logged and leaves _resumePoints null, which the
     * fallback below turns into an empty map. A corrupt file is not deleted here; the next save
     * overwrites it.
     */
    private void loadResumePoints(NMTContext nmt) {
        _fileMgr = new FileManagerOem(nmt, "persistent_downloader");

        if (_fileMgr.exists(FILE_NAME)) {
            int size = _fileMgr.getSize(FILE_NAME);
            FileInputStream in = _fileMgr.openFileForReading(FILE_NAME);

            byte[] buf = new byte[size];

            try {
                in.read(buf);
                JSONObject json = new JSONObject(new String(buf, "UTF-8"));
                _resumePoints = ResumePoints.createFromJSON(json);

            } catch (Exception e) {
                Logger.warn(this, "Exception thrown while accessing saved resume points:" + e);

            }

            try {
                in.close();
            } catch (IOException e) {

            }
        }

        if (_resumePoints == null) {
            _resumePoints = new ResumePoints();
        }

        Logger.debug(this, "loadResumePoints() _resumePoints:" + _resumePoints);
    }

    /**
     * Writes the whole map as one JSON document, replacing the previous contents. If the write
     * fails, the file is closed and deleted, so the next load starts empty instead of parsing a
     * partial file.
     */
    private void saveResumePoints() {

        FileOutputStream out = _fileMgr.openFileForWriting(FILE_NAME);

        try {
            out.write(_resumePoints.toJSON().toString().getBytes());
            // If close itself throws, control reaches the catch block, which closes again and
            // deletes the file.
            out.close();

        } catch (IOException e) {

            /* exception thrown, close new file */
            try {
                out.close();
            } catch (IOException ioe) {

            }

            /* clean up the file we've been trying to save */
            _fileMgr.delete(FILE_NAME);

            if (_fileMgr.exists(FILE_NAME)) {
                Logger.warn(this, "saveResumePoints(): cleaning up unsuccessful saved resume points failed!!! ("
                        + FILE_NAME + ")");
            }
        }
    }

    /**
     * Describes one chunk delivered to a listener; commit() persists its resumePoint.
     */
    public static class Downloadable {
        public final String id;
        /**
         * Not a sequence index but Arrays.hashCode of current version, item count and data, so
         * identical inputs give equal ids.
         */
        public final int chunkId;
        /**
         * True when the server's actions included "purge_all".
         */
        public final boolean newVersion;
        public final Data.Sequence chunk;
        final ResumePoint resumePoint;

        private Downloadable(String id, int chunkId, boolean newVersion, Data.Sequence chunk, ResumePoint resumePoint) {
            this.chunkId = chunkId;
            this.id = id;
            this.newVersion = newVersion;
            this.chunk = chunk;
            this.resumePoint = resumePoint;
        }

    }

    /**
     * On errors and parse failures the downloadable is null; downloadFraction stays -1 when the
     * success path never reaches the fraction step.
     */
    public static interface PersistentDownloadListener {
        public void onDone(NcsPersistentDownloader sender, Downloadable downloadable,
                float downloadFraction, Status status);
    }

    /**
     * A committed resume point for this request takes precedence over starting afresh. Each call
     * builds a new inner listener that captures request and downloadListener.
     */
    public void download(final NcsDownloadRequest request, final PersistentDownloadListener downloadListener) {
        Checker.checkArgForNull("request", request);
        Checker.checkArgForNull("downloadListener", downloadListener);

        NcsCloudDataDownloader.DownloadListener dlistener = new NcsCloudDataDownloader.DownloadListener() {

            @Override
            public void onSuccess(NcsCloudDataDownloader core, TransactionResult result,
                    ResumePoint resumePoint) {
                Downloadable d = null;
                float downloadFraction = -1;
                Status status = Status.HARD_ERROR;

                // A negative expectedVersion skips parsing entirely and reports HARD_ERROR with a
                // null downloadable and fraction -1.
                if (resumePoint.expectedVersion >= 0) {
                    try {
                        Data.Dictionary results = result.getContents();

                        Data.Sequence actions = results.getSequence("actions");
                        Data.Sequence data = results.getSequence("data");
                        boolean purgeCache = false;

                        // Actions are applied in order, so a later "request_more" or "complete"
                        // overrides an earlier one. Unknown actions are ignored. If neither
                        // appears, status stays HARD_ERROR even though data arrived.
                        for (int i = 0; i < actions.size(); i++) {
                            String action = actions.getString(i).value;
                            if (action.equals("purge_all")) {
                                purgeCache = true;
                            } else if (action.equals("request_more")) {
                                status = Status.DOWNLOAD_IN_PROGRESS;
                            } else if (action.equals("complete")) {
                                status = Status.COMPLETED;
                            }
                        }

                        // Float division, e.g. 25 of 100 items gives 0.25. A totalNumItems of 0
                        // yields NaN or infinity rather than an exception.
                        downloadFraction = ((float) resumePoint.currentNumItems / (float) resumePoint.totalNumItems);

                        // d is constructed last, so any exception thrown while reading the result
                        // leaves it null.
                        d = new Downloadable(request.id, Arrays.hashCode(new Object[] {
                                resumePoint.currentVersion, resumePoint.currentNumItems, data }), purgeCache, data,
                                resumePoint);

                    } catch (Exception e) {
                        Logger.error(this, "Error parsing the transaction result when downloading data", e);
                        status = Status.HARD_ERROR;
                    }
                }

                downloadListener.onDone(NcsPersistentDownloader.this, d, downloadFraction, status);
            }

            @Override
            public void onError(NcsCloudDataDownloader core, TransactionError error, ResumePoint resumePoint) {
                // Same fraction formula as the success path, computed from the resume point the
                // downloader reports.
                float downloadFraction = ((float) resumePoint.currentNumItems / (float) resumePoint.totalNumItems);

                // error types 1 and 2 are reported as soft errors
                switch (error.getType()) {
                    case 1:
                    case 2: {
                        downloadListener.onDone(NcsPersistentDownloader.this, null, downloadFraction, Status.SOFT_ERROR);
                        break;
                    }
                    default:
                        downloadListener.onDone(NcsPersistentDownloader.this, null, downloadFraction, Status.HARD_ERROR);
                        break;
                }

            }
        };

        // Hashtable lookup, so matching depends on NcsDownloadRequest's equals and hashCode.
        ResumePoint resumePoint = _resumePoints.get(request);

        if (resumePoint == null) {
            _downloader.download(request, dlistener);

        } else {
            _downloader.download(resumePoint, dlistener);
        }
    }

    /**
     * Requires a non-null Downloadable, so results from error callbacks cannot be committed.
     * Committing again for the same request overwrites the stored point.
     */
    public void commit(Downloadable downloadable) {
        _resumePoints.put(downloadable.resumePoint.request, downloadable.resumePoint);
        saveResumePoints();
    }

    /**
     * Stops the current transfer only; stored resume points and the file are left unchanged.
     */
    public void cancel() {
        _downloader.cancel();
    }

    /**
     * Removing a request that has no entry changes nothing in memory but still rewrites the file.
     */
    public void clear(NcsDownloadRequest req) {
        _resumePoints.remove(req);
        saveResumePoints();
    }

    public void clearAll() {
        _resumePoints.clear();
        saveResumePoints();
    }

    /**
     * Hashtable rejects null keys and values. The file form is an object whose "rps_array" holds
     * each point; keys are not stored but rebuilt from each point's request.
     */
    private static class ResumePoints extends Hashtable<NcsDownloadRequest, ResumePoint>
            implements JSONCompliant {

        private static final String KEY_ARRAY = "rps_array";

        @Override
        public org.json.JSONObject toJSON() {
            org.json.JSONArray jsonResumePoints = new JSONArray();
            JSONObject jsonObject;
            // Serialized in Hashtable iteration order, not insertion order.
            for (ResumePoint resumePoint : this.values()) {
                jsonResumePoints.put(resumePoint.toJSON());
            }
            jsonObject = new JSONObject();
            jsonObject.tryPut(KEY_ARRAY, jsonResumePoints);
            return jsonObject;
        }

        /**
         * When two entries share a request, the later one replaces the earlier. Any exception
         * thrown here propagates to loadResumePoints, which then starts with an empty map.
         */
        public static ResumePoints createFromJSON(JSONObject jsonObject)
                throws JSONException {
            Checker.checkJsonForNull("o", jsonObject);

            ResumePoints resumePoints = new ResumePoints();
            ResumePoint resumePoint = null;

            org.json.JSONArray jsonResumePoints = jsonObject.getJSONArray(KEY_ARRAY);
            for (int i = 0; i < jsonResumePoints.length(); i++) {
                resumePoint = ResumePoint.createFromJSON(jsonResumePoints.getJSONObject(i));
                resumePoints.put(resumePoint.request, resumePoint);
            }
            return resumePoints;
        }
    }

}
