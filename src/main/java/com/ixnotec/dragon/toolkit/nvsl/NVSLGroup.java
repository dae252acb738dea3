/*
 * Groups voiceprints by speaker id and converts the group to and from JSON. Speakers live in an
 * insertion-ordered map, so listing and serializing follow the order in which each speaker's first
 * voiceprint arrived. toJSON writes all voiceprints as one flat array, and createFromJSON rebuilds
 * the speakers by feeding each voiceprint back through addVoiceprint, so a round trip regroups
 * them the same way.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A named set of speakers to identify among, kept as <groupId>/<groupId>.json. */
public class NVSLGroup implements JSONCompliant {
    private static final String KEY_GROUP_ID = "groupid";
    private static final String KEY_VOICEPRINTS = "voiceprints";

    private final String _groupId;
    private final Map<String, NVSLSpeaker> _speakers = new LinkedHashMap<String, NVSLSpeaker>();

    NVSLGroup(String groupId) {
        _groupId = groupId;
    }

    public String getGroupId() {
        return _groupId;
    }

    public List<NVSLSpeaker> getSpeakers() {
        // Returns a new list each time, but the NVSLSpeaker objects in it are the group's own, so
        // changes to their voiceprint lists show up in the group.
        return new ArrayList<NVSLSpeaker>(_speakers.values());
    }

    /** Puts vp under its speaker (speakers are told apart by speaker id). */
    public void addVoiceprint(NVSLVoiceprint vp) {
        // A null speaker id is stored under the empty id, so every such voiceprint ends up under
        // one speaker whose id is empty.
        String id = vp.getSpeakerId() == null ? "" : vp.getSpeakerId();
        NVSLSpeaker s = _speakers.get(id);
        if (s == null) {
            s = new NVSLSpeaker(id);
            _speakers.put(id, s);
        }
        s.getVoiceprints().add(vp);
    }

    /** Drops every speaker, with the voiceprint and audio files of each. */
    void removeAllSpeakers(FileManager fileManager) {
        for (NVSLSpeaker s : _speakers.values()) {
            for (NVSLVoiceprint vp : s.getVoiceprints()) {
                vp.removeAllAudioSegs(fileManager);
                vp.removeVpFile(fileManager);
            }
        }
        // Cleared only after every voiceprint has had removeAllAudioSegs and removeVpFile called,
        // because the loop walks the speakers being cleared.
        _speakers.clear();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        JSONArray vps = new JSONArray();
        for (NVSLSpeaker s : _speakers.values()) {
            for (NVSLVoiceprint vp : s.getVoiceprints()) vps.put(vp.toJSON());
        }
        o.tryPut(KEY_GROUP_ID, _groupId);
        o.tryPut(KEY_VOICEPRINTS, vps);
        return o;
    }

    static NVSLGroup createFromJSON(JSONObject o) throws JSONException {
        // getString and getJSONArray throw JSONException when the key is missing, so a malformed
        // object fails as a whole rather than yielding a partial group.
        NVSLGroup g = new NVSLGroup(o.getString(KEY_GROUP_ID));
        JSONArray vps = o.getJSONArray(KEY_VOICEPRINTS);
        for (int i = 0; i < vps.length(); i++) {
            g.addVoiceprint(NVSLVoiceprint.createFromJSON(vps.getJSONObject(i)));
        }
        return g;
    }
}
