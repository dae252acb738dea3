/*
 * Runs one speech recognition request from start to finish. Audio comes from the microphone or a
 * preloaded file and passes through an energy pipe, a Speex encoder and, optionally, an end
 * pointer into a cloud recognizer. Server responses come back through onResult and onError and
 * reach the transaction listener as recognition, interpretation, service response, success or
 * error callbacks. When a start earcon is set, recording waits until the player reports that
 * earcon finished; otherwise the constructor starts recording at once. The _isRecording and
 * _isCancelled flags are shared by the recorder, recognizer and player callbacks. They decide when
 * the recorder must be stopped and which earcon is queued.
 */
package com.ixnotec.speechkit;

import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResultManager;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;
import com.ixnotec.speechkit.internal.exception.InterpretationFailureException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives the callbacks of the recognizer, recorder, end pointer, energy pipe and
 * audio player, so every callback sees the same flags and fields.
 */
class RecogTransaction implements Transaction, CloudRecognizer.Listener, RecorderSource.Listener<AudioChunk>, SpeechDetectionListener, AudioEnergyListener, AudioPlayer.Listener {
    private AudioEnergyCalculatorPipe _audioEnergyPipe;
    private EndPointerPipe _endPointerPipe;
    private SpeexEncoderPipe _speexEncoderPipe;
    private Transaction.Listener _transactionListener;
    private AudioPlayer.Listener _audioPlayerListener;
    private CloudRecognizer _cloudRecognizer;
    private RecorderSource<AudioChunk> _recorderSource;
    private RecogSpec _recogSpec;
    /**
     * Passed to the Speex encoder as its seventh argument when detection is Short; Long detection
     * uses LONG_DETECTION, and a run with no detection also passes 50.
     */
    private final int SHORT_DETECTION = 25;
    private final int LONG_DETECTION = 50;
    /**
     * Handed to RecogSpec as the transaction timeout: 60000 ms is 60 seconds.
     */
    private final int TRANSACTION_TIMEOUT_MS = 60000;
    private SessionImpl _session;
    private String _serviceId;
    private JSONObject _appServerData;
    /**
     * Holds the last energy reported by the energy pipe; it is 0 until the first report, and
     * getAudioLevel returns it.
     */
    private float _energyLevel;
    /**
     * Set true by startRecording and onStarted, and cleared by onStopped and the recorder onError;
     * result and error handling only call stopRecording while it is true.
     */
    private boolean _isRecording;
    /**
     * Set only when the server reports a cancelled transaction error; after that the cancel earcon
     * is queued and the stop earcon is skipped.
     */
    private boolean _isCancelled;
    private AudioPlayer _audioPlayer;
    private Transaction.Options _options;
    private ResultParser _resultParser;
    private static String TAG = "RecogTransaction";

    /**
     * If the preloaded file cannot be opened, the constructor reports an error and returns early,
     * so the pipes, _recogSpec and _recorderSource stay null. A missing RecognitionType with no
     * service id makes createRecogSpec throw, and that exception leaves the constructor.
     */
    RecogTransaction(SessionImpl session, Transaction.Options options, Transaction.Listener listener, String serviceId, JSONObject appServerData, Audio preloadedAudio) throws RecognitionException {
        super();
        _cloudRecognizer = new CloudRecognizer(session.getCloudServices());
        _session = session;
        _transactionListener = listener;
        _serviceId = serviceId;
        _appServerData = appServerData;
        _energyLevel = 0;
        _isRecording = false;
        _isCancelled = false;
        _resultParser = new ResultParser();
        _options = options;

        if (preloadedAudio == null) {
            // With no preloaded audio, recording comes from the microphone as 16 kHz PCM.
            _recorderSource = new MicrophoneRecorderSource(AudioType.PCM_16k);
        } else {
            try {
                _recorderSource = preloadedAudio.getBurstFileRecorderSource();
            } catch (FileNotFoundException e) {
                Logger.error(this, "Could not load Audio file for recognition");
                // _audioPlayer is not built yet at this point, so playEarcon finds no player and
                // queues nothing.
                playErrorEarcon();
                if (_transactionListener != null) {
                    _transactionListener.onError(this, "Could not load Audio file for recognition", new ServerException(e.getMessage()));
                }

                return;
            }
        }

        // The energy pipe wraps the raw source first, so every chunk is measured before encoding;
        // the encoder is later connected to this pipe, not to the recorder.
        _audioEnergyPipe = new AudioEnergyCalculatorPipe(this);
        _audioEnergyPipe.connectAudioSource(_recorderSource);
        // The spec must exist before startRecording runs, because startRecording passes it to the
        // recognizer.
        _recogSpec = createRecogSpec(options);

        // With a start earcon, a player is built, started and given the earcon, and
        // onFinishedPlaying later calls startRecording. Without one, _audioPlayer stays null, so
        // no earcon of any kind is ever queued.
        if (options.getStartEarcon() != null) {
            _audioPlayer = AudioPlayerFactory.instance().buildAudioPlayer();
            _audioPlayer.setListener(this);
            _audioPlayer.play();
            playStartEarcon();
        } else {
            startRecording();
        }
    }

