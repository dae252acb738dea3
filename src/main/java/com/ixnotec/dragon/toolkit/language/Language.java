package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.elvis.ElvisLanguage;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.vocalizer.VocalizerLanguage;
import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

import java.util.Locale;

/**
 * A class that represents a language available on the device. This class is used
 * to achieve seamless language switching for different engine and grammar.
 */
public class Language {

    /**
     * Returns a ElvisLanguage instance.
     * @return The ElvisLanguage instance this language was constructed with.
     */
    public ElvisLanguage getElvisLanguage() {
        return _elvisLanguage;
    }

    /**
     * Returns a VocalizerLanguage instance.
     * @return The VocalizerLanguage instance this language was constructed with.
     */
    public VocalizerLanguage getVocalizerLanguage() {
        return _vocalizerLanguage;
    }

    /**
     * Returns a VoconLanguage instance.
     * @return The VoconLanguage instance this language was constructed with.
     */
    public VoconLanguage getVoconLanguage() {
        return _voconLanguage;
    }

    /**
     * Returns a cloud NLU language code.
     * @return A cloud NLU language string.
     */
    public String getCloudLanguage() {
        // Returns the same stored string as getGrammarLanguage.
        return _grammarLanguage;
    }

    /**
     * Returns a cloud NLU language code.
     * @return A cloud NLU language string.
     */
    public String getGrammarLanguage() {
        return _grammarLanguage;
    }

    /**
     * Generates a grammar language code from a Java locale.
     * Grammar language codes consist of a three letter language code followed by a dash followed by
     * a three letter country code.
     *
     * @param locale A locale (i.e. from an audio type or vocon language)
     * @return A string containing the three letter language code, a dash, and the three letter
     *         country code in upper case. If the two-letter language or two-letter country codes are not recognized,
     *         null is returned.
     */
    public static String getGrammarLanguage(Locale locale) {
        return GrammarLanguage.getGrammarLanguage(locale);
    }
    
    @Override
    public String toString() {
        // The description is for display only and takes no part in equals or hashCode.
        return _desc;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Language)) {
            return false;
        }
        Language lang = (Language)obj;
        // Equality covers the grammar string and the three engine languages but not the
        // description, so two instances that differ only in _desc compare equal. _grammarLanguage
        // is dereferenced here and in hashCode, so it must be non-null. The engine languages may
        // be null.
        return (_grammarLanguage.equals(lang._grammarLanguage) &&
                (ObjectUtils.compareObjects(_elvisLanguage, lang._elvisLanguage)) &&
                (ObjectUtils.compareObjects(_vocalizerLanguage, lang._vocalizerLanguage)) &&
                (ObjectUtils.compareObjects(_voconLanguage, lang._voconLanguage)));
    }
    
    @Override
    public int hashCode() {
        // The sum does not depend on order, and a null engine language adds nothing. This keeps
        // the hash consistent with equals over the same four fields.
        int hash = _grammarLanguage.hashCode();
        if (_elvisLanguage != null) {
            hash = hash + _elvisLanguage.hashCode();
        }
        if (_vocalizerLanguage != null) {
            hash = hash + _vocalizerLanguage.hashCode();
        }
        if (_voconLanguage != null) {
            hash = hash + _voconLanguage.hashCode();
        }
        return hash;
    }

    /**
     * Package-private, so instances are built only inside this package. No argument is checked
     * here; equals and hashCode still require a non-null grammar language.
     */
    Language(ElvisLanguage elvisLanguage, VocalizerLanguage vocalizerLanguage, VoconLanguage voconLanguage,
             String grammarLanguage, String desc) {
        _elvisLanguage = elvisLanguage;
        _vocalizerLanguage = vocalizerLanguage;
        _voconLanguage = voconLanguage;
        _grammarLanguage = grammarLanguage;
        _desc = desc;
    }

    private final ElvisLanguage _elvisLanguage;
    private final VocalizerLanguage _vocalizerLanguage;
    private final VoconLanguage _voconLanguage;
    private final String _grammarLanguage;
    private final String _desc;
}
