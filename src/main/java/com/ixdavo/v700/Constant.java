/*
 * Holds shared constants for the intercom and smart-home code: call-state codes, SharedPreferences
 * keys for server, SIP, talk and alarm-zone settings, display label tables, device, curtain and
 * security codes, broadcast action names, and a helper that turns a packed int address into
 * dotted-quad text.
 */
package com.ixdavo.v700;

public final class Constant {

    public static final int STATE_CALL_IN                    = 0x00;
    public static final int STATE_CALL_OUT                   = 0x01;
    public static final int STATE_MONITOR                    = 0x02;

    /**
     * Keys for values kept in SharedPreferences; IxdavoCallManager reads KEY_SIP_SWITCH as an
     * integer string and KEY_SIP_PROXY_IP as text that must contain SIP_PREFIX.
     */
    public static final String KEY_OTHER_MANAGE_SERVER_IP    = "manage.server.ip";
    public static final String KEY_OTHER_VIDEO_BITRATE       = "video_bitrate";

    public static final String KEY_TALK_BUILDING             = "talk.building";
    public static final String KEY_TALK_UNIT                 = "talk.unit";
    public static final String KEY_TALK_FLOOR                = "talk.floor";
    public static final String KEY_TALK_FAMILY               = "talk.family";

    public static final String KEY_TALK_DCODE                = "talk.dcode";

    public static final String KEY_SIP_USER                  = "sip.user";
    public static final String KEY_SIP_P                     = "sip.password";
    public static final String KEY_SIP_PROXY_IP              = "sip.proxy.ip";
    public static final String KEY_SIP_SWITCH                = "sip.switch";

    public static final String KEY_TALK_USER                 = "talk.user";
    public static final String KEY_TALK_P                    = "talk.password";
    public static final String KEY_TALK_SYNC                 = "talk.sync";

    public static final String KEY_ZONE_DELAY                = "zone.delay";
    public static final String KEY_ZONE_INDEX                = "zone.index";
    public static final String KEY_ZONE_TYPE                 = "zone.type";
    public static final String KEY_ZONE_SENSOR               = "zone.sensor";
    public static final String KEY_ZONE_DEFENCE              = "zone.defence";
    public static final String KEY_ZONE_MSG                  = "zone.msg";
    public static final String KEY_ZONE_SCENES               = "zone.scenes";

    public static final String KEY_SETTING_AUTOSTART         = "auto_start";

    /**
     * Label tables are read by position; the trailing comma in delayString is allowed by Java and
     * adds no element, so it holds eight entries, typeString three and sensorString nine.
     */
    public static final String[] typeString   = {"延时", "紧急", "24小时"};
    public static final String[] delayString  = {"0","5","10","15","20","25","40","60",};
    public static final String[] sensorString = {"烟感", "煤气", "红外", "门磁", "窗磁", "紧急按钮", "水浸", "紧急绳索", "床头按钮"};

    public static final int      DEVICE_OFF                  = 0x00;
    public static final int      DEVICE_ON                     = 0x01;

    /* 空气模式*/
    public static final int[]    airMode                           = {0x00,0x01,0x02,0x03,0x04};

    /* 窗帘模式*/
    public static final int      CURTAIN_PAUSE                     = 0x02;

    /* 辅助继电器状态*/
    public static final int      ASSIST_ONOFF                     = 1;

    /* X+X布防*/
    public static final int      SECURITY_WITHDRAW                 = 0x00;
    public static final int      SECURITY_OUTHOME                  = 0x01;
    public static final int      SECURITY_INHOME                   = 0x02;
    public static final int      SECURITY_SLEEP                    = 0x03;
    /**
     * SECURITY_ENERGY, SECURITY_DELAY and SECURITY_24H reuse the numbers 0 to 2 taken by the
     * arming modes above, so a code means something only together with the group it is read for.
     */
    public static final int      SECURITY_ENERGY                   = 0x01;
    public static final int      SECURITY_DELAY                    = 0x00;
    public static final int      SECURITY_24H                      = 0x02;

    /* X+X次数*/
    public static final int      WATER_FLOWER                      = 0x00;
    public static final int      FEED_FISH                         = 0x01;
    public static final int      SWEEP_FLOOR                       = 0x02;

    public static final String   LIGHT_ROOM_ID                     = "light";
    public static final String   AIR_ROOM_ID                       = "air";
    public static final String   CURTAIN_ROOM_ID                   = "curtain";
    public static final int      SMART_KITCHEN_DEVICES_COUNT         = 9;

    public static final int      QUERY_TIME = 15000;

    public static final int      UNIT_MAX_COUNT = 10;

    public static final int      max_zone = 16;
    public static final String   bootCompleted  = "android.intent.action.BOOT_COMPLETED";
    /**
     * Custom broadcast action strings; a sender and a receiver must use exactly the same text for
     * an Intent to match.
     */
    public static final String   updateDevicesStateAction = "com.ixdavo.smarthome.UpdateDevicesState";
    public static final String   updateSecurityStateAction = "com.ixdavo.smarthome.UpdateSecurityState";
    public static final String   callStateAction = "com.ixdavo.smarthome.CallStateAction";
    public static final String   sipQueryTimeoutAction = "com.ixdavo.smarthome.SipQueryTimeoutAction";

    /**
     * Split off the configured proxy preference in IxdavoCallManager to leave only the host part
     * after it.
     */
    public static final String   SIP_PREFIX = "sip:";

    public static final String   ETHACTION = "android.intent.action.ETH_STATE";
    public static final String   WIFIACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Reads the int as four bytes, lowest byte first: 0x0100A8C0 gives 192.168.0.1. The & 0xff
     * after each shift keeps the sign bits of a negative int out of the top octet.
     */
    public static String intToIp(int i) {
        return (i&0xff)+"."+((i >> 8 ) & 0xff)+"."+((i >> 16 ) & 0xff)+"."+( i >> 24 & 0xff);
    }
}
