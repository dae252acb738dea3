package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.language.GrammarLanguage;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.nmsp.client.sdk.common.defines.NMSPDefines;
import com.ixnotec.nmsp.client2.sdk.components.general.ResourceUtil;

import java.util.List;
import java.util.Locale;

/**
 * Configuration information for cloud services.
 */
final class CloudServicesConfig {

    /**
     * Fallback text for device values that are missing.
     */
    private static final String UNKNOWN = "unknown";

    /** Application context */
    private final NMTContext _appContext;

    /** Application name */
    private final String _appName;

    /** Application NMAID */
    private final String _nmaid;

    /** Application key */
    private final byte[] _appKey;

    /** Password for NMAID and Application Key. */
    private final String _password;

    /** Gateway host */
    private final String _gwHost;

    /** Gateway port */
    private final short _gwPort;

    /** AS host */
    private final String _asHost;

    /** AS port */
    private final short _asPort;

    /** Per session device Id */
    private final String _deviceId;

    /** Audio Recorder Codec */
    private final AudioType _recorderCodec;

    /** Audio Player Codec */
    private final AudioType _playerCodec;

    /** Platform Name */
    private final String _platform;

    /** List of configurations to be sent to the server */
    private final List<NMTConfig> _configs;
    
    /**
     * Selects the client2 SDK codec constants (true) or the legacy ones (false).
     */
    private final boolean _newCop;

    /**
     * Constructs the cloud services configuration.
     * 
     * @param appContext
     *            The application context.
     * @param appName
     *            The application name.
     * @param nmaid
     *            The application NMAID.
     * @param key
     *            The application key.
     * @param password
     *            The application key password. May be null.
     * @param deviceId
     *            The device identifier.
     * @param recorderCodec
     *            The recorder codec type.
     * @param playerCodec
     *            The player codec type.
     */
    public CloudServicesConfig(final NMTContext appContext, String appName, String gwHost, int gwPort, String asHost, int asPort, final
            String nmaid, final byte[] key, final String password, final String deviceId, final AudioType
            recorderCodec, final AudioType playerCodec, final List<NMTConfig> configs, boolean newCop) {

        _appContext = appContext;

        // A null or empty appName is replaced by the device's application name, or by "unknown" if
        // that is null.
        if (appName == null || appName.length() <= 0) {
            appName = appName(appContext);
        }
        _appName = appName;
        _gwHost = gwHost;
        // The narrowing cast keeps only the low 16 bits. A port of 40000 is stored as -25536, and
        // ports above 65535 lose their high bits.
        _gwPort = (short) gwPort;
        _asHost = asHost;
        _asPort = (short) asPort;
        _nmaid = nmaid;
        // The key array is stored without a copy, and appKey() hands back this same array.
        _appKey = key;
        _password = password;

        // A missing deviceId falls back to the device UID. That can still be null, in which case
        // uid() reports "unknown".
        if (deviceId == null || deviceId.length() <= 0) {
            _deviceId = uid(appContext);
        } else {
            _deviceId = deviceId;
        }
        _recorderCodec = recorderCodec;
        _playerCodec = playerCodec;
        // The platform is read once here. Carrier, network type and package name are read from the
        // device on every call.
        _platform = platformName(appContext);
        _configs = configs;
        _newCop = newCop;
    }

    /**
     * returns Application Name
     * 
     * @return String
     */
    public String applicationName() {
        return _appName;
    }

    /**
     * returns Application NMAID
     * 
     * @return String
     */
    public String nmaid() {
        return _nmaid;
    }

    /**
     * returns Application Password
     * 
     * @return String
     */
    public String password() {
        return _password;
    }

    /**
     * returns Application Key
     * 
     * @return byte[]
     */
    public byte[] appKey() {
        return _appKey;
    }

    /**
     * returns Application GW Host
     * 
     * @return String
     */
    public String gwHost() {
        return _gwHost;
    }

    /**
     * returns Application GW Port
     * 
     * @return short
     */
    public short gwPort() {
        return _gwPort;
    }

    /**
     * returns Application AS Host
     * 
     * @return String
     */
    public String asHost() {
        return _asHost;
    }

    /**
     * returns Application AS Port
     * 
     * @return short
     */
    public short asPort() {
        return _asPort;
    }

