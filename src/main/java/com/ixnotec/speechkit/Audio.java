package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;

import java.io.File;
import java.io.FileNotFoundException;

/** Audio in a file (16 kHz 16-bit little-endian PCM unless told), for earcons or as recorded speech. */
public class Audio {
    private final String _fileName;
    private final AudioType _audioType;

    public Audio(String fileName) {
        this(fileName, AudioType.PCM_16k);
    }

    public Audio(String fileName, AudioType audioType) {
        _fileName = fileName;
        _audioType = audioType;
    }

    BurstFileRecorderSource getBurstFileRecorderSource() throws FileNotFoundException {
        if (!new File(_fileName).isFile()) throw new FileNotFoundException(_fileName);
        return new BurstFileRecorderSource(_audioType, _fileName);
    }
}
