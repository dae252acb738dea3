/*
 * Immutable enrollment options made through the nested Builder. The builder gathers noise file
 * names in call order, duplicates included, and a degradation level that defaults to 0.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** How to enroll: noise files to mix into the recordings, and how strongly. */
public class EnrollParam {
    public static class Builder {
        private final List<String> _noisyFiles = new ArrayList<String>();
        private int _degradationLevel;

        public Builder addNoisyFile(String file) {
            _noisyFiles.add(file);
            return this;
        }

        public Builder setDegradationLevel(int level) {
            _degradationLevel = level;
            return this;
        }

        public EnrollParam build() {
            // Copies the list so files added to the builder later do not change an EnrollParam
            // already built; one builder can produce several.
            return new EnrollParam(new ArrayList<String>(_noisyFiles), _degradationLevel);
        }
    }

    private final List<String> _noisyFiles;
    private final int _degradationLevel;

    private EnrollParam(List<String> noisyFiles, int degradationLevel) {
        _noisyFiles = noisyFiles;
        _degradationLevel = degradationLevel;
    }

    public List<String> getNoisyFiles() {
        // Read-only view; trying to add or remove through it throws UnsupportedOperationException.
        return Collections.unmodifiableList(_noisyFiles);
    }

    public int getDegradationLevel() {
        return _degradationLevel;
    }
}
