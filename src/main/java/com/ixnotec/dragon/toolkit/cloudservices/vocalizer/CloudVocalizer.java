package com.ixnotec.dragon.toolkit.cloudservices.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.pipes.SimplePipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TTSParam;
import com.ixnotec.dragon.toolkit.cloudservices.Transaction;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Generates spoken text using the cloud TTS service.
 */
public class CloudVocalizer {
	private final CloudServices _cloud;
	private final NMTHandler _mainThreadHandler;
	private CloudVocalization _currentVocalization;
	private SimplePipe<AudioChunk> _audioPipe;

	/** 
	 * Create a CloudVocalizer with a CloudServices instance
	 * @param services A CloudServices instances to send the request to. 
	 */
	public CloudVocalizer(CloudServices services) {
		Checker.checkArgForNull("cloudServices", services);

		_cloud = services;
		_mainThreadHandler = services.getMainThreadHandler();
	}

	/**
	 * Generate spoken text using the given TtsSpec. The audio response is returned
	 * by the AudioSource<AudioChunk>. If the TTS generation fails, Listener.onError()
	 * will be called.
	 * @param ttsSpec The TtsSpec.
	 * @param listener The Listener.
	 * @return An AudioSource<AudioChunk> containing the audio.
	 */
	public AudioSource<AudioChunk> generateTts(final TtsSpec ttsSpec, final Listener listener) {
		Checker.checkArgForNull("ttsSpec", ttsSpec);

		// The pipe is created on the calling thread so it can be returned at once; its audio
		// source is connected later, on the looper.
		final SimplePipe<AudioChunk> audioPipe = new SimplePipe<AudioChunk>(_mainThreadHandler);

		// All changes to _currentVocalization and _audioPipe happen on the main-thread looper, so
		// the callbacks and cancel() see them in one order.
		_mainThreadHandler.postToLooper(new Runnable() {
			@Override
			public void run() {
				// The previous request is cancelled here, at once, rather than by a later posted task.
				cancelCurrent();

				final CloudVocalization vocalization = new CloudVocalization();
				_currentVocalization = vocalization;

				vocalization._transaction = new Transaction(
						ttsSpec.getCommand(),
						ttsSpec.getSettings(),
						new Transaction.Listener() {
							@Override
							public void onTransactionStarted(Transaction transaction) {}

							@Override
							public void onTransactionIdGenerated(String transactionId) {}

							@Override
							public void onTransactionProcessingStarted(Transaction transaction) {
								if(listener != null) {
									listener.onProcessingStarted();
								}
							}

							@Override
							public void onTransactionResult(Transaction transaction, TransactionResult result, boolean liveMode) {
								// The identity check keeps a late result from a replaced request
								// from clearing the newer one. Only a final result ends the
								// current vocalization.
								if(vocalization == _currentVocalization && result.isFinal()) {
									_currentVocalization = null;
								}

								if(listener != null) {
									// onSuccess() runs for every result, final or not.
									listener.onSuccess();
								}
							}

							@Override
							public void onTransactionError(Transaction transaction, TransactionError e) {
								// A replaced request's error leaves the current vocalization
								// alone, but its listener is still told.
								if(vocalization == _currentVocalization) {
									_currentVocalization = null;
								}
								
								if(listener != null) {
									listener.onError(e);
								}
							}
						},
						ttsSpec.getTimeout()
				);

				TTSParam param = new TTSParam(
						ttsSpec.getTtsParamName(),
						ttsSpec.getTtsParamData(),
						ttsSpec.getAudioType()
				);

				// The TTS parameter must be added before finish(), which ends the request.
				vocalization._transaction.addParam(param);
				vocalization._transaction.finish();

				// Lookup the audio source and keep a reference to it so that we can cancel it if necessary.
				_audioPipe = audioPipe;
				// The audio comes from the parameter's audio source, not from the transaction.
				_audioPipe.connectAudioSource(param.getAudioSource());

				_cloud.addTransaction(vocalization._transaction, 5);
			}
		});

		// This returns before the posted work has run, so the pipe may have no source yet.
		return audioPipe;
	}

	/**
	 * Cancel any current TTS generation.
	 */
	public void cancel() {
		_mainThreadHandler.postToLooper(new Runnable() {
			@Override
			public void run() {
				cancelCurrent();
			}
		});
	}

	private void cancelCurrent() {
		if(_audioPipe != null) {
			_audioPipe.disconnectAudioSource();
			_audioPipe = null;
		}
		
		// The field is cleared before cancel() so that any error callback it triggers
		// fails the identity check.
		if(_currentVocalization != null) {
			Transaction transaction = _currentVocalization._transaction;
			_currentVocalization = null;
			transaction.cancel();
		}
	}

	/**
	 * A separate holder lets each callback compare against its own request by identity.
	 */
	private static final class CloudVocalization {
		private Transaction _transaction;
	}

	/**
	 * A listener for a cloud vocalization request.
	 */
	public interface Listener {
		/**
		 * Called when processing was started on the cloud.
		 */
		void onProcessingStarted();

		/**
		 * Called when an error occurred.
		 * @param error The cause of the error.
		 */
		void onError(TransactionError error);

		/**
		 * Called when audio is ready.
		 */
		void onSuccess();
	}
}
