package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Retrieves application files and manages the default location for storing new
 * files. Provides methods to generate a file system path that can be used to
 * read or write data.
 *
 * From the OEM application files can be provided in two ways:
 * <ul>
 * <li>Using one or more assets, found under the configured asset path.
 * <li>Files in a particular directory on the device. The internal path is
 * relative to the application files directory; the external path is used as
 * is, or defaults to the external storage directory.
 * </ul>
 */
public abstract class FileManager {

    /**
     * Only getRealFile uses these. MODE_WRITE creates a missing file, while any other value just
     * reports it as missing.
     */
    public static final int MODE_READ = 0;
    public static final int MODE_WRITE = 1;

    public enum ExpansionStatus {
        /**
         * The expansion file was found and unpacked successfully.
         */
        OK,
        
        /**
         * The expansion file was not found on the user's device.
         */
        FILE_NOT_FOUND,

        /**
         * The expected directory for the expansion file was not found.
         */
        DIR_NOT_FOUND,

        /**
         * The expansion file was found on the user's device but is
         * corrupted.
         */
        FILE_CORRUPTED,

        /**
         * An error occurred accessing the sdcard.
         */
        SDCARD_ERROR,

        /**
         * An error occurred unpacking the expansion file.
         */
        UNPACKING_ERROR,

        /**
         * An unknown error occurred.
         */
        UNKNOWN_ERROR
    }

    /**
     * Constructor.
     * @param context NMT context
     * @param assetExt extension of assets to manage.  Specify null if not using assets.
     * @param assetPath path to assets to manage.  This is always treated relative to the root of the app assets directory. Specify null if not using assets.
     * @param internalFilePath path to internal files to manage.  This is always treated relative to the application files directory. Specify null if not using internal files.
     * @param externalFilePath path to external files to manage.  Specify null if not using external files.
     */
    protected FileManager(final NMTContext context, final String assetExt, final String assetPath, 
            final String internalFilePath, final String externalFilePath) {
        Checker.checkArgForNull("context", context);
        Checker.checkArgsForNull("assetExt, assetPath, internalFilePath and externalFilePath", assetExt, assetPath, internalFilePath, externalFilePath);
        
        // Get the full application context.
        this._context = context.getAppContext();

        // Store the asset extension
        if (assetExt == null) {
            // A null extension becomes "", so every asset passes endsWith and getAssetFile appends
            // nothing to file names.
            this._assetExt = "";
        } else {
            this._assetExt = assetExt;
        }
        this._assetPath = assetPath;
        this._assets = new TreeSet<String>();

        // Build full cache path
        if (internalFilePath == null) {
            this._internalFilePath = null;
        } else if (internalFilePath.length() == 0) {
            // An empty path means the files directory itself. A non-empty path is appended to it,
            // for example "voices" gives <filesDir>/voices.
            this._internalFilePath = _context.getFilesDir().toString();
        } else {
            this._internalFilePath = _context.getFilesDir() + File.separator + internalFilePath;
        }
        
        if (externalFilePath == null) {
            this._externalFilePath = null;
        } else if (externalFilePath.length() == 0) {
            // An empty path means the external storage directory. A non-empty path is used as
            // given, not relative to anything.
            this._externalFilePath = _context.getExternalStorageDirectory().toString();
        } else {
            this._externalFilePath = externalFilePath;
        }
        
        // Collect the asset files with the configured extension.
        if (assetPath != null) {
            // The asset list is read once, here. exists, getAssetFile and findFiles consult only
            // this snapshot. Names are stored with their extension.
            String[] assets = _context.listAssets(assetPath);
            for (String asset : assets) {
                if (asset.endsWith(_assetExt)) {
                    this._assets.add(asset);
                }
            }
        }
    }