    /**
     * Builds the rest of the chain as recorder, energy pipe, Speex encoder, then end pointer when
     * detection is on. The recognizer reads from the last pipe in that chain.
     */
    private void startRecording() {
        _isRecording = true;
        _recorderSource.startRecording(RecogTransaction.this);

        // With detection, the end pointer calls onEndOfSpeech, which stops the recorder; without
        // it, recording runs until it is stopped in some other way.
        if (_options.getDetection() != DetectionType.None) {
            // Short detection passes 25 and Long passes 50 in the seventh position; the first
            // argument is 1 here and 0 in the no-detection branch.
            _speexEncoderPipe = new SpeexEncoderPipe(1, 0, 50, 15, 7, 0, _options.getDetection() == DetectionType.Short ? SHORT_DETECTION : LONG_DETECTION, 5, 35);
            _endPointerPipe = new EndPointerPipe(this);
            _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);
            _endPointerPipe.connectAudioSource(_speexEncoderPipe);

            _cloudRecognizer.startRecognition(_recogSpec, _endPointerPipe, this);
        } else {
            _speexEncoderPipe = new SpeexEncoderPipe(0, 0, 50, 15, 7, 0, 50, 5, 35);
            _speexEncoderPipe.connectAudioSource(_audioEnergyPipe);
            _cloudRecognizer.startRecognition(_recogSpec, _speexEncoderPipe, this);
        }

