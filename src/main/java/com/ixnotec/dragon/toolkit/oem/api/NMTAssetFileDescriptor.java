/*
 * Wraps an AssetFileDescriptor and turns its IOExceptions into a null stream or a silent close, so
 * callers check for null instead of catching.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/** An asset or raw resource opened for reading. */
public class NMTAssetFileDescriptor {
    private final AssetFileDescriptor _afd;

    public NMTAssetFileDescriptor(AssetFileDescriptor afd) {
        _afd = afd;
    }

    /** A stream over the asset's bytes, or null when it cannot be opened. */
    public FileInputStream createInputStream() {
        try {
            return _afd.createInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The length the asset declares; Android gives UNKNOWN_LENGTH (-1) when the descriptor
     * declares none.
     */
    public long getDeclaredLength() {
        return _afd.getDeclaredLength();
    }

    public void close() {
        try {
            _afd.close();
        } catch (IOException e) {
            // already closed or never usable: nothing to release
        }
    }
}
