package com.ixnotec.dragon.toolkit.oem.api;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.FileInputStream;

public class NMTAssetFileDescriptor {
    private final AssetFileDescriptor _afd;

    public NMTAssetFileDescriptor(AssetFileDescriptor afd) {
        _afd = afd;
    }

    public FileInputStream createInputStream() throws IOException {
        return _afd.createInputStream();
    }

    public long getDeclaredLength() {
        return _afd.getDeclaredLength();
    }

    public void close() throws IOException {
        _afd.close();
    }
}
