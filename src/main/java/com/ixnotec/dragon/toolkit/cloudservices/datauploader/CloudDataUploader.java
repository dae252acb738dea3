/*
 * Sends a grammar's word-list changes to a cloud service as transactions and reports the outcome
 * to an UploadListener; deleteAll sends a fixed request that clears all grammars. Each operation
 * first cancels the previous one and stores a fresh Upload in _upload, and every callback and
 * posted task compares its own Upload with that field so that work from a replaced or cancelled
 * operation is dropped silently. For an upload, a posted task first chooses a full or modified
 * iterator and only then enables the transaction. When the transaction starts, data blocks of at
 * most commandChunkSize actions are added one per posted task, followed by an upload-done
 * parameter carrying checksums. A successful result that leaves words unread starts a follow-up
 * transaction on the same iterator, and the iterator's changes are accepted only once it is
 * exhausted.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqChunkParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqEndParam;
import com.ixnotec.dragon.toolkit.cloudservices.SeqStartParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.WordList.WordIterator;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler.TaskRunnable;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import junit.framework.Assert;

/**
 * Manages the uploading of word lists to the server.
 */
public class CloudDataUploader {
    /**
     * Parameter name for the block of actions; deleteAll uses it too.
     */
    private static final String DATA_PARAM_NAME = "DATA_BLOCK";
    /**
     * Parameter name for the closing dictionary with block count and checksums; deleteAll uses it
     * too.
     */
    private static final String DONE_PARAM_NAME = "UPLOAD_DONE";

    private final CloudServices _cloud;
    private final CloudDataUploaderConfig _config;
    /**
     * The active operation, or null when idle; replacing or clearing it is what turns every
     * callback and task of the older operation into a no-op.
     */
    private Upload _upload;
    /**
     * Every preparation, data-block and result step goes through this handler: run() builds a
     * value and onPostRun() applies it.
     */
    private final AsyncTaskHandler _taskHandler;

    /**
     * Creates a new CloudDataUploader instance
     *
     * @param cloudServices the CloudServices instance to use to send commands
     */
    public CloudDataUploader(CloudServices cloudServices) {
        this(cloudServices, new CloudDataUploaderConfig());
    }