        // Runs only after startRecognition has been handed its audio source and listener.
        _cloudRecognizer.processResult();
    }

    /**
     * _recorderSource is null only when the preloaded file failed to open. Unlike stopRecording,
     * this calls the recorder directly and does not release Bluetooth support.
     */
    public void cancel() {
        _cloudRecognizer.cancel();
        if (_recorderSource != null) {
            _recorderSource.stopRecording();
        }
    }

    public Session getSession() {
        return _session;
    }

    public String getSessionID() {
        // Comes from the session's cloud services, not from this transaction.
        return _session.getCloudServices().getSessionID();
    }

    public float getAudioLevel() {
        return _energyLevel;
    }

    /**
     * There is no null check, so this needs a recorder; it is reached from end of speech, final
     * results and errors.
     */
    public void stopRecording() {
        _recorderSource.stopRecording();

        // Release bluetooth support
        DeviceManager.getInstance().releaseBluetoothSupport();
    }

    // This callback is called whenever a transaction id is returned from the server.
    @Override
    public void onTransactionIdGenerated(String transactionId) {
        //Do nothing
    }

    // This method is called whenever a cloud recognizer received a result from the server.
    // This result could be a partial result (in the case that a user has set the intermediate
    // mode to be on) or full result (in the case the complete audio has been uploaded and the server
    // sends the final set of recognition results back). The setting for intermediate mode is
    // explicitly set in the REQUEST_INFO
    @Override
    public void onResult(CloudRecognitionResult result) {
        // Interpretation and service response read this dictionary, while the recognition is built
        // from the result object itself.
        Data.Dictionary responseDictionary = result.getDictionary();

        // This is null for an unknown format or when required fields are missing, and then the
        // listener gets no onRecognition.
        Recognition recognition = createRecognitionFromResult(result);

        if (recognition != null && _transactionListener != null) {
            _transactionListener.onRecognition(this, recognition);
        }

        Interpretation interpretation = null;
        try {
            // A failure here is reported as an error for any result, final or partial. Recording
            // stops only on a final result, and the early return means that no service response or
            // success follows for this result.
            interpretation = _resultParser.createInterpretationFromResult(responseDictionary);

        } catch (InterpretationFailureException e) {
            if (!result.isFinal()) {
                Logger.error(this, "Intepretation error on a response which is not the final response.");
            }

            playErrorEarcon();
            if (_transactionListener != null) {
                _transactionListener.onError(this, "Check your request parameters", new ServerException(e.getMessage()));
            }
            if (result.isFinal() && _isRecording) {
                stopRecording();
            }
            return;
        }

        // This is null for XML-format results or when there is no interpretation data, and then no
        // onInterpretation call is made.
        if (interpretation != null && _transactionListener != null) {
            _transactionListener.onInterpretation(this, interpretation);

        }

        JSONObject serviceResponse = _resultParser.createServiceResponse(responseDictionary);
        if (serviceResponse != null && _transactionListener != null) {
            _transactionListener.onServiceResponse(this, serviceResponse);
        }

        // Only a final result stops the recorder and sends onSuccess; partial results, which
        // arrive unless delivery is FINAL, only pass data on.
        if (result.isFinal()) {
            if (_isRecording) {
                stopRecording();
            }
            if (_transactionListener != null) {
                // Success block does not use parameter
                _transactionListener.onSuccess(this, null);
            }
        }
    }

    // This method is called if cloud recognizer has run into issues in processing the data.
    @Override
    public void onError(CloudRecognitionError error) {
        // With no listener, the whole method does nothing: recording is not stopped and no earcon
        // is queued.
        if (_transactionListener != null) {

            // These defaults stay in place for errors that are not of type 0, so they are sent
            // with an empty detail.
            String errorDetail = "";
            String errorMessage = "Verify network connection and that your parameters are set properly";

            // Type 0 is a transaction error; its detail types are 0 cancelled, 1 connection,
            // 2 retry, 3 query, 4 unknown and 5 security
            if (error.getType() == 0) {
                // If user cancelled transaction, set flag so that we don't play error earcon
                if (error.getTransactionError().getType() == 0) {
                    // Setting this before the recorder is stopped below means onStopped will skip
                    // the stop earcon, and the cancel earcon is chosen instead of the error one.
                    _isCancelled = true;
                    errorDetail = "The transaction was cancelled";

                    // If user cancelled, no message
                    errorMessage = "";
                } else if (error.getTransactionError().getType() == 2) {

                    errorDetail = "A 'retry' error occurred during the transaction";
                    errorMessage = "Verify network connection and that your parameters are set properly";

                } else if (error.getTransactionError().getType() == 3) {

                    errorDetail = "A 'query' error occurred during the transaction";
                    errorMessage = "Verify network connection and that your parameters are set properly";

                } else if (error.getTransactionError().getType() == 1) {

                    errorDetail = "A 'connection' error occurred during the transaction";
                    errorMessage = "Verify network connection and that your parameters are set properly";

                } else if (error.getTransactionError().getType() == 5) {

                    errorDetail = "A 'security' error occurred during the transaction";
                    errorMessage = "Verify network connection and that your parameters are set properly";

                } else if (error.getTransactionError().getType() == 4) {

                    errorDetail = "An 'unknown' error occurred during the transaction";
                    errorMessage = "Verify network connection and that your parameters are set properly";
                }

                // If the error text coming from server is valid, use that instead
                if (error.getTransactionError().getErrorText() != null) {
                    errorDetail = error.getTransactionError().getErrorText();
                }

                // If the prompt is valid, use that as well
                if (error.getTransactionError().getPrompt() != null) {
                    errorMessage = error.getTransactionError().getPrompt();
                }
            }

            // Stops capture before the earcon is queued and before the listener is told about the
            // error.
            if (_isRecording) {
                stopRecording();
            }

            if (_isCancelled) {
                playCancelEarcon();
            } else {
                playErrorEarcon();
            }

            // The listener always gets a RecognitionException built from the detail, even when
            // that detail is still empty.
            _transactionListener.onError(this, errorMessage, new RecognitionException(errorDetail));
        }
    }

    // Called when the associated recorder starts recording.
    @Override
    public void onStarted(RecorderSource<AudioChunk> recorder) {
        // This repeats the flag set in startRecording, so the flag also holds when the recorder
        // starts on its own.
        _isRecording = true;
        if (_transactionListener != null) {
            _transactionListener.onStartedRecording(this);
        }
    }

    // Called when the associated recorder stops recording.
    @Override
    public void onStopped(RecorderSource<AudioChunk> recorder) {
        _isRecording = false;
        // Queues the stop earcon only when the transaction was not cancelled.
        playStopEarcon();

        if (_transactionListener != null) {
            _transactionListener.onFinishedRecording(this);
        }

    }

    // Called from the recorder if it runs into issues with recording speech
    @Override
    public void onError(RecorderSource<AudioChunk> recorder) {
        // Clears the flag so that later result or error handling will not try to stop a recorder
        // that has failed.
        _isRecording = false;
        playErrorEarcon();

        if (_transactionListener != null) {
            _transactionListener.onError(this, "Try restarting the recorder", new AudioException("Recorder failed to start!"));
        }
    }

    /**
     * Picks one of two request modes. With no service id, it sends dictation_type under
     * NMDP_ASR_CMD and a RecognitionType is required. With a service id, it sends context_tag
     * under NDSP_ASR_APP_CMD.
     */
    private RecogSpec createRecogSpec(Transaction.Options options) throws RecognitionException {
        Data.Dictionary param = new Data.Dictionary();
        String recognizerType;
        if (_serviceId == null) {
            RecognitionType recogType = options.getRecognitionType();
            if (recogType == null) {
                throw new RecognitionException("Missing RecognitionType option");
            }

            param.put("dictation_type", recogType.toString());
            recognizerType = "NMDP_ASR_CMD";
        } else {
            // Giving _appServerData a default here, before getRequestInfo reads it, means every
            // service request carries an appserver_data entry, even an empty one.
            if (_appServerData == null) {
                _appServerData = new JSONObject();
            }

            param.put("context_tag", _serviceId);
            recognizerType = "NDSP_ASR_APP_CMD";
        }

        if (options.getSubscriberID() != null) {
            param.put("subscriber_id", options.getSubscriberID());
        }
        // getLanguage() must not return null here, because its toString is called with no check.
        param.put("dictation_language", options.getLanguage().toString());
        param.put("nmt_version_build", "SpeechKit 2.2.1");

        // The request is bound to the AUDIO_INFO parameter and the 60-second timeout, and
        // REQUEST_INFO is added as a second parameter.
        RecogSpec recogSpec = new RecogSpec(recognizerType, param, "AUDIO_INFO", TRANSACTION_TIMEOUT_MS);
        Data.Dictionary requestParam = getRequestInfo(options);
        recogSpec.addParam(new DictionaryParam("REQUEST_INFO", requestParam));
        return recogSpec;
    }

    /**
     * Builds REQUEST_INFO from fixed start, end and text values, plus options and app server data.
     * It reads _appServerData, so it depends on createRecogSpec having set that field first.
     */
    protected Data.Dictionary getRequestInfo(Transaction.Options options) {
        Data.Dictionary requestInfoParam = new Data.Dictionary();
        requestInfoParam.put("start", 0);
        requestInfoParam.put("end", 0);
        requestInfoParam.put("text", "");

        if (_serviceId == null) {
            // binary_results is requested only in dictation mode, when there is no service id.
            requestInfoParam.put("binary_results", 1);
        }

        if (_appServerData != null) {
            Data.Dictionary appServerDataDictionary = new Data.Dictionary();
            Iterator<String> iterator = _appServerData.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();

                try {
                    // Each app server value is sent as a string; getString converts a number or
                    // boolean to its text.
                    Data.String value = new Data.String(_appServerData.getString(key));
                    appServerDataDictionary.put(key, value);
                } catch (JSONException e) {
                    // A key whose value cannot be read is logged and left out, and the remaining
                    // keys are still sent.
                    e.printStackTrace();
                }
            }

            requestInfoParam.put("appserver_data", appServerDataDictionary);
        }

        // Request partial recognition results unless only final results are wanted.
        ResultDeliveryType deliveryType = options.getResultDeliveryType();
        // A null delivery type is handled the same as FINAL: no intermediate mode is requested.
        if (deliveryType != null) {
            if (deliveryType != ResultDeliveryType.FINAL) {
                requestInfoParam.put("intermediate_response_mode", "NoUtteranceDetectionWithPartialRecognition");
            }
        }

        List<GrammarDefinition> defs = options.getGrammars();
        // A null grammar list leaves out grammar_list. An empty list sends an empty sequence, and
        // grammars are added in list order.
        if (defs != null) {
            Data.Sequence grammarList = new Data.Sequence();
            for (GrammarDefinition def : defs) {
                grammarList.add(def.getDictionary());
            }
            requestInfoParam.put("grammar_list", grammarList);
        }

        // Every request carries one fixed contacts checksum entry with a checksum of "0".
        Data.Sequence checksumList = new Data.Sequence();
        Data.Dictionary checksumParam = new Data.Dictionary();
        checksumParam.put("id", "name");

        checksumParam.put("type", "contacts");
        checksumParam.put("checksum", "0");

        checksumList.add(checksumParam);
        requestInfoParam.put("checksum_list", checksumList);

        return requestInfoParam;
    }

    /**
     * Chooses a parser by the result format: binary results decode the transcription bytes, text
     * results read parallel sequences, and any other format yields null.
     */
    private Recognition createRecognitionFromResult(CloudRecognitionResult result) {
        if (result == null) {
            return null;
        }

        Data.Dictionary resultDictionary = result.getDictionary();
        String recoType = result.getFormat();

        if (recoType.equals("rec_binary_results")) {
            // A missing transcription returns null, so no recognition is sent to the listener.
            Data.Bytes transcriptionParam = (Data.Bytes) resultDictionary.get("transcription");
            if (transcriptionParam == null) {
                return null;
            }

            return parseRecognitionResultFromBinary(transcriptionParam.value);
        } else if (recoType.equals("rec_text_results")) {
            return parseRecognitionResultFromSource(resultDictionary);
        } else {
            // Unknown recognition format
            return null;
        }
    }

    /**
     * Maps each decoded sentence to a phrase and each token to a word, keeping times, spacing
     * directives and confidences. It returns null when the bytes cannot be decoded.
     */
    private Recognition parseRecognitionResultFromBinary(byte[] data) {
        // Map source recognition results to the public recognition result objects
        DictationResult result = DictationResultManager.createDictationResult(data);

        if (result == null) {
            return null;
        }

        RecognitionImpl recognition = new RecognitionImpl();

        for (int i = 0; i < result.size(); i++) {
            Sentence sentence = result.sentenceAt(i);
            RecognizedPhraseImpl phrase = new RecognizedPhraseImpl();

            for (int j = 0; j < sentence.size(); j++) {
                Token token = sentence.tokenAt(j);
                RecognizedWordImpl word = new RecognizedWordImpl();

                word.text = token.getWrittenForm();
                word.start = token.getStartTime();
                word.end = token.getEndTime();
                word.noSpaceBefore = token.hasNoSpaceBeforeDirective();
                word.noSpaceAfter = token.hasNoSpaceAfterDirective();
                word.confidence = token.getConfidenceScore();

                phrase.add(word);
            }

            // The phrase text is the sentence's own string form, not its words joined together.
            phrase.text = sentence.toString();
            phrase.confidence = sentence.getConfidenceScore();
            recognition.details.add(phrase);
        }

        return recognition;
    }

    /**
     * Reads three parallel sequences indexed by phrase: transcriptions, words and confidences. The
     * phrase count comes from transcriptions, so words and confidences must have at least as many
     * entries; if any sequence is missing, the result is null.
     */
    private Recognition parseRecognitionResultFromSource(Data.Dictionary dict) {
        Data.Sequence transcriptions = dict.getSequence("transcriptions");
        if (transcriptions == null) {
            Log.e(TAG, "Missing transcriptions from recognition result.");
            return null;
        }

        Data.Sequence words = dict.getSequence("words");
        if (words == null) {
            Log.e(TAG, "Missing words from recognition result.");
            return null;
        }

        Data.Sequence confidenceScores = dict.getSequence("confidences");
        if (confidenceScores == null) {
            Log.e(TAG, "Missing confidences from recognition result.");
            return null;
        }

        RecognitionImpl recoResult = new RecognitionImpl();

        int nrPhrases = transcriptions.size();
        List<RecognizedPhrase> phrases = new ArrayList<RecognizedPhrase>();

        for (int i = 0; i < nrPhrases; i++) {
            Data.Sequence w = words.getSequence(i);
            List<RecognizedWord> wordList = new ArrayList<RecognizedWord>();
            for (int j = 0, nrWords = w.size(); j < nrWords; j++) {
                Data.Dictionary d = w.getDictionary(j);
                RecognizedWordImpl word = new RecognizedWordImpl();
                String wordStr = d.getString("word").value;

                // The regex matches a literal backslash followed by an asterisk. For example,
                // "hello\*no-space-after" gives the text "hello" with noSpaceAfter set. Only the
                // first suffix is checked, and unknown suffixes are ignored.
                String[] anonWords = wordStr.split("\\\\\\*");
                word.text = anonWords[0];
                if (anonWords.length > 1) {
                    String anon = anonWords[1];
                    if (anon.equals("no-space-before")) {
                        word.noSpaceBefore = true;
                    } else if (anon.equals("no-space-after")) {
                        word.noSpaceAfter = true;
                    }
                }

                // Word confidence arrives as a string and is scaled by 100, so "0.87" becomes
                // 87.0. Phrase confidence below is read as an int with no scaling.
                word.confidence = Float.parseFloat(d.getString("confidence").value) * 100;
                wordList.add(word);
            }

            RecognizedPhraseImpl phrase = new RecognizedPhraseImpl();
            phrase.text = transcriptions.getString(i).value;
            phrase.confidence = confidenceScores.getInt(i).value;
            phrase.addAll(wordList);

            phrases.add(phrase);
        }

        recoResult.details = phrases;

        return recoResult;
    }

    /**
     * The end pointer calls this, which stops the recorder and releases Bluetooth support.
     */
    public void onEndOfSpeech() {
        stopRecording();
    }

    // This method will be called when the audio level has been changed.
    @Override
    public void onEnergyLevelAvailable(float energy, boolean isSpeech) {
        // The isSpeech flag is ignored; only the level is kept for getAudioLevel.
        _energyLevel = energy;
    }

    public void onStartOfSpeech() {

    }

    private void playStartEarcon() {
        playEarcon(_options.getStartEarcon());
    }

    private void playStopEarcon() {

        // After a cancel, onStopped still runs, but the stop earcon is suppressed.
        if (!_isCancelled) {
            playEarcon(_options.getStopEarcon());
        }
    }

    private void playErrorEarcon() {

        playEarcon(_options.getErrorEarcon());
    }

    private void playCancelEarcon() {

        playEarcon(_options.getCancelEarcon());
    }

    /**
     * Every earcon passes through this method, so a missing resource or a missing player silently
     * skips playback.
     */
    private void playEarcon(Audio resource) {
        // The player only exists when a start earcon was given
        if (resource != null && _audioPlayer != null) {
            _audioPlayer.enqueue(resource);
        }
    }

    /**
     * Playback events go to the optional external listener set through setAudioPlayerListener.
     */
    public void onBeginPlaying(AudioPlayer player, Audio resource) {

        if (_audioPlayerListener != null) {
            _audioPlayerListener.onBeginPlaying(player, resource);
        }
    }

    public void onFinishedPlaying(AudioPlayer player, Audio resource) {

        if (_audioPlayerListener != null) {
            _audioPlayerListener.onFinishedPlaying(player, resource);
        }

        // When we finish playing the start earcon, start recording
        if (resource == _options.getStartEarcon() && _speexEncoderPipe == null) {
            startRecording();
        }
    }

    void setAudioPlayerListener(AudioPlayer.Listener listener) {

        _audioPlayerListener = listener;
    }
}
