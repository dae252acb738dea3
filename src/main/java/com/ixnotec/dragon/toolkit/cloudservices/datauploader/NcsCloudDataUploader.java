/*
 * Uploads a word list's changes to a cloud grammar service, and can also delete everything
 * uploaded. An upload first sends a version query. Its reply either ends the upload as busy, or
 * compares the server version with the list's accepted checksum to choose an incremental or full
 * upload. A data command then streams chunks of word actions from a WordList iterator and closes
 * with an upload-info parameter. A single `_upload` field holds the active operation; starting
 * another operation or cancelling replaces it, and callbacks of a replaced operation return early.
 * Background AsyncTaskHandler tasks do the iterator and status-file work, and the status file
 * stores the absolute time before which uploads should wait.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.SeqChunkParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqEndParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqStartParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import junit.framework.Assert;

/**
 * Each instance keeps its own `_upload`, so two instances can run operations at once; only the
 * status-file lock is shared between instances.
 */
public class NcsCloudDataUploader {
    private static final String STATUS_FILENAME = "upload.stat";
    /**
     * Written ahead of the timestamp; readStatusFile reads the timestamp only when the stored
     * number equals 1, so changing this value without changing the reader makes stored waits be
     * ignored.
     */
    private static final int STATUS_FILENAME_VERSION = 1;

    private final CloudServices _cloud;
    private final NcsCloudDataUploaderConfig _config;
    /**
     * May be null, as the one-argument constructor passes; then the status file is neither written
     * nor read and no wait survives between uploads.
     */
    private final FileManager _fileManager;
    /**
     * Runs the background parts of the upload: the iterator checks, the building of data blocks,
     * the handling of results and the status-file access.
     */
    private final AsyncTaskHandler _taskHandler;
    /**
     * Public entry points post their work here, so cancelCurrent and the replacement of `_upload`
     * for new operations happen in posting order.
     */
    private final NMTHandler _mainThreadHandler;

    // Block any reads or writes of the status file while another is in process.
    private static final Object _fileSyncObj = new Object();

    /**
     * onServerResult and onServerError receive each raw reply or error before it is interpreted;
     * onDone gives the outcome, with a wait in milliseconds for ERROR_SERVER_BUSY and 0 for every
     * other status.
     */
    public static interface UploadListener {
        public void onServerResult(NcsCloudDataUploader uploader, String grammarId, TransactionResult result);

        public void onServerError(NcsCloudDataUploader uploader, String grammarId, TransactionError error);

        public void onDone(NcsCloudDataUploader uploader, Status status, String grammarId, long timeToUploadMs);
    }

    /**
     * deleteAll calls only onDone on this listener: SUCCESS for any result and ERROR_NETWORK for
     * any error.
     */
    public static interface DeleteListener {
        public void onServerResult(NcsCloudDataUploader uploader, TransactionResult result);

        public void onServerError(NcsCloudDataUploader uploader, TransactionError error);

        public void onDone(NcsCloudDataUploader uploader, Status status);
    }

    /**
     * SUCCESS_NOTHING_TO_UPLOAD ends an incremental run with no pending actions; ERROR_GRAMMAR
     * means storage succeeded but grammar generation did not; ERROR_SERVER_BUSY comes from an
     * upload_in value or from a pending wait in the status file; ERROR_NETWORK covers transaction
     * errors and replies that could not be read.
     */
    public enum Status {
        SUCCESS,
        SUCCESS_NOTHING_TO_UPLOAD,
        ERROR_STORAGE,
        ERROR_GRAMMAR,
        ERROR_SERVER_BUSY,
        ERROR_NETWORK,
    }

    /**
     * Uses a default config and no FileManager, so no wait is stored between uploads.
     */
    public NcsCloudDataUploader(CloudServices cloudServices) {
        this(cloudServices, new NcsCloudDataUploaderConfig(), null);
    }

    /**
     * Unlike the other arguments, fileManager is allowed to be null.
     */
    public NcsCloudDataUploader(CloudServices cloudServices, NcsCloudDataUploaderConfig config, FileManager fileManager) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("config", config);