    /**
     * returns Client Version
     * 
     * @return String
     */
    public String clientVersion() {
        // This is a fixed literal, not read from any build setting.
        return "1.8.0-B018";
    }

    /**
     * returns Carrier name of device
     * 
     * @return String
     */
    public String carrier() {
        String result = null;
        result = Factory.getDeviceInfo(_appContext).getCarrierName();
        // The fallback here is "carrier", not UNKNOWN like the other device values.
        if ((result == null) || (result.length() == 0)) {
            result = "carrier";
        }
        return result;
    }

    /**
     * returns Default Language
     * 
     * @return String
     */
    public String defaultLanguage() {
        String result = null;

        Locale locale = Locale.getDefault();
        result = GrammarLanguage.getGrammarLanguage(locale);

        // The placeholder "xxx-XXX" is used when the default locale has no grammar language.
        if (result == null) {
            result = "xxx-XXX";
        }

        return result;
    }

    /**
     * returns the Device Model
     * 
     * @return String
     */
    public String model() {
        String result = ResourceUtil.getDeviceModel();
        if ((result == null) || (result.length() <= 0)) {
            result = CloudServicesConfig.UNKNOWN;
        }
        return result;
    }

    /**
     * returns the OS information running on device
     * 
     * @return String
     */
    public String os() {
        return ResourceUtil.getOSType() + " " + ResourceUtil.getOSVersion();
    }

    /**
     * returns the OS Type running on device
     * 
     * @return String
     */
    public String osType() {
        return ResourceUtil.getOSType();
    }

    /**
     * returns the OS Version running on device
     * 
     * @return String
     */
    public String osVersion() {
        return ResourceUtil.getOSVersion();
    }

    /**
     * returns the Locale of device
     * 
     * @return String
     */
    public String locale() {
        // Only the country code is returned, so the en_US locale gives "US". A missing country
        // gets the same "xxx-XXX" placeholder as defaultLanguage().
        String result = null;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            result = locale.getCountry();
        }

        if ((result == null) || (result.length() <= 0)) {
            result = "xxx-XXX";
        }

