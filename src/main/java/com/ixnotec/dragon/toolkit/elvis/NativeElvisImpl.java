/*
 * Wraps one native speech-engine instance, held as a long handle, and exposes grammar building,
 * recognition, wake-up, endpointing, adaptation and diagnostic dumps through JNI. Most public
 * methods check that the handle is nonzero, delegate to a matching native method and turn its int
 * status into a boolean or a small code, logging failures. createElvis builds the instance from a
 * language and rate or from a binfile. The language, rate and binfile it stores are reused for
 * recreation and to form file names as prefix + language + rate + suffix. Wake-up is stateful:
 * processWakeupAudio records each chunk's status and time, and getWakeupResult builds timed
 * results on top of the previous one.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implementation of NativeElvis class -- JNI wrapper for an Elvis native
 * instance.
 */

class NativeElvisImpl implements NativeElvis {

	/**
	 * Resolves the relative file names passed to the native side, and is used here to find, open,
	 * test and delete files.
	 */
	private final FileManager _fileManager;
	/**
	 * Handle of the native instance. Zero means none exists, and nearly every method checks it
	 * before calling native code. It is reset to zero after each destroy.
	 */
	private long _elvis;
	/**
	 * Language, rate and binfile stored by the last successful createElvis. recreateElvis and
	 * clearAdaptation pass them back in, and they also form the per-language file names.
	 */
	private String _language;
	private int _samplingRate;
	private String _binFile;
	/**
	 * Result from the last getWakeupResult call; it is cleared by wakeupMode. The status 3, 4 and
	 * 5 branches of getWakeupResult extend this result and yield null when it is null.
	 */
	private ElvisResult _lastWakeupResult;
	/**
	 * Status and caller timestamp of the latest chunk passed to processWakeupAudio.
	 * getWakeupResult switches on the status and measures sample offsets back from the timestamp.
	 */
	private int _lastWakeupStatus;
	private long _lastWakeupTimestamp;

	// Status codes returned by the native Elvis
	private static final int ELVIS_OK = 0;
	private static final int ELVIS_OOM = 1; // out of memory
	private static final int ELVIS_INVALID_LANGUAGE = 2;
	private static final int ELVIS_SPEECH_ERROR = 3;
	private static final int ELVIS_ARGUMENT_ERROR = 4;
	private static final int ELVIS_UNSUPPORTED_OPERATION = 5;
	private static final int ELVIS_NO_PRONUNCIATION = 6;

	/**
	 * A separate group of codes whose values overlap the first group; getWakeupResult switches on
	 * ELVIS_DONE together with codes from the first group.
	 */
	private static final int ELVIS_DONE = 2;
	private static final int ELVIS_NOSPEECH = 0;
	private static final int ELVIS_SPEECH = 1;
	private static final int ELVIS_VOCABULARY_FULL = 7;
	private static final int ELVIS_OTHER_ERROR = 8;

	/**
	 * Set after grammar changes such as loadGrammar, addConstraint, addWordClass and
	 * addExternalPronunciation. Cleared on successful creation, so recreateElvis can skip a
	 * rebuild when nothing changed.
	 */
	private boolean _dirty;
	private boolean _released;

	/**
	 * Becomes false when the library fails to load; after that, any call to one of the native
	 * methods fails with UnsatisfiedLinkError.
	 */
	static boolean LOAD_LIBRARY_SUCCESS = true;

	static {
		try {
			System.loadLibrary("dmt_elvis");
		} catch (UnsatisfiedLinkError e) {
			Logger.error(NativeElvisImpl.class, "Failed to load native library.", e);
			LOAD_LIBRARY_SUCCESS = false;
		}
	}

	public native static int elvisGetParamsFromBinFile(FileManager fileManager, String binFile, BinFileParametersJni bfparms);

	/**
	 * Asks native code to fill a fresh parameter object from the binfile. A nonzero status is
	 * reported as null, never as a partly filled object.
	 */
	static BinFileParametersJni getBinFileParameters(FileManager fileManager, String binFile) {
		BinFileParametersJni result = new BinFileParametersJni();
		if (elvisGetParamsFromBinFile(fileManager, binFile, result) != 0) {
			return null;
		}
		return result;
	}

	NativeElvisImpl(FileManager fileManager) {
		_fileManager = fileManager;
	}

	/**
	 * Matches file names against a lowercase word_word_word_NNk.bin pattern, for example
	 * "aaa_bbb_c1_16k.bin", and adds one model entry per match. Candidates whose language or rate
	 * field cannot be extracted are skipped. The kHz digits are parsed as an int, so 16 and not
	 * 16000 is stored. The method returns true even when nothing is found.
	 */
	public boolean listAvailableModels(List<NativeModelInfo> models) {
		// Regular expression for binfile name
		String regex = "([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin";
		Pattern pattern = Pattern.compile(regex);

		// Look for potential models
		String[] modelCandidates = _fileManager.findFiles(pattern);
		// findFiles may return null or an empty array; both leave the list unchanged.
		if (modelCandidates != null && modelCandidates.length > 0) {
			// Loop through the models and create a NativeModelInfo object for
			// each
			for (String candidate : modelCandidates) {
				Matcher matcher = pattern.matcher(candidate);
				// The full name is matched again here so that the LangSpecs helpers can read the
				// capture groups.
				if (matcher.matches()) {
					String language = LangSpecs.getMatchedBinfileLanguage(matcher);
					String quality = LangSpecs.getMatchedBinfileQuality(matcher);
					String rateKHz = LangSpecs.getMatchedBinfileRateKhz(matcher);
					if ((language != null) && (rateKHz != null)) {
						NativeModelInfo modelInfo = new NativeModelInfo(language, quality, Integer.parseInt(rateKHz));
						models.add(modelInfo);
					}
				}
			}
		}

		return true;
	}

	public native long elvisCreate(FileManager fileManager, String binFile, String language, int sampRate);

