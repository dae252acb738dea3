/*
 * Builds a language together with its voices, each voice linking back to the language.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

/** A TTS language and its voices. */
public class VocalizerLanguage {
    public final String name;
    public final VocalizerVoice[] voices;

    /** Makes the language and a voice of it for each name; findByName knows them from then on. */
    public VocalizerLanguage(String name, String... voiceNames) {
        this.name = name;
        voices = new VocalizerVoice[voiceNames.length];
        for (int i = 0; i < voiceNames.length; i++) {
            // Passing this before the constructor ends lets each voice link back; a voice name
            // reused later replaces the earlier entry in the lookup.
            voices[i] = new VocalizerVoice(voiceNames[i], this);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
