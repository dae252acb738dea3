/*
 * Holds mutable settings for the download command: the command name, an optional settings
 * dictionary and a timeout that defaults to 60000 ms.
 */
package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Settings of the NCS data download command. */
public class NcsCloudDataDownloaderConfig {
    public String commandName = "NCS_DOWNLOAD_DATA_CMD";
    public Data.Dictionary commandSettings;
    public int commandTimeoutMs = 60000;
}