	/**
	 * Refuses to run while an instance exists, so callers must destroy it first. If a binfile is
	 * given, its parameters decide or check the language and rate. If the binfile is unreadable,
	 * creation falls back to the language alone. With neither a binfile nor a language, nothing is
	 * created and false is returned. State fields are updated only when the native create returns
	 * a nonzero handle.
	 */
	public boolean createElvis(String language, int sampRate, String binFile) {

		if (_elvis != 0) {
			Logger.error(this, "createElvis: native Elvis already exists.");
			return false;
		}

		// Load binFile (if it is available) to determine the correct language
		// and sample rate
		// before creating the native Elvis, in order to ensure Elvis appears in
		// the correct state:

		if (binFile != null) {
			BinFileParametersJni bfparms = NativeElvisImpl.getBinFileParameters(_fileManager, binFile);
			if (bfparms == null) {
				Logger.warn(this, "createElvis: Elvis binfile not found: " + binFile);
				if (language != null) {
					// Elvis binfile is missing, but we were passed a proper language code:
					// Try to create native Elvis
					_elvis = elvisCreate(_fileManager, null, new String(language), sampRate);
				}
			} else {
				if (language != null) {
					// A language given together with a readable binfile must agree with it
					// exactly, for example "lang":16000 against "lang":16000. Any difference on
					// either part aborts creation without touching the handle.
					if (!language.equals(bfparms._languageCode) || (bfparms._sampleRate != sampRate)) {
						Logger.error(this, "createElvis: wrong language / sampling rate detected for Elvis bin file");
						Logger.error(this, "Found " + bfparms._languageCode + ":" + bfparms._sampleRate + ", expected " + language + ":" + sampRate);
						Logger.error(this, "Unable to create native Elvis with requested language and frequency.");
						return false;
					}
				} else {
					// With no language given, the binfile supplies both values. That way the
					// stored fields and the file names built from them match the loaded model.
					language = bfparms._languageCode;
					sampRate = bfparms._sampleRate;
				}
				// In this branch only the binfile path is passed, with no language. The stored
				// language and rate come from the values settled above.
				_elvis = elvisCreate(_fileManager, new String(binFile), null, 1234);
			}
		} else {
			if (language != null) {
				_elvis = elvisCreate(_fileManager, null, new String(language), sampRate);
			} else {
				Logger.error(this, "No binfile or language specified.");
			}
		}

		if (_elvis != 0) {
			Logger.debug(this, "Created native Elvis");
			_language = language;
			_samplingRate = sampRate;
			_binFile = binFile;
			_dirty = false;
			return true;
		}

		Logger.error(this, "Unable to create native Elvis");
		return false;

	}

	public native void elvisDestroy(long elvis);

	/**
	 * Calling it with no instance only logs an error. Zeroing the handle after the native destroy
	 * keeps later calls from using a freed instance.
	 */
	public void destroyElvis() {
		if (_elvis == 0) {
			Logger.error(this, "destroyElvis: native Elvis does not exist!");
		} else {
			elvisDestroy(_elvis);
			_elvis = 0;
			Logger.debug(this, "Destroyed native Elvis");
		}
	}

	/**
	 * Rebuilds from the stored language, rate and binfile when the grammar was changed or a
	 * rebuild is forced. Otherwise it just reports whether an instance exists. A failed rebuild
	 * leaves the handle at zero.
	 */
	public boolean recreateElvis(boolean force) {
		if (_dirty || force) {
			if (_elvis != 0) {
				elvisDestroy(_elvis);
				_elvis = 0;
			}
			return createElvis(_language, _samplingRate, _binFile);
		}
		return _elvis != 0;
	}

	/**
	 * Reads the JSON grammar description from byproduct + language + rate + ".grm" first, for
	 * example "g_" + "lang" + 16000 gives "g_lang16000.grm". Only if that parses does it load the
	 * ".psa" file of the same base into the engine. If either step fails, null is returned. A
	 * successful load marks the instance dirty.
	 */
	public Grammar loadGrammar(String byproduct) {

		String adp = byproduct + _language + _samplingRate + ".psa";
		String grm = byproduct + _language + _samplingRate + ".grm";
		Grammar oGrammar = null;

		if (_elvis == 0)
		{
			Logger.error(this, "loadGrammar(" + byproduct + "): native Elvis does not exist.");
		}
		else
		{
			FileInputStream grmStream = _fileManager.openFileForReading(grm);
			if (grmStream != null)
			{
				try
				{
					JSONObject grmJson = JSONUtils.readFromStream(grmStream);
					grmStream.close();
					oGrammar = Grammar.createFromJSON(grmJson);
				}
				catch (Exception e)
				{
					Logger.error(this, "Error reading Elvis grm file", e);
				}
			}

			int rc;
			if (oGrammar != null)
			{
				// The grammar path goes in the first path slot and no adaptation path is given,
				// unlike loadAdaptation, which uses the second slot.
				rc = elvisLoad(_elvis, adp, null, false);
				if (rc == 0)
				{
					_dirty = true;
				}
				else {
					Logger.error(this, "loadGrammar (" + adp + ") " + "error loading Elvis: " + rc);
					oGrammar = null;
				}
			}
		}
		return oGrammar;
	}

	public native int elvisSave(long elvis, String byproduct);