    /**
     * Computes the hash code of this FileManager. Required for correct operation in hash collections.
     * @return The hash code
     */
    @Override
    public int hashCode() {
        // The asset set is part of the hash. Two managers with the same paths but different asset
        // listings therefore hash and compare differently, which keeps hashCode consistent with
        // equals.
        int result = 1;
        result = 31 * result + ((_assetExt == null) ? 0 : _assetExt.hashCode());
        result = 31 * result + ((_assetPath == null) ? 0 : _assetPath.hashCode());
        result = 31 * result + ((_assets == null) ? 0 : _assets.hashCode());
        result = 31 * result + ((_externalFilePath == null) ? 0 : _externalFilePath.hashCode());
        result = 31 * result + ((_internalFilePath == null) ? 0 : _internalFilePath.hashCode());
        return result;
    }

    /**
     * Determines whether this object is equal to another object.
     * @param obj The other object
     * @return true if the two objects are equal; false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        FileManager other = (FileManager) obj;
        if (_assetExt == null) {
            if (other._assetExt != null) {
                return false;
            }
        } else if (!_assetExt.equals(other._assetExt)) {
            return false;
        }
        if (_assetPath == null) {
            if (other._assetPath != null) {
                return false;
            }
        } else if (!_assetPath.equals(other._assetPath)) {
            return false;
        }
        if (_assets == null) {
            if (other._assets != null) {
                return false;
            }
        } else if (!_assets.equals(other._assets)) {
            return false;
        }
        if (_externalFilePath == null) {
            if (other._externalFilePath != null) {
                return false;
            }
        } else if (!_externalFilePath.equals(other._externalFilePath)) {
            return false;
        }
        if (_internalFilePath == null) {
            if (other._internalFilePath != null) {
                return false;
            }
        } else if (!_internalFilePath.equals(other._internalFilePath)) {
            return false;
        }
        return true;
    }

    /**
     * Opens the specified file for writing.
     * <p>
     * This method fails if no internal file path is configured.
     * @param fileName The name of the file, relative to the root of the internal file system
     * @return An output stream that can be used to write to the file, or null if the file could not be opened
     */
    public FileOutputStream openFileForWriting(final String fileName) {
        FileOutputStream ostream = null;

        // Writing only ever targets the internal path. FileOutputStream truncates an existing
        // file, and the caller owns and must close the returned stream.
        Checker.checkState(this, this._internalFilePath != null,
                "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);
        File file = new File(_internalFilePath, fileName);

        // Missing parent directories are created first. If that fails, null is returned without an
        // exception being logged.
        if (ensureDirectory(file.getParentFile())) {
            try {
                ostream = new FileOutputStream(file);
            } catch (Exception e) {
                Logger.error(this, "Unable to open output stream for file "
                        + fileName);
            }
        }
        return ostream;
    }

    /**
     * Opens the specified file for writing.
     * <p>
     * This method fails if no internal file path is configured.<br>
     * This method should only be used to write fewer amounts of data to files.
     * @param fileName The name of the file, relative to the root of the internal file system
     * @return A writer that can be used to write to the file, or null if the file could not be opened
     */
    public FileWriter openFileForWritingChar(final String fileName) {
        FileWriter writer = null;

        Checker.checkState(this, this._internalFilePath != null,
                "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);
        File file = new File(_internalFilePath, fileName);

        if (ensureDirectory(file.getParentFile())) {
            try {
                // FileWriter uses the platform default charset and truncates an existing file.
                writer = new FileWriter(file);
            } catch (Exception e) {
                Logger.error(this, "Unable to open output stream for file "
                        + fileName);
            }
        }
        return writer;
    }

    /**
     * Creates the specified file and gets its absolute path for writing.
     * <p>
     * This method fails if no internal file path is configured.<br>
     * This method should only be used to write data to the given file.
     * @param fileName The name of the file, relative to the root of the internal file system
     * @return The absolute path of the file, or {@code null} if the file could not be created.
     */
    public String getAbsFilePathForWriting(final String fileName) {
        String absFilePath = null;

        Checker.checkState(this, this._internalFilePath != null,
                "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);
        File file = new File(_internalFilePath, fileName);

        if (ensureDirectory(file.getParentFile())) {
            try {
                // createNewFile returns false for an existing file. Such a file yields null, so
                // only a newly created file produces a path.
                if (file.createNewFile()) {
                    absFilePath = file.getAbsolutePath();
                } else {
                    absFilePath = null;
                }
            } catch (Exception e) {
                Logger.error(this, "Unable to create file: " + fileName + " for writing");
            }
        }
        return absFilePath;
    }

    /**
     * Opens a file for reading, searching first in the external file system,
     * then in the internal file system, then in the app assets.
     * @param fileName
     * @return An input stream that can be used to read from the file, or null if the file could not be opened
     */
    public FileInputStream openFileForReading(final String fileName) {
        // The lookup order is external, then internal, then assets. A file in the external path
        // hides internal and asset files with the same name.
        Checker.checkArgForNull("fileName", fileName);

        File file = null;
        NMTAssetFileDescriptor afd = null;
        FileInputStream input;

        if (_externalFilePath != null) {
            file = new File(_externalFilePath, fileName);
            if (!file.exists()) {
                file = null;
            }
        }

        if (_internalFilePath != null && file == null) {
            file = new File(_internalFilePath, fileName);
            if (!file.exists()) {
                file = null;
            }
        }

        if (file == null) {
            // Asset lookup appends the configured extension, so "en" with extension ".bin" looks
            // up the asset "en.bin".
            afd = getAssetFile(fileName, _assetExt);
        }

        if (file == null && afd == null) {
            return null;
        } else {
            try {
                if (file != null) {
                    input = new FileInputStream(file);
                } else {
                    input = afd.createInputStream();
                }
            } catch (Exception ex) {
                Logger.error(this, "Unable to open input stream for file "
                        + fileName);
                return null;
            }
            return input;
        }
    }

    /**
     * Gets the Absolute path of the file.
     * <p>
     * This method tries to get the absolute file path by finding the file, searching first in the external
     * file system, then in the internal file system.
     * @param fileName The name of the file
     * @return A absolutePath cast to string. But returns null if the file could not be found
     */
    public String getAbsFilePathForReading(final String fileName) {
        // Assets are not searched here, because they have no file-system path.
        Checker.checkArgForNull("fileName", fileName);
        File file = null;
        String absFilePath;

        if (_externalFilePath != null) {
            file = new File(_externalFilePath, fileName);
            if (!file.exists()) {
                file = null;
            }
        }

        if (_internalFilePath != null && file == null) {
            file = new File(_internalFilePath, fileName);
            if (!file.exists()) {
                file = null;
            }
        }
        if (file != null) {
            absFilePath = file.getAbsolutePath();
        } else {
            absFilePath = null;
        }
        return absFilePath;
    }

    /**
     * Searches in the assets and the internal and external file system for files matching the
     * specified substring. Asset names are matched and returned without the configured extension.
     * @param substring The substring to match file names against
     * @return An array of file names that contain the specified substring,
     *         or null if there are no file names that match.
     */
    public String[] findFiles(final String substring) {
        return findFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                // This is a plain substring test, applied to the asset name without its extension
                // and to file names as listed.
                return fileName.contains(substring);
            }

            @Override
            public String toString() {
                // The filter's text is what appears in the "No file matches" log message.
                return substring;
            }
        });
    }

