package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaker identification settings. Only the three file names and the false mean and deviation
 * survive a toJSON/createFromJSON round trip. The length limits, thresholds and calibration file
 * return to their defaults.
 */
public class NVSLConfig implements JSONCompliant{

    /**
     * Instantiate with the specified parameters.
     * 
     * @param xmlConfFile
     *            : base conf file name
     * @param speakerIdFile
     *            : speaker Id model file name
     * @param languageIdFile
     *            : language Id model file name
     */
    public NVSLConfig(String xmlConfFile, String speakerIdFile, String languageIdFile) {
        // The base conf and speaker Id file names must be non-null and non-empty. The language Id
        // file may be null, which turns language identification off (see isLangID), but it may not
        // be empty.
        Checker.checkStringArgForNullOrEmpty("xmlConfFile", xmlConfFile);
        Checker.checkStringArgForNullOrEmpty("speakerIdFile", speakerIdFile);
        if (languageIdFile != null) {
            Checker.checkStringArgForEmpty("languageIdFile", languageIdFile);
        }
        this.xmlConfFile = xmlConfFile;
        this.speakerIdFile = speakerIdFile;
        this.languageIdFile = languageIdFile;
        // No calibration file until setCalibrationFile is called.
        this.calibrationFile = null;
    }

    /**
     * Instantiate with the specified speaker Id model
     * 
     * @param speakerIdFile
     */
    public NVSLConfig(String speakerIdFile) {
        // Uses the default base conf file "NVSLEngine.xml" and no language Id model.
        this("NVSLEngine.xml", speakerIdFile, null);
    }

    /**
     * Instantiate with the specified speaker Id model, language Id model
     * 
     * @param speakerIdFile
     * @param languageIdFile
     */
    public NVSLConfig(String speakerIdFile, String languageIdFile) {
        this("NVSLEngine.xml", speakerIdFile, languageIdFile);
    }

    public boolean isTIMode() {
        // True for every speaker Id file name except those starting with "TD". The test is
        // case-sensitive, so a name starting "td" counts as TI mode.
        return (speakerIdFile.startsWith("TD") == false);
    }

    public boolean isLangID() {
        return (languageIdFile != null);
    }

    /**
     * Set false mean and false std for use when the calibration file is not provided.
     * 
     */
    public void setFalseMeanAndStd(float falseMean, float falseStd) {
        // No range check is made on either value.
        this.falseMean = falseMean;
        this.falseStd = falseStd;
    }

    public float getFalseMean() {
        return falseMean;
    }

    public float getFalseStdDeviation() {
        return falseStd;
    }

    public void setCalibrationFile(String calibrationFile) {
        this.calibrationFile = calibrationFile;
    }

    public float getMinAudioLength() {
        return minAudioLength;
    }

    /**
     * Sets the minimum audio length allowed for processing
     * 
     * @param minAudioLength
     */
    public void setMinAudioLength(float minAudioLength) {
        this.minAudioLength = minAudioLength;
    }

    public float getMaxAudioLength() {
        return maxAudioLength;
    }

    /**
     * Sets the maximum audio length to process.
     * 
     * @param maxAudioLength
     */
    public void setMaxAudioLength(float maxAudioLength) {
        this.maxAudioLength = maxAudioLength;
    }

    public float getMinSpeechLength() {
        return minSpeechLength;
    }

    /**
     * Sets the minimum speech length allowed for processing
     * 
     * @param minSpeechLength
     */
    public void setMinSpeechLength(float minSpeechLength) {
        this.minSpeechLength = minSpeechLength;
    }

    public float getMaxSpeechLength() {
        return maxSpeechLength;
    }

    /**
     * Sets the maximum speech length allowed for processing
     * 
     * @param maxSpeechLength
     */
    public void setMaxSpeechLength(float maxSpeechLength) {
        this.maxSpeechLength = maxSpeechLength;
    }

    public float getAudioNoisyThreshold() {
        return audioNoisyThreshold;
    }

    /**
     * Sets the threshold for detection of a noisy environment.
     * 
     * @param audioNoisyThreshold
     */
    public void setAudioNoisyThreshold(float audioNoisyThreshold) {
        this.audioNoisyThreshold = audioNoisyThreshold;
    }

    public float getAudioSoftThreshold() {
        return audioSoftThreshold;
    }

    /**
     * Sets the threshold for detection of soft spoken audio
     * 
     * @param audioSoftThreshold
     */
    public void setAudioSoftThreshold(float audioSoftThreshold) {
        this.audioSoftThreshold = audioSoftThreshold;
    }

    public float getAudioLoudThreshold() {
        return audioLoudThreshold;
    }

    /**
     * Sets the threshold for detection of loud audio
     * 
     * @param audioLoudThreshold
     */
    public void setAudioLoudThreshold(float audioLoudThreshold) {
        this.audioLoudThreshold = audioLoudThreshold;
    }

    String getConfSetName() {
        // String.replace removes every occurrence, not just a trailing one: "spk.nsrpkg" gives
        // "spk", and a name without the extension is returned unchanged.
        return speakerIdFile != null  ?  speakerIdFile.replace(".nsrpkg", "") : null;
    }
    
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(KEY_XMLCONFFILE, xmlConfFile);
        obj.tryPut(KEY_SPKIDFILE, speakerIdFile);
        obj.tryPut(KEY_LANGIDFILE, languageIdFile);
        obj.tryPut(KEY_FALSEMEAN, Float.valueOf(falseMean));
        obj.tryPut(KEY_FALSESTD, Float.valueOf(falseStd));
        return obj;
    }

    public static NVSLConfig createFromJSON(JSONObject obj) throws JSONException {
        // A missing file key becomes null. For the base conf and speaker Id files, the constructor
        // checks then reject it. An absent language Id key means no language identification.
        String xmlConfFile = obj.optString(KEY_XMLCONFFILE, null);
        String speakerIdFile = obj.optString(KEY_SPKIDFILE, null);
        String langIdFile = obj.optString(KEY_LANGIDFILE, null);
        // falsemean and falsestd are both required, and getDouble throws JSONException if either
        // is absent or not numeric. The values are narrowed from double to float.
        float falseMean = (float) obj.getDouble(KEY_FALSEMEAN);
        float falseStd = (float) obj.getDouble(KEY_FALSESTD);
        NVSLConfig config = new NVSLConfig(xmlConfFile, speakerIdFile, langIdFile);
        config.setFalseMeanAndStd(falseMean, falseStd);
        return config;
    }
    
    /**
     * These defaults apply when neither a calibration file nor explicit values have been set.
     */
    float falseMean = 0.0f;
    float falseStd = 1.0f;
    final String xmlConfFile;
    final String speakerIdFile;
    final String languageIdFile;
    String calibrationFile;
    float minAudioLength = 1.0f, maxAudioLength = 600.0f;
    float minSpeechLength = 0.0f, maxSpeechLength = 500.0f;
    float audioNoisyThreshold = 10.0f, audioSoftThreshold = 2.0f, audioLoudThreshold = 600.0f;
    private static final String KEY_XMLCONFFILE = "xmlconffile";
    private static final String KEY_SPKIDFILE = "spkidfile";
    private static final String KEY_LANGIDFILE = "langidfile";
    private static final String KEY_FALSEMEAN = "falsemean";
    private static final String KEY_FALSESTD = "falsestd";
}
