package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>ElvisConfig</code> class is used to define attributes used for
 * configuring ELVIS.<br><br>
 * The configuration can be one of the following:<br>
 * 1. A binfile.<br>
 * 2. An elvis language and sampling rate.<br>
 * 3. An elvis language, quality value, and a sampling rate.
 */

public final class ElvisConfig implements JSONCompliant {
    /**
     * JSON keys. Either "binfile" alone, or "language", "quality" and "sampling_rate" together.
     */
    private static final String KEY_BINFILE = "binfile";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_SAMPLING_RATE = "sampling_rate";

    /** @internal
     * (Advanced configuration) The ELVIS binfile.
     */
    final String binfile;

    /**
     * Exactly one form is set. Either binfile is non-null and language and quality are null, or
     * language is set and binfile is null. toJSON branches on language.
     */
    final String language;
    final String quality;
    final int samplingRate;

    /**
     * Constructor for language specified by binfile (advanced)
     * 
     * @param filepath
     *            The language binfile.
     */
    public ElvisConfig(String filepath) {
        Checker.checkStringArgForNullOrEmpty("binfile", filepath);

        this.language = null;
        this.quality = null;
        // samplingRate is 0 in the binfile form and is never written to JSON.
        this.samplingRate = 0;

        this.binfile = filepath;
    }

    /**
     * Constructor for unspecified language with known sampling rate.
     * @param samplingRate The sampling rate (in Hz).
     */
    public ElvisConfig(int samplingRate) {
        // Uses the quality string "unspecified", the same default as the two-argument language
        // constructors.
        this(LangSpecs.UNSPECIFIED, "unspecified", samplingRate);
    }

    /**
     * Constructor for honouring default quality setting for known language.
     * 
     * @param language
     *            ELVIS language representation.
     * @param samplingRate
     *            The sampling rate (in Hz).
     */
    public ElvisConfig(ElvisLanguage language, int samplingRate) {
        this(language, "unspecified", samplingRate);
    }

    /**
     * Constructor for configuring language with quality setting.
     * 
     * @param language
     *            ELVIS language representation.
     * @param samplingRate
     *            The sampling rate (in Hz).
     */
    public ElvisConfig(ElvisLanguage language, String quality, int samplingRate) {
        Checker.checkArgForNull("language", language);
        Checker.checkArgForNull("quality", quality);

        // Stores the language name rather than the object, so the JSON carries a plain string.
        this.language = language.name;
        this.quality = quality;
        this.samplingRate = samplingRate;

        this.binfile = null;
    }
    
    /**
     * Constructor for honouring default quality setting for known language.
     * 
     * @param language
     *            An instance of Language.
     * @param samplingRate
     *            The sampling rate (in Hz).
     */
    public ElvisConfig(Language language, int samplingRate) {
        this(language, "unspecified", samplingRate);
    }

    /**
     * Constructor for configuring language with quality setting.
     * 
     * @param language
     *            An instance of Language.
     * @param samplingRate
     *            The sampling rate (in Hz).
     */
    public ElvisConfig(Language language, String quality, int samplingRate) {
        Checker.checkArgForNull("language", language);
        Checker.checkArgForNull("quality", quality);

        this.language = language.getElvisLanguage().name;
        this.quality = quality;
        this.samplingRate = samplingRate;

        this.binfile = null;
    }

    /**
     * Takes the name string directly and checks nothing. createFromJSON uses it to rebuild a
     * config from stored values.
     */
    private ElvisConfig(String language, String quality, int samplingRate) {
        this.language = language;
        this.samplingRate = samplingRate;
        this.quality = quality;

        this.binfile = null;

    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObject = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        // A null language means the binfile form, so only the binfile is written.
        if (this.language != null) {
            jsonObject.tryPut(KEY_LANGUAGE, this.language);
            jsonObject.tryPut(KEY_QUALITY, this.quality);
            jsonObject.tryPut(KEY_SAMPLING_RATE, this.samplingRate);
        } else {
            jsonObject.tryPut(KEY_BINFILE, this.binfile);
        }
        return jsonObject;
    }

    public static ElvisConfig createFromJSON(JSONObject jsonObject) throws JSONException {
        // With a null default, a missing "binfile" key selects the language form. If both forms
        // are present, binfile wins.
        String binfile = jsonObject.optString(KEY_BINFILE, null);
        if (binfile != null) {
            return new ElvisConfig(binfile);
        } else {
            // The language form needs all three keys. getString and getInt throw JSONException if
            // any is missing.
            String language = jsonObject.getString(KEY_LANGUAGE);
            String quality = jsonObject.getString(KEY_QUALITY);
            int samplingRate = jsonObject.getInt(KEY_SAMPLING_RATE);

            // The language name is used as read. It is not checked against known languages here.
            return new ElvisConfig(language, quality, samplingRate);
        }
    }
}