    /**
     * Search in the assets and the internal and external file systems for files
     * whose names match the given regular expression, and return a list
     * containing the matching names.
     * @param regex
     *            The regular expression to test each file name against
     * @return An array of file names that match the given expression,
     *         or null if there are no file names that match.
     */
    public String[] findFiles(final Pattern regex) {
        return findFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                // matches() requires the whole name to match, not just a part of it.
                return regex.matcher(fileName).matches();
            }

            @Override
            public String toString() {
                return regex.pattern();
            }
        });
    }

    /**
     * Search in the assets and the internal and external file systems for files whose names
     * satisfy the predicate, and return a list containing the
     * matching names.
     * @param filter
     *            The filter that takes in filenames and returns true if
     *            the file should be included in the list
     * @return An array of file names that match the given expression,
     *         or null if there are no file names that match.
     */
    protected String[] findFiles(final FilenameFilter filter) { 
        // Names come from assets (sorted, extension removed), then internal files, then external
        // files, and duplicates across locations are kept. No match, or any exception, returns
        // null rather than an empty array.
        try {
            String[] files = null;
            ArrayList<String> filesList = new ArrayList<String>();
            // List the assets first
            if (_assetPath != null) {
                for (String asset : _assets) {
                    // If the asset name ends with the extension, it is stripped. For example,
                    // ".bin" turns "en.bin" into "en". With an empty extension the name is
                    // unchanged.
                    String trimmedAsset = asset.substring(0,
                            asset.endsWith(_assetExt) ? asset.length() - _assetExt.length() : asset.length());
                    // For assets the filter is called with a null directory, so any filter passed
                    // here must not rely on dir.
                    if (filter.accept(null, trimmedAsset)) {
                        filesList.add(trimmedAsset);
                    }
                }
            }

            // Add in internal files, if applicable
            if (_internalFilePath != null) {
                // File.list returns null when the path is not a readable directory, and that case
                // simply adds nothing.
                files = new File(_internalFilePath).list(filter);
                if (files != null) {
                    for (String next : files) {
                        filesList.add(next);
                    }
                }
            }

            // Add in external files, if applicable
            if (_externalFilePath != null) {
                files = new File(_externalFilePath).list(filter);
                if (files != null) {
                    for (String next : files) {
                        filesList.add(next);
                    }
                }
            }

            if (filesList.size() > 0) {
                files = new String[filesList.size()];
                filesList.toArray(files);
                return files;
            } else {
                Logger.debug(this, "No file matches \"" + filter.toString() +"\" pattern.");
                return null;
            }
        } catch (Exception e) {
            Logger.error(this, "Error while searching for files with a pattern.", e);
            return null;
        }
    }

    /**
     * Get status of the specified multi-file application resource.
     * @param id String description of multi-file resource
     * @return An enum indicator of success, or specific failure cause
     */
    public abstract ExpansionStatus getExpansionFileStatus(String id);

    /**
     *  Checks, unpacks, and mounts a multi-file application resource.
     *  This API will find the resource file according to the resource id.
     *  The mount location is determined by the resource id.
     *  @param id String description of multi-file resource
     * @return An enum indicator of success, or specific failure cause
     */
    public abstract ExpansionStatus mountExpansionFile(String id);
    
    /**
     *  Checks, unpacks, and mounts a multi-file application resource.
     *  This API will find the resource file according to the resource id.
     *  The mount location is determined by the options parameter.
     * @param id
     *            String description of multi-file resource
     * @param options
     *            The string with '|' separated options
     * @return An enum indicator of success, or specific failure cause
     */
    public abstract ExpansionStatus mountExpansionFile(String id,
            String options);
    
    /**
     *  Checks, unpacks, and mounts a multi-file application resource.
     *  This API will find the resource file according to the resource id.
     *  The mount location is determined by the options parameter.
     *  The mount key is determined by the key parameter.
     * @param fileName
     *            the name of JET file description
     * @param options
     *            the string with '|' separated options
     * @param key
     *            SEC file encryption key
     * @return An enum indicator of success, or specific failure cause
     * @deprecated use {@link #mountExpansionFile(String, String)}
     */
    @Deprecated
    public abstract ExpansionStatus mountExpansionFile(String fileName, String options, String key);

    /**
     * Unmounts a multi-file application resource previously
     * mounted with {@link #mountExpansionFile(String)} or {@link #mountExpansionFile(String, String)}.
     * @param id String description of multi-file resource
     */
    public abstract void unmountExpansionFile(String id);

    /**
     * Unmounts a multi-file application resource previously
     * mounted with {@link #mountExpansionFile(String, String, String)}.
     * @param id
     *            String description of multi-file resource
     * @param options
     *            the string with '|' separated options
     * @deprecated use {@link #unmountExpansionFile(String)}
     */
    @Deprecated
    public abstract void unmountExpansionFile(String id, 
            String options);

    /**
     * Checks whether a file exists in the assets, the internal file system or the external file system.
     * @param fileName The file name
     * @return true if the file was found; false otherwise
     */
    public boolean exists(String fileName) {
        // Only a true or false answer is needed here, so the search order differs from the reading
        // order. Asset names again get the extension appended.
        if (_assetPath != null && _assets.contains(fileName + _assetExt)) {
            return true;
        } else if (_internalFilePath != null && new File(_internalFilePath, fileName).exists()) {
            return true;
        } else if (_externalFilePath != null) {
            File fileTocheck = new File(_externalFilePath, fileName);
            return fileTocheck.exists();
        } else {
            return false;
        }

    }

    /**
     * Renames a file in the internal file system, see
     * {@link File#renameTo(File)}.
     * @param oldName The current name of the file, relative to the root of the internal file system
     * @param newName The new name of the file, relative to the root of the internal file system
     * @return true if the file was renamed; false otherwise
     */
    public boolean rename(final String oldName, final String newName) {
        // Both names are resolved inside the internal path. The result is whatever File.renameTo
        // reports.
        boolean success;

        if (_internalFilePath != null) {
            success = new File(_internalFilePath, oldName)
                    .renameTo(new File(_internalFilePath, newName));
        } else {
            Logger.warn(this, "Unable to rename file " + oldName + " to "
                    + newName);
            success = false;
        }

        return success;
    }

    /**
     * Delete the specified file from the internal file system.
     * @param name The file name, relative to internal filesystem
     * @return true if the file was deleted; false otherwise
     */
    public boolean delete(final String name) {
        boolean success;

        // Only the internal path is touched. A file of the same name in the external path or the
        // assets is left alone.
        if (_internalFilePath != null) {
            success = new File(_internalFilePath, name).delete();
        } else {
            Logger.warn(this, "Unable to delete file " + name);
            success = false;
        }

        return success;
    }

    /**
     * Create directory,  if it doesn't already exist.
     * @param name The directory name, relative to internal filesystem
     * @return true if created successfully; false otherwise
     */
    public boolean createDir(final String name) {
        boolean success;

        if (_internalFilePath != null) {
            // All missing ancestors are created, and an existing directory also counts as success.
            success = ensureDirectory(new File(_internalFilePath, name));
        } else {
            Logger.warn(this, "Unable to create directory " + name);
            success = false;
        }

        return success;
    }

    /**
     * Delete directory.
     * This also deletes the contents of the directory.
     * @param name The directory name, relative to internal filesystem 
     * @return true if deleted successfully; false otherwise
     */
    public boolean deleteDir(final String name) {
        boolean success;

        if (_internalFilePath != null) {
            success = deleteDir(new File(_internalFilePath, name));
        } else {
            Logger.warn(this, "Unable to delete directory " + name);
            success = false;
        }

        return success;
    }

    /**
     * This deletes children depth-first and then the directory itself, stopping at the first
     * failure. A partly emptied tree is left behind in that case. A path that does not exist
     * returns false.
     */
    private boolean deleteDir(File dir) {
        if (!dir.exists()) {
            return false;
        }
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    if (!deleteDir(child))
                        return false;
                } else {
                    if (!child.delete())
                        return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Gets the size of a file, searching the external file system, then the
     * internal file system, then the assets.
     * @param fileName The file name
     * @return The size of the file, in bytes, or -1 if the file is not found in the FileManager
     */
    public int getSize(final String fileName) {
        // The lookup order is external, internal, then assets. For an asset, the size is the
        // length declared by its descriptor.
        File f;
        long size;

        if (_externalFilePath != null
                && (f = new File(_externalFilePath, fileName)).exists()) {
            size = f.length();
        } else if (_internalFilePath != null
                && (f = new File(_internalFilePath, fileName)).exists()) {
            size = f.length();        
        } else {
            NMTAssetFileDescriptor afd = getAssetFile(fileName, _assetExt);
            if (afd == null) {
                return -1;
            }
            size = afd.getDeclaredLength();
        }

        return (int) size;
    }

    /**
     * Finds the NMT asset file with the specified name under the asset path.
     * @param fileName The name of the file to find
     * @param extension The extension appended to the file name
     * @return An NMTAssetFileDescriptor instance for managing the file,
     *         or null if the file could not be found
     */
    protected NMTAssetFileDescriptor getAssetFile(final String fileName, final String extension) {
        NMTAssetFileDescriptor afd = null;

        if (_assetPath != null) {
            String assetName = fileName + extension;
            if (_assets.contains(assetName)) {
                String full;
                // An empty asset path means the asset sits at the assets root, so no separator is
                // prefixed.
                if (_assetPath.length() == 0) {
                    full = assetName;
                } else {
                    full = _assetPath + File.separator + assetName;
                }
                // The asset was listed at construction, so an open that fails here is logged as an
                // unexpected error.
                afd = _context.openFd(full);
                if (afd != null) {
                    Logger.debug(this, "Found asset file " + assetName);
                } else {
                    Logger.error(this, "Unexpected error opening asset file " + assetName);
                }
            } else {
                Logger.debug(this, "Asset file " + fileName + " not found");
            }
        }

        return afd;
    }

    /**
     * Finds the file with the specified name in the given path, creating it
     * when opened in write mode.
     * @param path The storage path to be searched
     * @param fileName The name of the file
     * @param mode The read/write mode for accessing this file
     * @return A File object for the file, or null if the file could not be found
     */
    protected File getRealFile(final String path, final String fileName, final int mode) {
        // A null path returns null. In write mode, the missing parent directories and an empty
        // file are created. In any other mode, a missing file returns null.
        File file = null;
        if (path != null) {
            file = new File(path, fileName);
            if (!file.exists()) {
                if (mode == MODE_WRITE) {
                    try {
                        if (!ensureDirectory(new File(path))) {
                            Logger.warn(this, "Target folder: " + path + " is not a directory.  Cannot create " + fileName);
                            return null;
                        }
                        // The boolean result is ignored. An existing file, or one created
                        // concurrently, is still returned.
                        file.createNewFile();
                    } catch (IOException e) {
                        Logger.error(this, "File " + path + File.separator + fileName + " could not be created: " + e);
                        file = null;
                    }
                } else {
                    Logger.debug(this, "File " + fileName + " not found");
                    file = null;
                }
            }
            if (file != null) {
                Logger.debug(this, "Found file " + path + File.separator + fileName);
            }
        }
        return file;
    }

    /**
     * Ensures that a directory exists.
     * @param dir The directory to ensure
     * @return true if dir points to a directory that is present or successfully
     *         created; otherwise, false
     */
    protected boolean ensureDirectory(File dir) {
        // Missing ancestors are created one level at a time, top-down. For example, with only "a"
        // present, "a/b/c" creates "a/b" and then "a/b/c". A path with no parent, or one blocked
        // by an existing non-directory file, returns false.
        if (dir == null) {
            return false;
        } else if (dir.isDirectory()) {
            return true;
        } else {
            File parent = dir.getParentFile();
            if (parent == null) {
                return false;
            } else if (!parent.isDirectory() && !ensureDirectory(parent)) {
                return false;
            } else {
                return dir.mkdir();
            }
        }
    }

    /** Internal file path. Appended to context.getFilesDir() value. */
    protected final String _internalFilePath;
    /** External file path. The path value is used as is. */
    protected final String _externalFilePath;
    /**
     *  Extension that distinguishes assets of interest to the file manager
     *  from those that the file manager should ignore.
     */
    protected final String _assetExt;
    /** Asset files with the configured extension. */
    private final TreeSet<String> _assets;
    /** Path under which NMT files should be found inside APK file. */
    private final String _assetPath;
    /** Full application context. */
    private final NMTContext _context;
}
