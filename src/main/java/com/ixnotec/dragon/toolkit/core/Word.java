package com.ixnotec.dragon.toolkit.core;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Word represents an individual word. Words can be sent to the server as part
 * of dynamic user vocabulary.
 */
public class Word implements JSONCompliant, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY_USERID = "userid";
	private static final String KEY_SURFACE = "surface";
	private static final String KEY_SPOKEN = "spoken";
	private static final String KEY_CUSTOMFORM = "customform";
	/**
	 * Maximum length of a surface or spoken form; longer fields are trimmed.
	 */
	private static final int FIELD_MAX = 400;
	private static final int ADDITIONNAL_INFO_MAX = 2000;
	
	private final String _surfaceForm;
	private final String _spokenForm;
	private final Data.Dictionary _customForm;
	private static final int INVALID_USER_ID = -1;

	private final int _userid;

	/**
	 * Construct a new word with only a surface form. No additional form is
	 * recognized for this word.
	 * 
	 * @param surfaceForm
	 */
	public Word(String surfaceForm) {
		// Words built without a user id get INVALID_USER_ID (-1).
		this(INVALID_USER_ID, surfaceForm, null);
	}

	/**
	 * Construct a new word that has a surface form, and a spoken form which is
	 * distinct from the surface form.
	 * 
	 * @param surfaceForm
	 *            the word's "written form"
	 * @param spokenForm
	 *            the word's "spoken form"
	 */
	public Word(String surfaceForm, String spokenForm) {
		this(INVALID_USER_ID, surfaceForm, spokenForm);
	}

	/**
	 * Construct a new word with a surface and spoken form that has an extra user
	 * id field
	 * 
	 * @param userid
	 *            the word's "userid in the context of a store"
	 * @param surfaceForm
	 *            the word's "written form"
	 * @param spokenForm
	 *            the word's "spoken form"
	 */
	public Word(int userid, String surfaceForm, String spokenForm) {
		Checker.checkArgForNull("surfaceForm", surfaceForm);
		this._surfaceForm = getSanitizedFieldForm(surfaceForm);
		// A null spoken form stays null. Both forms are cut to FIELD_MAX.
		this._spokenForm = getSanitizedFieldForm(spokenForm);
		this._customForm = null;
		this._userid = userid;
	}

	/**
	 * Construct a new word with at least a normalized form with its additional
	 * info
	 * 
	 * @param main
	 * @param additionalInfo
	 */
	public Word(Data.Dictionary main, Data.Dictionary additionalInfo) {
		Checker.checkArgForNull("main", main);
		this._surfaceForm = null;
		this._spokenForm = null;
		// Words built this way have no surface or spoken form, only a custom form.
		this._customForm = getSanitizedCustomForm(main, additionalInfo);
		this._userid = INVALID_USER_ID;
	}

	/**
	 * Construct a new word with at least a normalized form with its additional
	 * info and an extra user id field
	 * 
	 * @param userid
	 *            the word's "userid in the context of a store"
	 * @param customForm
	 *            the word custom form containing normalized form (surface,
	 *            spoken) and/or additional info
	 */
	public Word(int userid, Data.Dictionary customForm) {
		// This constructor neither checks customForm for null nor sanitizes it.
		this._surfaceForm = null;
		this._spokenForm = null;
		this._customForm = customForm;
		this._userid = userid;
	}

	/**
	 * Read a word in the format written by {@link #writeTo(ObjectOutputStream)}.
	 */
	Word(ObjectInputStream in) throws IOException {
		// The read order must match writeTo(): custom flag, user id, then either the dictionary,
		// or the surface form, a flag and an optional spoken form.
		boolean isCustom = in.readBoolean();
		_userid = in.readInt();
		if (isCustom) {
			try {
				_surfaceForm = null;
				_spokenForm = null;
				_customForm = (Data.Dictionary) in.readObject();
				return;
			} catch (ClassNotFoundException e) {
				// The ClassNotFoundException is not kept as the cause.
				throw new IOException();
			}
		}
		// Fields are sanitized again on read, so over-long stored values are cut as well.
		_surfaceForm = getSanitizedFieldForm(in.readUTF());
		_spokenForm = in.readBoolean() ? getSanitizedFieldForm(in.readUTF()) : null;
		_customForm = null;
	}

	/**
	 * Get the "written form" of the receiver
	 * 
	 * @return the surface form
	 */
	public String getSurfaceForm() {
		return _surfaceForm;
	}

	/**
	 * Get the "spoken form" of the receiver.
	 * 
	 * @return the spoken form or null
	 */
	public String getSpokenForm() {
		return _spokenForm;
	}

	/**
	 * Get the "custom form" of the receiver. Usually this is a recognition-like
	 * String Data.Dictionary containing at least a normalized form and possibly
	 * some Additional Info. return the custom form
	 */
	public Data.Dictionary getCustomForm() {
		return _customForm;
	}

	/**
	 * Get the "custom form" of the receiver.
	 * 
	 * @return a stabilized String representation of the receiver custom form, if any
	 */
	public String getCustomFormDigest() {
		// Words without a custom form give an empty string.
		if (_customForm != null)
			return _customForm.toString();
		return "";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		final Word that = (Word) other;

		if (_customForm == null) {
			if (that._customForm != null) {
				return false;
			}
		} else if (!this._customForm.equals(that._customForm)) {
			return false;
		}

		if (_spokenForm == null) {
			if (that._spokenForm != null) {
				return false;
			}
		} else if (!this._spokenForm.equals(that._spokenForm)) {
			return false;
		}

		if (_surfaceForm == null) {
			if (that._surfaceForm != null) {
				return false;
			}
		} else if (!this._surfaceForm.equals(that._surfaceForm)) {
			return false;
		}

		return this._userid == that._userid;
	}

	@Override
	public int hashCode() {
		// Note that this is customForm-tolerant : be careful
		int result = 1;
		// A null custom form and one with no entries hash alike. equals() still tells them apart,
		// which is allowed.
		if (_customForm == null || _customForm.getEntries().isEmpty()) {
			result = 31 * result;
		} else {
			result = 31 * result + _customForm.hashCode();
		}

		result = 31 * result + ((_spokenForm == null) ? 0 : _spokenForm.hashCode());
		result = 31 * result + ((_surfaceForm == null) ? 0 : _surfaceForm.hashCode());

		result = 31 * result + this._userid;

		return result;
	}

	@Override
	public String toString() {
		return "Word [_surfaceForm=" + _surfaceForm + ", _spokenForm=" + _spokenForm + ", _customForm=" + _customForm
				+ ", _userid=" + _userid + "]";
	}

	@Override
	public JSONObject toJSON() {
		com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
		json.tryPut(KEY_CUSTOMFORM, this._customForm != null);
		json.tryPut(KEY_USERID, this._userid);
		if (_customForm != null) {
			json.tryPut(KEY_CUSTOMFORM, _customForm.toJSON());
		} else {
			// Without a custom form, the surface and spoken keys carry the word.
			json.tryPut(KEY_SURFACE, _surfaceForm);
			json.tryPut(KEY_SPOKEN, _spokenForm); // OK to send null value
		}
		return json;
	}

	public static Word createFromJSON(JSONObject json) throws JSONException {
		boolean isCustom = json.opt(KEY_CUSTOMFORM) instanceof JSONObject;
		int userid = json.getInt(KEY_USERID);
		if (isCustom) {
			return new Word(userid, Data.Dictionary.createFromJSON(json.getJSONObject(KEY_CUSTOMFORM)));
		}
		// A missing spoken key gives a null spoken form. Both forms pass through the sanitizing
		// constructor.
		return new Word(userid, json.getString(KEY_SURFACE), json.optString(KEY_SPOKEN, null));
	}

	/**
	 * The stream layout must stay in step with Word(ObjectInputStream).
	 */
	void writeTo(ObjectOutputStream out) throws IOException {
		out.writeBoolean(_customForm != null);
		out.writeInt(_userid);
		if (_customForm != null) {
			out.writeObject(_customForm);
		} else {
			out.writeUTF(_surfaceForm);
			out.writeBoolean(_spokenForm != null);
			if (_spokenForm != null) {
				out.writeUTF(_spokenForm);
			}
		}
	}

	private static String getSanitizedFieldForm(String field) {
		String fieldForm = null;
		if (field != null) {
			fieldForm = new String(field);
			if (fieldForm.length() > FIELD_MAX) {
				Logger.warn(Word.class, "Trimming current field because it is too long: " + fieldForm);
				// Only FIELD_MAX - 1 characters are kept. A 500-character field becomes 399
				// characters.
				return fieldForm.substring(0, FIELD_MAX - 1);
			}
		}
		return fieldForm;
	}

	private static Data.Dictionary getSanitizedCustomForm(Data.Dictionary main, Data.Dictionary additionalInfo) {
		// The entries of main are copied into a new dictionary. main is only read here.
		Data.Dictionary customForm = new Data.Dictionary();

		if (main != null) {
			for (Map.Entry<String, Data> entry : main.getEntries()) {
				customForm.put(entry.getKey(), entry.getValue());
			}
		}

		if (additionalInfo != null) {
			String additionalStringForm = additionalInfo.toJSON().toString();

			// If the JSON text of additionalInfo is over 2000 characters, it is dropped entirely
			// rather than cut. The main entries are kept.
			if (additionalStringForm != null && additionalStringForm.length() > ADDITIONNAL_INFO_MAX) {
				Logger.warn(Word.class, "Trimming current \"additional_info\" because it is too long.");
				return customForm;
			} else {
				// The whole additionalInfo dictionary is stored under the "additional_info" key.
				customForm.put("additional_info", additionalInfo);
			}
		}
		return customForm;
	}

	public int getUserId() {
		return _userid;
	}
}
