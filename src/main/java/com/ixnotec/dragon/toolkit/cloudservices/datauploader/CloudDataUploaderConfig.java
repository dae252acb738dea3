package com.ixnotec.dragon.toolkit.cloudservices.datauploader;

public class CloudDataUploaderConfig {
}
