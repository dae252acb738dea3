/*
 * Adapts the FileManager base for this build. The constructors only forward paths to it. Every
 * expansion-file status or mount query reports FILE_NOT_FOUND and unmounts do nothing, so a caller
 * gets the same answer whatever id, options or key it passes.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

/** FileManager over assets and the app's files directory; no expansion (OBB) files are shipped, so none is ever found. */
public class FileManagerOem extends FileManager {
    public FileManagerOem(NMTContext context, String internalFilePath) {
        // Short form with no asset extension, asset path or external path, only the internal file
        // directory.
        this(context, null, null, internalFilePath, null);
    }

    public FileManagerOem(NMTContext context, String assetExt, String assetPath, String internalFilePath,
            String externalFilePath) {
        super(context, assetExt, assetPath, internalFilePath, externalFilePath);
    }

    @Override
    public ExpansionStatus getExpansionFileStatus(String id) {
        return ExpansionStatus.FILE_NOT_FOUND;
    }

    @Override
    public ExpansionStatus mountExpansionFile(String id) {
        return ExpansionStatus.FILE_NOT_FOUND;
    }

    @Override
    public ExpansionStatus mountExpansionFile(String id, String options) {
        return ExpansionStatus.FILE_NOT_FOUND;
    }

    @Override
    public ExpansionStatus mountExpansionFile(String fileName, String options, String key) {
        return ExpansionStatus.FILE_NOT_FOUND;
    }

    /**
     * Nothing is ever mounted, so there is nothing to undo.
     */
    @Override
    public void unmountExpansionFile(String id) {
    }

    @Override
    public void unmountExpansionFile(String id, String options) {
    }
}
