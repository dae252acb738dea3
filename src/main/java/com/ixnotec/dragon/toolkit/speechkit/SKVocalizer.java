package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

/**
 * Vocalize text-to-speech (TTS).
 */
public class SKVocalizer
{
	private final Vocalizer _vocalizer;
	private PlayerSink _player;
	private final Listener _listener;
	private final LinkedList<TtsRequest> _ttsQueue;

	/**
	 * Created by SpeechKit.createVocalizer, which passes in the Vocalizer it owns. The listener
	 * may be null because every callback checks it first.
	 */
	SKVocalizer(Vocalizer vocalizer, Listener listener)
	{
		_vocalizer = vocalizer;
		_listener = listener;
		_ttsQueue = new LinkedList<TtsRequest>();
	}

	/**
	 * Synthesizes a text-to-speech (TTS) string.
	 *
	 * @param text The string to synthesize.
	 * @param context An application context object that is passed to
	 *                the listener callbacks.
	 * 
	 * @throws IllegalArgumentException If 'text' is null.
	 */
	public void speakString(String text, Object context)
	{
		Checker.checkArgForNull("text", text);
		_ttsQueue.add(new TtsRequest(text, context));
		if (_player == null)
			startNext();
	}

	/**
	 * Cancels generation and playback of audio and clears the queue.
	 */
	public void cancel()
	{
		_ttsQueue.clear();
		cleanup();
	}

	/**
	 * Stops generation and playback; the queue is left as it is. _player is reset to null so a second
	 * call skips the player steps.
	 */
	private void cleanup()
	{
		if (_vocalizer != null)
			_vocalizer.cancelTts();
		if (_player != null)
		{
			_player.disconnectAudioSource();
			_player.stopPlaying();
			_player = null;
		}
	}
	
	private void startNext()
	{
		if (!_ttsQueue.isEmpty())
		{

			final Vocalizer vocalizer = _vocalizer; // to access from within nested classes
			// The queue is known to be non-empty here, so remove() takes the head without
			// throwing.
			final TtsRequest next = _ttsQueue.remove();
			final AudioSource audioSource = _vocalizer.generateTts(next.text, new Vocalizer.TtsListener()
			{
				@Override
				public void ttsGenerationFinished(String prompt, Object context, Vocalizer origin, boolean cancelled)
				{
					// Ignores events from another Vocalizer and from cancelled generations, so
					// cancel() itself produces no onSpeakingDone from this path.
					if (_vocalizer != origin || cancelled)
						return;
					
					cleanup();
					if (_listener != null)
					{
						// An end from generation reports fromGeneration true and hasMoreText
						// false, with the context given to speakString.
						_listener.onSpeakingDone(SKVocalizer.this, false, true, next.context);
						for (TtsRequest request : _ttsQueue)
						{
							_listener.onSpeakingDone(SKVocalizer.this, false, true, request.context);	
						}
					}
					_ttsQueue.clear();
				}

				@Override
				public void ttsGenerationStarted(String prompt, Object context, Vocalizer origin) {
					if (_vocalizer != origin) {
                        return;
                    }
				}

				@Override
				public void ttsStreamingFinished(String prompt, Object context, Vocalizer origin) {
					if (_vocalizer != origin) {
                        return;
                    }
				}

				@Override
				public void ttsStreamingStarted(String prompt, Object context, Vocalizer origin) {
					if (_vocalizer != origin) {
                        return;
                    }
				}

			}, next.context);

			// The player is built for the audio type the generated source reports, and only then
			// connected to it.
			_player = new SpeakerPlayerSink(audioSource.getAudioType());
			_player.connectAudioSource(audioSource);
			_player.startPlaying(new PlayerSink.Listener()
			{
				@Override
				public void onStarted(PlayerSink source)
				{
					if (vocalizer != _vocalizer)
						return;
					
					if (_listener != null)
						_listener.onSpeakingBegin(SKVocalizer.this, next.context);
				}

				@Override
				public void onStopped(PlayerSink source)
				{
					if (vocalizer != _vocalizer)
						return;

					// A playback stop reports fromGeneration false, then starts the next queued
					// request, if any.
					cleanup();
					if (_listener != null)
						_listener.onSpeakingDone(SKVocalizer.this, !_ttsQueue.isEmpty(), false, next.context);
					startNext();
				}
			});
		}
	}

	/**
	 * A listener to monitor the state of this SKVocalizer object.
	 */
	public interface Listener
	{
		/**
		 * Called when playback of the speech starts.
		 * 
		 * @param speaker The SKVocalizer object that started speaking.
		 * @param context An application-provided object that was passed as an argument to 
		 * the generation method with which the listener is associated.
		 */
		public void onSpeakingBegin(SKVocalizer speaker, Object context);

		/**
		 * Called when speaking is done.
		 * 
		 * @param speaker The SKVocalizer object that was speaking.
		 * @param hasMoreText Whether there is any text queued to be spoken.
		 * @param fromGeneration TRUE if speaking ended from the TTS generation,
		 * 					 FALSE if playback stopped.
		 * @param context An application-provided object that was passed as an argument to 
		 * the generation method with which the listener is associated.
		 */
		public void onSpeakingDone(SKVocalizer speaker, boolean hasMoreText, boolean fromGeneration, Object context);
	}

	private static final class TtsRequest
	{
		final String text;
		final Object context;

		public TtsRequest(String text, Object context)
		{
			this.text = text;
			this.context = context;
		}
	}
}