	/**
	 * Writes the engine's grammar to the ".psa" name first and the JSON description to the ".grm"
	 * name second. A native failure therefore leaves the JSON file unwritten. A null grammar makes
	 * toJSON throw, which is caught and returns false after the native file is already saved.
	 */
	public boolean saveGrammar(String byproduct, Grammar oGrammar) {

		// Create language and sample rate specific adp and grm files
		String adp = byproduct + _language + _samplingRate + ".psa";
		String grm = byproduct + _language + _samplingRate + ".grm";

		if (_elvis == 0)
		{
			Logger.error(this, "saveGrammar(" + byproduct + "): native Elvis does not exist.");
			return false;
		}

		int rc = elvisSave(_elvis, adp);
		if (rc != 0)
		{
			Logger.error(this, "saveGrammar (" + adp + ") " + "error saving native Elvis grammar: " + rc);
			return false;
		}

		FileOutputStream grmStream = _fileManager.openFileForWriting(grm);
		if (grmStream != null)
		{
			try
			{
				JSONObject jsonObject = oGrammar.toJSON();
				JSONUtils.saveToStream(jsonObject, grmStream);
				grmStream.close();
			}
			catch (Exception e)
			{
				Logger.error(this, "Error saving Elvis grammar", e);
				return false;
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	public native int elvisAddConstraint(long elvis, String name, int n, int m, boolean t4t, boolean bullet);

	/**
	 * Marks the instance dirty before calling native code, even if the add then fails, and passes
	 * the native status through unchanged. With no instance, it returns the ELVIS_INVALID_LANGUAGE
	 * value as its error code.
	 */
	public int addConstraint(String constraintName, int numN, int numM, boolean flagT4T, boolean flagBullet) {
		if (_elvis != 0) {
			_dirty = true;
			int rc = elvisAddConstraint(_elvis, constraintName, numN, numM, flagT4T, flagBullet);
			return rc;
		} else {
			Logger.error(this, "addConstraint (" + constraintName + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}
	}

	/**
	 * Any nonzero native status becomes false; the status itself is not logged or returned.
	 */
	public boolean deleteConstraint(String constraintName) {

		if (_elvis == 0) {
			Logger.error(this, "deleteConstraint (" + constraintName + "): native Elvis does not exist!");
			return false;
		}

		int rc = elvisDeleteConstraint(_elvis, constraintName);
		if (rc != 0) return false;
		return true;
	}

	public native int elvisDeleteConstraint(long elvis, String constraintName);

	public boolean constraintExists(String constraintName) {

		if (_elvis == 0) {
			Logger.error(this, "constraintExists (" + constraintName + "): native Elvis does not exist!");
			return false;
		}

		return elvisConstraintExists(_elvis, constraintName);
	}

	public native boolean elvisConstraintExists(long elvis, String name);

	public boolean clearGrammar() {

		if (_elvis == 0) {
			Logger.error(this, "clearConstraints: native Elvis does not exist!");
			return false;
		}

		if (elvisClearGrammar(_elvis) == 0) {
			Logger.debug(this, "Cleared Elvis constraints.");
			return true;
		}
		Logger.error(this, "Erroring Clearing Elvis constraints.");
		return false;
	}

	public native int elvisClearGrammar(long elvis);

	/**
	 * The slot's rebuild type of 0 is what sends hasDictionary as true. The instance is marked
	 * dirty whatever the native status, and that status is returned as is. Only the
	 * ELVIS_INVALID_LANGUAGE value gets logged.
	 */
	public int addWordClass(WordSlot oWordSlot) {

		if (oWordSlot == null) {
			Logger.error(this, "addWordClass (): invalid WordSlot!");
			return ELVIS_INVALID_LANGUAGE;
		}

		String slotId = oWordSlot.getId();

		if (_elvis == 0) {
			Logger.error(this, "addWordClass (" + slotId + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}
		boolean hasDictionary = oWordSlot.getRebuildType() == 0;
		int rc = elvisAddWordClass(_elvis, slotId, oWordSlot.getType(), hasDictionary);
		if (rc == ELVIS_INVALID_LANGUAGE) {
			Logger.error(this, "Error adding word class to native Elvis: " + slotId + ".");
		}

		_dirty = true;
		return rc;
	}

	public native int elvisAddWordClass(long elvis, String id, int elvisTypeId, boolean hasDictionary);

	/**
	 * Maps the native status to 0 for success, 1 for no pronunciation found (logged as a warning)
	 * and 2 for any other failure. If the instance or the word is missing, it returns the
	 * ELVIS_INVALID_LANGUAGE value instead. Unlike addWordClass, it does not mark the instance
	 * dirty.
	 */
	public int addWordClassMember(String wordClass, Word newMember, boolean heuristic) {

		if (_elvis == 0) {
			Logger.error(this, "addWordClassMembers (Class " + wordClass + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}

		if (newMember == null) {
			Logger.error(this, "addWordClassMembers (Class " + wordClass + "): word list is null!");
			return ELVIS_INVALID_LANGUAGE;
		}

		final String text = newMember.getSurfaceForm();
		final String pron = newMember.getSpokenForm();
		final int acoustic_id = newMember.getUserId();

		// The word's user id is sent as the acoustic id, and the last argument is a fixed value.
		final int result = elvisAddClassMember(_elvis, wordClass, text, pron, acoustic_id, heuristic, 10);
		if (result == NativeElvisImpl.ELVIS_NO_PRONUNCIATION) {
			Logger.warn(this, "No pronunciation found.  Cannot add member to word class (" + wordClass + "): " + text + "," + pron);
			return 1;
		} else if (result != NativeElvisImpl.ELVIS_OK) {
			Logger.error(this, "Could not add member to word class (" + wordClass + "): " + text + "," + pron);
			return 2;
		}

		return 0;
	}

	public native int elvisAddClassMember(long elvis, String classId, String text, String pron, int acoustic_id, boolean heuristic, int acoustic_type);

	public boolean removeWordClassMember(String wordClass, Word member) {

		if (_elvis == 0) {
			Logger.error(this, "removeWordClassMember (Class " + wordClass + "): native Elvis does not exist!");
			return false;
		}

		if (member == null) {
			Logger.error(this, "removeWordClassMember (Class " + wordClass + "): word is null!");
			return false;
		}

		return elvisRemoveClassMember(_elvis, wordClass, member.getSurfaceForm());
	}

	public native boolean elvisRemoveClassMember(long elvis, String wordClass, String text);

	/**
	 * Uses the same 0/1/2 mapping as addWordClassMember, but marks the instance dirty before the
	 * native call.
	 */
	public int addExternalPronunciation(Word external) {

		if (external == null) {
			Logger.error(this, "addExternalPronunciation (): invalid word!");
			return ELVIS_INVALID_LANGUAGE;
		}

		if (_elvis == 0) {
			Logger.error(this, "addExternalPronunciation (" + external.toString() + "): native Elvis does not exist!");
			return ELVIS_INVALID_LANGUAGE;
		}

		_dirty = true;
		String text = external.getSurfaceForm();
		String pron = external.getSpokenForm();
		int rc = elvisAddExternalPronunciation(_elvis, text, pron);
		if (rc ==NativeElvisImpl.ELVIS_NO_PRONUNCIATION) {
			Logger.warn(this, "addExternalPronunciation (" + external.toString() + "): no pronunciation found.");
			return 1;
		} else if (rc != ELVIS_OK) {
			Logger.error(this, "addExternalPronunciation (" + external.toString() + "): native Elvis error.");
			return 2;
		}

		return 0;
	}

	public native int elvisAddExternalPronunciation(long elvis, String text, String pron);

	/**
	 * Any failure, including a missing instance, returns ELVIS_OOM, and success returns ELVIS_OK.
	 * A caller therefore cannot tell the two failure causes apart.
	 */
	public int addTransition(String constraintName, String fromClass, String toClass, int weight) {

		if (_elvis == 0) {
			Logger.error(this, "Error adding transitions to constraint (" + constraintName + "): " + fromClass + "," + toClass + ": native Elvis does not exist.");
			return ELVIS_OOM;
		}

		// A null end is replaced by the reserved start or end class name. For example, (null, "A")
		// adds a transition from the constraint start to class A.
		String textFrom = fromClass == null ? "_CONSTRAINT_CLASS_START" : fromClass;
		String textTo = toClass == null ? "_CONSTRAINT_CLASS_END" : toClass;

		int rc = elvisAddTransition(_elvis, constraintName, textFrom, textTo, weight);
		if (rc != ELVIS_OK) {
			Logger.error(this, "Error adding transitions to constraint (" + constraintName + "): " + textFrom + "," + textTo);
			return ELVIS_OOM;
		}
		return ELVIS_OK;
	}

	public native int elvisAddTransition(long elvis, String constraintName, String textFrom, String textTo, int weight);

	/**
	 * A null or empty list is rejected before any native call. Otherwise the names are copied in
	 * list order into an array whose count equals the list size. True means the native start
	 * returned 0.
	 */
	public boolean recognize(List<String> oActiveConstraints, boolean gateOnly) {

		if(_elvis == 0) {
			Logger.error(this, "Error starting recognize: native Elvis does not exist.");
			return false;
		}

		// Convert List of constraints to array of constraints
		if (oActiveConstraints == null || oActiveConstraints.isEmpty()) {
			Logger.error(this, "Error starting recognize: empty active constraint list.");
			return false;
		}

		String[] activeConstraints = new String[oActiveConstraints.size()];
		int nConstraints = 0;
		Logger.debug(this, "Starting Recognition with following constraints:");
		for (String constraintName : oActiveConstraints) {
			activeConstraints[nConstraints] = constraintName;
			Logger.debug(this, "Constraint [" + nConstraints + "]: " + activeConstraints[nConstraints]);
			nConstraints++;
		}
		return elvisStartRecognizing(_elvis, activeConstraints, nConstraints, gateOnly) == 0 ? true : false;
	}

	public native int elvisStartRecognizing(long elvis, String[] oActiveConstraints, int nConstraints, boolean gateOnly);

	/**
	 * The phrase list is handled the same way as the constraint list in recognize, and the numeric
	 * tuning arguments pass through untouched.
	 */
	public boolean wakeupMode(List<String> wakeupPhrases, int maxN, int maxTopics, int numNm1Phones, int atpIndex, int maxTimeout, boolean phoneticOnly) {

		if(_elvis == 0) {
			Logger.error(this, "Error starting wakeup mode: native Elvis does not exist.");
			return false;
		}

		// Convert List of phrases to array of phrases
		if (wakeupPhrases == null || wakeupPhrases.isEmpty()) {
			Logger.error(this, "Error starting wake-up: empty wake-up phrase list.");
			return false;
		}

		String[] activePhrases = new String[wakeupPhrases.size()];
		int nPhrases = 0;
		Logger.debug(this, "Starting Wakeup Mode with following phrases:");
		for (String phrase : wakeupPhrases) {
			activePhrases[nPhrases] = phrase;
			Logger.debug(this, "Phrase [" + nPhrases + "]: " + activePhrases[nPhrases]);
			nPhrases++;
		}
		boolean result = elvisStartWakeupMode(_elvis, activePhrases, maxN, maxTopics, numNm1Phones, atpIndex, maxTimeout, phoneticOnly) == 0 ? true : false;
		// The previous result is dropped even when the start fails. Until a status-2 chunk
		// arrives, getWakeupResult therefore returns null for status 3, 4 or 5.
		_lastWakeupResult = null; // Drop any result left from a previous wake-up.
		return result;
	}

	public native int elvisStartWakeupMode(long elvis, String[] wakeupPhrases, int maxN, int maxTopics, int numNm1Phones, int atpIndex, int maxTimeout, boolean phoneticOnly);

	public boolean finishRecognizing(boolean writeFiles) {

		boolean result = false;

		if (_elvis != 0) {
			result = elvisStopRecognizing(_elvis, writeFiles) == 0 ? true : false;
		}

		return result;
	}

	public native int elvisStopRecognizing(long elvis, boolean writeFiles);

	/**
	 * Any native status other than ELVIS_SPEECH_ERROR counts as success. The base name gets the
	 * ".wuwadp" suffix after language and rate.
	 */
	public boolean finishWakeupMode(String metaFile) {

		String baseName = metaFile + _language + _samplingRate + ".wuwadp";
		boolean result = false;

		if (_elvis != 0 && ELVIS_SPEECH_ERROR != elvisStopWakeupMode(_elvis, baseName)) {
			result = true;
		}

		return result;
	}

	public native int elvisStopWakeupMode(long elvis, String baseName);

	public boolean endpointingMode(int numNm1Phones, int atpIndex, boolean fastEnd, String additionalTransitionsPattern) {

		if (_elvis == 0) {
			Logger.error(this, "Error starting endpointing mode: native Elvis does not exist.");
			return false;
		}

		Logger.debug(this, "Starting Endpointing Mode.");
		return elvisStartEndpointing(_elvis, numNm1Phones, atpIndex, fastEnd, additionalTransitionsPattern) == 0 ? true : false;
	}

	public native int elvisStartEndpointing(long elvis, int numNm1Phones, int atpIndex, boolean fastEnd, String additionalTransitionsPattern);

	/**
	 * A null buffer returns ELVIS_OK without calling native code. A missing instance returns
	 * ELVIS_SPEECH_ERROR, so callers see a failure code and not a boolean.
	 */
	public int processEndpointingAudio(short[] audio) {

		int result = ELVIS_OK;

		if (_elvis == 0) {
			Logger.error(this, "processEndpointingAudio: native Elvis does not exist.");
			result = ELVIS_SPEECH_ERROR;
		} else if (audio != null) {
			result = elvisProcessEndpointingAudio(_elvis, audio, audio.length);
		}

		return result;
	}

	public native int elvisProcessEndpointingAudio(long elvis, short[] audio, int length);

	public boolean finishEndpointing() {

		boolean result = false;

		if (_elvis != 0) {
			result = elvisStopEndpointing(_elvis) == 0 ? true : false;
		}

		return result;
	}

	public native int elvisStopEndpointing(long elvis);

	public boolean adapt(String adaptationPhrase) {

		if (_elvis == 0) {
			Logger.error(this, "Error starting adaptation: native Elvis does not exist.");
			return false;
		}

		if (adaptationPhrase == null || adaptationPhrase.length() == 0) {
			Logger.error(this, "Error starting adaptation: invalid phrase.");
			return false;
		}

		return elvisStartAdaptation(_elvis, adaptationPhrase) == 0 ? true : false;
	}

	public native int elvisStartAdaptation(long elvis, String adaptationPhrase);

	/**
	 * Always returns a result object. With no instance it holds false and a null message;
	 * otherwise it holds the native success flag and the current miscellaneous log text.
	 */
	public ElvisAdaptationResult processAdaptation() {

		boolean succeeded = false;
		String message = null;

		if (_elvis != 0) {
			succeeded = elvisProcessAdaptation(_elvis) == 0 ? true : false;
			message = getMiscLogging();
		}

		ElvisAdaptationResult result = new ElvisAdaptationResult(succeeded, message);
		return result;
	}

	public native int elvisProcessAdaptation(long elvis);

	/**
	 * Builds the file name from the caller's suffix and loads it into the second path slot of
	 * elvisLoad. If the file does not exist, nothing is loaded and true is returned.
	 */
	public boolean loadAdaptation(String prepared, String adaptSuffix, boolean useTransform) {

		String adp = prepared + _language + _samplingRate + adaptSuffix;

		if (_elvis == 0) {
			Logger.error(this, "loadAdaptation(" + prepared + "): native Elvis does not exist.");
			return false;
		}

		if (_fileManager.exists(adp)) {
			int rc = elvisLoad(_elvis, null, adp, useTransform);
			if (rc != 0) {
				Logger.error(this, "loadAdaptation (" + adp + ") " + "error loading Elvis with adaptation data: " + rc);
				return false;
			}
		}
		// A missing adaptation file is not treated as an error.

		return true;
	}

	public native int elvisLoad(long elvis, String gramPath, String adpPath, boolean useTransform);

	/**
	 * The file name always ends in ".adp", whatever suffix was used with loadAdaptation.
	 */
	public boolean finishAdapting(String prepared, boolean keep) {

		String adp = prepared + _language + _samplingRate + ".adp";
		boolean result = false;

		if (_elvis != 0 && elvisEndAdaptationSession(_elvis, adp, keep) == 0) {
			result = true;
		}

		return result;
	}

	public native int elvisEndAdaptationSession(long elvis, String adpName, boolean keep);

	/**
	 * Check adaptation status.
	 * 
	 * @return True if adaptation is already done, false if not. If the
	 *         native Elvis does not exist, or if an adaptation file is
	 *         unavailable, this function also returns false.
	 */
	public boolean checkAdaptationStatus(String prepared) {

		boolean result = false;

		if (_elvis == 0) {
			Logger.error(this, "Error checking adaptation status: native Elvis does not exist.");
			return result; // false
		}

		// Check if adaptation data file exists before sending request to
		// underlying Elvis engine.
		String adp = prepared + _language + _samplingRate + ".adp";
		// If the ".adp" file is missing, the native check is never made and false is returned.
		if (_fileManager.exists(adp)) {
			result = elvisCheckAdaptationStatus(_elvis);
		}

		return result;
	}

	public native boolean elvisCheckAdaptationStatus(long elvis);

	/**
	 * Destroys the instance before deleting files and then recreates it from the stored fields.
	 * The result is the result of that recreation, and a failure leaves the handle at zero. With
	 * allBinFiles, every file found for the suffix is deleted, whatever its language or rate.
	 * Otherwise only the file for the current language and rate is deleted.
	 */
	public boolean clearAdaptation(String prepared, String adaptSuffix, boolean allBinFiles) {

		if (_elvis == 0) {
			Logger.error(this, "clearAdaptation: native Elvis does not exist!");
			return false;
		}

		elvisDestroy(_elvis);
		_elvis = 0;

		if (allBinFiles) {
			// Clear all Elvis adaptation files -- language code and sampling
			// rate don't matter
			String[] files = _fileManager.findFiles(adaptSuffix);
			if (files != null) {
				for (String file : files) {
					_fileManager.delete(file);
				}
			}
		} else {
			// Clear only those adaptation files corresponding to detected
			// language code and sampling rate,
			// leaving other existing adaptation files untouched
			String adp = prepared + _language + _samplingRate + adaptSuffix;
			_fileManager.delete(adp);
		}

		// Recreate native Elvis with correct language code, sample rate and
		// Elvis binfile
		return createElvis(_language, _samplingRate, _binFile);
	}

	public native int elvisProcessAudio(long elvis, short[] audio, int length);

	/**
	 * Behaves like processEndpointingAudio: a null buffer returns ELVIS_OK and a missing instance
	 * returns ELVIS_SPEECH_ERROR.
	 */
	public int processAudio(short[] audio) {

		int result = ELVIS_OK;

		if (_elvis == 0) {
			Logger.error(this, "processAudio: native Elvis does not exist.");
			result = ELVIS_SPEECH_ERROR;
		} else if (audio != null) {
			result = elvisProcessAudio(_elvis, audio, audio.length);
		}

		return result;
	}

	public native int elvisProcessWakeupAudio(long elvis, short[] audio, int length);

	/**
	 * Records the native status and the caller's timestamp for getWakeupResult. A missing instance
	 * returns early, so the previous status stays recorded. A null buffer records ELVIS_OK, which
	 * getWakeupResult maps to null.
	 */
	public int processWakeupAudio(short[] audio, long timestamp) {

		int result = ELVIS_OK;

		if (_elvis == 0) {
			Logger.error(this, "processWakeupAudio: native Elvis does not exist.");
			return ELVIS_SPEECH_ERROR;
		} else if (audio != null) {
			result = elvisProcessWakeupAudio(_elvis, audio, audio.length);
		}

		_lastWakeupStatus = result;
		_lastWakeupTimestamp = timestamp;

		return result;
	}

	public native int elvisGetSoundLevel(long elvis);

	/**
	 * Returns -1 when there is no instance, and otherwise whatever the native call reports.
	 */
	public int getSoundLevel() {

		int result = -1;
		if (_elvis == 0) {
			Logger.error(this, "getSoundLevel: native Elvis does not exist.");
		} else {
			result = elvisGetSoundLevel(_elvis);
		}

		return result;
	}

	/**
	 * Returns null when there is no instance, the choice count is negative or zero, or no entries
	 * could be read. Otherwise the entries are turned into a result with the gate confidence, -1
	 * for every timestamp and status 1, and DefaultResultFilter filters it before it is returned.
	 */
	public ElvisResult getResult(Grammar oGrammar) {

		int num;
		String err = "elvis result error.";

		if (_elvis == 0) {
			Logger.error(this, "getResult: native Elvis does not exist.");
			return null;
		}

		int choiceCount = elvisGetChoiceCount(_elvis);
		int gateConfidence = elvisGetGateConfidence(_elvis);
		
		ElvisNbestList _choiceList = null;
		
		if (choiceCount < 0) {
			Logger.error(this, "getResult: error retrieving choices.");
		} else if (choiceCount == 0) {
			Logger.debug(this, "getResult: no choices available.");
		} else if (choiceCount > 0) {
			Logger.debug(this, "getResult: " + choiceCount + " choices.");
			ArrayList<NbestEntryJni> choices = new ArrayList<NbestEntryJni>(choiceCount);
			for (num = 0; num < choiceCount; num++) {
				// The native call appends an entry to the list on each call. The first error stops
				// the loop but keeps the entries read so far, so a partial n-best list can still
				// be returned.
				int rc = elvisGetChoiceListEntry(_elvis, num, choices);
				if (rc != 0) {
					Logger.error(this, err);
					break;
				}
			}

			ArrayList<ElvisNbestList.Entry> entries = new ArrayList<ElvisNbestList.Entry>(choiceCount);
			for (int i = 0; i < choices.size(); i++) {
				entries.add(choices.get(i).createRealEntry(oGrammar));
			}
			_choiceList = new ElvisNbestList(entries);
		}

		if (_choiceList != null && !_choiceList.isEmpty()) {
			ElvisResult result = new ElvisResult(_choiceList, gateConfidence, -1, -1, -1, -1, 1, getMiscLogging());
			ElvisResult filteredResult = new DefaultResultFilter().applyFilter(result);
			return filteredResult;
		}

		Logger.warn(this, "No nbest results.");
		return null;
	}

	public native int elvisGetChoiceCount(long elvis);

	public native int elvisGetChoiceListEntry(long elvis, int listIndex, List<NbestEntryJni> choiceList);

	public native int elvisGetGateConfidence(long elvis);

	/**
	 * Turns the last recorded chunk status into a result and stores it as the new previous result,
	 * so the caller's call order matters. Each timestamp is the chunk timestamp minus the duration
	 * of the sample offset at the current rate. At 16000 Hz, an offset of 16000 samples moves the
	 * time one second back. An offset of -1 leaves that timestamp at -1.
	 */
	public ElvisResult getWakeupResult(boolean endpointingEnabled) {

		long wakeupStartTimestamp = -1;
		long wakeupEndTimestamp = -1;
		long wakeupCommandStartTimestamp = -1;
		long wakeupCommandEndTimestamp = -1;
		int startTimeSample;
		int endTimeSample;
		ArrayList<NbestEntryJni> wakeupEntries;

		if (_elvis == 0) {
			Logger.error(this, "getWakeupResult: native Elvis does not exist.");
			return null;
		}

		AudioType audioType = new AudioType(AudioType.Encoding.PCM_16, _samplingRate);
		ElvisResult lastWakeupResult;

		switch (_lastWakeupStatus) {
		// The phrase itself was found. Start and end offsets come from the current utterance, and
		// the first entry becomes the one-item list. The status passed is 1 without endpointing
		// and 0 with it.
		case ELVIS_DONE:
			startTimeSample = elvisGetWakeupStartTime(_elvis, false);
			endTimeSample = elvisGetWakeupEndTime(_elvis, false);
			wakeupEntries = new ArrayList<NbestEntryJni>(1);
			// A failed native read or an empty entry list makes the result null, which also wipes
			// the stored previous result.
			if (elvisGetWakeupEntry(_elvis, wakeupEntries) != 0 || wakeupEntries.isEmpty()) {
				Logger.error(this, "elvis result error.");
				lastWakeupResult = null;
				break;
			}

			if (startTimeSample != -1) {
				wakeupStartTimestamp = _lastWakeupTimestamp - audioType.getDuration(startTimeSample);
			} else {
				Logger.error(this, "getWakeupResult: error retrieving wake-up start time.");
			}

			if (endTimeSample != -1) {
				wakeupEndTimestamp = _lastWakeupTimestamp - audioType.getDuration(endTimeSample);
			} else {
				Logger.error(this, "getWakeupResult: error retrieving wake-up end time.");
			}

			ElvisNbestList choiceList = new ElvisNbestList(wakeupEntries.get(0).createRealEntry(null));
			lastWakeupResult = new ElvisResult(choiceList, -1, wakeupStartTimestamp, wakeupEndTimestamp, -1, -1, !endpointingEnabled ? 1 : 0, getMiscLogging());
			break;

		// Copies the previous result, adds the command end time from the last utterance and sets
		// status 3. The command start is kept from the previous result.
		case ELVIS_ARGUMENT_ERROR:
			if (_lastWakeupResult != null) {
				endTimeSample = elvisGetWakeupEndTime(_elvis, true);
				if (endTimeSample != -1) {
					wakeupCommandEndTimestamp = _lastWakeupTimestamp - audioType.getDuration(endTimeSample);
				} else {
					Logger.error(this, "getWakeupResult: error retrieving wake-up command end time.");
				}

				lastWakeupResult = new ElvisResult(_lastWakeupResult.getChoiceList(), _lastWakeupResult.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(), _lastWakeupResult.getWakeupEndTimestamp(), _lastWakeupResult.getWakeupCommandStartTimestamp(), wakeupCommandEndTimestamp, 3, getMiscLogging());
			} else {
				lastWakeupResult = null;
			}
			break;

		// Adds the command start from the last utterance and sets status 2. The command end is
		// reset to -1 here, not copied.
		case ELVIS_SPEECH_ERROR:
			if (_lastWakeupResult != null) {
				startTimeSample = elvisGetWakeupStartTime(_elvis, true);
				if (startTimeSample != -1) {
					wakeupCommandStartTimestamp = _lastWakeupTimestamp - audioType.getDuration(startTimeSample);
				} else {
					Logger.error(this, "getWakeupResult: error retrieving wake-up command start time.");
				}

				lastWakeupResult = new ElvisResult(_lastWakeupResult.getChoiceList(), _lastWakeupResult.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(), _lastWakeupResult.getWakeupEndTimestamp(), wakeupCommandStartTimestamp, wakeupCommandEndTimestamp, 2, getMiscLogging());
			} else {
				lastWakeupResult = null;
			}
			break;

		// Copies the previous result unchanged except for status 1 and fresh log text.
		case ELVIS_UNSUPPORTED_OPERATION:
			if (_lastWakeupResult != null) {
				lastWakeupResult = new ElvisResult(_lastWakeupResult.getChoiceList(), _lastWakeupResult.getGateConfidence(), _lastWakeupResult.getWakeupStartTimestamp(), _lastWakeupResult.getWakeupEndTimestamp(), _lastWakeupResult.getWakeupCommandStartTimestamp(), _lastWakeupResult.getWakeupCommandEndTimestamp(), 1, getMiscLogging());
			} else {
				lastWakeupResult = null;
			}
			break;

		// Any other status, including ELVIS_OK from an ordinary chunk, makes the result null and
		// clears the stored one.
		default:
			lastWakeupResult = null;
			break;
		}

		_lastWakeupResult = lastWakeupResult;
		return _lastWakeupResult;
	}

	public native void elvisEnableVerboseLogging(boolean enable);

	public native int elvisGetWakeupStartTime(long elvis, boolean useLastUtterance);

	public native int elvisGetWakeupEndTime(long elvis, boolean useLastUtterance);

	public native int elvisGetWakeupEntry(long elvis, List<NbestEntryJni> nbest);

	public boolean checkWakeupPhrase(String wkupPhrase) {

		if (_elvis == 0) {
			Logger.error(this, "Error checking wakeup phrase: native Elvis does not exist.");
			return false;
		}

		boolean canRun = elvisCheckWakeupPhrase(_elvis, wkupPhrase);
		return canRun;
	}

	public native boolean elvisCheckWakeupPhrase(long elvis, String wkupPhrase);

	public void releaseUnusedMemory() {
		if (_elvis == 0) {
			Logger.error(this, "Error releasing unused memory: native Elvis does not exist.");
			return;
		}
		elvisReleaseUnusedMemory(_elvis);
	}

	public native int elvisReleaseUnusedMemory(long elvis);

	/**
	 * Enables verbose logging of Elvis diagnostic messages.
	 **/
	public void enableElvisVerboseLogging(boolean enable) {
		elvisEnableVerboseLogging(enable);
	}

	/**
	 * Enables verbose logging of a batch of Elvis recognition result messages,
	 * and provides the base name to use for all corresponding dump files. It
	 * also indicates the number of Elvis recognition results in this batch.
	 **/
	public boolean enableElvisRecognitionLogging(String prepared, int numRecordings, String baseName) {

		// Reports true only when an instance exists and the native call returns 0.
		int iRes = -1;
		if (_elvis == 0) {
			Logger.error(this, "Error enabling recognition logging: native Elvis does not exist.");
		} else {
			iRes = elvisEnableRecognitionLogging(_elvis, prepared, numRecordings, baseName);
		}

		return iRes == 0;
	}

	public native int elvisEnableRecognitionLogging(long elvis, String prepared, int numRecordings, String baseName);

	/**
	 * Gets current recognition logging dump process status.
	 * 
	 * @return the status reported by the native Elvis, or 4 if the native
	 *         Elvis does not exist.
	 **/
	public int getElvisRecognitionLoggingStatus() {

		int iRes = ELVIS_ARGUMENT_ERROR;
		if (_elvis == 0) {
			Logger.error(this, "Error getting logging status: native Elvis does not exist.");
		} else {
			iRes = elvisGetRecognitionLoggingStatus(_elvis);
		}

		return iRes;
	}

	public native int elvisGetRecognitionLoggingStatus(long elvis);

	/**
	 * Copies persisted Elvis dump files to a directory specified by the caller.
	 * Files generated are:
	 * <ul>
	 * <li>prefix + elvisdump.psa</li>
	 * <li>prefix + elvisdump.rpr</li>
	 * <li>prefix + elvisdump.utt</li>
	 * <li>prefix + elvisdump.sph</li>
	 * </ul>
	 **/
	public boolean copyElvisRecognitionLogs(String directory, String prefix) {
		// Each source name is relative to the file manager. Each destination is the same name
		// placed under the caller's absolute directory.
		String srcFile = prefix + "elvisdump.psa";
		String destPath = directory + File.separator + srcFile;
		String srcFile2 = prefix + "elvisdump.rpr";
		String destPath2 = directory + File.separator + srcFile2;
		String srcFile3 = prefix + "elvisdump.utt";
		String destPath3 = directory + File.separator + srcFile3;
		String srcFile4 = prefix + "elvisdump.sph";
		String destPath4 = directory + File.separator + srcFile4;

		File destDir = new File(directory);
		if (!destDir.exists()) {
			// mkdir creates only the last path element, so a missing parent directory makes this
			// fail.
			if (!destDir.mkdir()) {
				Logger.error(this, "Destination folder cannot be created.");
				return false;
			}
		} else if (!destDir.isDirectory()) {
			Logger.error(this, "Destination folder is not a valid directory.");
			return false;
		}

		// The copies run in order and stop at the first failure. Files already copied stay in
		// place.
		boolean success = copyFileToAbsoluteLocation(srcFile, destPath) && copyFileToAbsoluteLocation(srcFile2, destPath2) && copyFileToAbsoluteLocation(srcFile3, destPath3) && copyFileToAbsoluteLocation(srcFile4, destPath4);
		return success;
	}

	/**
	 * Copies file from source (relative fileManager directory) to an absolute
	 * path on an external file system.
	 **/
	private boolean copyFileToAbsoluteLocation(String srcFile, String dstLoc) {

		// Any existing destination is deleted and a new file created before copying in 1024-byte
		// chunks until read returns -1. Every early exit closes the input stream, and the catch
		// block closes whichever streams are still open.
		FileInputStream in = _fileManager.openFileForReading(srcFile);
		if (in == null) {
			Logger.error(this, "Unable to read file:" + srcFile);
			return false;
		}

		File file = new File(dstLoc);
		FileOutputStream out = null;
		try {
			if (file.exists()) {
				if (!file.delete()) {
					Logger.error(this, "Can't delete file: " + dstLoc);
					in.close();
					return false;
				}
			}
			if (!file.createNewFile()) {
				Logger.error(this, "Could not create log output file:" + dstLoc);
				in.close();
				return false;
			}
			out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			in = null;
			out.close();
			return true;

		} catch (IOException ioe) {
			Logger.error(this, "Error copying file:" + ioe.toString());
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(this, "Error closing file:" + e.toString());
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.error(this, "Error closing file:" + e.toString());
				}
			}
			return false;
		}
	}

	/**
	 * Has no handle check of its own; it is reached only from methods that have already checked
	 * the handle. It asks for the buffer size, fills a zeroed buffer and decodes as UTF-8 up to
	 * the first zero byte. For example, a buffer of length 8 holding "ok" and six zero bytes
	 * yields "ok". A size of 0 or less, or a failed fetch, yields null.
	 */
	private String getMiscLogging() {
		String stringToReturn = null;
		int length = elvisGetMiscLoggingSize(_elvis); //ask for size
		if (length > 0) {

			byte[] utf8bytes = new byte[length];
			Arrays.fill(utf8bytes, (byte) 0); //initialize to zero
			if (elvisGetMiscLogging(_elvis, utf8bytes) == 0) { //get the array
				int i;
				try {
					//remove unused field at end of buffer
					for (i = 0; i < length; ++i) {
						if (utf8bytes[i] == 0) {
							break;
						}
					}
					stringToReturn = new String(utf8bytes, 0, i, "UTF-8"); //assume utf8 string.
				} catch (UnsupportedEncodingException eEncoding) {
					Logger.error(this, "Unable to get ELVIS misc. logging.", eEncoding);
				}
			}
		}
		return stringToReturn;
	}

	public native int elvisGetMiscLoggingSize(long elvis);

	public native int elvisGetMiscLogging(long elvis, byte[] outUtf8bytes);

	@Override
	public boolean logMiscInfo(String tag, String data) {
		// The arguments are validated before the instance check, so bad arguments are caught even
		// when no instance exists.
		Checker.checkStringArgForNullOrEmpty("tag", tag);
		Checker.checkStringArgForNullOrEmpty("data", data);
		if (_elvis == 0) {
			Logger.error(this, "logMiscInfo: native Elvis does not exist.");
			return false;
		}
		return elvisLogMiscInfo(_elvis, tag, data);
	}

	public native boolean elvisLogMiscInfo(long elvis, String tag, String data);
  
	/**
	 * Rejects a null or empty list with null, then copies it to an array as recognize does. The
	 * boolean flag is sent as the int 1 or 0, and the native int array is returned unchanged.
	 */
	public int[] createBlob(List<String> propagate_grammars, int beam, int pruning, boolean phoneticOnly, int confThreshold) {
		if (_elvis == 0) {
			Logger.error(this, "createBlob: native Elvis does not exist.");
			return null;
		}

		// Convert List of phrases to array of phrases
		if (propagate_grammars == null || propagate_grammars.isEmpty()) {
			Logger.error(this, "createBlob: empty phrase list.");
			return null;
		}

		String[] propagate_grammarsArr = new String[propagate_grammars.size()];
		int nPropagateGrammars = 0;
		Logger.debug(this, "createBlob with following phrases:");
		for (String propagate_grammar : propagate_grammars) {
			propagate_grammarsArr[nPropagateGrammars] = propagate_grammar;
			Logger.debug(this, "Phrase [" + nPropagateGrammars + "]: " + propagate_grammarsArr[nPropagateGrammars]);
			nPropagateGrammars++;
		}
		int[] errors = elvisCreateBlob(_elvis, propagate_grammarsArr, beam, pruning, phoneticOnly ? 1 : 0, confThreshold);
		return errors;
	}

	public native int[] elvisCreateBlob(long elvis, String[] propagate_grammars, int beam, int pruning, int phoneticOnly, int confThreshold);

	/**
	 * Like forgetBlob and evaluateWakeupPhrase below, it returns -1 when there is no instance and
	 * otherwise passes the native result through.
	 */
	public int setTargetCPU(String arch) {
		if (_elvis == 0) {
			Logger.error(this, "setTargetCPU: native Elvis does not exist.");
			return -1;
		}
		int result = elvisSetTargetCPU(_elvis, arch);
		return result;
	}

	public native int elvisSetTargetCPU(long elvis, String arch);

	public int forgetBlob() {
		if (_elvis == 0) {
			Logger.error(this, "forgetBlob: native Elvis does not exist.");
			return -1;
		}
		return elvisForgetBlob(_elvis);
	}

	public native int elvisForgetBlob(long elvis);

	public int evaluateWakeupPhrase(String wuw_phrase) {
		if (_elvis == 0) {
			Logger.error(this, "evaluateWakeupPhrase: native Elvis does not exist.");
			return -1;
		}
		return elvisEvaluateWakeupPhrase(_elvis, wuw_phrase);
	}

	public native int elvisEvaluateWakeupPhrase(long elvis, String wuw_phrase);

}
