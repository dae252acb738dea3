/*
 * Holds mutable upload settings: an optional settings dictionary, a 60000 ms timeout and the two
 * sizes that split word actions into blocks, with no command name field.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Settings of the NCS data upload commands; the defaults send up to 10 blocks of 100 actions per command. */
public class NcsCloudDataUploaderConfig {
    public Data.Dictionary commandSettings;
    public int commandTimeoutMs = 60000;
    /** Word actions per data block. */
    public int commandChunkSize = 100;
    /** Word actions per command. */
    public int commandTotalSize = 1000;
}
