package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerConfig;

/**
 * Main entry point to the SpeechKit feature set.
 *
 */
public final class SpeechKit
{
	private final CloudConfig _config;
	private final CloudServices _cloud;
	private final Vocalizer _vocalizer;
	/**
	 * Set only by release(). Every factory method checks it first.
	 */
	private boolean _released;

	/**
	 * Creates a SpeechKit object. 
	 * 
	 * @param cloudConfig The CloudConfig object which specifies how to communicate to the cloud. If NULL, any methods 
	 * 		  related to the cloud will throw an IllegalStateException. 
     * @param vocalizerConfig The VocalizerConfig object used to load the vocalizer. If NULL, any methods 
     * 		  related to the vocalizer will throw an IllegalStateException. 
	 * @param nmtContext 	  The NMTContext object that contains an application's context.
	 * 
	 * @throws IllegalArgumentException If a required parameter is missing.
	 */
	public SpeechKit(CloudConfig cloudConfig, VocalizerConfig vocalizerConfig, NMTContext nmtContext)
	{
		// The context is required even when one of the configs is null.
		Checker.checkArgForNull("context", nmtContext);

        Checker.checkArgsForNull("cloudConfig and vocalizerConfig", cloudConfig, vocalizerConfig);

        // Use the application context.
		NMTContext context = nmtContext.getAppContext();

		// A null cloudConfig leaves _cloud null, so the cloud factory methods then fail their
		// state check with IllegalStateException.
		if (cloudConfig != null) {
            _config = cloudConfig;
            _cloud = CloudServices.createCloudServices(context, _config);
        }
		else { // An audio-only configuration will have no cloud services.
            _config = null;
            _cloud = null;
        }

        // Now we set up the vocalizer if we have one.
        if (vocalizerConfig != null) {
            // The engine and file manager arguments are fixed; only vocalizerConfig varies per
            // instance.
            _vocalizer = Vocalizer.createVocalizer(Vocalizer.Engine.VOCALIZER_EXPRESSIVE,
                                                   Factory.createFileManager(context,
                                                                                ".jpg",
                                                                                "vexpressive",
                                                                                "vexpressive"));
			// Loading happens here, so any SKVocalizer or prompt created later uses a Vocalizer
			// that is already loaded.
			_vocalizer.load(vocalizerConfig);
		}
		else { // a cloud services-only config will have no vocalizer.
            _vocalizer = null;
        }
	}

	/**
	 * Creates an SKCloudRecognizer object without audio recording.
	 * @param recogSpec Specifies the type of recognition request to be sent to the cloud.
	 *
     * @param audioType The audio type to use for the recording.
	 * @param listener The listener that is notified of events, such as completion or failure.
	 * 
	 * @throws IllegalArgumentException If 'recogSpec' or 'listener' is null.
	 * @throws IllegalStateException If the SKCloudServices have not been loaded or if this SpeechKit
	 * 		   object has been released.
	 * 
	 * @return SKCloudRecognizer The recognizer object that processes the audio.
	 */
	public SKCloudRecognizer createCloudRecognizer(RecogSpec recogSpec, int audioType, SKCloudRecognizer.Listener listener)
	{
		// The released check runs before the cloud check; both throw IllegalStateException.
		Checker.checkState(this, !_released);
		Checker.checkState(this, _cloud != null);
		Checker.checkArgForNull("recogSpec", recogSpec);
		Checker.checkArgForNull("listener", listener);
		// A null fileName and a false discard flag select the path without recording.
		return new SKCloudRecognizer(_cloud, recogSpec, audioType, null, false, listener);
	}

	/**
	 * Creates an SKCloudRecognizer object with audio recording.
	 * 
	 * @param recogSpec Specifies the type of recognition request to be sent to the cloud.
	 *
     * @param audioType The audio type to use for the recording.
	 * @param fileName The file where the audio is saved.
	 * @param discardFrontEndAudio Whether to discard the front-end audio.
	 * @param listener The listener that is notified of events, such as completion or failure.
	 * 
	 * @throws IllegalArgumentException If 'recogSpec', 'fileName, or 'listener' is null.
	 * @throws IllegalStateException If the SKCloudServices have not been loaded or if this SpeechKit
	 * 		   object has been released.
	 * 
	 * @return SKCloudRecognizer The recognizer object which will process the audio.
	 */
	public SKCloudRecognizer createCloudRecognizer(RecogSpec recogSpec, int audioType, String fileName, boolean discardFrontEndAudio, SKCloudRecognizer.Listener listener)
	{
		Checker.checkState(this, !_released);
		Checker.checkState(this, _cloud != null);
		Checker.checkArgForNull("recogSpec", recogSpec);
		Checker.checkArgForNull("fileName", fileName);
		Checker.checkArgForNull("listener", listener);
		return new SKCloudRecognizer(_cloud, recogSpec, audioType, fileName, discardFrontEndAudio, listener);
	}
	
	/**
	 * Creates an SKCloudVocalizer object.
	 * 
	 * @param listener The listener which will be notified of events, such as completion or failure.
	 * 
	 * @throws IllegalStateException If the SKCloudServices have not been loaded or if this SpeechKit
	 * 		   object has been released.
	 * 
	 * @return SKCloudVocalizer The SKCloudVocalizer object which will process the audio.
	 */
	public SKCloudVocalizer createCloudVocalizer(SKCloudVocalizer.Listener listener)
	{
		Checker.checkState(this, !_released);
		Checker.checkState(this, _cloud != null);
		return new SKCloudVocalizer(_cloud, _config, listener);
	}
	
	/**
	 * Creates an SKVocalizer object.
	 * 
	 * @param listener The listener that is notified of events, such as completion or failure.
	 * 
	 * @throws IllegalStateException If no Vocalizer configuration was given.
	 * @throws IllegalStateException If this object has been released.
	 * 
	 * @return SKVocalizer The Text-to-Speech generator object.
	 */
	public SKVocalizer createVocalizer(SKVocalizer.Listener listener)
	{
		Checker.checkState(this, !_released);
		Checker.checkState(this, _vocalizer != null);
		// Every SKVocalizer gets the same Vocalizer, so release() on this object releases it for
		// all of them.
		return new SKVocalizer(_vocalizer, listener);
	}

	/**
     * Returns an SKPrompt from a plain TTS string.
     *
     * @param text The TTS text.
     *
     * @throws IllegalArgumentException If 'text' is null
     * @throws IllegalStateException If this object has been released or if there is
     *         no Vocalizer object.
     */
	public SKPrompt createVocalizerPrompt(String text)
	{
		Checker.checkState(this, !_released);
		Checker.checkState(this, _vocalizer != null);
		Checker.checkArgForNull("text", text);
		// The prompt also holds the shared Vocalizer, so release() affects it too.
		return new SKPrompt.VocalizerAudio(_vocalizer, text);
	}

	/**
	 * Returns the currently used NMSP session ID, if any.
	 * @return The session ID, or NULL if a session does not exist.
	 */
	public String getSessionID()
	{
		// Has no released check. Returns null when there is no cloud configuration.
		return (_cloud != null ? _cloud.getSessionID() : null);
	}

	/**
	 * Frees up the cloud services and vocalizer resources.
	 * This object cannot be reused after calling its release method.
	 * 
	 * @throws IllegalStateException If this object has already been released.
	 */
	public void release()
	{
		// A second call throws. _released is set last, so if a release call throws, this object
		// still counts as unreleased.
		Checker.checkState(this, !_released);
		if (_cloud != null)
			_cloud.release();
		if (_vocalizer != null) {
            _vocalizer.release();
        }
		_released = true;
	}
}