        return result;
    }

    /**
     * returns the network type of device
     * 
     * @return String
     */
    public String networkType() {
        String result = null;
        result = Factory.getDeviceInfo(_appContext).getNetworkType();
        if ((result == null) || (result.length() <= 0)) {
            result = CloudServicesConfig.UNKNOWN;
        }
        return result;
    }

    /**
     * @return the deviceId
     */
    public String uid() {
        String result = CloudServicesConfig.UNKNOWN;
        if (_deviceId != null)
            result = _deviceId;
        return result;
    }
    
    public boolean newCop() {
        return _newCop;
    }

    private static String appName(NMTContext appContext) {
        String result = Factory.getDeviceInfo(appContext).getAppName();
        // Only null is replaced; an empty application name is returned as it is.
        if (result == null) {
            result = CloudServicesConfig.UNKNOWN;
        }
        return result;
    }

    /**
     * Gets the UID.
     * 
     * @param appContext
     *            The application context.
     * @return The UID
     * 
     */
    private static String uid(NMTContext appContext) {
        String result = Factory.getDeviceInfo(appContext).getUid();
        // An empty UID becomes null, so the constructor's fallback and uid() treat it as missing.
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * This method gets the platform name.
     * 
     * @param appContext
     *            - The application context.
     * @return The operating system name.
     */
    private static String platformName(NMTContext appContext) {
        return Factory.getDeviceInfo(appContext).getPlatform();
    }

    public byte[] packageName() {
        return Factory.getDeviceInfo(_appContext).getPackageName();
    }

    /**
     * Gets the list of configurations.
     * 
     * @return The configurations.
     */
    public List<NMTConfig> configs() {
        return _configs;
    }

    /**
     * Gets the NMSP recorder codec defined for this configuration.
     * 
     * @return The NMSP codec.
     */
    public Object nmspRecorderCodec() {
        // This can return null when the recorder type has no NMSP mapping.
        return getNMSPCodec(_recorderCodec, _newCop);
    }

    /**
     * Gets the NMSP player codec defined for this configuration.
     * 
     * @return The NMSP codec.
     */
    public Object nmspPlayerCodec() {
        return getNMSPCodec(_playerCodec, _newCop);
    }

    /**
     * Gets the recorder audio type for this configuration.
     * 
     * @return The recorder audio type.
     */
    public AudioType recorderCodec() {
        return _recorderCodec;
    }

    /**
     * Gets the player audio type for this configuration.
     * 
     * @return The player audio type.
     */
    public AudioType playerCodec() {
        return _playerCodec;
    }

    /**
     * Gets the platform for this configuration.
     * 
     * @return The platform name.
     */
    public String platform() {
        return _platform;
    }

    /**
     * Gets the NMSP codec equivalent to the specified audio type.
     * 
     * @param type
     *            The audio type.
     * @return The NMSP codec.
     */
    private static Object getNMSPCodec(AudioType type, boolean newCop) {
        // The return type is Object because the legacy and client2 SDKs have separate Codec types.
        // PCM_16, SPEEX and OPUS map only at 8000 or 16000 Hz; for example, PCM_16 at 22050 Hz
        // returns null. The other encodings ignore frequency, and an unlisted encoding also
        // returns null. A null type throws NullPointerException.
        Object codec = null;
        if (type.encoding == AudioType.Encoding.PCM_16) {
            if (type.frequency == 8000) {
                codec = (!newCop ? NMSPDefines.Codec.PCM_16_8K : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.PCM_16_8K);
            } else if (type.frequency == 16000) {
                codec =(!newCop ? NMSPDefines.Codec.PCM_16_16K : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.PCM_16_16K);
            }
        } else if (type.encoding == AudioType.Encoding.SPEEX) {
            if (type.frequency == 8000) {
                codec = (!newCop ? NMSPDefines.Codec.SPEEX_8K : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.SPEEX_8K);
            } else if (type.frequency == 16000) {
                codec = (!newCop ? NMSPDefines.Codec.SPEEX_16K : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.SPEEX_16K);
            }
        } else if (type.encoding == AudioType.Encoding.OPUS) {
            if (type.frequency == 8000) {
                codec = (!newCop ? NMSPDefines.Codec.OPUS_8K : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.OPUS_8K);
            } else if (type.frequency == 16000) {
                codec = (!newCop ? NMSPDefines.Codec.OPUS_16K : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.OPUS_16K);
            }
        } else if (type.encoding == AudioType.Encoding.ULAW) {
            codec = (!newCop ? NMSPDefines.Codec.ULAW : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.ULAW);
        } else if (type.encoding == AudioType.Encoding.GSM_FR) {
            codec = (!newCop ? NMSPDefines.Codec.MS_GSM_FR : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MS_GSM_FR);
        } else if (type.encoding == AudioType.Encoding.AMR0) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_00 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_00);
        } else if (type.encoding == AudioType.Encoding.AMR1) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_01 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_01);
        } else if (type.encoding == AudioType.Encoding.AMR2) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_02 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_02);
        } else if (type.encoding == AudioType.Encoding.AMR3) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_03 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_03);
        } else if (type.encoding == AudioType.Encoding.AMR4) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_04 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_04);
        } else if (type.encoding == AudioType.Encoding.AMR5) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_05 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_05);
        } else if (type.encoding == AudioType.Encoding.AMR6) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_06 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_06);
        } else if (type.encoding == AudioType.Encoding.AMR7) {
            codec = (!newCop ? NMSPDefines.Codec.AMR_07 : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.AMR_07);
        } else if (type.encoding == AudioType.Encoding.MP3_8KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_8KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_8KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_16KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_16KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_16KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_24KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_24KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_24KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_32KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_32KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_32KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_40KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_40KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_40KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_48KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_48KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_48KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_56KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_56KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_56KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_64KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_64KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_64KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_80KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_80KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_80KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_96KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_96KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_96KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_112KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_112KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_112KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_128KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_128KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_128KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_144KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_144KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_144KBPS);
        } else if (type.encoding == AudioType.Encoding.MP3_160KBPS) {
            codec = (!newCop ? NMSPDefines.Codec.MP3_160KBPS : com.ixnotec.nmsp.client2.sdk.common.defines.NMSPDefines.Codec.MP3_160KBPS);
        }
        return codec;
    }
}
