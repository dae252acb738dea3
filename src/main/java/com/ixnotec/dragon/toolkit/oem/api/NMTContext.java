/*
 * Wraps an Android Context and turns asset and resource lookups into null or empty results rather
 * than IOExceptions.
 */
package com.ixnotec.dragon.toolkit.oem.api;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/** The toolkit's view of an Android Context. */
public class NMTContext {
    private final Context _context;

    public NMTContext(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    public NMTContext getAppContext() {
        Context app = _context.getApplicationContext();
        // Returns this when there is no separate application context, so no extra wrapper is made
        // and the result is never null.
        return (app == null || app == _context) ? this : new NMTContext(app);
    }

    public File getFilesDir() {
        return _context.getFilesDir();
    }

    public File getExternalStorageDirectory() {
        // Comes from Environment and does not depend on the wrapped Context.
        return Environment.getExternalStorageDirectory();
    }

    public String[] listAssets(String path) {
        try {
            String[] list = _context.getAssets().list(path);
            // Both a null listing and an IOException become an empty array, so callers can loop
            // without checks.
            return list == null ? new String[0] : list;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** The asset, or null when it cannot be opened. */
    public NMTAssetFileDescriptor openFd(String fileName) {
        try {
            // AssetManager.openFd throws for compressed assets as well as missing ones, and both
            // cases come back as null.
            return new NMTAssetFileDescriptor(_context.getAssets().openFd(fileName));
        } catch (IOException e) {
            return null;
        }
    }

    /** The raw resource, or null when it is stored compressed. */
    public NMTAssetFileDescriptor openRawResourceFd(int resId) {
        android.content.res.AssetFileDescriptor afd = _context.getResources().openRawResourceFd(resId);
        return afd == null ? null : new NMTAssetFileDescriptor(afd);
    }
}