        _cloud = cloudServices;
        _config = config;
        _fileManager = fileManager;
        _taskHandler = new AsyncTaskHandler();
        _mainThreadHandler = cloudServices.getMainThreadHandler();
    }

    /**
     * Starts with no iterator and version 0, which makes the first run send the version query.
     * forceUploadAllData makes that run full even when the list does not itself require a full
     * update.
     */
    public void uploadData(final String grammarId, final String grammarType, final String languageCode,
                           final WordList wordList, final boolean forceUploadAllData, final UploadListener listener) {

        Checker.checkStringArgForNullOrEmpty("grammarId", grammarId);
        Checker.checkStringArgForNullOrEmpty("type", grammarType);
        Checker.checkStringArgForNullOrEmpty("language", languageCode);
        Checker.checkArgForNull("list", wordList);
        Checker.checkArgForNull("listener", listener);

        uploadData(null, 0, grammarId, grammarType, languageCode, wordList, forceUploadAllData, true, listener);
    }

    /**
     * A null currentIterator builds the version query; a non-null one builds a data command that
     * continues from that iterator. The version result calls this with isFirstRun true, and a data
     * result with items left calls it with isFirstRun false.
     */
    private void uploadData(final WordList.WordIterator currentIterator, final int currentVersion,
                            final String grammarId, final String grammarType, final String languageCode,
                            final WordList wordList, final boolean forceUploadAllData, final boolean isFirstRun,
                            final UploadListener listener) {

        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {

                // only allow one upload at a time
                cancelCurrent();

                // A new Upload identifies this run; callbacks compare it with `_upload` to tell
                // whether a cancel or a newer call has replaced it.
                final Upload upload = new Upload();

                final int transactionPriority;

                // If currentIterator is null/non-null, this is the first/subsequent send.
                if (currentIterator == null) {
                    // The transaction is queued before the background check below finishes; that
                    // check's onPostRun later either enables it or cancels it.
                    upload.transaction = getVersionTransaction(upload, grammarId, grammarType, languageCode, wordList, listener);
                    transactionPriority = 10;
                } else {
                    upload.transaction = getDataTransaction(upload, grammarId, grammarType, languageCode, wordList, listener);
                    transactionPriority = 1;
                }
                _cloud.addTransaction(upload.transaction, transactionPriority);
                _upload = upload;

                _taskHandler.post(new AsyncTaskHandler.TaskRunnable<Pair<WordList.WordIterator, UploadMode>>() {
                    @Override
                    public Pair<WordList.WordIterator, UploadMode> run() {

                        boolean fullUpload;
                        WordList.WordIterator iterator;

                        // Only a first run can be full; a follow-up command (isFirstRun false)
                        // always continues incrementally.
                        fullUpload = isFirstRun && (forceUploadAllData || wordList.fullUpdateRequired());

                        if (currentIterator != null) {
                            iterator = currentIterator;
                            upload.currentVersion = currentVersion;
                        } else {
                            // A fresh run takes a new iterator and reports the list's accepted
                            // checksum as its version. Continued runs reuse the passed iterator
                            // and version, such as the checksum that a previous data result
                            // returned.
                            iterator = fullUpload ? wordList.getFullIterator() : wordList.getModifiedIterator();
                            upload.currentVersion = wordList.getAcceptedChecksum();
                        }

                        upload.hintFullUpload = fullUpload;

                        // An incremental run with no pending actions ends here as NONE. A full run
                        // continues even with an empty iterator, and then sends clear_all 1 with
                        // no items.
                        if (!fullUpload && !iterator.hasNext()) {
                            // Nothing will be sent, so the changes are discarded rather than
                            // accepted.
                            iterator.discardChanges();
                            return new Pair<WordList.WordIterator, UploadMode>(null, UploadMode.NONE);
                        }

                        upload.currentRetryTimeMs = 0;
                        // readStatusFile returns an absolute time, or the current time when
                        // nothing is stored, so the difference is positive only while a wait is
                        // pending. For example, a stored time five minutes ahead gives 300000, and
                        // the run ends as BUSY with that wait.
                        long retryTimeMs = readStatusFile() - System.currentTimeMillis();
                        if (retryTimeMs > 0) {
                            upload.currentRetryTimeMs = retryTimeMs;
                            iterator.discardChanges();
                            return new Pair<WordList.WordIterator, UploadMode>(null, UploadMode.BUSY);
                        }

                        return new Pair<WordList.WordIterator, UploadMode>(iterator,
                                fullUpload ? UploadMode.FULL : UploadMode.INCREMENTAL);
                    }

                    @Override
                    public void onPostRun(Pair<WordList.WordIterator, UploadMode> result) {
                        // If cancelCurrent replaced this run while the task ran, it also cancelled
                        // this run's transaction, so nothing more is done.
                        if (upload != _upload) {
                            return;
                        }

                        WordList.WordIterator iterator = result.first;
                        UploadMode mode = result.second;

                        // NONE and BUSY are not reported here. The mode is stored and the version
                        // query cancelled, and the query's onTransactionError reads the stored
                        // mode to choose the status.
                        if (mode == UploadMode.NONE || mode == UploadMode.BUSY) {
                            _upload.mode = mode;
                            _upload.transaction.cancel();
                        } else {
                            // Stored so that the version result can pass this iterator on to the
                            // data run.
                            _upload.iterator = iterator;
                            _upload.transaction.enable();
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes all uploaded data from the server.
     */
    public void deleteAll(final DeleteListener listener) {
        // As in uploadData, this replaces any current operation on the main looper. The Upload
        // here only carries the transaction, so that callbacks can recognise themselves as stale.
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {

                // only allow one operation at a time
                cancelCurrent();

                Upload upload = new Upload();
                _upload = upload;

                // Uses no command settings. The result's contents are never inspected: any result
                // counts as SUCCESS.
                Transaction transaction = new Transaction(DELETE_CMD_NAME, null, new Transaction.Listener() {

                    @Override
                    public void onTransactionError(Transaction transaction, TransactionError arg1) {
                        if (upload != _upload) {
                            return;
                        }

                        // Clearing `_upload` marks the operation as finished, so a later
                        // cancelCurrent has nothing to cancel.
                        _upload = null;
                        listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK);

                    }

                    @Override
                    public void onTransactionIdGenerated(String arg0) {

                    }

                    @Override
                    public void onTransactionProcessingStarted(Transaction arg0) {

                    }

                    @Override
                    public void onTransactionResult(Transaction transaction, TransactionResult result, boolean arg2) {
                        if (upload != _upload) {
                            return;
                        }

                        _upload = null;
                        listener.onDone(NcsCloudDataUploader.this, Status.SUCCESS);

                    }

                    @Override
                    public void onTransactionStarted(Transaction transaction) {

                    }
                }, _config.commandTimeoutMs);

                upload.transaction = transaction;

                // The only parameter is an empty REQUEST_INFO dictionary, so the transaction is
                // finished as soon as it is built.
                transaction.addParam(new DictionaryParam(HEADER_PARAM_NAME, new Dictionary()));
                transaction.finish();

                _cloud.addTransaction(transaction, 0);
            }
        });
    }

    /** Cancels the current operation, if one is in progress. */
    public void cancel() {
        _mainThreadHandler.postToLooper(new Runnable() {
            @Override
            public void run() {
                cancelCurrent();
            }
        });
    }

    /**
     * `_upload` is cleared before the cancel, so any callback the cancel leads to already sees its
     * Upload as stale and returns early.
     */
    private void cancelCurrent() {
        Upload upload = _upload;
        _upload = null;
        if (upload != null && upload.transaction != null) {
            upload.transaction.cancel();
        }
    }

    /**
     * Builds the query for the server's stored version of grammarId. Its result decides whether to
     * wait, whether the upload must be full, and then starts the data run.
     */
    private Transaction getVersionTransaction(final Upload upload, final String grammarId, final String grammarType,
                                              final String languageCode, final WordList wordList,
                                              final UploadListener listener) {
        return new Transaction(VERSION_CMD_NAME, _config.commandSettings, new Transaction.Listener() {

            @Override
            public void onTransactionStarted(Transaction transaction) {
                if (_upload != upload) {
                    return;
                }

                // Parameters are added only when the transaction starts, and finish marks that no
                // more will follow.
                transaction.addParam(NcsCloudDataUploader.getGrammarInfo(grammarId, grammarType));
                transaction.finish();
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {

            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {

            }

            @Override
            public void onTransactionResult(final Transaction transaction, final TransactionResult result, final boolean last) {
                if (_upload != upload) {
                    return;
                }

                listener.onServerResult(NcsCloudDataUploader.this, grammarId, result);

                boolean versionValid = false;
                int version = 0;
                long timeToUploadMs = 0;

                // Missing contents or a missing version leave versionValid false, which forces a
                // full upload below. An upload_in value becomes a wait in milliseconds; for
                // example, 3 gives 180000.
                if (result != null && result.getContents() != null) {
                    Dictionary resultDict = result.getContents();
                    if (resultDict.getInt(VERSION_PARAM_NAME) != null) {
                        versionValid = true;
                        version = resultDict.getInt(VERSION_PARAM_NAME).value;
                    }
                    Data.Integer retry = resultDict.getInt(UPLOAD_IN_PARAM_NAME);
                    timeToUploadMs = getRetryTimeMs(retry);
                }

                final long timeToUploadMs_final = timeToUploadMs;
                final boolean hasValidVersion = versionValid;
                final int serverVersion = version;

                // The wait is written even when it is 0; that stores the current time and so
                // clears any earlier pending wait.
                _taskHandler.post(new AsyncTaskHandler.TaskRunnable<Boolean>() {
                    @Override
                    public Boolean run() {
                        writeStatusFile(timeToUploadMs_final);
                        return true;
                    }

                    @Override
                    public void onPostRun(Boolean result) {
                        if (_upload != upload) {
                            return;
                        }

                        if (result) {
                            // A positive wait ends the upload as busy, and no data command is
                            // sent.
                            if (timeToUploadMs_final > 0) {
                                listener.onDone(NcsCloudDataUploader.this, Status.ERROR_SERVER_BUSY,
                                        grammarId, timeToUploadMs_final);
                            } else {
                                boolean hintFullUpload = true;
                                // If the version is not valid or out of sync with the local version,
                                // force a full upload.
                                if (hasValidVersion && (upload.currentVersion == serverVersion)) {
                                    hintFullUpload = upload.hintFullUpload;
                                }
                                WordList.WordIterator nextIterator = upload.iterator;
                                // A new full iterator is needed only when a full upload is now
                                // required but the run prepared an incremental iterator; that
                                // incremental iterator is discarded first.
                                WordList.WordIterator fullIterator = (hintFullUpload && !upload.hintFullUpload) ? wordList.getFullIterator() : null;
                                if (fullIterator != null) {
                                    upload.iterator.discardChanges();
                                    nextIterator = fullIterator;
                                }
                                // A non-null iterator makes the next run a data command. Passing
                                // hintFullUpload as forceUploadAllData, with isFirstRun true, lets
                                // that run work out fullUpload again.
                                uploadData(nextIterator, upload.currentVersion, grammarId,
                                        grammarType, languageCode, wordList, hintFullUpload, true, listener);
                            }
                        } else {
                            listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK, grammarId, 0);
                        }
                    }
                });
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (_upload != upload) {
                    return;
                }

                listener.onServerError(NcsCloudDataUploader.this, grammarId, error);

                // The mode is set only when the run's background check found nothing to send or a
                // pending wait. For any other error the mode is unset, and the upload ends with
                // ERROR_NETWORK.
                if (_upload.mode == UploadMode.NONE) {
                    listener.onDone(NcsCloudDataUploader.this, Status.SUCCESS_NOTHING_TO_UPLOAD, grammarId, 0);
                } else if (_upload.mode == UploadMode.BUSY) {
                    listener.onDone(NcsCloudDataUploader.this, Status.ERROR_SERVER_BUSY, grammarId, _upload.currentRetryTimeMs);
                } else {
                    listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK, grammarId, 0);
                }
            }

        }, _config.commandTimeoutMs, false);
    }

    /**
     * Builds the upload command. It sends word actions as data-block parameters, one background
     * task per chunk, then an upload-info parameter; its result decides whether another command
     * must follow.
     */
    private Transaction getDataTransaction(final Upload upload, final String grammarId, final String grammarType,
                                           final String languageCode, final WordList wordList,
                                           final UploadListener listener) {

        Dictionary settings = _config.commandSettings;
        if (settings == null) {
            settings = new Dictionary();
        }
        // Both keys are put into the command settings each time a data transaction is built.
        settings.put("dictation_language", languageCode);
        settings.put("dictation_type", "websearch");

        return new Transaction(UPLOAD_CMD_NAME, settings, new Transaction.Listener() {

            @Override
            public void onTransactionStarted(final Transaction transaction) {
                if (_upload != upload) {
                    return;
                }

                // The run's onPostRun sets this iterator before it enables the transaction, so it
                // is expected to be present when the transaction starts.
                final WordList.WordIterator iterator = upload.iterator;
                Assert.assertNotNull(iterator);

                // Builds the last parameter. version_current is the version this command started
                // from, version_new is the iterator's checksum after reading, and generate_grammar
                // is 1 only when the iterator is exhausted. A command cut short by the size limit
                // therefore does not ask for generation.
                AsyncTaskHandler.TaskRunnable<DictionaryParam> uploadInfoParam = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {
                    @Override
                    public DictionaryParam run() {
                        if (_upload == upload) {
                            boolean bComplete = (upload.iterator != null) ? (!upload.iterator.hasNext()) : true;
                            return new DictionaryParam(DONE_PARAM_NAME, constructUploadInfo(grammarId, grammarType,
                                    wordList, upload.currentVersion, iterator.getChecksum(), upload.hintFullUpload, bComplete));
                        }
                        // A stale upload yields null, and onPostRun skips it because the same
                        // check fails there.
                        return null;
                    }

                    @Override
                    public void onPostRun(DictionaryParam param) {
                        if (_upload == upload) {
                            transaction.addParam(param);
                            transaction.finish();
                        }
                    }
                };

                // Each run reads up to commandChunkSize actions from the shared iterator into one
                // block, and the task posts itself again until the block sequence is closed.
                AsyncTaskHandler.TaskRunnable<DictionaryParam> constructBlockParam = new AsyncTaskHandler.TaskRunnable<DictionaryParam>() {
                    @Override
                    public DictionaryParam run() {
                        if (_upload == upload) {
                            Logger.debug(this, "Entering dataBlockTask, grammarId = " + grammarId);
                            Dictionary dataBlock = constructDataBlock(iterator, _config.commandChunkSize);
                            DictionaryParam result;

                            // has next should be false the last time this is run
                            boolean hasNext = (upload.iterator != null) ? upload.iterator.hasNext() : false;
                            // make sure we don't try to upload more than the max command size
                            boolean canUploadMore = (_config.commandChunkSize * (upload.numDataBlocks + 1)) < _config.commandTotalSize;

                            // continueUpload is true while a sequence is open. A first block with
                            // more to follow starts one, middle blocks continue it, and the last
                            // block closes it. A single block that is also the last is sent as a
                            // plain dictionary parameter.
                            if (upload.continueUpload) {
                                if (hasNext && canUploadMore) {
                                    result = new SeqChunkParam(DATA_PARAM_NAME, dataBlock);
                                } else {
                                    result = new SeqEndParam(DATA_PARAM_NAME, dataBlock);
                                    upload.continueUpload = false;
                                }
                            } else {
                                if (hasNext && canUploadMore) {
                                    result = new SeqStartParam(DATA_PARAM_NAME, dataBlock);
                                    upload.continueUpload = true;
                                } else {
                                    result = new DictionaryParam(DATA_PARAM_NAME, dataBlock);
                                }
                            }
                            Logger.debug(this, "Exiting dataBlockTask, grammarId = " + grammarId);
                            return result;
                        }
                        return null;
                    }

                    @Override
                    public void onPostRun(DictionaryParam result) {
                        if (_upload == upload) {
                            // Counts the blocks added to this command. It starts at 0 for each
                            // command, because each uploadData run creates a new Upload.
                            upload.numDataBlocks++;
                            transaction.addParam(result);
                            if (upload.continueUpload) {
                                // Schedule the next data block task on the taskHandler
                                _taskHandler.post(this);
                            } else {
                                // The info parameter is built only after the last block, so its
                                // version_new covers every action that was read.
                                _taskHandler.post(uploadInfoParam);
                            }
                        }
                    }
                };

                // Schedule first task on the taskHandler
                _taskHandler.post(constructBlockParam);
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {

            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {

            }

            @Override
            public void onTransactionResult(final Transaction transaction, final TransactionResult result, final boolean last) {
                if (_upload != upload) {
                    return;
                }

                listener.onServerResult(NcsCloudDataUploader.this, grammarId, result);

                long timeToUploadMs = 0;
                Status status;

                // Any exception thrown while reading these fields is caught below and turns the
                // outcome into ERROR_NETWORK.
                try {
                    Dictionary uploadRequest = result.getContents()
                            .getDictionary(DATA_STORAGE_RESULT_PARAM_NAME);
                    Data.Integer waitTime = uploadRequest.getInt(UPLOAD_IN_PARAM_NAME);
                    String dataStorageStatus = result.getContents()
                            .getDictionary(DATA_STORAGE_RESULT_PARAM_NAME).getString(STATUS_PARAM_NAME).value;
                    String grammarGenerationStatus = result.getContents()
                            .getDictionary(GRAMMAR_GENERATION_RESULT_PARAM_NAME).getString(STATUS_PARAM_NAME).value;

                    // Storage success with a grammar status of success or not_applicable is
                    // SUCCESS, and with any other grammar status it is ERROR_GRAMMAR. Failed
                    // storage is busy when upload_in is present (for example, 2 gives 120000 ms)
                    // and ERROR_STORAGE otherwise.
                    if (dataStorageStatus.equals(STATUS_SUCCESS)
                            && (grammarGenerationStatus.equals(STATUS_SUCCESS) || grammarGenerationStatus
                            .equals(STATUS_NOT_APPLICABLE))) {
                        status = Status.SUCCESS;
                    } else if (dataStorageStatus.equals(STATUS_SUCCESS)) {
                        status = Status.ERROR_GRAMMAR;
                    } else {
                        if (waitTime != null) {
                            status = Status.ERROR_SERVER_BUSY;
                            timeToUploadMs = getRetryTimeMs(waitTime);
                        } else {
                            status = Status.ERROR_STORAGE;
                        }
                    }
                } catch (Exception e) {
                    Logger.error(this,
                            "Error parsing the transaction result when uploading grammar = " + grammarId, e);
                    status = Status.ERROR_NETWORK;
                }


                final long timeToUploadMs_final = timeToUploadMs;
                final Status _status = status;
                AsyncTaskHandler.TaskRunnable<Pair<Boolean, Integer>> resultTask = new AsyncTaskHandler.TaskRunnable<Pair<Boolean, Integer>>() {
                    @Override
                    public Pair<Boolean, Integer> run() {

                        if (_upload != upload) {
                            /* superseded upload, only the status file is written */
                        } else if (_status == Status.SUCCESS) {
                            // On success with actions left, the iterator keeps its changes for the
                            // next command. Once the iterator is exhausted, its changes are
                            // accepted here.
                            boolean moreItems = false;
                            if (upload.iterator != null) {
                                if (upload.iterator.hasNext()) {
                                    moreItems = true;
                                } else {
                                    /* we are done, don't wait for another callback */
                                    upload.iterator.acceptChanges();
                                }
                            }
                            // Success returns before writeStatusFile, so the status file keeps
                            // what the version result wrote. The second value, the iterator's
                            // checksum, becomes the next command's version_current.
                            return new Pair<Boolean, Integer>(
                                    moreItems, upload.iterator.getChecksum());
                        } else {
                            // On any other status the changes are discarded, and the wait (0
                            // unless busy) is written to the status file.
                            if (upload.iterator != null) {
                                upload.iterator.discardChanges();
                            }
                        }

                        writeStatusFile(timeToUploadMs_final);
                        return new Pair<Boolean, Integer>(false, 0);
                    }

                    @Override
                    public void onPostRun(Pair<Boolean, Integer> result) {
                        if (_upload == upload) {
                            // `_upload` is cleared before the chained call, so that call's
                            // cancelCurrent finds nothing to cancel.
                            _upload = null;
                            if (_status == Status.SUCCESS) {
                                if (result.first) {
                                    Logger.debug(this, "More items, sending next command for grammarId = " + grammarId);
                                    // Continues with the same iterator and isFirstRun false, so
                                    // the next command cannot become full. The non-null iterator
                                    // also skips the version query.
                                    uploadData(upload.iterator, result.second, grammarId, grammarType, languageCode, wordList,
                                            false, false, listener);
                                } else {
                                    listener.onDone(NcsCloudDataUploader.this, _status, grammarId, 0);
                                }
                            } else {
                                Logger.error(this, "Server error while uploading grammar = " + grammarId);
                                listener.onDone(NcsCloudDataUploader.this, _status, grammarId, timeToUploadMs_final);
                            }
                        }
                    }
                };
                _taskHandler.post(resultTask);
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                if (_upload != upload) {
                    return;
                }

                Logger.error(this,
                        "onTransactionError(): error code: " + (error != null ? (Object) error.getErrorCode() : "unknown"));

                listener.onServerError(NcsCloudDataUploader.this, grammarId, error);

                if (upload.iterator != null) {
                    // The changes are discarded, so nothing read for this command is accepted.
                    upload.iterator.discardChanges();
                }

                if (upload == _upload) {
                    _upload = null;
                }

                listener.onDone(NcsCloudDataUploader.this, Status.ERROR_NETWORK, grammarId, 0);
            }
        }, _config.commandTimeoutMs, false);
    }

    /**
     * Builds the REQUEST_INFO header sent by the version query.
     */
    private static Param getGrammarInfo(String grammarId, String grammarType) {
        Dictionary grammarInfo = new Dictionary();
        grammarInfo.put("id", grammarId);
        grammarInfo.put("type", grammarType);
        return new DictionaryParam(HEADER_PARAM_NAME, grammarInfo);
    }

    /**
     * Consumes at most availableBlockSize actions. For example, a size of 100 with 30 pending
     * reads 30 and stops when hasNext is false. An action is consumed even when it is skipped,
     * such as an add whose custom form is null or empty.
     */
    private static Dictionary constructDataBlock(WordList.WordIterator iterator, int availableBlockSize) {
        Sequence addCustomSequence = new Sequence();
        Sequence removeIdSequence = new Sequence();

        for (; iterator.hasNext() && availableBlockSize > 0; availableBlockSize--) {

            WordAction wordAction = iterator.next();
            Word word = wordAction.getWord();

            Dictionary wordForm = word.getCustomForm();
            // action 1: added, 2: removed, 3: changed
            if ((wordForm != null && !wordForm.getEntries().isEmpty()) || wordAction.getAction() == 2) {

                String userId = String.valueOf(word.getUserId());

                switch (wordAction.getAction()) {
                    // A change thus appears under the same id in both items_to_remove and
                    // items_to_add.
                    case 3:
                        removeIdSequence.add(userId);
                        // also do the add part for a "change"
                    case 1:
                        Dictionary itemDict = new Dictionary();
                        itemDict.put("id", userId);
                        itemDict.put("content", wordForm);
                        addCustomSequence.add(itemDict);
                        break;
                    case 2:
                        removeIdSequence.add(userId);
                        break;
                }
            }
        }

        Dictionary result = new Dictionary();
        result.put("items_to_add", addCustomSequence);
        result.put("items_to_remove", removeIdSequence);
        return result;
    }

    /**
     * The two flags are sent as the integers 1 and 0 rather than as booleans.
     */
    private static Dictionary constructUploadInfo(String grammarId, String grammarType, WordList wordList,
                                                         int sourceVersion, int targetVersion, boolean fullUpload, boolean doGeneration) {
        Dictionary uploadInfo = new Dictionary();
        uploadInfo.put("id", grammarId);
        uploadInfo.put("type", grammarType);
        uploadInfo.put("version_current", sourceVersion);
        uploadInfo.put("version_new", targetVersion);
        uploadInfo.put("clear_all", fullUpload ? 1 : 0);
        uploadInfo.put("generate_grammar", doGeneration ? 1 : 0);
        return uploadInfo;
    }

    /**
     * Holds the state of one operation. Each uploadData or deleteAll call creates a new one, and
     * whether it is the same object as `_upload` decides which callbacks are still current.
     */
    private static class Upload {
        private Transaction transaction;
        private WordList.WordIterator iterator;
        /**
         * True while a block sequence in the current command is open and not yet closed.
         */
        private boolean continueUpload;
        private int numDataBlocks;
        /**
         * The version sent as version_current, taken from the accepted checksum or from the
         * previous command's result.
         */
        private int currentVersion;
        private boolean hintFullUpload;
        /**
         * Set only for NONE or BUSY and otherwise left null; the version query's error handler
         * reads it.
         */
        private UploadMode mode;
        /**
         * The pending wait found in the status file, reported with ERROR_SERVER_BUSY.
         */
        private long currentRetryTimeMs;
    }

    /**
     * The outcome of the background check before sending. INCREMENTAL and FULL enable the
     * transaction, while NONE and BUSY cancel it.
     */
    private enum UploadMode {
        NONE,
        INCREMENTAL,
        FULL,
        BUSY
    }

    private static final String STATUS_PARAM_NAME = "status";
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_NOT_APPLICABLE = "not_applicable";
    private static final String DATA_STORAGE_RESULT_PARAM_NAME = "data_storage_result";
    private static final String GRAMMAR_GENERATION_RESULT_PARAM_NAME = "grammar_generation_result";

    /* time before retry, in minutes */
    private static final String UPLOAD_IN_PARAM_NAME = "upload_in";
    private static final String VERSION_PARAM_NAME = "version";

    /**
     * Parameter names: REQUEST_INFO carries the header of the version query and the delete
     * command; DATA_BLOCK and UPLOAD_INFO make up the upload command.
     */
    private static final String DONE_PARAM_NAME = "UPLOAD_INFO";
    private static final String DATA_PARAM_NAME = "DATA_BLOCK";
    private static final String HEADER_PARAM_NAME = "REQUEST_INFO";

    private static final String UPLOAD_CMD_NAME = "NCS_UPLOAD_DATA_CMD";
    private static final String VERSION_CMD_NAME = "NCS_GET_DATA_VERSION_CMD";
    private static final String DELETE_CMD_NAME = "NCS_DELETE_DATA_CMD";

    /**
     * Converts the server's wait to milliseconds, so 5 gives 300000; a missing value means no wait
     * and gives 0.
     */
    private static long getRetryTimeMs(Data.Integer val) {
        return val != null ? val.value * 1000 * 60 /* 1 minute */ : 0;
    }

    /**
     * The one active operation, or null. Public calls replace it on the main looper, and callbacks
     * compare it by identity.
     */
    private Upload _upload;

    /**
     * Stores the current time plus retryTime as a decimal string after the format number, so 0
     * records the current time and clears a pending wait. Failures are only logged.
     */
    private void writeStatusFile(long retryTime) {

        synchronized (_fileSyncObj) {
            FileOutputStream fstream = null;
            ObjectOutputStream ostream = null;
            try {

                if (_fileManager == null) {
                    return;
                }

                fstream = _fileManager.openFileForWriting(STATUS_FILENAME);
                ostream = new ObjectOutputStream(fstream);

                ostream.writeInt(STATUS_FILENAME_VERSION);
                ostream.writeUTF(String.valueOf(System.currentTimeMillis() + retryTime));

            } catch (Exception e) {
                Logger.error(this, "Unable to write status file", e);
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (IOException e) {
                    }
                }
                if (fstream != null) {
                    try {
                        fstream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns the stored absolute time. With no file manager, no file, an unknown format number or
     * a read error it returns a time no later than now, so callers that subtract the current time
     * get no wait.
     */
    private long readStatusFile() {

        synchronized (_fileSyncObj) {
            FileInputStream fstream = null;
            ObjectInputStream istream = null;
            long retval = System.currentTimeMillis();

            try {

                if (_fileManager == null) {
                    return retval;
                }

                fstream = _fileManager.openFileForReading(STATUS_FILENAME);
                if (fstream == null) {
                    return retval;
                }
                istream = new ObjectInputStream(fstream);

                int version = istream.readInt();
                if (1 == version) {
                    // A string that does not parse as a long throws, and that error is caught and
                    // logged below.
                    retval = Long.valueOf(istream.readUTF());
                }

            } catch (Exception e) {
                Logger.error(this, "Unable to read status file", e);
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                }
                if (fstream != null) {
                    try {
                        fstream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return retval;
        }
    }

}
