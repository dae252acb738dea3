package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>VoconConfig</code> captures parameters used to configure a <code>VoconRecognizer</code>.
 * Instances of this class are used for instantiating a <code>VoconRecognizer</code>.
 */
public class VoconConfig implements JSONCompliant {

	private final static String KEY_ACMODFILE = "acmodfile";
	private final static String KEY_CLCFILE   = "clcfile";

	private final static String KEY_LANGUAGE         = "language";
	private final static String KEY_SIZE             = "size";
	private final static String KEY_DOMAIN           = "domain";

	// Explicit configuration data
	final String acmodfile;
	/**
	 * Exactly one mode is filled in. File mode sets acmodfile and clcfile, and language mode sets
	 * language, size and domain.
	 */
	final String clcfile;
	// Logical configuration data
	final String language;
	/**
	 * Size is 0 in file mode and -1 by default in language mode.
	 */
	final int size;
	final String domain;
	
	/**
	 * Creates a new VoconConfig using the provided explicit
	 * resources.
	 * 
	 * @param acmodfile
	 *     A filepath to the extracted acoustic model file.
	 * @param clcfile
	 *     A filepath to the extracted language model file.
	 */
	public VoconConfig(String acmodfile, String clcfile) {
		
		// File mode leaves language null, and toJSON relies on that to choose which keys to write.
		Checker.checkStringArgForNullOrEmpty("acmodfile", acmodfile);
		Checker.checkStringArgForNullOrEmpty("clcfile", clcfile);
		this.acmodfile = acmodfile;
		this.clcfile   = clcfile;
		this.language = null;
		this.size     = 0;        // default unless provided in constructor
		this.domain   = null;
	}
	
	
	/**
	 * Creates a new VoconConfig using the provided logical language. This constructor
	 * performs the same function as <pre>VoconConfig(l, -1, "unspecified");</pre>
	 * 
     * Instantiates a VoconConfig object using the default size (-1)
     * and the default domain ( <b>unspecified</b> )
     * 
	 * @param l
	 *     A valid VoCon language
	 */
	public VoconConfig(VoconLanguage l) {
		this(l, -1, "unspecified");
	}
	
	/**
	 * Creates a new VoconConfig using the provided logical language. This constructor
	 * performs the same function as <pre>VoconConfig(l, -1, "unspecified");</pre>
	 * 
     * Instantiates a VoconConfig object using the default size (-1)
     * and the default domain ( <b>unspecified</b> )
     * 
	 * @param l
	 *     A valid language
	 */
	public VoconConfig(Language l) {
		this(l, -1, "unspecified");
	}

	/**
	 * @param l
	 *     A valid VoCon language
	 * @param size
	 *     The model size
	 * @param domain
	 *     The domain
	 */
	@Deprecated
	public VoconConfig(VoconLanguage l, int size, String domain) {
		Checker.checkArgForNull("language", l);
		Checker.checkStringArgForNullOrEmpty("domain", domain);
		this.acmodfile = null;
		this.clcfile   = null;
		this.language  = l.name;
		this.size      = size;
		this.domain    = domain;
	}
	
	/**
	 * @param l
	 *     A valid language
	 * @param size
	 *     The model size
	 * @param domain
	 *     The domain
	 */
	@Deprecated
	public VoconConfig(Language l, int size, String domain) {
		Checker.checkArgForNull("language", l);
		Checker.checkStringArgForNullOrEmpty("domain", domain);
		this.acmodfile = null;
		this.clcfile   = null;
		// The VoCon name is stored, so a JSON round trip through the private constructor restores
		// the same string.
		this.language  = l.getVoconLanguage().name;  // this converts a logical language to the equivalent VoCon language
		this.size      = size;
		this.domain    = domain;
	}

	/**
	 * This constructor does no argument checks. The JSON values are taken as they stand.
	 */
	private VoconConfig(String name, int size, String domain) {
		this.acmodfile = null;
		this.clcfile   = null;
		this.language  = name;
		this.size      = size;
		this.domain    = domain;
	}


	/* (non-Javadoc)
	 * @see com.ixnotec.dragon.toolkit.oem.api.JSONCompliant#toJSON()
	 */
	@Override
	
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject j = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		// Only the keys of the active mode are written. Size is written as an Integer.
		if (language != null) {
			j.tryPut(VoconConfig.KEY_LANGUAGE, this.language);
			j.tryPut(VoconConfig.KEY_SIZE, Integer.valueOf(this.size));
			j.tryPut(VoconConfig.KEY_DOMAIN, this.domain);
		} else {
			j.tryPut(VoconConfig.KEY_ACMODFILE, this.acmodfile);
			j.tryPut(VoconConfig.KEY_CLCFILE, this.clcfile);
		}
		
		return j;
	}
	
	/**
	 * Constructs a configuration object from the specified JSONObject.
	 * 
	 * @param j
	 *     The JSONObject from which to retrieve configuration values.
	 * @return
	 *     The newly contstructed configuration object.
	 * @throws JSONException if anything is wrong with the data provided.
	 */
	public static VoconConfig createFromJSON(JSONObject j) throws JSONException {
		// optString with a null default yields null for a missing key. File mode needs both files.
		// If only one is present, the language keys are required, and getString or getInt throws
		// JSONException if they are absent.
		String acmod = j.optString(VoconConfig.KEY_ACMODFILE, null);
		String clc   = j.optString(VoconConfig.KEY_CLCFILE, null);
		if (acmod != null && clc != null) {
			return new VoconConfig(acmod, clc);
		} else {
			String language = j.getString(VoconConfig.KEY_LANGUAGE);
			int size = j.getInt(VoconConfig.KEY_SIZE);
			String domain = j.getString(VoconConfig.KEY_DOMAIN);
			return new VoconConfig(language, size, domain);
		}
	}
}
