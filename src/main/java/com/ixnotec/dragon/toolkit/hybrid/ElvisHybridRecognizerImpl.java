/*
 * Runs a local Elvis recognizer and a cloud recognizer side by side on one audio source, then
 * gives a listener one hybrid result or error. startRecognition cancels any earlier recognition
 * and builds an audio chain: a duplicator feeds Elvis directly, and a Speex encoder pipe on the
 * duplicator feeds the cloud. It then starts the cloud recognizer when the scenario has a cloud
 * spec, and starts Elvis either for full recognition or, when there are no local constraints, only
 * for end-pointing. Each recognition keeps its state in a HybridRecognition, and
 * _currentRecognition marks the live one. Every report path checks against it, so callbacks from a
 * cancelled or replaced recognition are dropped. A side reports only when the other side is no
 * longer pending, and results are combined in a task on the worker handler before the listener is
 * called.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.EndpointingParam;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;

import java.util.ArrayList;
import java.util.List;

final class ElvisHybridRecognizerImpl extends HybridRecognizer
{
    private final ElvisRecognizer _elvisRecognizer;
    private final CloudServices _cloudServices;
    

    /**
     * Used by the three-argument startRecognition overload; set only by the deprecated constructor
     * and left null by the other one, like _elvisInterpreter and _combiner.
     */
    private RecognitionInterpreter<CloudRecognitionResult> _cloudInterpreter;
    private InterpretedRecognitionCombiner _combiner;
    
    /**
     * Identity token for the live recognition; report paths compare their captured recognition
     * against it with reference equality, and it is set to null when a recognition reports or is
     * cancelled.
     */
    private HybridRecognition _currentRecognition;
    /**
     * Runs the result-combining task of reportResult; its onPostRun then delivers the outcome to
     * the listener.
     */
    private final AsyncTaskHandler _workerThreadHandler;

    /**
     * Non-null only between setupAudioChain and cleanupAudioChain; the raw audio source feeds into
     * it, and both the Elvis input and the Speex encoder read from it.
     */
    private DuplicatorPipe<AudioChunk> _duplicator;
    
    private SpeexEncoderPipe _speexEncoderPipe;
    private AudioSource<AudioChunk> _localAudioSource;
    /**
     * Output of the Speex encoder pipe, handed to the cloud recognizer, while _localAudioSource is
     * the unencoded duplicator output handed to Elvis.
     */
    private AudioSource<AudioChunk> _remoteAudioSource;
    private RecognitionInterpreter<LocalRecognitionResult> _elvisInterpreter;

    @Deprecated
    public ElvisHybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices,
            RecognitionInterpreter<LocalRecognitionResult> elvisInterpreter,
            RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            InterpretedRecognitionCombiner hybridCombiner)
    {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForNull("elvisInterpreter", elvisInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        
        _elvisRecognizer = elvisRecognizer;
        _cloudServices = cloudServices;
        _elvisInterpreter = elvisInterpreter;
        _cloudInterpreter = cloudInterpreter;
        _combiner = hybridCombiner;
        _workerThreadHandler = new AsyncTaskHandler();
    }
    
    public ElvisHybridRecognizerImpl(ElvisRecognizer elvisRecognizer, CloudServices cloudServices)
    {
        Checker.checkArgForNull("elvisRecognizer", elvisRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);
        
        _elvisRecognizer = elvisRecognizer;
        _cloudServices = cloudServices;
        _workerThreadHandler = new AsyncTaskHandler();


    }
    
    /**
     * Reports only when this is the current recognition, so an error from an older
     * recognition neither ends a newer one nor reaches the listener.
     */
    private void reportError(HybridRecognition recog, HybridRecognitionError error, Listener listener)
    {
        if (recog != _currentRecognition)
            return;

        // Cleared before the listener runs, so a listener that starts a new recognition finds
        // nothing left for cancel() to tear down.
        _currentRecognition = null;

        listener.onError(error);
    }
    
    private void reportResult(final HybridRecognition recog,
            final InterpretedRecognition elvisResult, 
            final InterpretedRecognition cloudResult,
            final InterpretedRecognitionCombiner combiner,
            final Listener listener)
    {
        // Combine on the worker thread and report results back
        
        // A different current recognition means a new one has started; don't report this one. (Same applies below.)
        if (recog != _currentRecognition)
            return;

        // The task is stored on the recognition as well as posted; run() does the combining, and
        // onPostRun delivers the outcome only if this recognition is still current.
        recog._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>()
        {   
            @Override
            public Pair<HybridRecognitionResult, HybridRecognitionError> run()
            {
                try {
                    // Building the result applies the combiner to both interpreted results and the
                    // cloud's slot list; either result may be null when that side produced
                    // nothing.
                    HybridRecognitionResult result = new HybridRecognitionResult(
                            elvisResult, cloudResult, combiner,
                            recog._slotsToUpdate);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                }
                catch (InterpretException ex) {
                    // A combining failure cannot be blamed on one side, so the same exception is
                    // recorded as both the cloud and the Elvis error.
                    HybridRecognitionError error = new HybridRecognitionError();
                    error.setCloudError(ex);
                    error.setElvisError(ex);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                }
            }
            
            @Override
            public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {
                // Checked again because cancel() or a new startRecognition may run between posting
                // the task and its completion.
                if (recog != _currentRecognition)
                    return;

                _currentRecognition = null;
                
                if (result.first != null)
                    listener.onResult(result.first);
                else
                    listener.onError(result.second);
            }
        };
        
        // Equal to recog._reportingTask here, since the check at the top of this method returned
        // unless recog is current.
        _workerThreadHandler.post(_currentRecognition._reportingTask);
    }
    
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener)
    {
        startRecognition(audioSource, scenario, _elvisInterpreter, _cloudInterpreter, _combiner, listener);
    }
    
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> vocabularyElvisInterpreter,
            Listener listener)
    {
        Logger.error(this, "Method is not supported. Use VoconHybridRecognizer instead.");
        throw new UnsupportedOperationException("Method is not supported. Use VoconHybridRecognizer instead.");
    }    

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            RecognitionInterpreter<LocalRecognitionResult> hybridElvisInterpreter, 
            RecognitionInterpreter<CloudRecognitionResult> hybridCloudInterpreter, 
            final InterpretedRecognitionCombiner hybridCombiner,
            final Listener listener)
    {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", hybridElvisInterpreter);
        Checker.checkArgForNull("cloudInterpreter", hybridCloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", hybridCombiner);
        Checker.checkArgForNull("listener", listener);

        // Either part may be null: a null cloud spec skips the cloud recognizer, and null or empty
        // constraints limit Elvis to end-pointing.
        RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        List<String> localFx = scenario.getElvisConstraints();
        Checker.checkArgsForNull("Cloud recognition spec and Elvis constraints ", new Object[] { cloudRecogSpec, localFx });

        // Stops the previous recognition and clears _currentRecognition before the new one is
        // installed, so late callbacks of the old one fail the identity checks.
        cancel();

        final HybridRecognition recog = new HybridRecognition();
        
        // True when there are no local constraints; in that case Elvis only detects speech, and
        // the cloud result alone drives the report.
        recog._localFxOnly = localFx == null || localFx.isEmpty();
        
        // Set before either recognizer starts, so callbacks that fire during the start calls
        // already pass the current-recognition checks.
        _currentRecognition = recog;
        
        setupAudioChain(audioSource);
        
        final RecognitionInterpreter<LocalRecognitionResult> localInterpreter = hybridElvisInterpreter;
        final RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter = hybridCloudInterpreter;
        
        if (cloudRecogSpec != null)
        {
            // When there is no cloud spec this stays null, and the Elvis result listener reports
            // on its own because it finds no cloud recognizer pending.
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener()
            {
                @Override
                public void onResult(CloudRecognitionResult result)
                {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Cloud result received");
                    
                    // A null recognizer means this recognition was cancelled, or the cloud side
                    // was already finished by the error path or by Elvis deciding no follow-up was
                    // needed.
                    if (recog._cloudRecognizer == null)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Cloud result");
                        return;
                    }

                    try
                    {
                        recog._cloudRecognitionResult = cloudInterpreter.getInterpretedResult(result);
                        // The slot list from the cloud interpreter is later passed into
                        // HybridRecognitionResult by reportResult.
                        recog._slotsToUpdate = cloudInterpreter.getUpdateRequiredList(result);
                    }
                    catch (InterpretException ex)
                    {
                        // Interpretation failures go through the shared error path, which also
                        // marks the cloud side finished.
                        onError(null, ex);
                        return;
                    }
                    
                    // Marks the cloud side done; a full Elvis recognition that is still active
                    // will see this null and report both results itself.
                    recog._cloudRecognizer = null;
                                        
                    // Waits only for a full local recognition; in end-pointing mode Elvis never
                    // produces a result, so the cloud result is reported at once with a null Elvis
                    // result.
                    if (recog._elvisRecognizerActive && recog._localFxOnly == false)
                        return;
                    
                    cleanupAudioChain();
                    
                    reportResult(recog, recog._elvisResult, recog._cloudRecognitionResult, hybridCombiner, listener);
                }

                @Override
                public void onError(CloudRecognitionError error)
                {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Cloud error received");
                    onError(error, null);
                }
                
                
                // The two public callbacks pass one of the two arguments and null for the other;
                // this shares the finish logic for cloud transport errors and interpretation
                // failures.
                private void onError(CloudRecognitionError cloudError, InterpretException interpretException)
                {
                    if (recog._cloudRecognizer == null)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Cloud error");
                        return;
                    }
                    
                    recog._cloudRecognizer = null;
                    
                    // If full Elvis recognition is still running, its own callbacks report later,
                    // using the Elvis result alone or an error built from the Elvis error.
                    if (recog._elvisRecognizerActive == true && !recog._localFxOnly)
                        return;

                    cleanupAudioChain();
                    
                    
                    // Falls back to a local-only result when Elvis has already succeeded, so a
                    // cloud failure alone does not fail the recognition.
                    if (recog._elvisResult != null)
                    {
                        reportResult(recog, recog._elvisResult, null, hybridCombiner, listener);
                    }
                    else
                    {                    
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setElvisError(recog._elvisError);
                        error.setCloudError(cloudError);
                        error.setCloudError(interpretException);
                        
                        reportError(recog, error, listener);
                    }
                }
                
                @Override
                public void onTransactionIdGenerated(String transId) 
                {
                	// The cloud transaction id is passed to Elvis only when Elvis runs a full
                	// recognition.
                	if (recog._localFxOnly == false) _elvisRecognizer.logMiscInfo("NVCSessionId", transId);
                }
                
            });
        }
        
        // Returns if a cloud callback that ran during the start call already reported or cleared
        // this recognition, so Elvis is not started for a finished recognition.
        if (recog != _currentRecognition)
            return;
        
        final Listener elvisListener = listener;
        
        // Without local constraints, Elvis is only used for end-pointing
        if (recog._localFxOnly == true)
        {
            Logger.warn(this, "Elvis is only used for end-pointing in this recognition.");
            
            // Set before detection starts so the end-of-speech guard below accepts the first
            // callback; stopRecognition clears it to make a later end-of-speech a no-op.
            recog._elvisRecognizerActive = true;
            
            // Uses a default-built EndpointingParam, since the scenario supplies no end-pointing
            // settings.
            EndpointingParam.Builder endpointingParamBuilder = new EndpointingParam.Builder();
            
            _elvisRecognizer.startSpeechDetection(_localAudioSource, endpointingParamBuilder.build(),
                    new SpeechDetectionListener()
            {
                @Override
                public void onStartOfSpeech()
                {
                    elvisListener.onStartOfSpeech();
                }
                
                @Override
                public void onEndOfSpeech()
    
                {
                    // False when stopRecognition has already handled the end of speech, so the
                    // cloud is not told to process twice.
                    if (recog._elvisRecognizerActive == false)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis end-of-speech");
                        return;
                    }
                    
                    recog._elvisRecognizerActive = false;
                    
                    _elvisRecognizer.stopListening();
                    cleanupAudioChain();

                    elvisListener.onEndOfSpeech();
                    
                    CloudRecognizer recognizer = recog._cloudRecognizer;
    
                    // Tells the cloud that the audio is complete so it returns its result; the
                    // cloud listener then reports, because end-pointing never produces an Elvis
                    // result.
                    if (recognizer != null)
                        recognizer.processResult();
    
                }            
            }, null);
        }
        else
        {
            // Stays true past end-of-speech until the result or error callback arrives, which is
            // what the cloud listener checks before deciding to wait.
            recog._elvisRecognizerActive = true;
            
            _elvisRecognizer.startRecognition(_localAudioSource, localFx, new SpeechDetectionListener()
            {
                @Override
                public void onStartOfSpeech()
                {
                    elvisListener.onStartOfSpeech();
                }
                
                @Override
                public void onEndOfSpeech()
    
                {
                    // Only stops audio capture here; the recognition result still arrives later
                    // through the result listener.
                    _elvisRecognizer.stopListening();
                    cleanupAudioChain();

                    elvisListener.onEndOfSpeech();
                }
                
            }, null, new ElvisRecognizer.ResultListener()
            {
                @Override
                public void onResult(ElvisResult result)
                {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Elvis result received");
                    
                    // False means this recognition's Elvis side was already ended by an earlier
                    // result or error callback.
                    if (recog._elvisRecognizerActive == false)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis result");
                        return;
                    }
                    
                    try
                    {
                        recog._elvisResult = localInterpreter.getInterpretedResult(result);
                    }
                    catch (InterpretException ex)
                    {
                        onError(null, ex);
                        return;
                    }
                    
                    boolean haveFollowup = false;
                    
                    // Non-null means the cloud is still waiting, so the local result may add
                    // parameters to the cloud request before the cloud is told to process.
                    CloudRecognizer recognizer = recog._cloudRecognizer;
    
                    if (recognizer != null)
                    {
                        List<DataParam> paramList = new ArrayList<DataParam>(3);
                        // processForCloud fills paramList and returns whether the cloud will send
                        // a further response worth waiting for.
                        haveFollowup = localInterpreter.processForCloud(result, paramList);
                        
                        for (DataParam param: paramList)
                        {
                            recognizer.sendParam(param);
                        }
    
                        recognizer.processResult();
                        
                        // Without a follow-up, the cloud is treated as finished; later cloud
                        // callbacks for this recognition then hit the null guard in the cloud
                        // listener and are ignored.
                        if (haveFollowup == false) // no more cloud interaction
                            recog._cloudRecognizer = null;
                    }
                    
                    recog._elvisRecognizerActive = false;
                    
                    // With a follow-up pending, the cloud listener reports both results when its
                    // own onResult arrives, because Elvis is now marked inactive.
                    if (recog._cloudRecognizer != null)
                        return;
                    
                    cleanupAudioChain();

                    reportResult(recog, recog._elvisResult, recog._cloudRecognitionResult, hybridCombiner, listener);
                }
    
                @Override
                public void onError(ElvisError error)
                {
                    Logger.debug(ElvisHybridRecognizerImpl.this, "Elvis error received");
                    onError(error, null);
                }

                private void onError(ElvisError elvisError, InterpretException interpretException)
                {
                    if (recog._elvisRecognizerActive == false)
                    {
                        Logger.error(ElvisHybridRecognizerImpl.this, "Got unexpected Elvis error");
                        return;
                    }
                    
                    recog._elvisRecognizerActive = false;

                    cleanupAudioChain();
                    
                    // With no cloud side pending, the Elvis failure ends the recognition; callers
                    // pass one of elvisError and interpretException and null for the other.
                    if (recog._cloudRecognizer == null)
                    {
                        HybridRecognitionError error = new HybridRecognitionError();
                        error.setElvisError(elvisError);
                        error.setElvisError(interpretException);
                        
                        reportError(recog, error, listener);
                        return;
                    }

                    // Kept so that, if the cloud also fails, the cloud error path can report both
                    // errors together.
                    recog._elvisError = elvisError;
                    
                    // Asks the cloud to finish; its onResult then reports a cloud-only result,
                    // since _elvisResult is null.
                    recog._cloudRecognizer.processResult();
                }            
            });
        }
    }
    
    @Override
    public void stopRecognition()
    {
        if (_currentRecognition == null)
            return;
        
        _elvisRecognizer.stopListening();
        
        // In case called before onEndOfSpeech
        cleanupAudioChain();
        
        // In end-pointing mode a stop works like end-of-speech: clearing the flag makes a later
        // onEndOfSpeech return early, and the cloud is asked to process the audio captured so far.
        if (_currentRecognition._localFxOnly)
        {
            // Called before end-of-speech; treat like end-of-speech and send process request to Cloud     
            _currentRecognition._elvisRecognizerActive = false;
            
            CloudRecognizer recognizer = _currentRecognition._cloudRecognizer;

            if (recognizer != null)
                recognizer.processResult();
        }
    }

    @Override
    public void cancel()
    {
        if (_currentRecognition == null)
            return;
        
        _currentRecognition._elvisResult = null;
        _currentRecognition._cloudRecognitionResult = null;

        // Detached before cancelling so any cloud callback raised during or after
        // recognizer.cancel() finds a null recognizer and is ignored.
        CloudRecognizer recognizer = _currentRecognition._cloudRecognizer;
        _currentRecognition._cloudRecognizer = null;
        
        // Clearing the current recognition makes pending reporting tasks and later report calls
        // for it return without calling the listener.
        _currentRecognition = null;

        _elvisRecognizer.cancelRecognition();
        cleanupAudioChain();
        
        if (recognizer != null)
            recognizer.cancel();
    }
    
    private void setupAudioChain(AudioSource<AudioChunk> audioSource)
    {
        // Drops any chain left from an earlier recognition before building a new one.
        cleanupAudioChain();

        _duplicator = new DuplicatorPipe<AudioChunk>();
        _duplicator.connectAudioSource(audioSource);
        
        _localAudioSource = _duplicator;
        
        _speexEncoderPipe = new SpeexEncoderPipe();        
        // The encoder reads from the duplicator, not the raw source, so local and cloud
        // recognition get the same audio.
        _speexEncoderPipe.connectAudioSource(_duplicator);
        
        _remoteAudioSource = _speexEncoderPipe;
    }
    
    /**
     * Safe to call repeatedly, because each pipe is nulled after release; end-of-speech, result,
     * error, stop and cancel paths all call it.
     */
    private void cleanupAudioChain()
    {
        if (_duplicator != null)
        {
            _duplicator.disconnectAudioSource();
            _duplicator = null;
        }
        
        if (_speexEncoderPipe != null)
        {
            _speexEncoderPipe.disconnectAudioSource();
            _speexEncoderPipe.release();
            _speexEncoderPipe = null;
        }        
    }
    
    /**
     * Per-recognition state shared by the cloud and Elvis callbacks of one startRecognition call;
     * the callbacks hold it, so a later recognition's object cannot mix with it.
     */
    private static final class HybridRecognition
    {
        /**
         * Non-null while a cloud response is still expected; set to null when the cloud finishes,
         * fails, is no longer needed, or is cancelled.
         */
        private CloudRecognizer _cloudRecognizer;

        private InterpretedRecognition _cloudRecognitionResult;
        
        private List<String> _slotsToUpdate;

        /**
         * True while Elvis callbacks for this recognition should be acted on.
         */
        private boolean _elvisRecognizerActive;
        private InterpretedRecognition _elvisResult;
        /**
         * Set only when Elvis fails while the cloud is still pending; used to build the combined
         * error if the cloud then fails too.
         */
        private ElvisError _elvisError;
        
        private boolean _localFxOnly;

        /**
         * The posted combining task for this recognition, kept on it by reportResult.
         */
        private AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>> _reportingTask;
    }
    
}
