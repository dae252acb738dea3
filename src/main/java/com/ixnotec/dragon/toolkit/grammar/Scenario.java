/*
 * Immutable holder pairing one cloud RecogSpec with the local Elvis constraint ids and
 * VoconContext list for the same recognition. The lists are kept as passed, not copied, so later
 * changes by the caller show through the getters. Null values are accepted.
 */
package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import java.util.List;

/** What a hybrid recognition listens for: the cloud request and the local constraints or contexts. */
public class Scenario {
    private final RecogSpec _cloudRecogSpec;
    private final List<String> _elvisConstraints;
    private final List<VoconContext> _voconContexts;

    public Scenario(RecogSpec cloudRecogSpec, List<String> elvisConstraints, List<VoconContext> voconContexts) {
        _cloudRecogSpec = cloudRecogSpec;
        _elvisConstraints = elvisConstraints;
        _voconContexts = voconContexts;
    }

    public RecogSpec getCloudRecogSpec() {
        return _cloudRecogSpec;
    }

    public List<String> getElvisConstraints() {
        return _elvisConstraints;
    }

    public List<VoconContext> getVoconContexts() {
        return _voconContexts;
    }
}
