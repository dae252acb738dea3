/*
 * Immutable bundle of gateway and account-service endpoints, app credentials, device id, recorder
 * and player codecs, extra NMTConfig settings and the newCop client-generation flag.
 * createCloudServices copies it field by field into the services' own configuration.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;

/** Where and as whom to reach the cloud services, and the audio codecs to use. */
public class CloudConfig {
    public final String appName;
    public final String gwHost;
    public final int gwPort;
    public final String asHost;
    public final int asPort;
    public final String nmaid;
    public final byte[] appKey;
    public final String password;
    public final String deviceId;
    public final AudioType recorderCodec;
    public final AudioType playerCodec;
    public final List<NMTConfig> configs;
    public final boolean newCop;

    public CloudConfig(String appName, String gwHost, int gwPort, String asHost, int asPort, String nmaid,
            byte[] appKey, String password, String deviceId, AudioType recorderCodec, AudioType playerCodec,
            List<NMTConfig> configs, boolean newCop) {
        this.appName = appName;
        this.gwHost = gwHost;
        this.gwPort = gwPort;
        this.asHost = asHost;
        this.asPort = asPort;
        this.nmaid = nmaid;
        // The key array and the configs list are kept as given, not copied, so later changes by
        // the caller show through.
        this.appKey = appKey;
        this.password = password;
        this.deviceId = deviceId;
        this.recorderCodec = recorderCodec;
        this.playerCodec = playerCodec;
        this.configs = configs;
        this.newCop = newCop;
    }
}
