/*
 * Keeps one voiceprint's identity (a voice tag and an optional speaker id), its config set name,
 * its voiceprint file name and an ordered list of audio segment pairs, each a speech file and an
 * optional noise file. All segments must share one audio type, which the first accepted segment
 * fixes. File names are generated from the speaker id, a timestamp, the tag and the config set
 * name. Removing a segment takes it out of the list at once but posts the file deletion to an
 * async task handler. toJSON and createFromJSON round-trip the identity fields, the file names,
 * the audio type and the segment list.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NVSLVoiceprint implements JSONCompliant {

    public NVSLVoiceprint(String voiceTag) {
        // Public entry point: no speaker id and a segment cap of 30.
        this(null, voiceTag, 30);
    }

    NVSLVoiceprint(String speakerId, String voiceTag) {
        this(speakerId, voiceTag, 30);
    }
    
    NVSLVoiceprint(String speakerId, String voiceTag, int max) {

        // The voice tag must be non-null and non-empty; a null speaker id is allowed and drops the
        // speaker prefix from generated names.
        Checker.checkStringArgForNullOrEmpty("voicetag", voiceTag);

        this._audioSegFiles = new ArrayList<Pair<String, String>>();
        // Starts as an empty string, not null, so generateVpFileName still appends a suffix: tag
        // "home" with no name set gives "home_.svm".
        _configSetName = "";
        _vpFileName = "";
        // Segment file deletions are posted here, so the list can shrink before the files are gone
        // from storage.
        this._workerThreadHandler = new AsyncTaskHandler();
        this._maxAudioSeg = max;
        this._voiceTag = voiceTag;
        this._speakerId = speakerId;
        // UNKNOWN lets the first added segment set the type.
        this.audioType = AudioType.UNKNOWN;
    }

    void setConfigSetName(String confSetName) {
        this._configSetName = confSetName;
    }

    public String getConfigSetName() {
        return _configSetName;
    }

    public String getVoiceTag() {
        return this._voiceTag;
    }

    public String getSpeakerId() {
        return this._speakerId;
    }

    public int getNumOfAudioSegFiles() {
        // If the audio base file list is empty, that mean, there is no voice
        // segment file exist.
        if (this._audioSegFiles == null) {
            return 0;
        } else {
            // Counts every pair, including pairs whose noise file is null.
            return this._audioSegFiles.size();
        }
    }

    /**
     * Builds a fresh list of the speech files in insertion order, so later changes to the
     * voiceprint are not reflected in the returned list.
     */
    public List<String> getAudioSegFiles() {

        List<String> voiceSegFiles = new ArrayList<String>();
        for (Pair<String, String> seg : this._audioSegFiles) {
            voiceSegFiles.add(seg.first);
        }
        return new ReadOnlyList<String>(voiceSegFiles);
    }

    public AudioType getAudioType() {
        return audioType;
    }

    /**
     * The cap passed at construction, 30 from the shorter constructors.
     */
    public int getMaxAudioSegNum() {
        return _maxAudioSeg;
    }

    /**
     * Skips pairs with no noise file, so this list can be shorter than getAudioSegFiles and its
     * indexes need not line up with it.
     */
    List<String> getAudioNoiseFiles() {

        List<String> voiceSegFiles = new ArrayList<String>();
        for (Pair<String, String> seg : this._audioSegFiles) {
            if (seg.second != null)
                voiceSegFiles.add(seg.second);
        }
        return new ReadOnlyList<String>(voiceSegFiles);
    }
    
    /**
     * Each pass removes index 0, which shrinks the list, so the loop ends once it is empty; the
     * file deletions may still be pending when it returns.
     */
    void removeAllAudioSegs(FileManager fileManger) {
        while (this._audioSegFiles.size() > 0) {
            removeAudioFile(fileManger, 0);
        }
    }
    
    /**
     * Unlike removeAllAudioSegs, this deletes the files on the caller's thread before clearing the
     * list.
     */
    void clearAllAudioSegs(FileManager fileMmanager) {
        for (Pair<String, String> audioFile : _audioSegFiles) {
            if (fileMmanager.exists(audioFile.first)) {
                fileMmanager.delete(audioFile.first);
            }
            if (audioFile.second != null && fileMmanager.exists(audioFile.second)) {
                fileMmanager.delete(audioFile.second);
            }
        }
        _audioSegFiles.clear();
    }
    
    void removeVpFile(FileManager fileManger) {
        // The stored name is reset only when a file was actually deleted; if the file is absent,
        // the name is kept.
        if (this._vpFileName != null && fileManger.exists(this._vpFileName)) {
            fileManger.delete(this._vpFileName);
            this._vpFileName = "";
        }
    }
    
    Pair<String, String> generateVpAudioSegFileName() {

        // Get the timestamp as a part of the voice print base name
        Calendar c = Calendar.getInstance();
        // Names have one-second resolution, so two calls within the same second yield the same
        // pair.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String timestamp = df.format(c.getTime());

        // With speaker id "spk" and timestamp T the pair is "spkT.pcm" and "spkT_Noise.pcm"; with
        // no speaker id it is "T.pcm" and "T_Noise.pcm".
        String baseName = this._speakerId != null ? this._speakerId : "";
        
        // Generate the voice segment object
        Pair<String, String> seg = new Pair<String, String>(
                new String(baseName + timestamp + ".pcm"),
                new String(baseName + timestamp + "_Noise.pcm")
                );
        return seg;
    }

    String generateVpFileName() {
       
        StringBuilder sb = new StringBuilder();
        // Speaker "spk", tag "home" and config set "cs" give "spk_home_cs.svm"; with no speaker it
        // is "home_cs.svm"; a null config set leaves just the tag with no extension.
        if (this._speakerId != null) {
            sb.append(this._speakerId + "_");
        }
        sb.append(this._voiceTag);
        if (this._configSetName != null) {
            sb.append("_" + this._configSetName + ".svm");
        }
        
        return sb.toString();
    }

    void setVpFileName(String vpFileName) {
        this._vpFileName = vpFileName;
    }

    public String getVpFileName() {
        return _vpFileName;
    }
    
    void addAudioSegFile(Pair<String, String> audioSegFiles, AudioType audioType) {
        // A pair whose audio type differs from the one already fixed is dropped with a warning;
        // duplicate pairs are not rejected.
        if (this.checkAudioConsistent(audioType) == false) {
            Logger.warn(this, "Unable to add audio segment file to voiceprint: frequency inconsistent");
            return;
        }
        _audioSegFiles.add(audioSegFiles);
    }

    Pair<String, String> getAudioSegFile(int index) {
        // An out-of-range index yields null instead of an exception.
        if( _audioSegFiles == null || _audioSegFiles.size() == 0 || index < 0 || index >= _audioSegFiles.size() )
            return null;

        return _audioSegFiles.get(index);
    }

    boolean isAdaptation() {
        return this._isAdaptation;
    }

    void setAdaptation(boolean b) {
        this._isAdaptation = b;
    }

    /**
     * This check also sets state: on an UNKNOWN voiceprint it adopts the given type, so calling it
     * just to test a type fixes that type.
     */
    boolean checkAudioConsistent(AudioType audioType) {

        if (this.audioType == AudioType.UNKNOWN) {
            // If the audio has not be initialized, we initialize it with the given type.
            this.audioType = audioType;
            return true;
        } else {
            if (this.audioType.equals(audioType)) {
                return true;
            } else {
                Logger.warn(this, "Audio segment is inconsistent to voiceprint.");
                return false;
            }
        }
    }
    
    private boolean removeAudioFile(final FileManager fileManager, int index)
    {
        boolean rc = false;
        if( _audioSegFiles == null || _audioSegFiles.size() == 0 || index < 0 || index >= _audioSegFiles.size() )
            return rc;

        // The pair is captured before removal so the posted task can still delete its files after
        // the list entry is gone.
        final Pair<String, String> audioFilePair = _audioSegFiles.get(index);
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (fileManager.exists(audioFilePair.first)) {
                    fileManager.delete(audioFilePair.first);
                }
                
                if (audioFilePair.second!= null && fileManager.exists(audioFilePair.second)) {
                    fileManager.delete(audioFilePair.second);
                }
            }
        };
        _workerThreadHandler.post(r) ;
        // The entry leaves the list right away, while its files are deleted later on the handler.
        if( _audioSegFiles.remove(index) != null )
        {
            rc = true;
        }

        return rc;
    }

    // remove the first found matched audio file from array
    boolean removeAudioFile(final FileManager fileManager, final Pair<String, String> audioFilePair) {

        // Matching uses the list's equals-based lookup, and only the first equal entry is removed.
        if (_audioSegFiles == null || _audioSegFiles.size() == 0 || _audioSegFiles.contains(audioFilePair) == false)
            return false;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (fileManager.exists(audioFilePair.first)) {
                    fileManager.delete(audioFilePair.first);
                }
                
                if (audioFilePair.second!= null && fileManager.exists(audioFilePair.second)) {
                    fileManager.delete(audioFilePair.second);
                }
            }
        };
        
        _workerThreadHandler.post(r) ;
        // The deletion is posted even though the list removal happens on this thread, so callers
        // must not expect the files to be gone on return.
        return _audioSegFiles.remove(audioFilePair);
    }
    
    
    @Override
    public int hashCode()
    {
        // The hash covers the segment list and the file names, so it changes as segments are added
        // or removed; a voiceprint should not be mutated while it sits in a hash-based collection.
        int hash = 1;
        hash = hash * 31 + (_voiceTag == null ? 0 : _voiceTag.hashCode());
        hash = hash * 31 + (_speakerId == null ? 0 : _speakerId.hashCode());
        hash = hash * 31 + (_configSetName == null ? 0 : _configSetName.hashCode());
        hash = hash * 31 + (_audioSegFiles == null ? 0 : _audioSegFiles.hashCode());
        hash = hash * 31 + (_vpFileName == null ? 0 : _vpFileName.hashCode());
        hash = hash * 31 + (audioType == null ? 0 : audioType.hashCode());
        return hash;
    }

    /**
     * Compares the same six fields as hashCode; the adaptation flag and the segment cap are
     * ignored by both.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof NVSLVoiceprint)) {
            return false;
        }
        NVSLVoiceprint other = (NVSLVoiceprint) obj;
        
        if (_voiceTag == null) {
            if (other._voiceTag != null) {
                return false;
            }
        } else if (!_voiceTag.equals(other._voiceTag)) {
            return false;
        }
        
        if (_speakerId == null) {
            if (other._speakerId != null) {
                return false;
            }
        } else if (!_speakerId.equals(other._speakerId)) {
            return false;
        }
        
        if (_configSetName == null) {
            if (other._configSetName != null) {
                return false;
            }
        } else if (!_configSetName.equals(other._configSetName)) {
            return false;
        }
        
        if (_vpFileName == null) {
            if (other._vpFileName != null) {
                return false;
            }
        } else if (!_vpFileName.equals(other._vpFileName)) {
            return false;
        }
        
        if (audioType == null) {
            if (other.audioType != null) {
                return false;
            }
        } else if (!audioType.equals(other.audioType)) {
            return false;
        }
        
        if (_audioSegFiles == null) {
            if (other._audioSegFiles != null) {
                return false;
            }
        } else if (!_audioSegFiles.equals(other._audioSegFiles)) {
            return false;
        }
        
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(KEY_VOICE_TAG, _voiceTag);
        obj.tryPut(KEY_SPEAKER_ID, _speakerId);
        obj.tryPut(KEY_CONFSET_NAME, _configSetName);
        obj.tryPut(KEY_VPFILENAME, _vpFileName);
        obj.tryPut(KEY_AUDIOTYPE, audioType);
        
        // Each pair is written as an object with "first" and "second" keys. The adaptation flag
        // and the segment cap are not stored, so a round trip resets them to false and 30.
        JSONArray arr = new JSONArray();
        for (Pair<String, String> p : _audioSegFiles) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject po = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            po.tryPut("first", p.first);
            po.tryPut("second", p.second);
            arr.put(po);
        }
        obj.tryPut(KEY_AUDIOSEGFILES, arr);
        return obj;
    }

    public static NVSLVoiceprint createFromJSON(JSONObject obj) throws JSONException {
        // The voice tag, config set name, file name, audio type and segment array are required,
        // and a missing one raises JSONException; the speaker id is optional.
        String voiceTag = obj.getString(KEY_VOICE_TAG);
        String speakerId = obj.optString(KEY_SPEAKER_ID, null);
        NVSLVoiceprint vp = new NVSLVoiceprint(speakerId, voiceTag);
        vp.setConfigSetName(obj.getString(KEY_CONFSET_NAME));
        vp.setVpFileName(obj.getString(KEY_VPFILENAME));
        // The audio type is assigned before the segments are re-added, so addAudioSegFile's
        // consistency check accepts each one under the stored type.
        vp.audioType = AudioType.fromJSON(obj.getJSONObject(KEY_AUDIOTYPE));
        
        JSONArray arr = obj.getJSONArray(KEY_AUDIOSEGFILES);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject po = arr.getJSONObject(i);
            String first = po.optString("first", null);
            String second = po.optString("second", null);
            vp.addAudioSegFile(new Pair<String, String>(first, second), vp.audioType);
        }
        
        return vp;
    }

    private final String _voiceTag;
    private final String _speakerId;
    private final AsyncTaskHandler _workerThreadHandler;
    private final int _maxAudioSeg;
    private String _vpFileName;
    private boolean _isAdaptation;
    private String _configSetName;
    AudioType audioType;
    private final List<Pair<String, String>> _audioSegFiles;
    
    private static final String KEY_VOICE_TAG = "voicetag";
    private static final String KEY_SPEAKER_ID = "speakerid";
    private static final String KEY_CONFSET_NAME = "confsetname";
    private static final String KEY_VPFILENAME = "vpfilename";
    private static final String KEY_AUDIOSEGFILES = "audiosegfiles";
    private static final String KEY_AUDIOTYPE = "audiotype";
}
