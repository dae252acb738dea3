/*
 * Runs a cloud recognition by building a Transaction from a RecogSpec, adding the spec's
 * parameters and then an audio parameter, and queuing it on CloudServices. Transaction callbacks
 * become Listener calls, and the started and processing-started callbacks are ignored. The current
 * transaction is the shared state: sendParam, processResult and cancel act on it and do nothing
 * before the first start. The audio parameter pumps chunks from the source as they arrive and
 * sends the end marker when the source closes.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CommandContext;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.Param;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Recognizes speech in the cloud: one transaction that sends the spec's parameters and streams
 * the audio source until it closes; processResult() ends the request.
 */
public class CloudRecognizer {
    /**
     * Each TransactionResult reaches onResult as a CloudRecognitionResult carrying its final flag,
     * and each TransactionError reaches onError as a TRANSACTION_ERROR.
     */
    public interface Listener {
        void onTransactionIdGenerated(String transactionId);

        void onResult(CloudRecognitionResult result);

        void onError(CloudRecognitionError error);
    }

    /**
     * Queue priority passed to addTransaction for every recognition.
     */
    private static final int PRIORITY = 10;

    private final CloudServices _cloudServices;
    /**
     * The most recent transaction; a second startRecognition replaces it, and after that
     * sendParam, processResult and cancel reach only the new one.
     */
    private Transaction _transaction;

    public CloudRecognizer(CloudServices cloudServices) {
        _cloudServices = cloudServices;
    }

    public void startRecognition(RecogSpec spec, AudioSource<AudioChunk> audioSource, final Listener listener) {
        _transaction = new Transaction(spec.getCommand(), spec.getSettings(), new Transaction.Listener() {
            @Override
            public void onTransactionStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionIdGenerated(String transactionId) {
                listener.onTransactionIdGenerated(transactionId);
            }

            @Override
            public void onTransactionProcessingStarted(Transaction transaction) {
            }

            @Override
            public void onTransactionResult(Transaction transaction, TransactionResult result, boolean isFinal) {
                listener.onResult(new CloudRecognitionResult(result.getContents(), isFinal));
            }

            @Override
            public void onTransactionError(Transaction transaction, TransactionError error) {
                listener.onError(new CloudRecognitionError(CloudRecognitionError.TRANSACTION_ERROR, error));
            }
        }, spec.getTimeout());
        // Spec parameters are added in list order before the audio parameter, so audio is the last
        // of the parameters added here.
        for (Param p : spec.getParams()) {
            _transaction.addParam(p);
        }
        // With a null source the transaction gets no audio parameter at all.
        if (audioSource != null) {
            _transaction.addParam(new AudioParam(spec.getAudioParam(), audioSource));
        }
        // Queuing comes after the initial parameters are added, so they are in place before the
        // transaction is handed over.
        _cloudServices.addTransaction(_transaction, PRIORITY);
    }

    public void sendParam(DataParam param) {
        if (_transaction != null) _transaction.addParam(param);
    }

    /** No more parameters: the cloud answers once the audio has ended. */
    public void processResult() {
        if (_transaction != null) _transaction.finish();
    }

    public void cancel() {
        if (_transaction != null) _transaction.cancel();
    }

    /** Streams an audio source through the command from the moment it is sent until the source closes. */
    private static final class AudioParam extends Param {
        private final AudioSource<AudioChunk> _source;

        AudioParam(String name, AudioSource<AudioChunk> source) {
            super(name);
            _source = source;
        }

        @Override
        protected void send(final CommandContext context) throws Exception {
            // The audio parameter is opened before any audio goes out, and every chunk and the end
            // marker are addressed by the same name.
            context.sendAudioParam(getName());
            new AudioSink<AudioChunk>() {
                @Override
                public void chunksAvailable(AudioSource<AudioChunk> source) {
                    try {
                        // Drains every chunk queued for this sink; a failure is logged, and the
                        // rest of this batch is skipped instead of being thrown to the source.
                        for (AudioChunk c : source.getAllAudioChunksForSink(this)) {
                            context.sendAudioForParam(getName(), c, false);
                        }
                    } catch (Exception e) {
                        Logger.error(this, "Sending audio failed", e);
                    }
                }

                @Override
                public void framesDropped(AudioSource<AudioChunk> source) {
                }

                @Override
                public void sourceClosed(AudioSource<AudioChunk> source) {
                    // Flushes chunks that arrived before the close, then sends a null chunk
                    // flagged as last to end the audio, and the sink then detaches itself.
                    chunksAvailable(source);
                    try {
                        context.sendAudioForParam(getName(), null, true);
                    } catch (Exception e) {
                        Logger.error(this, "Ending audio failed", e);
                    }
                    disconnectAudioSource();
                }
            }.connectAudioSource(_source);
        }
    }
}
