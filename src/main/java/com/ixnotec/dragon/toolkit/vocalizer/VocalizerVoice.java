/*
 * Each voice registers itself on construction in a process-wide, case-insensitive registry, which
 * findByName queries.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A TTS voice of a language. */
public class VocalizerVoice {
    private static final Map<String, VocalizerVoice> KNOWN = new ConcurrentHashMap<String, VocalizerVoice>();

    public final String name;
    public final VocalizerLanguage language;

    VocalizerVoice(String name, VocalizerLanguage language) {
        this.name = name;
        this.language = language;
        // Keys are lower-cased with Locale.US so that lookups ignore case whatever the device
        // locale; the last voice made with a given name wins.
        KNOWN.put(name.toLowerCase(java.util.Locale.US), this);
    }

    /** A voice of a VocalizerLanguage made so far, by name (case ignored), or null. */
    public static VocalizerVoice findByName(String name) {
        return name == null ? null : KNOWN.get(name.toLowerCase(java.util.Locale.US));
    }

    @Override
    public String toString() {
        return name;
    }
}
