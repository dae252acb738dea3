package com.ixnotec.dragon.toolkit.cloudservices.datadownloader;

public class NcsDownloadRequest {
}