    /**
     * Creates a new CloudDataUploader instance
     *
     * @param cloudServices the CloudServices instance to use to send commands
     * @param config the configuration to use
     */
    public CloudDataUploader(CloudServices cloudServices, CloudDataUploaderConfig config) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("config", config);
        _cloud = cloudServices;
        _config = config;
        _taskHandler = new AsyncTaskHandler();
    }

    /**
     * An interface that an upload listener has to implement
     */
    public static interface UploadListener {
        /**
         * Called when the upload is successfully completed
         *
         * @param uploader the object that generated the event
         * @param result the result of the upload, it can be used to extract additional information
         * @param grammarId the grammar ID that was uploaded
         * @param nothingToUpload true if there wasn't anything to upload
         */
        void onSuccess(CloudDataUploader uploader, TransactionResult result, String grammarId, boolean nothingToUpload);

        /**
         * Called when the upload fails
         *
         * @param uploader the object that generated the event
         * @param error the error that was encountered
         * @param grammarId the grammar ID that we tried to upload
         */
        void onError(CloudDataUploader uploader, TransactionError error, String grammarId);
    }

    /**
     * An interface that a delete listener has to implement
     */
    public static interface DeleteListener {
        /**
         * Called when the delete is successfully completed
         *
         * @param uploader the object that generated the event
         * @param result the result of the delete, can be used to extract additional information
         */
        void onSuccess(CloudDataUploader uploader, TransactionResult result);

        /**
         * Called when the delete fails
         *
         * @param uploader the object that generated the event
         * @param error the error that was encountered
         */
        void onError(CloudDataUploader uploader, TransactionError error);
    }

    /**
     * Uploads the content of a grammar.
     *
     * @param grammarId the grammar's ID
     * @param type the grammar's type
     * @param category the grammar's category, can be null
     * @param list the WordList that we are uploading
     * @param listener the UploadListener to listen to the upload
     */
    public void uploadData(String grammarId, String type, String category, WordList list, UploadListener listener) {
        uploadData(grammarId, type, category, list, false, listener);
    }

    /**
     * Uploads the content of a grammar.
     *
     * @param grammarId the grammar's ID
     * @param type the grammar's type
     * @param category the grammar's category, can be null
     * @param list the WordList that we are uploading
     * @param forceFullUpload use the full WordIterator rather than the modified WordIterator
     * @param listener the UploadListener to listen to the upload
     */
    public void uploadData(String grammarId, String type, String category, WordList list, boolean forceFullUpload, UploadListener listener) {
        Checker.checkStringArgForNullOrEmpty("grammarId", grammarId);
        Checker.checkStringArgForNullOrEmpty("type", type);
        Checker.checkArgForNull("list", list);
        Checker.checkArgForNull("listener", listener);
        uploadData(null, grammarId, type, category, list, forceFullUpload, 10, listener);
    }

    /**
     * Shared by first and follow-up uploads: iterator is null on the first call, and non-null when
     * continuing from a previous transaction's iterator. The public overload passes priority 10,
     * continuations pass 1.
     */
    private void uploadData(final WordIterator iterator, final String grammarId, final String type, final String category, final WordList list, final boolean forceFullUpload, int priority, final UploadListener listener) {
        // Only one operation may be active; cancelling here makes the old Upload stale before the
        // new one is installed.
        cancel();

        final Upload upload = new Upload();
        _upload = upload;

        // The transaction is enabled only at the end of the preparation task below, after the
        // iterator has been chosen.
        final Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {

            @Override
            public void onTransactionError(Transaction transaction, TransactionError err) {
                // When preparation found nothing to send and cancelled the transaction, an error
                // arriving here is reported as success with nothingToUpload true; this check runs
                // before the staleness test.
                if (upload.nothingToUpload) {
                    _upload = null;
                    listener.onSuccess(CloudDataUploader.this, null, grammarId, true);
                    return;
                }

                if (upload != _upload)
                    return;

                Logger.error(this, "onTransactionError(): error code: " + (err != null ? err.getErrorCode() : "unknown"));
                // A failed transaction discards the iterator's pending changes instead of
                // accepting them.
                if (upload.iterator != null)
                    upload.iterator.discardChanges();
                if (upload == _upload)
                    _upload = null;
                listener.onError(CloudDataUploader.this, err, grammarId);
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, final TransactionResult result, boolean isError) {
                // Results of a replaced or cancelled upload are ignored.
                if (upload != _upload) {
                    return;
                }

                //check server status
                boolean tempSuccess = false;
                // Success requires "status" equal to "success" in the first dictionary of
                // "result_list"; a missing key, an empty list or any other exception while parsing
                // leaves success false.
                try {
                    Data.Sequence resultList = result.getContents().getSequence("result_list");
                    Data.Dictionary resultDict = resultList.getDictionary(0);
                    tempSuccess = resultDict.getString("status").value.equals("success");
                    if (!tempSuccess) {
                        Logger.error(this, "onTransactionResult(): key \"status \" != \"success \"");
                    }
                } catch (Exception e) {
                    Logger.error(this, "Error parsing the transaction result when uploading grammar = " + grammarId, e);
                }
                final boolean success = tempSuccess;

                // run() decides whether words remain and settles the iterator; onPostRun() then
                // continues, reports success or reports an error.
                TaskRunnable<Boolean> resultTask = new TaskRunnable<Boolean>() {

                    @Override
                    public Boolean run() {
                        if (_upload != upload) {
                            return false;
                        } else if (success) {
                            if (upload.iterator != null) {
                                // hasNext() true means the chunk and size limits stopped this
                                // transaction early, so changes stay pending and another
                                // transaction follows.
                                if (upload.iterator.hasNext()) {
                                    return true;
                                } else {
                                    // Changes are accepted only once the iterator is exhausted, so
                                    // an upload spread over several transactions is committed a
                                    // single time.
                                    upload.iterator.acceptChanges();
                                }
                            }

                            return false;
                        } else {
                            if (upload.iterator != null)
                                upload.iterator.discardChanges();
                            return false;
                        }
                    }

                    @Override
                    public void onPostRun(Boolean moreData) {
                        if (_upload != upload) {
                            return;
                        }

                        // Cleared before continuing or notifying, so the cancel() inside the
                        // follow-up uploadData finds nothing to cancel and a listener can start a
                        // new upload.
                        _upload = null;

                        if (success) {
                            if (moreData) {
                                Logger.debug(this, "More items, sending next command for grammarId = " + grammarId);
                                // The continuation reuses the iterator, so its preparation step
                                // keeps it and takes currentChecksum from it; forceFullUpload is
                                // false, so no clear_all is sent again.
                                uploadData(upload.iterator, grammarId, type, category, list, false, 1, listener);
                            } else {
                                listener.onSuccess(CloudDataUploader.this, result, grammarId, false);
                            }
                        } else {
                            Logger.error(this, "Server error while uploading grammar = " + grammarId);
                            // A status other than "success" is reported with a null
                            // TransactionError, because there is no transport error to pass.
                            listener.onError(CloudDataUploader.this, null, grammarId);
                        }
                    }

                };

                _taskHandler.post(resultTask);
            }

            @Override
            public void onTransactionStarted(final Transaction transaction) {
                if (upload != _upload)
                    return;

                final WordIterator it = upload.iterator;
                // A full iterator means the first data block starts with a clear_all action.
                final boolean clear = upload.isFullIterator;
                // The iterator is never null here, because the transaction is enabled only after
                // onPostRun of the preparation task has set it.
                Assert.assertNotNull(it);

                // Posted after the last data block; it adds the upload-done parameter and finishes
                // the transaction.
                TaskRunnable<DictionaryParam> uploadDoneTask = new TaskRunnable<DictionaryParam>() {

                    @Override
                    public DictionaryParam run() {
                        if (_upload != upload) {
                            return null;
                        }

                        // numDataBlocks counts the blocks added to this transaction so far,
                        // including the last one.
                        return new DictionaryParam(DONE_PARAM_NAME, constructUploadDone(it, grammarId, type, category,
                                list, upload.numDataBlocks, upload.currentChecksum));
                    }

                    @Override
                    public void onPostRun(DictionaryParam param) {
                        if (_upload != upload) {
                            return;
                        }
                        transaction.addParam(param);
                        transaction.finish();

                    }
                };

                // Builds one block per run and reposts itself while a chunked sequence is open.
                final TaskRunnable<DictionaryParam> dataBlockTask = new TaskRunnable<DictionaryParam>() {

                    @Override
                    public DictionaryParam run() {
                        if (_upload != upload) {
                            return null;
                        }

                        Logger.debug(this, "Entering dataBlockTask, grammarId = " + grammarId + ", clear = " + (clear && !upload.continueUpload));
                        // clear_all goes only into the first block, because continueUpload is
                        // already true for every later block of the same sequence.
                        Dictionary dataBlock = constructDataBlock(grammarId, type, category, constructActionsSequence(it, clear && !upload.continueUpload, type, _config.commandChunkSize));
                        boolean hasNext = upload.iterator != null ? upload.iterator.hasNext() : false;
                        // Example with chunk size 100 and total size 1000: with 0 blocks sent, 100
                        // < 1000 allows another block; with 9 sent, 1000 < 1000 fails, so the
                        // tenth block ends the sequence and any remaining words wait for a
                        // follow-up transaction.
                        boolean sizeAvailable = (_config.commandChunkSize * (upload.numDataBlocks + 1)) < _config.commandTotalSize;
                        DictionaryParam dataParam;
                        // A lone block becomes a plain DictionaryParam; several blocks become one
                        // SeqStartParam, then SeqChunkParams, then a SeqEndParam that closes the
                        // sequence.
                        if (upload.continueUpload) {
                            if (hasNext && sizeAvailable) {
                                dataParam = new SeqChunkParam(DATA_PARAM_NAME, dataBlock);
                            } else {
                                dataParam = new SeqEndParam(DATA_PARAM_NAME, dataBlock);
                                upload.continueUpload = false;
                            }
                        } else if (hasNext && sizeAvailable) {
                            dataParam = new SeqStartParam(DATA_PARAM_NAME, dataBlock);
                            upload.continueUpload = true;
                        } else {
                            dataParam = new DictionaryParam(DATA_PARAM_NAME, dataBlock);
                        }

                        Logger.debug(this, "Exiting dataBlockTask, grammarId = " + grammarId);
                        return dataParam;
                    }

                    @Override
                    public void onPostRun(DictionaryParam param) {
                        if (_upload != upload) {
                            return;
                        }
                        // Incremented here, after run() has used the previous count for its size
                        // check.
                        ++upload.numDataBlocks;
                        transaction.addParam(param);

                        // While the sequence is open, this same task is posted again to build the
                        // next block; otherwise the upload-done task runs.
                        if (upload.continueUpload) {
                            _taskHandler.post(this);
                        } else {
                            _taskHandler.post(uploadDoneTask);
                        }
                    }

                };

                _taskHandler.post(dataBlockTask);
            }

        }, _config.commandTimeoutMs, false);
        upload.transaction = t;
        _cloud.addTransaction(t, priority);
        // Preparation: picks the iterator and the starting checksum, and returns null when there
        // is nothing to send.
        _taskHandler.post(new TaskRunnable<Pair<WordIterator, Boolean>>() {
            @Override
            public Pair<WordIterator, Boolean> run() {
                // A full upload is possible only on the first transaction of an upload, either
                // forced by the caller or required by the list.
                boolean forceFullUpload2 = (iterator == null && (forceFullUpload || list.fullUpdateRequired()));
                WordIterator it = iterator;
                if (it != null) {
                    // A continuation starts from the iterator's own checksum; a fresh upload
                    // starts from the list's accepted checksum.
                    upload.currentChecksum = it.getChecksum();
                } else {
                    it = forceFullUpload2 ? list.getFullIterator() : list.getModifiedIterator();
                    upload.currentChecksum = list.getAcceptedChecksum();
                }

                // Full uploads go ahead even with no words, so an empty list still sends
                // clear_all; modified uploads with no changes stop here and discard.
                if (!forceFullUpload2 && !it.hasNext()) {
                    it.discardChanges();
                    return null;
                }

                return new Pair<WordIterator, Boolean>(it, forceFullUpload2);
            }

            @Override
            public void onPostRun(Pair<WordIterator, Boolean> it) {
                if (upload != _upload) {
                    return;
                }

                // Nothing to send: the flag is set before cancelling, so onTransactionError
                // reports success with nothingToUpload true.
                if (it == null) {
                    upload.nothingToUpload = true;
                    t.cancel();
                    return;
                }

                upload.iterator = it.first;
                upload.isFullIterator = it.second;
                // The transaction may start only now that the iterator and the full-upload flag
                // are set.
                upload.transaction.enable();
            }
        });
    }

    /**
     * Deletes all the content for all grammars
     *
     * @param listener the delete listener
     */
    public void deleteAll(final DeleteListener listener) {
        // Sharing _upload with uploads means a delete cancels any upload in progress, and a later
        // upload cancels the delete.
        cancel();

        final Upload upload = new Upload();
        _upload = upload;

        Transaction t = new Transaction(_config.commandName, _config.commandSettings, new Transaction.Listener() {

            @Override
            public void onTransactionError(Transaction transaction, TransactionError err) {
                // Errors for a replaced delete are ignored.
                if (upload != _upload)
                    return;
                _upload = null;
                listener.onError(CloudDataUploader.this, err);
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, final TransactionResult result, boolean isError) {
                if (upload != _upload)
                    return;

                _upload = null;

                // Unlike uploads, the result's status is not parsed; any result counts as success.
                listener.onSuccess(CloudDataUploader.this, result);
            }

            @Override
            public void onTransactionStarted(Transaction transaction) {
            }
        }, _config.commandTimeoutMs);
        upload.transaction = t;

        // Both parameters are added and the transaction is finished before queuing, so nothing
        // happens in onTransactionStarted. Priority 0 is used here, compared with 10 and 1 for
        // uploads.
        t.addParam(new DictionaryParam(DATA_PARAM_NAME, constructDeleteAllDataBlock()));
        t.addParam(new DictionaryParam(DONE_PARAM_NAME, constructDeleteAllUploadDone()));
        t.finish();

        _cloud.addTransaction(t, 0);
    }

    /**
     * Cancels a pending upload
     */
    public void cancel() {
        // _upload is cleared before cancelling, so any callback raised by the cancellation treats
        // this operation as stale.
        if (_upload != null) {
            Upload upload = _upload;
            _upload = null;
            if (upload.transaction != null)
                upload.transaction.cancel();
        }
    }

    /**
     * Reads at most maxNum actions from the iterator and groups them into add, update and remove
     * action dictionaries. An optional clear_all action goes first.
     */
    private static Sequence constructActionsSequence(WordIterator iterator, boolean clear, String type, int maxNum) {
        Sequence actions = new Sequence();
        if (clear) {
            Dictionary clearAll = new Dictionary();
            clearAll.put("action", "clear_all");
            actions.add(clearAll);
        }

        if (type.equals("structured_content")) {
            Map<Integer, WordAction> wordActions = new HashMap<Integer, WordAction>();

            // hasNext() is tested first, so maxNum is decremented only while items remain. With
            // maxNum 2, at most two actions are read, and skipped negative ids still count.
            while (iterator.hasNext() && maxNum-- > 0) {
                WordAction action = iterator.next();
                Word word = action.getWord();
                int id = word.getUserId();
                if (id >= 0) {
                    // A repeated id merges with the earlier action into code 3. A third action for
                    // an id already merged logs an error and is dropped.
                    if (wordActions.containsKey(id)) {
                        WordAction previousAction = wordActions.get(id);
                        if (previousAction.getAction() == 1 && action.getAction() == 2) {
                            // An add followed by a removal of the same id becomes an update
                            wordActions.put(id, new WordAction(previousAction.getWord(), (byte) 3));
                        } else if (previousAction.getAction() == 2 && action.getAction() == 1) {
                            // A removal followed by an add of the same id becomes an update
                            wordActions.put(id, new WordAction(word, (byte) 3));
                        } else {
                            Logger.error(CloudDataUploader.class, "Incorrect state. This situation should not be possible");
                        }
                    } else {
                        //This is the first time we are encountering this id
                        wordActions.put(id, action);
                    }
                }
            }

            Sequence addActions = new Sequence();
            Sequence deleteActions = new Sequence();
            Sequence replaceActions = new Sequence();
            // HashMap iteration order is unspecified, so the order of entries within each list
            // does not follow the iterator.
            for (Entry<Integer, WordAction> e : wordActions.entrySet()) {
                Dictionary d = new Dictionary();
                WordAction action = e.getValue();
                Word word = action.getWord();
                d.put("content_id", word.getUserId());
                d.put("content", word.getCustomForm());
                switch (action.getAction()) {
                case 1:
                    addActions.add(d);
                    break;
                case 3:
                    replaceActions.add(d);
                    break;
                case 2:
                    deleteActions.add(d);
                }
            }

            // Groups are always emitted in the order add, update, remove, and empty groups are
            // left out.
            if (addActions.size() > 0) {
                actions.add(constructActionDictionary(addActions, "add"));
            }

            if (replaceActions.size() > 0) {
                actions.add(constructActionDictionary(replaceActions, "update"));
            }

            if (deleteActions.size() > 0) {
                actions.add(constructActionDictionary(deleteActions, "remove"));
            }
        } else {
            // For other types the order is kept by flushing a group whenever the add/remove kind
            // changes. For example, add A, add B, remove C, add D gives add[A,B], remove[C],
            // add[D].
            Sequence currentSeq = new Sequence();
            // Starts as add; the flush needs a non-empty group, so a leading removal does not emit
            // an empty add group.
            boolean commitAction = true;
            while (iterator.hasNext() && maxNum-- > 0) {
                WordAction action = iterator.next();

                if (commitAction != action.isAdded() && currentSeq.size() > 0) {
                    actions.add(constructActionDictionary(currentSeq, commitAction ? "add" : "remove"));
                    currentSeq = new Sequence();
                }
                Word word = action.getWord();
                commitAction = action.isAdded();
                // A contact is sent as its custom-form dictionary, or as a dictionary holding only
                // full_name when there is no custom form.
                if (type.equals("contacts")) {
                    Dictionary contact = word.getCustomForm();
                    if (contact == null) {
                        // construct a contact from the surface form
                        contact = new Dictionary();
                        contact.put("full_name", word.getSurfaceForm());
                    }
                    currentSeq.add(contact);
                } else {
                    currentSeq.add(word.getSurfaceForm());
                }
            }

            if (currentSeq.size() > 0) {
                actions.add(constructActionDictionary(currentSeq, commitAction ? "add" : "remove"));
            }
        }

        return actions;
    }

    /**
     * Wraps a list as {action: name, content: {list: actions}}.
     */
    private static Dictionary constructActionDictionary(Sequence actions, String action) {
        Dictionary contentDict = new Dictionary();
        contentDict.put("list", actions);
        Dictionary actionDict = new Dictionary();
        actionDict.put("content", contentDict);
        actionDict.put("action", action);
        return actionDict;
    }

    /**
     * Produces {data_list: [{id, type, optional structured_content_category, actions}]}, so each
     * block covers exactly one grammar.
     */
    private static Dictionary constructDataBlock(String grammarId, String type, String category, Sequence actions) {
        Dictionary paramValue = new Dictionary();
        Sequence dataList = new Sequence();
        Dictionary updateDict = new Dictionary();
        updateDict.put("id", grammarId);
        updateDict.put("type", type);
        if (category != null) {
            updateDict.put("structured_content_category", category);
        }
        updateDict.put("actions", actions);
        dataList.add(updateDict);
        paramValue.put("data_list", dataList);
        return paramValue;
    }

    /**
     * Checksums are sent as decimal strings. new_checksum is read from the iterator when the
     * upload-done task runs, after every block of this transaction has been consumed.
     */
    private static Dictionary constructUploadDone(WordIterator iterator, String grammarId, String type, String category, WordList list, int numDataBlocks, int currentChecksum) {
        Dictionary checksumsDict = new Dictionary();
        checksumsDict.put("num_data_blocks", numDataBlocks);
        Sequence checksumsList = new Sequence();
        Dictionary typeDict = new Dictionary();
        typeDict.put("id", grammarId);
        typeDict.put("type", type);
        if (category != null) {
            typeDict.put("structured_content_category", category);
        }
        // current_checksum is the checksum chosen in the preparation step.
        typeDict.put("current_checksum", currentChecksum + "");
        typeDict.put("new_checksum", iterator.getChecksum() + "");
        typeDict.put("algorithm_id", "MD5");
        checksumsList.add(typeDict);
        checksumsDict.put("checksums", checksumsList);
        return checksumsDict;
    }

    /**
     * Delete-all block: a delete_all flag with an empty data_list.
     */
    private static Dictionary constructDeleteAllDataBlock() {
        Dictionary deleteDict = new Dictionary();
        deleteDict.put("delete_all", 1);
        Sequence dataList = new Sequence();
        deleteDict.put("data_list", dataList);
        return deleteDict;
    }

    /**
     * Delete-all closing dictionary: one block and an empty checksums list.
     */
    private static Dictionary constructDeleteAllUploadDone() {
        Dictionary doneDict = new Dictionary();
        doneDict.put("num_data_blocks", 1);
        Sequence checksumList = new Sequence();
        doneDict.put("checksums", checksumList);
        return doneDict;
    }

    /**
     * State of one operation, shared by that operation's callbacks and tasks; only the instance
     * held in _upload may act.
     */
    private static class Upload {
        /**
         * Null until the preparation task sets it, and never set for deleteAll.
         */
        private WordIterator iterator;
        private Transaction transaction;
        /**
         * Counts the blocks added to this transaction; it feeds the size limit and the upload-done
         * parameter.
         */
        private int numDataBlocks;
        /**
         * True while a SeqStartParam has been sent and its SeqEndParam has not.
         */
        private boolean continueUpload;
        /**
         * Set when preparation found no changes, so the cancellation is reported as success.
         */
        private boolean nothingToUpload;
        /**
         * Checksum the server is expected to hold before this transaction.
         */
        private int currentChecksum;
        /**
         * True when the full iterator was chosen, which adds clear_all to the first block.
         */
        private boolean isFullIterator;
    }

}
