/*
 * Holds mutable settings read by the upload command: the command name, an optional settings
 * dictionary, a 60000 ms timeout and the two sizes that split word actions into blocks.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Settings of the data upload command; the defaults send up to 10 blocks of 100 actions per command. */
public class CloudDataUploaderConfig {
    public String commandName = "NVC_DATA_UPLOAD_CMD";
    public Data.Dictionary commandSettings;
    public int commandTimeoutMs = 60000;
    /** Word actions per data block. */
    public int commandChunkSize = 100;
    /** Word actions per command. */
    public int commandTotalSize = 1000;
}
