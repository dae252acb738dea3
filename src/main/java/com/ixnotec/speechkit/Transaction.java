package com.ixnotec.speechkit;

import org.json.JSONObject;

import java.util.List;

/** One recognition request of a Session. */
public interface Transaction {
    /** What happens to a transaction; every callback does nothing unless overridden. */
    abstract class Listener {
        public void onStartedRecording(Transaction transaction) {
        }

        public void onFinishedRecording(Transaction transaction) {
        }

        public void onRecognition(Transaction transaction, Recognition recognition) {
        }

        public void onInterpretation(Transaction transaction, Interpretation interpretation) {
        }

        public void onServiceResponse(Transaction transaction, JSONObject response) {
        }

        public void onSuccess(Transaction transaction, String suggestion) {
        }

        public void onError(Transaction transaction, String suggestion, Exception e) {
        }
    }

    /** How to recognize: kind, language, end-of-speech detection, results and earcons. */
    class Options {
        private RecognitionType _recognitionType = RecognitionType.DICTATION;
        private DetectionType _detection = DetectionType.Short;
        private String _language;
        private String _subscriberID;
        private ResultDeliveryType _resultDeliveryType = ResultDeliveryType.FINAL;
        private List<GrammarDefinition> _grammars;
        private Audio _startEarcon;
        private Audio _stopEarcon;
        private Audio _errorEarcon;
        private Audio _cancelEarcon;

        public RecognitionType getRecognitionType() {
            return _recognitionType;
        }

        public void setRecognitionType(RecognitionType type) {
            _recognitionType = type;
        }

        public DetectionType getDetection() {
            return _detection;
        }

        public void setDetection(DetectionType detection) {
            _detection = detection;
        }

        /** The language code, e.g. eng-USA. */
        public String getLanguage() {
            return _language;
        }

        public void setLanguage(String language) {
            _language = language;
        }

        public String getSubscriberID() {
            return _subscriberID;
        }

        public void setSubscriberID(String id) {
            _subscriberID = id;
        }

        public ResultDeliveryType getResultDeliveryType() {
            return _resultDeliveryType;
        }

        public void setResultDeliveryType(ResultDeliveryType type) {
            _resultDeliveryType = type;
        }

        public List<GrammarDefinition> getGrammars() {
            return _grammars;
        }

        public void setGrammars(List<GrammarDefinition> grammars) {
            _grammars = grammars;
        }

        public Audio getStartEarcon() {
            return _startEarcon;
        }

        public Audio getStopEarcon() {
            return _stopEarcon;
        }

        public Audio getErrorEarcon() {
            return _errorEarcon;
        }

        public Audio getCancelEarcon() {
            return _cancelEarcon;
        }

        public void setEarcons(Audio start, Audio stop, Audio error, Audio cancel) {
            _startEarcon = start;
            _stopEarcon = stop;
            _errorEarcon = error;
            _cancelEarcon = cancel;
        }
    }

    void cancel();

    void stopRecording();

    Session getSession();

    String getSessionID();

    float getAudioLevel();
}
